/*
 * Holds a parsed HTTP status line and selected header fields, which are filled through setters and
 * read back by callers. getStatus sorts the status code into a class by its first digit, and
 * toString rebuilds a readable header dump.
 */
package com.galrivio.apacercloud.webdavengine.model;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP response header.
 * 服务器响应状态由状态码和其描述组成，
 * 状态按状态码首位数字归类，无法归类时视为"1**"
 */
public class Response {

	private Map<ResponseField, String> 	mResponseMap;
	private String mProtocol;
	private String mStatusCode;
	private String mDescription; 

	public Response() {
		mResponseMap = new HashMap<ResponseField, String>();
		mProtocol = "HTTP/1.1";
		mStatusCode = "";
		mDescription = "";
	}
	
	public void setProtocol(String protocol){
		mProtocol = protocol;
	}
	
	public void setStatusCode(String statusCode){
		mStatusCode = statusCode;
	}
	
	public String getStatusCode(){
		return mStatusCode;
	}
	
	public ResponseStatus getStatus(){
		for (ResponseStatus status : ResponseStatus.values()){
			// Values are checked in declaration order and the first prefix match wins; for
			// example, "404" starts with "4" and gives ClientError.
			if (mStatusCode.startsWith(status.getPrefix())){
				return status;
			}
		}
		return ResponseStatus.Informational;
	}
	
	public void setDescription(String description){
		mDescription = description;
	}
	
	public String getDescription(){
		return mDescription;
	}
	
	public void setField(ResponseField responseField, String fieldValue){
		mResponseMap.put(responseField, fieldValue);
	}
	
	public int getIntField(ResponseField responseField){
		// Returns -1 when the header is absent; a value that is present but not numeric makes
		// Integer.parseInt throw NumberFormatException.
		return getField(responseField) == null ? -1 : Integer.parseInt(getField(responseField));
	}
	
	public String getField(ResponseField responseField){
		return mResponseMap.get(responseField);
	}
	
	@Override
	public String toString() {
		StringBuilder mSb = new StringBuilder();
		// The platform line separator is used instead of CRLF, and header order follows HashMap
		// iteration, so the text may differ from what was received.
		String lineSeparator = System.getProperty("line.separator");
		mSb.append(mProtocol).append(" ")
		.append(mStatusCode).append(" ")
		.append(mDescription).append(lineSeparator);
		for (Map.Entry<ResponseField , String> field : mResponseMap.entrySet()) {
			mSb.append(field.getKey().getFieldName())
			.append(": ")
			.append(field.getValue())
			.append(lineSeparator);
		}
		return mSb.toString();
	}
	
	
}
