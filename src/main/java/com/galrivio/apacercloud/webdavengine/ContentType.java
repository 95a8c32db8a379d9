/*
 * Categories a resource is sorted into by MIME type or file extension.
 */
package com.galrivio.apacercloud.webdavengine;

public enum ContentType {
	UNKNOWN,
	VIDEO,
	MUSIC,
	PHOTO,
	FOLDER,
	TEXT,
	UPDIR,
	PDF,
	DOC,
	XLS,
	PPT
}
