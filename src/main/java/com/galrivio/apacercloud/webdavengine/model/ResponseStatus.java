/*
 * Classes of HTTP status code, each keyed by the leading digit that Response.getStatus matches.
 */
package com.galrivio.apacercloud.webdavengine.model;

public enum ResponseStatus {
	Informational("1"),
	Successful("2"),
	Redirection("3"),
	ClientError("4"),
	InternalServerError("5");
	private String mPrefix;
	ResponseStatus(String prefix){
		mPrefix = prefix;
	}
	public String getPrefix(){
		return mPrefix;
	}
}
