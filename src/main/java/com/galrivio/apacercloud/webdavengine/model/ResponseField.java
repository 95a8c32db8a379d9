/*
 * Names the response headers that can be stored in Response, each with the exact wire name that
 * toString prints.
 */
package com.galrivio.apacercloud.webdavengine.model;

/**
 * HTTP 服务响应字段
 */
public enum ResponseField {
	ContentLength("Content-Length"),
	Connection("Connection"),
	ContentType("Content-Type"),
	Date("Date"),
	Server("Server"),
	AcceptRanges("Accept-Ranges");
	
	private String mFieldName;
	
	private ResponseField(String fieldName){
		mFieldName = fieldName;
	}
	
	public String getFieldName(){
		return mFieldName;
	}
}
