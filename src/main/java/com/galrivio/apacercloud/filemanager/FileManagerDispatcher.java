/*
 * Sends browsing, opening and transfer requests either to the local FileManager or to a WebDAV
 * engine, chosen on each call by ManagerMode. Each back end must be set up through its register
 * method before it is used in its mode; until then its field is null. Local mode supports only
 * listing and opening media, and its other operations just show a toast. WebDAV results go to the
 * WebDAVCallbackListener given at registration, and local results go to the stored IFileCallback.
 */
package com.galrivio.apacercloud.filemanager;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.galrivio.apacercloud.filemanager.utils.FileUtils;
import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.ContentType;
import com.galrivio.apacercloud.webdavengine.WebDAVEngine;
import com.galrivio.apacercloud.webdavengine.event.WebDAVCallbackListener;
import com.galrivio.apacercloud.webdavengine.impl.WebDAVEngineImpl;

/**
 * Dispatches file operations to the local file manager or the WebDAV engine.
 *
 */
public class FileManagerDispatcher {
	
	private Context context;
	
	private WebDAVEngine mWebDAVEngine;
	private IFileCallback mLocalFileCallback;
	
	private FileManager mLocalFileManager; 
	
	public enum ManagerMode {
		Local,
		WebDAV
	}
	
	public FileManagerDispatcher(Context context) {
		this.context = context;
	}
	
	/**
	 * Each instance has one listener, which will be override if this function is called again.
	 * @param rootUrl
	 * @param username
	 * @param password
	 * @param callback
	 */
	public void registerWebDAVCallbackListener(String rootUrl, String username, String password, WebDAVCallbackListener callback) {
		mWebDAVEngine = new WebDAVEngineImpl(context, rootUrl, username, password, callback);
	}
	
	/**
	 * Provide some files list and error
	 * @param callback
	 */
	public void registerLocalFileCallbackListener(IFileCallback callback) {
		// FileManager is a singleton, so it keeps only the first callback ever registered. Listing
		// still passes mLocalFileCallback explicitly, so the latest callback is the one that
		// receives results.
		mLocalFileManager = FileManager.getInstance(context, callback);
		mLocalFileCallback = callback;
	}
	
	/**
	 * Clears only the local callback. The WebDAV engine and its listener are left as they are.
	 */
	public void unregisterAllListeners() {
		if (mLocalFileCallback != null)
			mLocalFileCallback = null;
	}
	
	public void setRootPath(ManagerMode mode, String rootPath) {
		Logger.i(this, mode + "setRootPath: " + rootPath);
		
		switch (mode) {
		case Local:
			mLocalFileManager.setRootPath(rootPath);
			break;
		case WebDAV:
			mWebDAVEngine.setRootPath(rootPath);
			break;
		}
	}
	
	public void list(ManagerMode mode, String path) {
		Logger.i(this, mode + "list: " + path);
		
		switch (mode) {
		case Local:
			mLocalFileManager.list(mLocalFileCallback, path);
			break;
		case WebDAV:
			mWebDAVEngine.list(path);
			break;
		}
	}
	
	/**
	 * isthumb is passed on only in WebDAV mode; local listing ignores it.
	 */
	public void list(ManagerMode mode, String path, boolean isthumb) {
		Logger.i(this, mode + "list: " + path);
		
		switch (mode) {
		case Local:
			mLocalFileManager.list(mLocalFileCallback, path);
			break;
		case WebDAV:
			mWebDAVEngine.list(path, isthumb);
			break;
		}
	}
	//Only for webdav
	public void cancel() {
		// mWebDAVEngine is null until registerWebDAVCallbackListener has been called.
		mWebDAVEngine.cancel();
	}
	/**
	 * 
	 * @param mode
	 * @param type
	 * @param extras
	 * 		WebDAV
	 * 			VIDEO: href
	 * 			MUSIC: href
	 * 			PHOTO: ImageUrls
	 * 			xls doc pdf ppt: href
	 * 		Local
	 * 			VIDEO, MUSIC, PHOTO: path
	 */
	
	public void openFile(ManagerMode mode, ContentType type, Object extras) {
		// In WebDAV mode, video and music take their credentials from the engine's host, and
		// photos carry the engine's authorization value. Document types are fetched to the default
		// download path through download_and_open.
		if (mode == ManagerMode.WebDAV) {
			switch (type) {
    		case VIDEO:
    			MediaHelper.getInstance(context).openVideo(extras.toString(), mWebDAVEngine.getHost());
    			break;
    			
    		case MUSIC:
    			MediaHelper.getInstance(context).openMusic(extras.toString(), mWebDAVEngine.getHost());
    			break;
    			
    		case PHOTO:
    			MediaHelper.getInstance(context).openPhoto((ImageUrls) extras, mWebDAVEngine.getAuthorization());
    			break;
    			
    		case PDF:
    		case DOC:
    		case XLS:
    		case PPT:
    			Uri.decode(extras.toString());
    			download_and_open(mode, extras.toString(), FileUtils.getDefaultDownloadPath());
    			break;
			default:
				break;
			}
		} else {
			// In local mode the host is null, so paths reach the player unchanged. Document types
			// do nothing here.
			switch (type) {
    		case VIDEO:
    			MediaHelper.getInstance(context).openVideo(extras.toString(), null);
    			break;
    			
    		case MUSIC:
    			MediaHelper.getInstance(context).openMusic(extras.toString(), null);
    			break;
    			
    		case PHOTO:
    			MediaHelper.getInstance(context).openPhoto(extras.toString());
    			break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Drops the last path segment, lists the parent and returns it. Example: "/a/b/c" splits to
	 * ["", "a", "b", "c"] and gives "/a/b/". "/a/b/c/" gives the same result, because split
	 * discards trailing empty strings. A single segment such as "a" gives "". The listing always
	 * uses the overload without thumbnails.
	 */
	public String upOneLevel(ManagerMode mode, String currentPath) {
		Logger.i(this, "upOneLevel");
		
		String[] path = currentPath.split("/");
		String parentPath = "";
		for (int i = 0; i < path.length - 1; i++) {
			parentPath += path[i] + "/";
		}
		
		list(mode, parentPath);
		
		return parentPath;
	}
	
	public void createNewFolder(ManagerMode mode, String folderName) {
		switch (mode) {
		case Local:
			Toast.makeText(context, "This function is not provided now.", Toast.LENGTH_SHORT).show();
			break;
		case WebDAV:
			mWebDAVEngine.createDirectory(folderName);
			break;
		}
	}
	
	public void delete(ManagerMode mode, String path) {
		switch (mode) {
		case Local:
			Toast.makeText(context, "This function is not provided now.", Toast.LENGTH_SHORT).show();
			break;
		case WebDAV:
			mWebDAVEngine.delete(path);
			break;
		}
	}
	
	public void rename(ManagerMode mode, String srcUrl, String desUrl, boolean isOverwrite) {
		switch (mode) {
		case Local:
			Toast.makeText(context, "This function is not provided now.", Toast.LENGTH_SHORT).show();
			break;
		case WebDAV:
			mWebDAVEngine.rename(srcUrl, desUrl, isOverwrite);
			break;
		}
	}

	/**
	 * Defaults to not overwriting an existing remote file.
	 */
	public void upload(final ManagerMode mode, final String url,
			final String localPath) {
		upload(mode, url, localPath, false);
	}
	
	public void upload(final ManagerMode mode, final String url,
			final String localPath, boolean isOverwrite) {
		switch (mode) {
		case Local:
			Toast.makeText(context, "This function is not provided now.",
					Toast.LENGTH_SHORT).show();
			break;
		case WebDAV:
			mWebDAVEngine.put(url, localPath, isOverwrite);
			break;
		}
	}
	
	public void download(final ManagerMode mode, final String url,
			final String localPath) {
		switch (mode) {
		case Local:
			Toast.makeText(context, "This function is not provided now.",
					Toast.LENGTH_SHORT).show();
			break;
		case WebDAV:
			mWebDAVEngine.get(url, localPath);
			break;
		}
	}
	
	/**
	 * Unlike download, this passes true as the extra argument to get. openFile uses it for
	 * documents.
	 */
	public void download_and_open(final ManagerMode mode, final String url,
			final String localPath) {
		switch (mode) {
		case Local:
			Toast.makeText(context, "This function is not provided now.",
					Toast.LENGTH_SHORT).show();
			break;
		case WebDAV:
			mWebDAVEngine.get(url, localPath, true);
			break;
		}
	}
	
	/**
	 * Reaches into the engine's command controller directly, bypassing the WebDAVEngine interface
	 * used everywhere else.
	 */
	public void cancelDownUpload() {
		// only works with the WebDAVEngineImpl engine
		((WebDAVEngineImpl)mWebDAVEngine).mCommandController.cancelDownUpload();
	}
}
