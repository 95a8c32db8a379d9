/*
 * Turns a WebDAV root URI and credentials into a Host and forwards each file operation to a
 * CommandController. The constructor parses the URI, adds a Basic authorization header and creates
 * the controller; every later call delegates to it.
 */
package com.galrivio.apacercloud.webdavengine.impl;

import android.content.Context;

import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.WebDAVEngine;
import com.galrivio.apacercloud.webdavengine.event.WebDAVCallbackListener;
import com.galrivio.apacercloud.webdavengine.model.Host;
import com.galrivio.apacercloud.webdavengine.utils.Base64Coder;

import java.net.URI;

public class WebDAVEngineImpl implements WebDAVEngine {

    public CommandController mCommandController;
    private Context mContext;

    private Host mHost;

    private String mHostName;
    private int mPort = 80;
    private String mRootPath;
    private String mRootPathUri;

    public WebDAVEngineImpl(Context context, String rootPath, String userName, String userPassword, WebDAVCallbackListener webDAVCallbackListener) {
        mContext = context;

        Logger.d(this, "WDImpl in");
        URI uri = URI.create(rootPath);
        mHostName = uri.getHost();
        mRootPath = uri.getPath();
        mRootPathUri = uri.toString();
        mPort = uri.getPort();
        Logger.d(this, "the uri:" + mRootPathUri);

        // A URI without an explicit port reports -1, which becomes 80. For example, a root with no
        // port and path /dav gives port 80 and root path /dav/, while the stored URI string keeps
        // no trailing slash.
        if (-1 == mPort) {
            mPort = 80;
        }

        // An empty path becomes / here.
        if (!mRootPath.endsWith("/")) {
            mRootPath += "/";
        }

        Logger.d(this, "hostname="+mHostName+", mPort="+mPort);
        Logger.d(this, "HostRootPath="+mRootPath+", mRootPathUri="+mRootPathUri);

        mHost = new Host(mHostName, mPort, userName, userPassword);
        // The header is Basic followed by the Base64 of user:password, built once and kept on the
        // Host.
        mHost.setAuthorization("Basic " +Base64Coder.encodeString(userName+":"+userPassword));
        mHost.setRootPath(mRootPath);
        mHost.setRootPathUri(mRootPathUri);


        mCommandController = new CommandController(mContext, mHost, webDAVCallbackListener);
    }

    @Override
    public Host getHost() {
        return mHost;
    }

    @Override
    public String getAuthorization() {
        return mHost.getAuthorization();
    }

    @Override
    public void setRootPath(String path) {
        // The new path replaces the whole path of the root URI, whatever slash the stored one got.
        mRootPathUri = URI.create(mRootPathUri).resolve(path).toString();
        // Unlike the constructor, this stores the path as given, with no trailing slash added.
        mRootPath = path;
        mHost.setRootPath(mRootPath);
        mHost.setRootPathUri(mRootPathUri);
    }

    public String getParentFolderPath(String url){
        // Splits on / and keeps all but the first and last segments. /a/b/c and /a/b/c/ both give
        // /a/b/, since split drops trailing empty strings, and /a gives /. The first segment is
        // skipped as the empty one before a leading slash.
        String[] segments=url.split("/");
        StringBuilder result = new StringBuilder("/");
        for(int i=1;i<segments.length-1;i++){
            result.append(segments[i]);
            result.append("/");
        }
        return result.toString();
    }

    @Override
    public void login() {
        // Login is only an existence check on the root path.
        mCommandController.exist(mRootPath);
    }

    @Override
    public void list(String path) {
        mCommandController.list(path);
    }

    @Override
    public void list(String path, boolean showThumbnail) { mCommandController.list(path,showThumbnail);}

    @Override
    public void createDirectory(String path) {
        mCommandController.createDirectory(path);
    }

    @Override
    public void delete(String path) {
        mCommandController.delete(path);
    }

    @Override
    public void get(String resource, String localPath, boolean openAfterDownload) {
        mCommandController.download(resource, localPath, openAfterDownload);
    }

    @Override
    public void get(String resource, String localPath) {
        // Defaults to not opening the file after download.
        mCommandController.download(resource, localPath, false);
    }

    @Override
    public void put(String resource, String localPath) {
        // The controller takes the local path first, the reverse of this method's order.
        mCommandController.upload(localPath, resource);
    }

    @Override
    public void put(String resource, String localPath, boolean isOverwrite) {
        mCommandController.upload(localPath, resource, isOverwrite);
    }

    @Override
    public void rename(String oldPath, String newPath, boolean isOverwrite) {
        mCommandController.rename(oldPath, newPath, isOverwrite);
    }

    @Override
    public void cancel() {
        mCommandController.cancel();
    }
}
