/*
 * Wraps the CommandResult of one engine command and answers questions about it; each accessor
 * tolerates a missing result, giving false, null or -1.
 */
package com.galrivio.apacercloud.webdavengine;

import com.galrivio.apacercloud.webdavengine.model.CommandResult;

import java.util.ArrayList;
import java.util.List;

public class WebDAVResponse {

	private CommandResult mCommandResult;
	
	private List<DavResource> mPhotoResourceList;
	
	public WebDAVResponse(CommandResult commandResult) {
		mCommandResult = commandResult;
	}
	
	public boolean isSuccess() {
		return mCommandResult == null ? false :mCommandResult.isSuccess();
	}
	
	public boolean isTrue() {
		return mCommandResult == null ? false : mCommandResult.isTrue();
	}
	
	/**
	 * Uses the path of the first resource in the list, e.g. a listing whose first entry is /dav/
	 * gives /dav/; an empty or absent list gives null.
	 */
	public String getCurrentPath() {
		String currentPath = null;
		
		if(mCommandResult != null
				&& mCommandResult.getDavResourceList() != null
				&& mCommandResult.getDavResourceList().size() != 0) {
			currentPath =  mCommandResult.getDavResourceList().get(0).getPath();
		}
		
		return currentPath;
	}
	
	public List<DavResource> getDavResourceList() {
		return mCommandResult == null ? null : mCommandResult.getDavResourceList();
	}
	
	/**
	 * The photo subset is computed once, on the first call, and the same list is returned
	 * afterwards, so later changes to the resource list are not reflected; the result is null when
	 * there is no resource list.
	 */
	public List<DavResource> getPhotoDavResourceList() {
		List<DavResource> resultList = null;
		
		List<DavResource> davResourceList = getDavResourceList();
		if(davResourceList == null) {
			resultList = null;
		} else {
			if(mPhotoResourceList == null) {
				mPhotoResourceList = new ArrayList<DavResource>();
				
				for(DavResource photoDav : davResourceList) {
					if(photoDav.getContentType() == ContentType.PHOTO) {
						mPhotoResourceList.add(photoDav);
					}
				}
			}
			
			resultList = mPhotoResourceList;
		}
		
		return resultList;
		
	}
	
	public String getErrorCode() {
		return mCommandResult == null ? null : mCommandResult.getErrorCode();
	}
	
	public String getErrorData(String key) {
		return mCommandResult == null ? null : mCommandResult.getErrorData(key);
	}
	
	/**
	 * -1 stands for no result, or no request to take the id from.
	 */
	public int getId() {
		return (mCommandResult != null && mCommandResult.getCommandRequest() != null)
				? mCommandResult.getCommandRequest().getId() : -1;
	}
	
	public CommandResult getCommandResult() {
		return mCommandResult;
	}
}
