package com.galrivio.apacercloud.webdavengine.command;

/**
 * CommandType is for command information. LIST, UPLOAD, DOWNLOAD, EXIST, CREATE_NEW_FOLDER, LOGIN action
 * request the command to be executed against the WebDAV server in the background. CALLBACK_LIST, CALLBACK_UPLOAD,
 * CALLBACK_DOWNLOAD, CALLBACK_EXIST, CALLBACK_CREATE_NEW_FOLDER, CALLBACK_LOGIN are action callback when the
 * background work finishes and receives the result.
 * 
 */
public class CommandType {
	
	/** Search the folder. Send to background thread executor to do the search folder from server */
	public static final int LIST 				= 1;
	/** Download the file. Send to background thread executor to do the download from server */
	public static final int DOWNLOAD 			= 2;
	/** Upload the file. Send to background thread executor to do the upload to server */
	public static final int UPLOAD 				= 3;
	/** Check the file or folder exist. Send to background thread executor to do the checking on the WebDAV server */
	public static final int EXIST 				= 4;
	/** Create new folder. Send to background thread executor to do create new folder on the WebDAV server */
	public static final int CREATE_NEW_FOLDER 	= 5;
	/** Login to WebDAV server */
	public static final int LOGIN 				= 6;
	/** List all the files of WebDAV server */
	public static final int LIST_ALL_FILES 		= 7;
	/** Delete file or directory from WebDAV server */
	public static final int DELETE 				= 8;
	/** Rename the file or directory from WebDAV server */
	public static final int RENAME 				= 9;
	/** Cancel the WebDAV HTTP request */
	public static final int CANCEL 				= 50;


	/** Callback from search folder. Callback to your defining context */
	public static final int CALLBACK_LIST 				= 101;
	/** Callback from download. Callback to your defining context  */
	public static final int CALLBACK_DOWNLOAD 			= 102;
	/** Callback from upload. Callback to your defining context */
	public static final int CALLBACK_UPLOAD 			= 103;
	/** Callback from check the file or folder exist. Callback to your defining context */
	public static final int CALLBACK_EXIST 				= 104;
	/** Callback from create new folder. Callback to your defining context  */
	public static final int CALLBACK_CREATE_NEW_FOLDER 	= 105;
	/** Callback from login. Callback to your defining context */
	public static final int CALLBACK_LOGIN 				= 106;
	/** Callback from list all files. Callback to your defining context  */
	public static final int CALLBACK_LIST_ALL_FILES 	= 107;
	/** Callback from delete file or directory */
	public static final int CALLBACK_DELETE 			= 108;
	/** Callback from rename file or directory */
	public static final int CALLBACK_RENAME 			= 109;
	/** Download and open file */
	public static final int CALLBACK_DOWNLOAD_AND_OPEN 	= 110;
	/** Download and save file */
	public static final int CALLBACK_DOWNLOAD_AND_SAVE 	= 111;
	/** Callback download files */
	public static final int CALLBACK_DOWNLOAD_FILES		= 150;
	
}
