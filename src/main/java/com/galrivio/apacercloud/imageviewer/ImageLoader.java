/*
 * displayImage checks the shared cache, records which URL the view now wants, and either shows the
 * cached bitmap or starts a LoadTask on the thread pool. The task downloads the whole body, reads
 * the image's bounds, picks a sample size and decodes. onPostExecute caches the result but shows
 * it only if the view still wants that URL, so a reused list view never gets a late picture meant
 * for its old row. Failures are logged and leave the view as it was.
 */
package com.galrivio.apacercloud.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import com.galrivio.apacercloud.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads the photos of the image viewer: fetched off the UI thread with the Authorization header
 * of the WebDAV host, scaled down to about the screen's size, and kept in a small in-memory cache
 * shared by all loaders.
 */
public class ImageLoader {

	/** At most an eighth of the heap, counted in bytes of bitmap. */
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
			(int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Counts bytes, so the limit of an eighth of maxMemory applies to pixel data. A
			// 1000x800 ARGB_8888 bitmap has 4000 row bytes and counts 3,200,000.
			return value.getRowBytes() * value.getHeight();
		}
	};

	/** The URL each view asked for last; a page shows only the photo it still waits for. */
	private static final Map<ImageView, String> sWanted = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	private final String mAuthorization;
	/**
	 * The longer screen side in pixels, taken from the display metrics at construction.
	 */
	private final int mMaxSide;

	public ImageLoader(Context ctx, String authorization) {
		mAuthorization = authorization;
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		mMaxSide = Math.max(dm.widthPixels, dm.heightPixels);
	}

	public void clearCache() {
		sCache.evictAll();
	}

	public void displayImage(String url, ImageView imageView) {
		Bitmap cached = sCache.get(url);
		// Recorded even on a cache hit, so an older task for this view that finishes later does
		// not replace the cached picture.
		sWanted.put(imageView, url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// THREAD_POOL_EXECUTOR lets several pictures load in parallel instead of one after another
		// on the default serial executor.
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
				conn.setReadTimeout(60000);
				if (mAuthorization != null) {
					conn.addRequestProperty("Authorization", mAuthorization);
				}
				// Any status other than 200 counts as no photo, including other 2xx codes.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Logger.w(this, "no photo at " + mUrl + ": " + conn.getResponseCode());
					return null;
				}
				// The whole body is kept in memory because it is decoded twice, once for bounds
				// and once for pixels.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream input = conn.getInputStream();
				try {
					byte[] buffer = new byte[8192];
					int length;
					while ((length = input.read(buffer)) != -1) {
						bytes.write(buffer, 0, length);
					}
				} finally {
					input.close();
				}
				byte[] data = bytes.toByteArray();
				// Read the size first, then decode at the largest power-of-two reduction that
				// still covers the screen.
				BitmapFactory.Options options = new BitmapFactory.Options();
				// With inJustDecodeBounds only outWidth and outHeight are filled, and no pixels
				// are allocated.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				int side = Math.max(options.outWidth, options.outHeight);
				options.inSampleSize = 1;
				// Doubles the sample size while one more halving would still leave the longer side
				// at least mMaxSide. With side 4000 and mMaxSide 1920, 4000/2=2000 passes and
				// gives 2, then 4000/4=1000 stops, so the picture decodes at about 2000. When
				// bounds could not be read, side is -1 and the size stays 1.
				while (mMaxSide > 0 && side / (options.inSampleSize * 2) >= mMaxSide) {
					options.inSampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
				// Returns null for bytes that do not decode, and onPostExecute then does nothing.
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} catch (Exception e) {
				Logger.w(this, "loading " + mUrl + " failed", e);
				return null;
			} finally {
				// Runs on every path, including early returns and exceptions.
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A failed load neither caches anything nor clears the view.
			if (bitmap == null) {
				return;
			}
			// Cached even when the view has moved on, so the next request for this URL is a hit.
			sCache.put(mUrl, bitmap);
			if (mUrl.equals(sWanted.get(mImageView))) {
				mImageView.setImageBitmap(bitmap);
			}
		}
	}
}
