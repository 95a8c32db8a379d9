/*
 * Holds a private error code that is handed to listing callbacks.
 */
package com.galrivio.apacercloud.filemanager;

public class FileErrorHandler {
	private String mErrorCode;
}
