/*
 * Implements every WebDAVCallbackListener callback as an empty method, so a subclass overrides
 * only the events it needs and all other events are ignored.
 */
package com.galrivio.apacercloud.webdavengine.event;

import com.galrivio.apacercloud.webdavengine.WebDAVResponse;

/**
 * Adapter for the {@link WebDAVCallbackListener}. Extends to this class and override the interested
 * action callback.
 *
 */
public class WebDAVCallbackAdapter implements WebDAVCallbackListener {
    /**
     * A login result sent to a subclass that does not override this is discarded without error.
     */
    @Override
    public void login(WebDAVResponse result) {

    }

    @Override
    public void exist(WebDAVResponse result) {

    }

    @Override
    public void list(WebDAVResponse result) {

    }

    @Override
    public void download(WebDAVResponse result) {

    }

    @Override
    public void upload(WebDAVResponse result) {

    }

    @Override
    public void createDirectory(WebDAVResponse result) {

    }

    @Override
    public void delete(WebDAVResponse result) {

    }

    @Override
    public void rename(WebDAVResponse result) {

    }

    @Override
    public void listThumb(WebDAVResponse result) {

    }

    /**
     * Unlike the other callbacks, progress arrives as an int and a message rather than a
     * WebDAVResponse, and is dropped unless overridden.
     */
    @Override
    public void progressupdate(int progress, String message) {

    }
}
