package com.galrivio.apacercloud.webdavengine;

import android.content.Context;

import com.galrivio.apacercloud.R;

/**
 * Turns a response error code into a localized message.
 */
public class WebDAVErrorHandler {
	
	public static final String N01 = "N01";
	public static final String N02 = "N02";
	public static final String N03 = "N03";
	public static final String N99 = "N99";
	
	/**
	 * These are keys into the response's error data, not error codes; each is read only for its
	 * matching code.
	 */
	public static final String N01_HOST = "N01_Host";
	public static final String N01_PORT = "N01_Port";
	
	public static final String N03_HOST = "N03_Host";
	public static final String N99_HOST = "N99_Host";
	
	public static final String A01 = "A01";
	public static final String C01 = "C01";
	
	public static final String E01 = "E01";
	
	public static final String F01 = "F01";

	/**
	 * davResponse must not be null. Codes without a branch here (C01, F01, null) give a null
	 * message.
	 */
	public static String getMsgFromErrorCode(final Context context, final WebDAVResponse davResponse) {
		String resultMsg = null;
		
		final String errorCode = davResponse.getErrorCode();
		
		//Failed to connect to host X Error code N99
		if (N99.equals(errorCode)) {
	    	resultMsg = context.getResources().getString(
	    			R.string.error_msg_failed_to_connect_to_host_x,
	    			davResponse.getErrorData(N99_HOST));
		}
		//Unknown host X Error code N03
		else if (N03.equals(errorCode)) {
			resultMsg = context.getResources().getString(
	    			R.string.error_msg_unknown_host_x,
	    			davResponse.getErrorData(N03_HOST));
		}
		//Connection timeout. Error code N02
		else if (N02.equals(errorCode)) {
			resultMsg = context.getResources().getString(R.string.error_msg_connection_timeout);
		}
		//Failed to connect to host x port x Error code N01
		else if (N01.equals(errorCode)) {
			// Host comes before port to match the order of the two placeholders in the string.
			resultMsg = context.getResources().getString(
	    			R.string.error_msg_failed_to_connect_to_host_x_port_x,
	    			davResponse.getErrorData(N01_HOST),
	    			davResponse.getErrorData(N01_PORT));
		}
		//Unsupported encoding exception. Error code E01
		else if (E01.equals(errorCode)) {
			resultMsg = context.getResources().getString(R.string.error_msg_unsupported_encoding_format);
		}
		//Network transmission problems. Error code A01
		else if (A01.equals(errorCode)) {
			resultMsg = context.getResources().getString(R.string.error_msg_network_transmission_problems);
		}
		
		return resultMsg;
	}
}
