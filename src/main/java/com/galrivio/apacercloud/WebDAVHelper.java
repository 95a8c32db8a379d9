/*
 * A subclass is both an Activity and a WebDAVCallbackListener, so it can pass itself wherever a
 * listener is expected and override only the callbacks it uses.
 */
package com.galrivio.apacercloud;

import android.app.Activity;

import com.galrivio.apacercloud.webdavengine.WebDAVResponse;
import com.galrivio.apacercloud.webdavengine.event.WebDAVCallbackListener;

/**
 * Base Activity for screens that receive WebDAV callbacks. Every callback has an empty body, as in
 * WebDAVCallbackFragment for fragments, so a screen overrides only the actions it handles.
 */
public class WebDAVHelper extends Activity implements WebDAVCallbackListener {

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
	 * Progress arrives as a number and a message rather than a WebDAVResponse, unlike every other
	 * callback here.
	 */
	@Override
	public void progressupdate(int progress, String message) {

	}
}
