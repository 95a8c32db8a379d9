package com.galrivio.apacercloud.webdavengine.event;

import com.galrivio.apacercloud.webdavengine.WebDAVResponse;

/**
 * Event listener which do the relative action when you do the WebDAV actions.
 */
public interface WebDAVCallbackListener {
    /**
     * WebDAVCallbackAdapter and WebDAVCallbackFragment implement every method here with an empty
     * body. A new method must be added to both, or they stop compiling.
     */
    void login(WebDAVResponse result);

    void exist(WebDAVResponse result);

    void list(WebDAVResponse result);

    void download(WebDAVResponse result);

    void upload(WebDAVResponse result);

    void createDirectory(WebDAVResponse result);

    void delete(WebDAVResponse result);

    void rename(WebDAVResponse result);

    void listThumb(WebDAVResponse result);

    // The progress callback listener.
    void progressupdate(int progress, String message);
}
