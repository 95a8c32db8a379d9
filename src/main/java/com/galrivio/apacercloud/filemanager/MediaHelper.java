/*
 * Launches viewers, pickers and capture apps through intents on an Activity, and queries the media
 * store for the newest image. One instance is shared, and each getInstance call replaces its
 * context, so every method acts on the most recently passed context. That context must be an
 * Activity, because every launch casts it. Streamed video and music URLs get the host's
 * credentials embedded so outside players can fetch them. Remote photos go to the app's own viewer
 * with an authorization extra.
 */
package com.galrivio.apacercloud.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.model.Host;

import java.io.File;

public class MediaHelper {
	
	/**
	 * Each index equals the constant's ordinal, so get(n) and getIndex match. get throws
	 * ArrayIndexOutOfBoundsException for n outside 0 to 6.
	 */
	public enum MediaType {Picture(0), Video(1), Document(2), PDF(3), DOC(4), XLS(5), PPT(6);
		public static MediaType get(int n) {
			return values()[n];
		}
		
		public int getIndex() {
			return this.index;
		}
		
		private final int index;
		private MediaType(int index) {
			this.index = index;
		}
	}

	private static MediaHelper instance = null;
	private Context context = null;

	private MediaHelper(Context actCtx) {
		context = actCtx;
	}
	
	private void setContext(Context actContext) {
		this.context = actContext;
	}

	public static synchronized MediaHelper getInstance(Context actCtx) {
		if (instance == null) {
			instance = new MediaHelper(actCtx);
		} else {
			instance.setContext(actCtx);
		}
		return instance;
	}
	
	public void openVideo(final String videoPath, final Host host) {
		Intent playVideoIntent = new Intent();
		playVideoIntent.setAction(android.content.Intent.ACTION_VIEW);
		// The wildcard MIME type lets any installed video player handle the stream.
		playVideoIntent.setDataAndType(Uri.parse(getLoginInfoPath(videoPath, host)), "video/*");
		((Activity) context).startActivity(playVideoIntent);
	}

	public void openMusic(final String musicPath, final Host host) {
		Intent playMusicIntent = new Intent();
		playMusicIntent.setAction(android.content.Intent.ACTION_VIEW);
		playMusicIntent.setDataAndType(Uri.parse(getLoginInfoPath(musicPath, host)), "audio/*");
		((Activity) context).startActivity(playMusicIntent);
	}
	
	/**
	 * Embeds the host's username and password, percent-encoded, into the URL
	 * so that other apps can access the video/audio with authorization.
	 * 
	 * @param url
	 * @param host
	 * @return
	 */
	private String getLoginInfoPath(String url, Host host) {
		if (host != null && host.getUsername() != null && host.getPassword() != null && host.getUsername().length() != 0 && host.getPassword().length() != 0) {
			// Only the first "//" counts, which in an absolute URL is the one after the scheme.
			int pos = url.indexOf("//");
			StringBuilder sb = new StringBuilder();
			if (pos != -1) {
				sb.append(url.substring(0, pos + 2));
				sb.append(Uri.encode(host.getUsername()));
				sb.append(":");
				sb.append(Uri.encode(host.getPassword()));
				sb.append("@");
				sb.append(url.substring(pos + 2));
				url = sb.toString();
			}
		}
		
		return url;
	}

	public void openPhoto(final String photoPath) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setDataAndType(Uri.fromFile(new File(photoPath)), "image/*");
		intent.setAction(android.content.Intent.ACTION_VIEW);
		((Activity) context).startActivity(intent);
	}

	public void openPhoto(final ImageUrls imageUrls, String authorization) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// The result returns to the Activity's onActivityResult with request code 300.
		intent.putExtra("StartIndex", imageUrls.getStartIndex());
		intent.putExtra("ImageUrlsArray", imageUrls.getUrlList());
		intent.putExtra("ImageTitlesArray", imageUrls.getTitleList());
		intent.putExtra("Authorization", authorization);
		// The explicit component means only the app's own image viewer handles this intent.
		intent.setClassName("com.galrivio.apacercloud", "com.galrivio.apacercloud.ImageViewerActivity");
		((Activity) context).startActivityForResult(intent, 300);
	}

	/**
	 * PDF, DOC, XLS and PPT set neither a type nor a component, so the intent goes out with only
	 * ACTION_PICK.
	 */
	public void launchPicker(MediaType mediaType, int requestCode) {
		Intent pickerIntent = new Intent(android.content.Intent.ACTION_PICK);
		switch (mediaType) {
		case Picture:
			pickerIntent.setType("image/*");
			break;
		case Video:
			pickerIntent.setType("video/*");
			break;
		case Document:
			// Picking documents opens the app's own file manager screen.
			pickerIntent.setClassName("com.galrivio.apacercloud", "com.galrivio.apacercloud.FileManagerActivity");
			break;
		case PDF:
			break;
		case DOC:
			break;
		case XLS:
			break;
		case PPT:
			break;
		}

		((Activity) context).startActivityForResult(pickerIntent, requestCode);
	}
	
	/**
	 * Open the default/third-party camera app to take a photo, and then can get
	 * the taken photo or its path in activity.execute onActivityResult()
	 * 
	 * @param requestCode
	 */
	public void openCameraAndGetImage(int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		((Activity) context).startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Open the default/third-party camcord app to take a video clip, and then
	 * can get the taken video clip or its path in activity.execute
	 * onActivityResult()
	 * 
	 * @param requestCode
	 */
	public void openCamcorderAndGetVideo(int requestCode) {
		Intent intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	/**
	 * Builds the same view intent as openPhoto(String).
	 */
	public void openCameraPhoto(final String photoPath) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setDataAndType(Uri.fromFile(new File(photoPath)), "image/*");
		intent.setAction(android.content.Intent.ACTION_VIEW);
		((Activity) context).startActivity(intent);
	}

	/**
	 * Returns the file path of the image with the highest _ID in external storage, or null when
	 * the store has no images. managedQuery ties the cursor to the Activity's lifecycle, which is
	 * why it is not closed here.
	 */
	public String getLastImagePath() {
		final String[] imageColumns = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA };

		// Sorting by _ID in descending order puts the row with the highest ID first.
		final String imageOrderBy = MediaStore.Images.Media._ID + " DESC";
		String resultPath = null;

		Cursor imageCursor = ((Activity) context).managedQuery(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				imageColumns, null, null, imageOrderBy);

		if (imageCursor.moveToFirst()) {
			// 游标移到第一笔，回传 true 表示成功，若为 false 表示 Cursor 中无资料
			int imageId = imageCursor.getInt(imageCursor
					.getColumnIndex(MediaStore.Images.Media._ID));
			String imagePath = imageCursor.getString(imageCursor
					.getColumnIndex(MediaStore.Images.Media.DATA));

			Logger.d(this, "getLastImageId::id " + imageId);
			Logger.d(this, "getLastImageId::path " + imagePath);

			resultPath = imagePath;
		}

		return resultPath;
	}
}
