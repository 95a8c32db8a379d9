/*
 * Downloads one DownloadItem over HTTP on AsyncTask's background thread into the item's
 * destination directory, reporting to a UI Handler. doInBackground retries until the server
 * reports a content length, then streams the body to disk and publishes percentages.
 * onProgressUpdate stores a changed percentage in the item and posts UPDATE, and onPostExecute
 * sets 100 and posts REMOVE. Failures surface only as the item's error message.
 */
package com.galrivio.apacercloud.webdavengine.async;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.utils.UrlUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private static final int BUFFER_SIZE = 4096;

    private Handler mUiHandler;
    private DownloadItem mDownloadItem;

    public DownloadTask(Handler uiHandler, DownloadItem downloadItem) {
        mUiHandler = uiHandler;
        mDownloadItem = downloadItem;
    }

    @Override
    protected String doInBackground(String... param) {

        BufferedInputStream input = null;
        FileOutputStream output = null;

        // Cancellation is checked only once, before any network work; after a cancel, AsyncTask
        // calls onCancelled instead of onPostExecute, so no REMOVE is posted.
        if( !isCancelled() ) {
            try {
                sendToUiHandler(DownloadNotification.NOTIFICATION_UPDATE);

                HttpURLConnection conn = null;

                // UrlUtil.getName decodes the name, per getFileName's comment, and Uri.encode
                // re-encodes it, so reserved characters such as spaces become percent escapes; the
                // directory part is used as returned.
                String sourcePath = UrlUtil.getPath(mDownloadItem.getSourcePath())
                        + Uri.encode(UrlUtil.getName(mDownloadItem.getSourcePath()));

                String strUrl = "http:" + sourcePath;
                URL url = new URL(strUrl);
                int retryCount = 10; // retry for 10 times to get successful connection (for 1 seconds)

                // The first pass opens without waiting, and each later pass disconnects,
                // decrements retryCount and sleeps 100 ms, which allows at most 11 connections and
                // about 1 s of waiting. getContentLength connects and returns -1 when the server
                // sends no length; after the last pass the loop exits and the code continues with
                // that connection even if the length is still -1.
                do {
                    if(conn != null) {
                        conn.disconnect();
                        retryCount--;
                        try{
                            Thread.sleep(100);
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    Logger.d(this, "sourcePath: " + mDownloadItem.getSourcePath() + ", retryCount: " + retryCount);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(60 * 60 * 1000); // timeout : 1 hr
                    conn.setUseCaches(false);

                    if(mDownloadItem.getAuthentication() != null) {
                        conn.addRequestProperty("Authorization", mDownloadItem.getAuthentication());
                    }
                    conn.setDoInput(true);
                } while(conn.getContentLength() == -1 && retryCount > 0);

                // input/output stream
                input = new BufferedInputStream(conn.getInputStream());
                File f = new File(mDownloadItem.getDestinationPath());
                f.mkdirs();
                // The name is joined by plain concatenation, so the destination path must end with
                // a separator; for example, "dl/" + "a.txt" gives "dl/a.txt".
                output = new FileOutputStream(mDownloadItem.getDestinationPath() + mDownloadItem.getFileName());

                // write file
                byte[] cache = new byte[BUFFER_SIZE];
                int length = -1;
                // With a length of 8192, after 2048 bytes readSum*100/totalLength gives 25; if the
                // length stayed -1, no progress is published and the item keeps 0 until
                // onPostExecute sets 100.
                long totalLength = conn.getContentLength();
                double readSum = 0.0; // sum of read
                while( (length = input.read(cache)) != -1 ) {
                    readSum += length;
                    output.write(cache, 0, length);
                    if (totalLength > 0) {
                        publishProgress((int) (readSum * 100 / totalLength));
                    }
                }
                // Flush data to file
                output.flush();
                // Sync to disk
                output.getFD().sync();
                Logger.e(this,"write file");
            } catch (Exception ex) {
                ex.printStackTrace();
                // A partly written file stays on disk, and onPostExecute still runs and posts
                // REMOVE.
                mDownloadItem.setErrorMsg(mDownloadItem.getFileName() + " download failed.");
                Logger.e(this, "Exception msg: " + ex.getMessage());
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Many 4096-byte chunks map to the same percentage, so a message is posted only when the
        // value changes.
        if(mDownloadItem.getProgress() != progress[0]) {
            Logger.d(this, "progress: " + progress[0]);
            mDownloadItem.setProgress(progress[0]);
            sendToUiHandler(DownloadNotification.NOTIFICATION_UPDATE);
        }
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // initial setting
        mDownloadItem.setProgress(0);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        mDownloadItem.setProgress(100);
        sendToUiHandler(DownloadNotification.NOTIFICATION_REMOVE);
    }

    private void sendToUiHandler(int action) {
        if(mUiHandler != null) {
            Message msg = mUiHandler.obtainMessage();
            msg.what = action;
            msg.obj = mDownloadItem;
            msg.sendToTarget();
        }
    }
}
