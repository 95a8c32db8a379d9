/*
 * Describes one local file or directory, or a synthetic up-one-level entry, so that local items
 * can be listed through IResource. The File constructor records the name, absolute path,
 * modification time and size, plus a MIME type guessed from the file name. It then derives a
 * ContentType from the MIME prefix and lets document extensions override it. The creation date is
 * never set, and getPath and getEncodedPath both return the bare name rather than the absolute
 * path held in href.
 */
package com.galrivio.apacercloud.filemanager;

import com.galrivio.apacercloud.resource.IResource;
import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.ContentType;

import java.io.File;
import java.io.Serializable;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Date;

public class LocalResource implements Serializable, IResource {
	private static final long serialVersionUID = 1L;
	public static final String SEPARATOR = "/";

	private String name = null;
	private Date creation = null;
	private Date modified = null;
	private String contentTypeText = null;

	
    private String href = null;
    /**
     * -1 marks an entry with no size, such as the up-level entry.
     */
    private Long contentLength = -1l;
    
    private ContentType contentType = ContentType.UNKNOWN;
    /**
     * transient, so it is left out of the serialized form. After deserialization it is null, but
     * only the File constructor uses it.
     */
    private transient FileNameMap fileNameMap = URLConnection.getFileNameMap();

	public LocalResource() {}
	
	/**
	 * Only UPDIR has any effect. Any other type leaves an UNKNOWN entry with a null name.
	 */
	public LocalResource(ContentType fileContentType) {
		if (fileContentType == ContentType.UPDIR) {
			this.contentTypeText = "";
			this.contentType = ContentType.UPDIR;
		}
	}
	
	public LocalResource(File f) {
		printFileInfo(f);
		
		this.name = f.getName();
		this.href = f.getAbsolutePath();
		this.modified = new Date(f.lastModified());
		// Returns null for unmapped extensions; that case is handled below.
		this.contentTypeText = fileNameMap.getContentTypeFor(f.getName());
		this.contentLength = f.length();
		
		if (f.isDirectory()) {
			this.contentType = ContentType.FOLDER;
		} else {
			if (contentTypeText != null) {
				if (contentTypeText.startsWith("image/")) this.contentType = ContentType.PHOTO;
				else if (contentTypeText.startsWith("video/")) this.contentType = ContentType.VIDEO;
				else if (contentTypeText.startsWith("audio/")) this.contentType = ContentType.MUSIC;
				else if (contentTypeText.startsWith("text/")) this.contentType = ContentType.TEXT;
				else this.contentType = ContentType.UNKNOWN;
			} else {
				this.contentType = ContentType.UNKNOWN;
				Logger.e(this, "[" + f.getName() + "]contentTypeText is null");
			}
			// The extension checks run last, so they take priority over the MIME mapping. Example:
			// report.PDF lowercases to report.pdf and becomes PDF whatever its MIME type gave.
			String lowerName = f.getName().toLowerCase();
			if (lowerName.endsWith(".pdf")) this.contentType = ContentType.PDF;
			else if (lowerName.endsWith(".doc") || lowerName.endsWith(".docx")) this.contentType = ContentType.DOC;
			else if (lowerName.endsWith(".xls") || lowerName.endsWith(".xlsx")) this.contentType = ContentType.XLS;
			else if (lowerName.endsWith(".ppt") || lowerName.endsWith(".pptx")) this.contentType = ContentType.PPT;
		}
	}
	
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Date getCreationDate() {
		return creation;
	}

	@Override
	public Date getModifiedDate() {
		return modified;
	}

	@Override
	public String getContentTypeText() {
		return contentTypeText;
	}
	
	@Override
	public ContentType getContentType() {
		return this.contentType;
	}
	
	/**
	 * Lets callers replace the derived type after construction.
	 */
	public void setContentType(ContentType type) {
		this.contentType = type;
	}
	
	@Override
	public long getContentLength() {
		return contentLength;
	}
	
	@Override
	public String toString() {
		return "name=" + name + ", creation=" + creation + ", modified=" + modified + ", contentTypeText=" + contentTypeText;
	}
	
	public void printFileInfo(File f) {
		Logger.i(this, "---file[" + f.getName() + "] IsDir[" + f.isDirectory() + "] AbsolutePath[" + f.getAbsolutePath() + "] length[" + f.length() + "] modified[" + f.lastModified() + "] isHidden[" + f.isHidden() + "]");
	}

	
	@Override
	public Object getHref() {
		return href;
	}
	
	@Override
	public String getPath() {
		return name;
	}

	@Override
	public String getEncodedPath() {
		return name;
	}
}
