/*
 * UploadTask puts these codes in Message.what, with the UploadItem as Message.obj; they differ
 * from the 1000x download codes so one handler can tell both apart.
 */
package com.galrivio.apacercloud.webdavengine.async;

/**
 * Message codes sent by the upload task to its UI handler.
 */
public class UploadNotification {

    public static final int NOTIFICATION_ID    = 20001;

    public static final int NOTIFICATION_UPDATE  = 20002;

    public static final int NOTIFICATION_REMOVE  = 20003;

    public static final int NOTIFICATION_ERROR_MSG  = 20004;
}
