/*
 * Builds raw WebDAV request text that a caller writes straight to a connection. Header values held
 * in mFieldValues are shared by every message built afterwards, so setHost, setAuthorization and
 * the other setters must run before exist, list, createDirectory, delete, get, put or rename. Each
 * of these returns a request line, header lines and an empty line, and only list also appends a
 * body.
 */
package com.galrivio.apacercloud.webdavengine.model;

import com.galrivio.apacercloud.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds WebDAV request messages.
 */
public class Request {
	
	/**
	 * CRLF ends each header line, and a bare CRLF after the headers marks the end of the header
	 * block.
	 */
	private static final String END_SYMBOL = "\r\n";
	/**
	 * Every character here is ASCII, so the char count that list sends as Content-Length equals
	 * the UTF-8 byte count.
	 */
	private static final String PROPFIND_XML =
			"<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
			"<propfind xmlns=\"DAV:\">" + 
			"<prop>" + 
			"<displayname xmlns=\"DAV:\"/>" + 
			"<getcontentlength xmlns=\"DAV:\"/>" +
			"<getcontenttype xmlns=\"DAV:\"/>" +
			"<getetag xmlns=\"DAV:\"/>" +
			"<creationdate xmlns=\"DAV:\"/>" + 
			"<getlastmodified xmlns=\"DAV:\"/>" +
			"<resourcetype xmlns=\"DAV:\"/>" +
			"<iscollection xmlns=\"DAV:\"/>" +
			"</prop>" + 
			"</propfind>";			
	
	/**
	 * Header values reused across messages; a field with no entry is left out of every message.
	 */
	private Map<RequestField ,String> mFieldValues = new HashMap<RequestField, String>();

	public Request() {
		init();
	}

	public void clear()
	{
		// This also removes the defaults set by init, so messages carry no Connection, User-Agent
		// or Depth line until init or a setter runs again.
		mFieldValues.clear();
	}
	
	public void init() {
		mFieldValues.put(RequestField.Connection, "Keep-Alive");        
		mFieldValues.put(RequestField.UserAgent, "idealbt");
		// Depth 1 makes the PROPFIND in list cover the resource and its direct children.
		mFieldValues.put(RequestField.Depth, "1");
	}
	
	public void setAuthorization(String authorization) {
		// The value is stored as given, so the caller supplies the scheme and the credentials
		// together.
		mFieldValues.put(RequestField.Authorization, authorization);
	}
	
	public void setHost(String host) {
		Logger.d(this, "host=" + host);
		mFieldValues.put(RequestField.Host, host);
	}
	
	public void setUserAgent(String userAgent) {
		mFieldValues.put(RequestField.UserAgent, userAgent);
	}
	
	public void setConnection(String connection) {
		mFieldValues.put(RequestField.Connection, connection);
	}
	
	/**
	 * Returns an empty string when the field is null or has no stored value, so builders can
	 * append the result without a check.
	 */
	private String getFieldLine(RequestField requestField){
		String retVal = "";
		if ( requestField != null ) {
			String value;
			value = mFieldValues.get(requestField);
			if ( value != null ) {
				retVal = combineFieldLine(requestField, value);
			}
		}
		return retVal;
	}
	
	private String combineFieldLine(RequestField requestField, int value){
		return combineFieldLine(requestField, String.valueOf(value));
	}
	
	private String combineFieldLine(RequestField requestField, String value)
	{
		StringBuilder mSb = new StringBuilder();
		// Example: ContentLength with value 0 gives "Content-Length: 0" followed by CRLF.
		mSb.append(requestField.getFieldName()).append( ": " ).append( value ).append( END_SYMBOL );
		return mSb.toString();
	}
	
	public String exist(String path) {
		StringBuilder mSb = new StringBuilder();
		// HEAD asks for headers only, so the response status shows whether path exists without
		// fetching its content.
		mSb.append("HEAD ").append(path).append(" HTTP/1.1").append(END_SYMBOL);
		mSb.append(getFieldLine(RequestField.Host));
		mSb.append(getFieldLine(RequestField.Connection));
		mSb.append(getFieldLine(RequestField.UserAgent));
		mSb.append(getFieldLine(RequestField.Authorization));
		mSb.append(END_SYMBOL);
		return mSb.toString();
	}
	
	public String list(String path) {
		StringBuilder mSb = new StringBuilder();
		mSb.append("PROPFIND ").append(path).append(" HTTP/1.1").append(END_SYMBOL);
		mSb.append(getFieldLine(RequestField.Host));
		mSb.append(getFieldLine(RequestField.Depth));
		// Content-Type and Content-Length come from fixed values here, not from the map, because
		// they describe the PROPFIND_XML body.
		mSb.append(combineFieldLine(RequestField.ContentType, "text/xml; charset=utf-8"));
		mSb.append(combineFieldLine(RequestField.ContentLength, String.valueOf(PROPFIND_XML.length())));
		mSb.append(getFieldLine(RequestField.Connection));
		mSb.append(getFieldLine(RequestField.UserAgent));
		mSb.append(getFieldLine(RequestField.Authorization));
		mSb.append(END_SYMBOL);
		// The body follows the empty line, and its length must match the Content-Length sent
		// above.
		mSb.append(PROPFIND_XML);
		return mSb.toString();
	}
	
	/**
	 * @param path the request resource path.
	 * for example, path="/" is root path of web
	*/
	public String createDirectory(String path) {
		StringBuilder mSb = new StringBuilder();
		Logger.d(this, "checkpoint path = " + path);
		mSb.append("MKCOL ").append(path).append(" HTTP/1.1").append(END_SYMBOL);
		// MKCOL carries no body here, so Content-Length is 0.
		mSb.append(combineFieldLine(RequestField.ContentType, "text/xml; charset=utf-8"));
		mSb.append(combineFieldLine(RequestField.ContentLength, 0));
		mSb.append(getFieldLine(RequestField.Host));
		mSb.append(getFieldLine(RequestField.Connection));
		mSb.append(getFieldLine(RequestField.UserAgent));
		mSb.append(getFieldLine(RequestField.Authorization));
		mSb.append(END_SYMBOL);
		return mSb.toString();
	}
	
	public String delete(String path) {
		StringBuilder mSb = new StringBuilder();
		mSb.append("DELETE ").append(path).append(" HTTP/1.1").append(END_SYMBOL);
		mSb.append(getFieldLine(RequestField.Host));
		mSb.append(getFieldLine(RequestField.Connection));
		mSb.append(getFieldLine(RequestField.UserAgent));
		mSb.append(getFieldLine(RequestField.Authorization));
		mSb.append(END_SYMBOL);
		return mSb.toString();
	}
	
	public String get(String path) {
		StringBuilder mSb = new StringBuilder();
		mSb.append("GET ").append(path).append(" HTTP/1.1").append(END_SYMBOL);
		mSb.append(getFieldLine(RequestField.Host));
		mSb.append(getFieldLine(RequestField.Connection));
		mSb.append(getFieldLine(RequestField.UserAgent));
		mSb.append(getFieldLine(RequestField.Authorization));
		mSb.append(END_SYMBOL);
		return mSb.toString();
	}
	
	public String put(String path, long fileSize) {
		StringBuilder mSb = new StringBuilder();
		mSb.append("PUT ").append(path).append(" HTTP/1.1").append(END_SYMBOL);
		mSb.append(combineFieldLine(RequestField.ContentType, "application/octet-stream"));
		// Only the header is built, so the caller must send exactly fileSize bytes after it.
		mSb.append(combineFieldLine(RequestField.ContentLength, String.valueOf(fileSize)));
		mSb.append(getFieldLine(RequestField.Host));
		mSb.append(getFieldLine(RequestField.Connection));
		mSb.append(getFieldLine(RequestField.UserAgent));
		mSb.append(getFieldLine(RequestField.Authorization));
		mSb.append(END_SYMBOL);
		return mSb.toString();
	}
	
	public String rename(String srcUrl, String desUrl, boolean overWrite) {
		StringBuilder mSb = new StringBuilder();
		mSb.append("MOVE ").append(srcUrl).append(" HTTP/1.1").append(END_SYMBOL);
		mSb.append(combineFieldLine(RequestField.Destination, desUrl));
		// Destination takes desUrl unchanged; with Overwrite F the server is asked not to replace
		// an existing target.
		mSb.append(combineFieldLine(RequestField.Overwrite, overWrite ? "T" : "F"));
		mSb.append(getFieldLine(RequestField.Host));
		mSb.append(getFieldLine(RequestField.Connection));
		mSb.append(getFieldLine(RequestField.UserAgent));
		mSb.append(getFieldLine(RequestField.Authorization));
		mSb.append(END_SYMBOL);
		return mSb.toString();
	}
	
}
