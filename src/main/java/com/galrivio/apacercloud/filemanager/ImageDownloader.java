/*
 * Each call goes to one ImageLoader built with a null authorization. That loader's cache is
 * static, so a URL already fetched by any ImageLoader shows at once.
 */
package com.galrivio.apacercloud.filemanager;

import android.content.Context;
import android.widget.ImageView;

import com.galrivio.apacercloud.imageviewer.ImageLoader;

/**
 * Loads a picture (a thumbnail of the list or grid) from a URL off the UI thread and puts it into
 * an ImageView, as the image viewer's ImageLoader does, without an Authorization header.
 */
public class ImageDownloader {

	private ImageLoader mLoader;

	public ImageDownloader(Context ctx) {
		// The loader reads the screen size from ctx once, here, for scaling.
		mLoader = new ImageLoader(ctx, null);
	}

	public void download(String url, ImageView imageView) {
		mLoader.displayImage(url, imageView);
	}
}
