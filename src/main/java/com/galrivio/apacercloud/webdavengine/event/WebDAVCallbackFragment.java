package com.galrivio.apacercloud.webdavengine.event;

import android.app.Fragment;

import com.galrivio.apacercloud.webdavengine.WebDAVResponse;

/**
 * Use this fragment to auto-handler the WebDav actions event callback. Use it as the super class
 * of your dialog or fragment. If you don't use this fragment to implement, instead of implementing
 * {@link WebDAVCallbackListener} directly and override all the method will be tedious!!
 */
public class WebDAVCallbackFragment extends Fragment implements WebDAVCallbackListener {

    /**
     * Java allows one superclass, so a Fragment cannot also extend WebDAVCallbackAdapter. This
     * class repeats the same empty bodies instead and must be kept in step with it. Callbacks left
     * un-overridden are ignored.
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

    @Override
    public void progressupdate(int progress, String message) {

    }
}
