/*
 * DownloadTask puts these codes in Message.what, with the DownloadItem as Message.obj; they differ
 * from the 2000x upload codes so one handler can tell both apart.
 */
package com.galrivio.apacercloud.webdavengine.async;

/**
 * Message codes sent by the download task to its UI handler.
 */
public class DownloadNotification {

    public static final int NOTIFICATION_ID    = 10001;

    public static final int NOTIFICATION_UPDATE  = 10002;

    public static final int NOTIFICATION_REMOVE  = 10003;

    public static final int NOTIFICATION_ERROR_MSG  = 10004;
}
