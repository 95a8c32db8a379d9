/*
 * Bundles the starting position for a photo viewer with parallel arrays of image URLs and optional
 * titles. MediaHelper.openPhoto copies these values into intent extras.
 */
package com.galrivio.apacercloud.filemanager;

public class ImageUrls {
	private int startIndex = 0;
	private String[] urlList = null;
	private String[] titleList = null;
	
	/**
	 * @param index The index of the image which is selected by user
	 * @param list All of image's URLs of this user
	 */
	public ImageUrls(int index, String[] list) {
		// titleList stays null with this constructor, so the viewer receives a null titles extra.
		startIndex = index;
		urlList = list;
	}
	
	/**
	 * @param index The index of the image which is selected by user
	 * @param list All of image's URLs of this user
	 * @param title All of image's titles of this user
	 */
	public ImageUrls(int index, String[] list, String[] title) {
		// The arrays are stored by reference. Nothing checks that index falls within list or that
		// title has the same length as list.
		startIndex = index;
		urlList = list;
		titleList = title;
	}
	
	/**
	 * @return The index of the image which is selected by user.
	 */
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * @return All of image's URLs of this user.
	 */
	public String[] getUrlList() {
		return urlList;
	}
	
	/**
	 * @return All of image's URLs' titles of this user.
	 */
	public String[] getTitleList() {
		return titleList;
	}
}
