/*
 * Holds one download's source URL path, local destination directory, optional Authorization value,
 * and the progress and error text that DownloadTask updates while it runs. The UI handler receives
 * this same object in each message.
 */
package com.galrivio.apacercloud.webdavengine.async;

import com.galrivio.apacercloud.webdavengine.utils.UrlUtil;

import java.util.Random;

public class DownloadItem {

    private static Random random = new Random();

    public boolean openAfterDownload = false;

    private int mId = -1;
    private int mProgress;
    private String mSourcePath;
    private String mDestinationPath;
    private String mAuthentication;
    /**
     * Stays null unless DownloadTask catches an exception during the download.
     */
    private String mErrorMsg = null;

    public DownloadItem( String sourcePath, String destinationPath, String authentication) {
        // The id lies between 0 and 999,999 + 999,999,999 = 1,000,999,998, below
        // Integer.MAX_VALUE, so the sum cannot overflow; for example, a clock ending in 123456
        // plus a draw of 500 gives 123956.
        mId = (int) (System.currentTimeMillis() % 1000000) + random.nextInt(1000000000);
        mSourcePath = sourcePath;
        mDestinationPath = destinationPath;
        mAuthentication = authentication;
        mProgress = 0;
    }

    public int getId() {
        return mId;
    }

    public String getFileName() {
        // UrlUtil.getName already decodes the last segment once.
        return UrlUtil.getName(getSourcePath());
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
    }

    public int getProgress() {
        return mProgress;
    }

    public String getSourcePath() {
        return mSourcePath;
    }

    public String getDestinationPath() {
        return mDestinationPath;
    }

    public String getAuthentication() {
        return mAuthentication;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    public void setErrorMsg(String msg) {
        mErrorMsg = msg;
    }
}
