/*
 * Wraps an object list as Serializable, keeping the caller's list itself, not a copy.
 */
package com.galrivio.apacercloud.webdavengine;

import java.io.Serializable;
import java.util.ArrayList;

public class DataWrapper implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private ArrayList<Object> list;
	
	public DataWrapper(ArrayList<Object> data) {
		this.list = data;
	}
	
	public ArrayList<Object> getList() {
		return list;
	}
}
