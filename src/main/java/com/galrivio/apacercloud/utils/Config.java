/*
 * Holds string constants used as keys: the PREF_KEY group names saved settings and the BUNDLE_KEY
 * group names values passed between components in a Bundle.
 */
package com.galrivio.apacercloud.utils;

public class Config {

	/**
	 * Preference key USERNAME in setting of username.
	 */
	public static final String PREF_KEY_USERNAME = "pref_username";
	
	/**
	 * The literal string, not the constant name, identifies the stored value, so changing a string
	 * leaves values saved under the old one unread.
	 */
	public static final String PREF_KEY_SHOW_HIDDEN_FILE = "hiddenfile";
	
	/**
	 * Preference key PASSWORD in setting of password.
	 */
	public static final String PREF_KEY_PASSWORD = "pref_password";
	
	public static final String PREF_KEY_IPADDR = "pref_ipaddr";
	
	public static final String PREF_KEY_MACADDR = "pref_macaddr";
	
	public static final String PREF_KEY_SERVERNAME = "pref_servername";
	
	public static final String PREF_KEY_AUTOLOGIN = "autologin";
	
	public static final String PREF_KEY_DEFAULT_GRIDVIEW = "gridview";
	
	/***************
	 * Bundle keys *
	 ***************/
	public static final String BUNDLE_KEY_USERNAME = "username";
	/**
	 * Sender and receiver must use the same constant for a value to be found in the Bundle.
	 */
	public static final String BUNDLE_KEY_PASSWORD = "password";
	public static final String BUNDLE_KEY_URL = "webdav_url";
	public static final String BUNDLE_KEY_MAC_ADDR = "mac_addr";
	public static final String BUNDLE_KEY_IP_ADDR = "ip_addr";
	public static final String BUNDLE_KEY_SERVERNAME = "server_name";
	public static final String BUNDLE_KEY_FWVERSION = "fw_version";
	
}
