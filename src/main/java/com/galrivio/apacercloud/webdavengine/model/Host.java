/*
 * Holds the settings for one WebDAV server: host name, port, credentials, a timeout defaulting to
 * 10000, the root path and URI, and the Authorization header value. Root path, URI and header stay
 * null until their setters are called, as WebDAVEngineImpl does right after construction.
 */
package com.galrivio.apacercloud.webdavengine.model;

@SuppressWarnings("unused")
public class Host {
    private String mHostName;
    private int mPort;
    private String mUsername;
    private String mPassword;
    private int mTimeout;

    private String mRootPath;
    private String mRootPathUri;

    private String mAuthorization;

    public Host(String hostName, int port, String username, String password) {
        mHostName = hostName;
        mPort = port;
        // The timeout's unit is decided by whatever reads it; only the default is set here.
        mTimeout = 10000;
        mUsername = username;
        mPassword = password;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getRootPathUri() {
        return mRootPathUri;
    }

    public void setRootPathUri(String rootPathUri) {
        mRootPathUri = rootPathUri;
    }

    public String getRootPath() {
        return mRootPath;
    }

    public void setRootPath(String rootPath) {
        mRootPath = rootPath;
    }

    public String getHostName() {
        return mHostName;
    }

    public int getPort() {
        return mPort;
    }

    public void setAuthorization(String authorization) {
        mAuthorization = authorization;
    }

    public String getAuthorization() {
        return mAuthorization;
    }

    public void setTimeout(int timeout) {
        this.mTimeout = timeout;
    }

    public int getTimeout() {
        return mTimeout;
    }

}
