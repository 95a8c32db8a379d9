/*
 * Shows a swipeable full-screen image gallery in a ViewPager and lets the user delete, export,
 * keep offline, share or inspect the picture on screen. onCreate reads the URL and title arrays
 * from the Intent and the resource lists and mode from GlobalData, registers this activity as the
 * FileManagerDispatcher callback, then builds an ImageViewerAdapter whose buttons call the click
 * listeners below with the page index as the view id. Each listener first stores that id in
 * mStartIndex, which getDavItem and the delete callback read later, so the index must be set
 * before any operation runs. File operations finish asynchronously through delete(WebDAVResponse)
 * and progressupdate, which either rebuild the pager or drive the shared progress dialog.
 */
package com.galrivio.apacercloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrivio.apacercloud.filemanager.FileErrorHandler;
import com.galrivio.apacercloud.filemanager.FileManagerDispatcher;
import com.galrivio.apacercloud.filemanager.IFileCallback;
import com.galrivio.apacercloud.filemanager.LocalResource;
import com.galrivio.apacercloud.filemanager.utils.FileUtils;
import com.galrivio.apacercloud.resource.IResource;
import com.galrivio.apacercloud.utils.DialogManager;
import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.DavResource;
import com.galrivio.apacercloud.webdavengine.WebDAVResponse;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends WebDAVHelper and acts as its own IFileCallback, so the dispatcher's results for this
 * screen arrive in delete, list and progressupdate.
 */
public class ImageViewerActivity extends WebDAVHelper implements IFileCallback {

	private ViewPager viewPager;
	private ImageViewerAdapter adapter;
	private ImageView ivBack;

	private List<Map<String, Object>> photoList = new ArrayList<Map<String, Object>>();
	/**
	 * Page index of the current item; every listener overwrites it from the clicked view's id, and
	 * it steps back by one when the last page is removed.
	 */
	private int mStartIndex = 0;
	/**
	 * Parallel arrays: mTitleList[i] names the image at mPhotoList[i]; both are always rebuilt
	 * together after a removal so the indices stay aligned.
	 */
	private String[] mPhotoList = null;
	private String[] mTitleList = null;
	private String mAuthorization = null;
	private boolean isOffline = false;
	/**
	 * Same object as GlobalData.imageList, so removals made here also change the list the caller
	 * holds.
	 */
	private List<DavResource> mCurrPhotoList = null;

	private FileManagerDispatcher mFileManagerDispatcher;
	/**
	 * getCurrentMode reads this; nothing in this class assigns it, so dispatcher calls here use
	 * WebDAV.
	 */
	private boolean mbIsCloudMode = true; // default is Cloud mode
	/**
	 * Returned as the Refresh extra so the caller knows its list changed; set after any delete or
	 * offline removal.
	 */
	private boolean refresh = false;
	
	private ArrayList<DavResource> tmpList = null;
	/**
	 * Copied from GlobalData.fromMode; selects the backing list: 2 uses tmpList, 1, 3, 5 and 6 use
	 * mCurrPhotoList, 4 uses mOfflinePhotoList.
	 */
	private int mode = -1;
	/**
	 * Static so progressupdate can reach the widgets made by showLoadingDialog; they hold values
	 * only after a dialog has been shown.
	 */
	public static TextView tvLoadTitle, tvMultiple;
	public static ProgressBar pbLoading;
	/**
	 * loadingCount counts finished transfers out of total; both go back to 1 on cancel or when the
	 * last transfer ends.
	 */
	public int loadingCount = 1,total = 1;
	// Offline Mode
	private List<LocalResource> mOfflinePhotoList = null;
	
	GlobalData globalData;
	String replaceUrl;
	String mIPAddress;
	
	SharedPreferences pref;
	public static AlertDialog alert;
	private View view;
	
	
	//Sharefuction
	private ArrayList<String> nameList = new ArrayList<String>();
	private ArrayList<String> mailList = new ArrayList<String>();
	/**
	 * Offset added to port 18080 in modes 5 and 6.
	 */
	private int nStart = -1 ;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer_layout);
		mPhotoList = getIntent().getStringArrayExtra("ImageUrlsArray");
		mTitleList = getIntent().getStringArrayExtra("ImageTitlesArray");
		mAuthorization = getIntent()
				.getStringExtra("Authorization");
		mStartIndex = getIntent().getIntExtra("StartIndex", 0);
		isOffline = getIntent().getBooleanExtra("isOffline", false);
		
		globalData = ((GlobalData)getApplication());
		mIPAddress = globalData.mIPAddress;
		mode = globalData.fromMode;
		tmpList = globalData.tmplist;
		mCurrPhotoList = globalData.imageList;
		mOfflinePhotoList = globalData.mOfflinePhotoList;
		nStart = globalData.nStart;
		// Dereferences mCurrPhotoList, so GlobalData.imageList must be set before this activity
		// starts, in every mode.
		Logger.d(this, "mCurrPhotoList "+mCurrPhotoList.size());
		
		// Modes 5 and 6 use a local WebDAV port of 18080 plus nStart, e.g. nStart 3 gives port
		// 18083; replaceUrl keeps the same origin so export and downloadOffline can strip it from
		// hrefs.
		if(mode == 5 || mode == 6){
			mFileManagerDispatcher = new FileManagerDispatcher(this);
			mFileManagerDispatcher.registerWebDAVCallbackListener(
					"http://127.0.0.1:"+(nStart+18080)+"/webdav/", "", "", this);
			replaceUrl="http://127.0.0.1:"+(nStart+18080);
			
		}else{
			mFileManagerDispatcher = new FileManagerDispatcher(this);
			mFileManagerDispatcher.registerWebDAVCallbackListener(
					"http://127.0.0.1:18080/webdav/", "", "", this);
			mFileManagerDispatcher.registerLocalFileCallbackListener(this);
			// Set local mode root to offline path (Offline modes)
			mFileManagerDispatcher.setRootPath(FileManagerDispatcher.ManagerMode.Local, FileUtils.getOfflineDownloadPath());
			mFileManagerDispatcher.setRootPath(FileManagerDispatcher.ManagerMode.WebDAV, "/webdav/");
			globalData.gFileManagerDispather = mFileManagerDispatcher;
			replaceUrl="http://127.0.0.1:18080";
		}
		
    	pref=getSharedPreferences("GalrivioCloudPref", MODE_PRIVATE);
    	
		// handle bar view
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.popup_action_bar, null);
		ivBack = (ImageView) view.findViewById(R.id.iv_popup_action_bar_back);

		Log.d("WebDAV", "mStartIndex:" + mStartIndex);
		viewPager = (ViewPager) findViewById(R.id.vp_image_viewer);

		// The online adapter wires delete, share and export buttons; the offline constructor wires
		// only offline, back and info.
		if (!isOffline) {
			adapter = new ImageViewerAdapter(this, mPhotoList, mTitleList,
					mAuthorization, viewPager, deleteClickListener, offlineClickListener,linkClickListener,exportClickListener, backClickListener,infoClickListener);
		} else {
			adapter = new ImageViewerAdapter(this, mPhotoList, mTitleList,
					isOffline, viewPager, offlineClickListener, backClickListener,infoClickListener);
		}
		Logger.d(this, "start index:" + mStartIndex);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(mStartIndex);
	}

	/**
	 * Reads the item at mStartIndex; every caller passes that same value as itemIndex. Mode 2
	 * reads tmpList, modes 1, 3, 5 and 6 read mCurrPhotoList, and any other mode, including 4,
	 * returns null, so the null-checking helpers do nothing there.
	 */
	public DavResource getDavItem(int itemIndex) {
		DavResource item = null;
		if (mode == 2) {
			Log.d("WebDAV", "tmpList.size() > 0");
			item = tmpList.get(mStartIndex);
		} else if (mode == 1 || mode == 3 || mode == 5 || mode == 6) {
			item = mCurrPhotoList
					.get(mStartIndex);
		}
		return item;
	}

	public View.OnClickListener infoClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mStartIndex = v.getId();
			Bundle bundle = new Bundle();
			Intent intent = new Intent();
			intent.setClass(ImageViewerActivity.this, InfoActivity.class);
			DavResource bundleitem = null;
			// Mode 4 passes the LocalResource through GlobalData and leaves the Parcelable extra
			// null; other modes put the DavResource both in GlobalData.infoItem and in the bundle.
			if(mode == 4){
				globalData.localInfoItem = mOfflinePhotoList.get(mStartIndex);
			}else{
				bundleitem = getDavItem(mStartIndex);	
				Logger.d(this, "bundleitem"+bundleitem.getModifiedDate());
				globalData.infoItem = bundleitem;
			}

			bundle.putInt("mode", mode);
			bundle.putParcelable("file", bundleitem);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	public View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Logger.d(this, "backClickListener");
			hadRefreshBack();
		}
	};

	/**
	 * Only opens the confirm dialog; the lists are updated later in delete(WebDAVResponse), which
	 * relies on mStartIndex still holding this page.
	 */
	public View.OnClickListener deleteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Logger.d(this, "deleteClickListener ID " + v.getId());
			mStartIndex = v.getId();
			delete(getDavItem(mStartIndex));
		}
	};
	
	/**
	 * Picks contacts in ContactActivity under request code 2; onActivityResult then shares the
	 * item at the mStartIndex saved here.
	 */
	public View.OnClickListener linkClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mStartIndex = v.getId();
			Intent quickintent = new Intent();
			quickintent.setClass(ImageViewerActivity.this, ContactActivity.class);
			startActivityForResult(quickintent, 2);		
		}
	};

	public View.OnClickListener exportClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mStartIndex = v.getId();
			Logger.d(this, "exportClickListener:" + v.getId());
			// The dialog must exist before the download starts, because progressupdate writes into
			// its static widgets.
			showLoadingDialog(ImageViewerActivity.this, "Download", 1,
					cancelClickListener);
			export(getDavItem(mStartIndex));
		}
	};

	public View.OnClickListener offlineClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mStartIndex = v.getId();
			// Mode 4 removes the local copy: deletes the file, drops its path from offlineSet and
			// the list, and persists the set under OfflineSet.
			if (mode == 4) {
				LocalResource item = mOfflinePhotoList.get(mStartIndex);
				File file = new File(item.getHref().toString());
				Logger.d(this, "delete file path:" + item.getHref().toString());
				if (file.exists()) {
					file.delete();
					globalData.offlineSet.remove(item.getHref().toString());
					mOfflinePhotoList.remove(mStartIndex);
					refresh = true;
					SharedPreferences.Editor apcEdit=pref.edit();
					apcEdit.putStringSet("OfflineSet", globalData.offlineSet);
					apcEdit.commit();
				}
				if (mOfflinePhotoList.size() != 0) {
					List<String> photolist = new ArrayList<String>();
					List<String> namelist = new ArrayList<String>();

					for (int i = 0; i < mPhotoList.length; i++) {
						String oldPhoto = mPhotoList[i];
						// Strips the thumbnail folder and the .large suffix so a URL such as
						// a/.thumbnail/b.jpg.large compares equal to the href a/b.jpg.
						oldPhoto = oldPhoto.replace(".thumbnail/", "");
						oldPhoto = oldPhoto.replace(".large", "");

						if (oldPhoto.equals(item.getHref().toString())) {
							Logger.d(this, "--------delete-------");
						} else {
							photolist.add(mPhotoList[i]);
							namelist.add(mTitleList[i]);
						}
					}
					mPhotoList = photolist.toArray(new String[photolist.size()]);
					mTitleList = namelist.toArray(new String[namelist.size()]);
					
					adapter.hideBar();
					viewPager.setAdapter(null);
					
					// If the removed page was the last one, show the new last page: with 3 items
					// and index 2 removed, the size becomes 2, equal to the index, so index 1 is
					// shown.
					if (mOfflinePhotoList.size() == mStartIndex) {
						mStartIndex--;
					}
					if (!isOffline) {
						adapter = new ImageViewerAdapter(
								ImageViewerActivity.this, mPhotoList, mTitleList,
								mAuthorization, viewPager, deleteClickListener,
								offlineClickListener, linkClickListener, exportClickListener,
								backClickListener, infoClickListener);
					} else {
						adapter = new ImageViewerAdapter(
								ImageViewerActivity.this, mPhotoList, mTitleList,
								isOffline, viewPager, offlineClickListener,
								backClickListener, infoClickListener);
					}
					Logger.d(this, "start index:" + mStartIndex);
					viewPager.setAdapter(adapter);
					viewPager.setCurrentItem(mStartIndex);
				} else {
					hadRefreshBack();
				}

			} else {

				// Other modes copy the item into the offline folder instead.
				showLoadingDialog(ImageViewerActivity.this, "Download", 1,
						cancelClickListener);
				downloadOffline(getDavItem(mStartIndex));
			}
		}
	};

	DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Resets the counters so the next dialog starts counting from 1.
			mFileManagerDispatcher.cancelDownUpload();
			loadingCount = 1;
			total = 1;
			dialog.dismiss();
		}
	};

	/**
	 * Puts Refresh, and Mode 4 when in mode 4, into the result, then leaves through onBackPressed
	 * so the caller receives it.
	 */
	public void hadRefreshBack() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putBoolean("Refresh", refresh);
		if (mode == 4)
			bundle.putInt("Mode", 4);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		onBackPressed();
	}

	private FileManagerDispatcher.ManagerMode getCurrentMode() {
		return mbIsCloudMode ? FileManagerDispatcher.ManagerMode.WebDAV
				: FileManagerDispatcher.ManagerMode.Local;
	}

	/**
	 * Does nothing when the item is null; the actual delete only runs if the user confirms.
	 */
	private void delete(final IResource selectedItem) {
		if (mFileManagerDispatcher != null && selectedItem != null) {
			// Common Callback for delete dialog
			DialogManager.IConfirmDialogCallback callback = new DialogManager.IConfirmDialogCallback() {

				@Override
				public void onPositiveClick() {
					mFileManagerDispatcher.delete(getCurrentMode(),
							selectedItem.getHref().toString());
				}

				@Override
				public void onNegativeClick() {
					// nothing to do
				}


			};
			String msg = getResources().getString(R.string.text_confirm_delete,
					selectedItem.getName());
			DialogManager.showConfirmDialog(this, R.string.delete, msg, callback);
		}
	}
	
	@Override
	public void delete(WebDAVResponse webDAVResponse) {
		Logger.i(this,
				"delete():" + webDAVResponse.isTrue()
						+ ", errorHandler: " + webDAVResponse.getErrorCode());
		if (webDAVResponse.isTrue()) {
			
			List<String> photolist = new ArrayList<String>();
			List<String> namelist = new ArrayList<String>();
			for (int i = 0; i < mPhotoList.length; i++) {
				
				String oldPhoto = mPhotoList[i];
				oldPhoto = oldPhoto.replace(".thumbnail/", "");
				oldPhoto = oldPhoto.replace(".large", "");
				if(mode == 2){
					if (oldPhoto
							.equals(tmpList.get(mStartIndex).getHref()
									.toString())) {
						Logger.d(this, "--------delete-------");
					}else{
						photolist.add(mPhotoList[i]);
						namelist.add(mTitleList[i]);
					}
				}else if(mode == 1||mode == 3||mode == 6){
					if (oldPhoto
							.equals(mCurrPhotoList.get(mStartIndex).getHref()
									.toString())) {
						Logger.d(this, "--------delete-------");
					}else{
						photolist.add(mPhotoList[i]);
						namelist.add(mTitleList[i]);
					}
				}
			}
			// Removal from the backing list must follow the loop, since the loop compares against
			// the item still stored at mStartIndex.
			if(mode == 2){
				tmpList.remove(mStartIndex);
			}else if(mode == 1||mode == 3||mode == 6){
				mCurrPhotoList.remove(mStartIndex);
			}
			mPhotoList = photolist.toArray(new String[photolist.size()]);
			mTitleList = namelist.toArray(new String[namelist.size()]);
			
			if(mode == 2){
				 if (tmpList.size() == 0){
					 refresh = true;
					 hadRefreshBack();
					 return;
				 }
			}else if(mode == 1||mode == 3||mode == 6){
				if (mCurrPhotoList.size() == 0) {
					refresh = true;
					hadRefreshBack();
					return;
				}
			}
				adapter.hideBar();
				viewPager.setAdapter(null);
				
				// Same step back as for offline removal when the deleted page was the last one.
				if(mode == 2){
					if (tmpList.size() == mStartIndex) {
						mStartIndex--;
					}
				}else if(mode == 1||mode == 3||mode == 6){
					if (mCurrPhotoList.size() == mStartIndex) {
						mStartIndex--;
					}
				}
				
				if (!isOffline) {
					adapter = new ImageViewerAdapter(
							ImageViewerActivity.this, mPhotoList, mTitleList,
							mAuthorization, viewPager, deleteClickListener,
							offlineClickListener, linkClickListener, exportClickListener,
							backClickListener, infoClickListener);
				} else {
					adapter = new ImageViewerAdapter(
							ImageViewerActivity.this, mPhotoList, mTitleList,
							isOffline, viewPager, offlineClickListener,
							backClickListener, infoClickListener);
				}
				Logger.d(this, "start index:" + mStartIndex);
				viewPager.setAdapter(adapter);
				viewPager.setCurrentItem(mStartIndex);
			refresh = true;
		}
	}
	
	/**
	 * Required by IFileCallback; local listings are not used here.
	 */
	@Override
	public void list(List<LocalResource> davList, FileErrorHandler errorHandler) {
		
	}
	
	/**
	 * Converts the href into a dispatcher path by removing the replaceUrl origin and decoding only
	 * the last segment: origin plus /webdav/a%20b/c%20d.jpg becomes /webdav/a%20b/c d.jpg,
	 * downloaded to the default download folder.
	 */
	private void export(final IResource selectedItem) {
		if (selectedItem != null) {
			String path = selectedItem.getHref().toString();
			Logger.d(this, "download path:" + path);
			path = path.replace(replaceUrl, "");
			String fileName = path.substring(path.lastIndexOf("/") + 1);
			String filePath = path.substring(0, path.lastIndexOf("/"));
			fileName = Uri.decode(fileName);
			filePath = filePath + "/" + fileName;
			Logger.d(this, "path:" + filePath);
			mFileManagerDispatcher.download(getCurrentMode(), filePath,
					FileUtils.getDefaultDownloadPath());
		}
	}
	
	/**
	 * Splits the href like export, then downloads into the offline folder under idUser and strUID,
	 * mirroring the remote folder path, and records the full local path in offlineSet and
	 * offlineList.
	 */
	private void downloadOffline(final IResource selectedItem) {
		if (selectedItem != null) {
			Logger.d(this, "path:" + selectedItem.getName());
			String fullpath = selectedItem.getHref().toString();
			
			fullpath = fullpath.replace(replaceUrl, "");
			String fileName = fullpath.substring(fullpath.lastIndexOf("/") + 1);
			String filePath = fullpath.substring(0, fullpath.lastIndexOf("/"));
			String path = filePath + "/";

			fileName = Uri.decode(fileName);
			filePath = filePath + "/" + fileName;
			Logger.d(this, "filePath :" + filePath + "; path :" + path);
			mFileManagerDispatcher.download(
					getCurrentMode(),
					filePath,
					FileUtils.getOfflineDownloadPath() + "/" + globalData.idUser + "/" + globalData.strUID +"/" + path);
			Logger.d(this, "Origin_Offline number:" + globalData.offlineSet.size());
			if(pref == null){
				pref=getSharedPreferences("GalrivioCloudPref", MODE_PRIVATE);
			}
			// Reloads the set from preferences and copies it into a new HashSet, because the set
			// returned by getStringSet must not be modified in place.
			globalData.offlineSet = new HashSet<String>(pref.getStringSet("OfflineSet", new HashSet<String>()));
			globalData.offlineSet.add(FileUtils.getOfflineDownloadPath()
					+ "/" + globalData.idUser + "/" + globalData.strUID + filePath);
			globalData.offlineList.add(FileUtils.getOfflineDownloadPath()
					+ "/" + globalData.idUser + "/" + globalData.strUID + filePath);
			Logger.d(this, "new_Offline number:" + globalData.offlineList.size());
			Logger.d(this, "FileUtils.getOfflineDownloadPath()+path:"
					+ FileUtils.getOfflineDownloadPath() 
					+ "/" + globalData.idUser 
					+ "/" + globalData.strUID 
					+ filePath);
			SharedPreferences.Editor apcEdit=pref.edit();
			// Offlinefiles holds the count and Offlinefile<n> the newest path, e.g. the third
			// entry is stored under Offlinefile2.
			apcEdit.putInt("Offlinefiles",globalData.offlineList.size());
			apcEdit.putString("Offlinefile"+(globalData.offlineList.size()-1),globalData.offlineList.get(globalData.offlineList.size()-1));
			apcEdit.putStringSet("OfflineSet",globalData.offlineSet);
			apcEdit.commit();
			Logger.d(this, "new_Offline:"+globalData.offlineSet);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.image_viewer, menu);
		return true;
	}

	// Show download dialog
	public void showLoadingDialog(Context ctx, String title, int multiple,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setIcon(0);
		View dialogView = LayoutInflater.from(ctx).inflate(
				R.layout.dialog_progress_layout, null);
		tvLoadTitle = (TextView) dialogView
				.findViewById(R.id.tv_progress_title);
		tvLoadTitle.setText(title);
		tvMultiple = (TextView) dialogView.findViewById(R.id.tv_multiple_text);
		tvMultiple.setText("(" + multiple + ")");
		pbLoading = (ProgressBar) dialogView.findViewById(R.id.pb_load);
		pbLoading.setProgress(0);
		dialog.setView(dialogView);
		dialog.setNeutralButton(R.string.cancel, listener);
		dialog.setCancelable(false);
		dialog.create();
		alert = dialog.show();
	}

	@Override
	public void progressupdate(int progress, String path) {
		Logger.d(this, "loadingCount:" + loadingCount + " progress:"
				+ progress);
	
		 if (total == 1 && progress > 0) {
			tvMultiple.setText(new StringBuilder().append(progress)
					.append("%").toString());
		} else if(progress > 0){
			tvMultiple.setText(new StringBuilder().append(progress).append("% ")
					.append("(").append(loadingCount).append("/")
					.append(total).append(")").toString());
		}
		if (progress > 0) {
			pbLoading.setProgress(progress);
		}
		if (loadingCount == total && progress == -100) {
			loadingCount = 1;
			total = 1;
			alert.dismiss();
		} else if (progress == -100) {
			loadingCount++;
			Logger.d(this, "progress == 100 loadingCount:" + loadingCount);
		}
	}
	


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request code 2 comes from linkClickListener; the contact lists arrive as
			// serializable extras.
			case 2://link
				nameList = (ArrayList<String>) data.getExtras().getSerializable("nameList");
				mailList = (ArrayList<String>) data.getExtras().getSerializable("mailList");
				setSharedData();			
				break;
			}
		}
	}
	
	/**
	 * Posts a share request for the item at mStartIndex to the server at mIPAddress, sending the
	 * file path and the chosen emails as URL-encoded form fields.
	 */
	private void setSharedData() {
		AsyncHttpClient client = new AsyncHttpClient();
		try {
			DavResource bundleitem = getDavItem(mStartIndex);	
			// Removes the WebDAV HDD prefix so the server gets the path below it; JSONObject.quote
			// escapes quotes and backslashes in the JSON string.
			String file = "[{\"path\":"+JSONObject.quote(bundleitem.getHref().toString().replace("http://127.0.0.1:18080/webdav/HDD", ""))+"}]";
			// Builds a JSON array of email objects with commas only between entries; an empty
			// mailList gives [].
			String contact = "[";
			for(int i=0;i<mailList.size();i++){
				contact = contact + "{\"email\":"+ JSONObject.quote(mailList.get(i))+"}";
				if(i!=mailList.size()-1){
					contact = contact + ",";
				}
			}
			contact = contact + "]";		
			Logger.d(this, "file :"+file);
			// Each value is URL-encoded as UTF-8 so characters such as & or = in the password or
			// JSON cannot break the form fields.
			StringEntity se = new StringEntity("idACD="+URLEncoder.encode(String.valueOf(globalData.strUID), "UTF-8")+"&idUser="+URLEncoder.encode(String.valueOf(globalData.idUser), "UTF-8")+"&password="+URLEncoder.encode(String.valueOf(globalData.password), "UTF-8")
					+"&extraType="+""+"&Action="+"A"+"&sharedType="+"Q"+"&filedata="+URLEncoder.encode(file, "UTF-8")+"&idSharedUser="+URLEncoder.encode(contact, "UTF-8"));

			Logger.d(this, "setShared:"+se.toString());
			// The response handlers only log, so a failed share is not shown to the user.
			client.post(this, mIPAddress + "setSharedData.php", 
					se, "application/x-www-form-urlencoded",
						new JsonHttpResponseHandler(){
			    @Override
			    public void onSuccess(final JSONObject jsonDev) {
			    	Logger.d(this, "set success:"+jsonDev);
			    	try {
						jsonDev.getJSONArray("data");		
					} catch (JSONException e) {
						
					}
				}
				
			    @Override
				public void onFailure(final Throwable e, final String content) {
					Logger.d(this, "set fail:"+content+" "+e.getLocalizedMessage());
			    }
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
