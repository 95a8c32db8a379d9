/*
 * Uploads one local file as a PUT request written over a raw socket to the item's host, on
 * AsyncTask's background thread. doInBackground sends the header text built by Request, then the
 * file bytes, and publishes percentages. onProgressUpdate stores a changed percentage in the item
 * and posts UPDATE, and onPostExecute sets 100 and posts REMOVE. Failures are recorded only as the
 * item's error message.
 */
package com.galrivio.apacercloud.webdavengine.async;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.model.Request;
import com.galrivio.apacercloud.webdavengine.utils.UrlUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;

public class UploadTask extends AsyncTask<String, Integer ,String> {

    private static final int BUFFER_SIZE = 4096;

    private Handler mUiHandler;
    private UploadItem mUploadItem;

    public UploadTask(Handler uiHandler, UploadItem uploadItem) {
        mUiHandler = uiHandler;
        mUploadItem = uploadItem;
    }

    @Override
    protected String doInBackground(String... args) {
        Logger.d(this, "thread: " + Thread.currentThread().getName());

        Socket socket = null;
        BufferedWriter output = null;
        FileInputStream fileInput = null;

        if( ! isCancelled() ) {
            try {
                InetAddress inetAddr = InetAddress.getByName(mUploadItem.getHost().getHostName());
                socket = new Socket(inetAddr, mUploadItem.getHost().getPort());
                socket.setSoTimeout(30 * 60 * 1000); // 30 mins
                output = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));

                Request request = new Request();
                request.setHost(mUploadItem.getHost().getHostName());

                request.setAuthorization(mUploadItem.getAuthentication());
                Logger.d(this, "mUploadItem.getSourcePath(): " + mUploadItem.getSourcePath());
                Logger.d(this, "mUploadItem.getDestinationPath(): " + mUploadItem.getDestinationPath());
                File f = new File(mUploadItem.getSourcePath());
                // File.length returns 0 for a missing file; the value is sent as the body length,
                // so the file must not change size during the upload.
                long totalLength = f.length();

                // Request.put receives the destination with scheme and host removed, together with
                // the body length.
                output.write(
                        request.put(
                                UrlUtil.removeHTTPandHost(mUploadItem.getDestinationPath()),
                                totalLength));
                // The writer buffers text, so it is flushed before raw bytes go to the same socket
                // stream; without the flush, the header would reach the server after part of the
                // body.
                output.flush();

                OutputStream os = socket.getOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int length = -1;
                double readSum = 0.0; // sum of read
                fileInput = new FileInputStream(f);
                while((length = fileInput.read(buffer)) != -1) {
                    readSum += length;
                    os.write(buffer, 0, length);
                    os.flush();
                    // With a 10000-byte file, after 4096 bytes this gives (int)(409600/10000) =
                    // 40; an empty file reads -1 at once, so the loop never divides by a zero
                    // length.
                    publishProgress( (int) (readSum * 100 / totalLength) );
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from name lookup, connecting or writing ends here, and
                // onPostExecute still posts REMOVE.
                mUploadItem.setErrorMsg(mUploadItem.getFileName() + " upload failed.");
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (fileInput != null) {
                    try {
                        fileInput.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if(output != null) {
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
        // A message is posted only when the percentage changes, since many 4096-byte chunks give
        // the same value.
        if(mUploadItem.getProgress() != progress[0]) {
            mUploadItem.setProgress(progress[0]);
            sendToUiHandler(UploadNotification.NOTIFICATION_UPDATE);
        }
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // initial setting
        mUploadItem.setProgress(0);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Progress is set to 100 after a failure too, so getErrorMsg is what tells the handler
        // which case it received.
        mUploadItem.setProgress(100);
        sendToUiHandler(UploadNotification.NOTIFICATION_REMOVE);
    }

    private void sendToUiHandler(int action) {
        if(mUiHandler != null) {
            Message msg = mUiHandler.obtainMessage();
            msg.what = action;
            msg.obj = mUploadItem;
            msg.sendToTarget();
        }
    }
}
