/*
 * Operations a client runs against a WebDAV host by path: login, listing, deletion, upload,
 * download, folder creation, rename and cancel. Every operation returns void, so its result
 * reaches the caller by some means other than a return value.
 */
package com.galrivio.apacercloud.webdavengine;

import com.galrivio.apacercloud.webdavengine.model.Host;

public interface WebDAVEngine {

	public Host getHost();
	
	public void login();
	
	public void list(String path);
	
	public void list(String path, boolean showThumbnail);
	
	public void delete(String path);
	
	public void put(String remotePath, String localPath);
	
	public void put(String remotePath, String localPath, boolean isOverwrite);
	
	public void get(String remotePath, String localPath);
	
	public void get(String remotePath, String localPath, boolean openAfterDownload);
	
	public void createDirectory(String newPath);
	
	/**
	 * Unlike put and get, rename has no overload without the overwrite flag.
	 */
	public void rename(String oldPath, String newPath, boolean isOverwrite);
	
	public void cancel();

	public String getAuthorization();

	public void setRootPath(String rootPath);
	
}
