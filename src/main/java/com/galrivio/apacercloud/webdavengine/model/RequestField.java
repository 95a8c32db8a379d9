/*
 * Maps each request header that Request can send to its exact wire name, which is written before
 * the colon; for example, UserAgent yields User-Agent.
 */
package com.galrivio.apacercloud.webdavengine.model;

/**
 * HTTP协议请求字段
 */
public enum RequestField {	
	
	Authorization("Authorization"), 
	Host("Host"),
	UserAgent("User-Agent"),
	Connection("Connection"),
	Depth("Depth"),
	ContentType("Content-Type"),
	ContentLength("Content-Length"),
	Destination("Destination"),
	Overwrite("Overwrite");
	
	private String mFieldName;
	
	private RequestField(String fieldName) {
		mFieldName = fieldName;
	}
	
	public String getFieldName() {
		return mFieldName;
	}

	
}
