/*
 * Read-only description of a remote file or folder: its href, decoded and encoded path, name,
 * creation and modification dates, MIME text, content category and byte length.
 */
package com.galrivio.apacercloud.resource;

import com.galrivio.apacercloud.webdavengine.ContentType;

import java.util.Date;

public interface IResource {
	public Object getHref();

	public String getPath();

	public String getEncodedPath();

	public String getName();

	public Date getCreationDate();

	public Date getModifiedDate();

	public String getContentTypeText();

	public ContentType getContentType();

	public long getContentLength();
}
