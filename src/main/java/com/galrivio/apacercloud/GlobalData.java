/*
 * Application-wide state shared by activities, which reach it by casting getApplication(): login
 * identity, file lists, tunnel parameters and the web API base URL. ContactActivity, for one,
 * reads mIPAddress here and appends a script name to it.
 */
package com.galrivio.apacercloud;

import android.app.Application;

import com.galrivio.apacercloud.filemanager.FileManagerDispatcher;
import com.galrivio.apacercloud.filemanager.LocalResource;
import com.galrivio.apacercloud.webdavengine.DavResource;
import com.tutk.IOTC.P2PTunnelAPIs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GlobalData extends Application{
	public String currentName;
	public String idUser;
	public String password;
	public FileManagerDispatcher gFileManagerDispather;
	
	public List<DavResource> imageList = new ArrayList<DavResource>();
	public ArrayList<String> offlineList = new ArrayList<String>();
	public Set<String> offlineSet = null;
	public ArrayList<DavResource> tmplist = new ArrayList<DavResource>();
	public Map<String, Integer> largethumbnailList;
	
	public P2PTunnelAPIs m_commApis;
	public String strUID;
	public int m_nMapIndex;
	public String uidArray[];
	public String serverArray[];
	
	/**
	 * -1 and null act as the unset values for these fields until other code assigns them.
	 */
	public int fromMode = -1;
	public DavResource infoItem = null;
	public LocalResource localInfoItem = null;
	
	public List<LocalResource> mOfflinePhotoList = null;

	/**
	 * Base URL ending in a slash, so a script name can be appended directly.
	 */
	public String mIPAddress = "http://www.storage-portal.example/webapi/";
	
	public int nStart = -1;
	
	public String qlPath = null;
	
}
