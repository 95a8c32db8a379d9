package com.galrivio.apacercloud.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.galrivio.apacercloud.utils.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads a picture (a thumbnail of the list or grid) from a URL off the UI thread and puts it into
 * an ImageView. The view keeps what it shows until the picture has arrived; a picture that cannot
 * be loaded leaves it unchanged.
 */
public class ImageDownloader {

	/**
	 * The URL each view asked for last. Adapters reuse their views, so a picture is shown only if
	 * its view still waits for it.
	 */
	private static final Map<ImageView, String> sWanted = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	private Context mContext;

	public ImageDownloader(Context ctx) {
		mContext = ctx;
	}

	public void download(String url, ImageView imageView) {
		sWanted.put(imageView, url);
		new LoadTask(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String mUrl;
		private final ImageView mImageView;

		LoadTask(String url, ImageView imageView) {
			mUrl = url;
			mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(mUrl).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(30000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Logger.w(this, "no picture at " + mUrl + ": " + conn.getResponseCode());
					return null;
				}
				InputStream input = conn.getInputStream();
				try {
					return BitmapFactory.decodeStream(input);
				} finally {
					input.close();
				}
			} catch (Exception e) {
				Logger.w(this, "loading " + mUrl + " failed", e);
				return null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null && mUrl.equals(sWanted.get(mImageView))) {
				mImageView.setImageDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
			}
		}
	}
}
