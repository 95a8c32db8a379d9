/*
 * These string helpers do no validation. Each one works by searching for '/' or a scheme prefix,
 * so callers must pass strings in the shapes shown in the examples.
 */
package com.galrivio.apacercloud.webdavengine.utils;

import android.net.Uri;

/**
 * Splits and joins the paths of WebDAV requests. A URL path here is scheme-relative
 * ("//host:port/path"): DownloadTask puts "http:" in front of it, and removeHTTPandHost takes
 * either form back to the path alone.
 */
public final class UrlUtil {

	private UrlUtil() {
	}

	/**
	 * "127.0.0.1", 18080, "/webdav/HDD/a.jpg" gives "//127.0.0.1:18080/webdav/HDD/a.jpg".
	 */
	public static String getUrlPath(String host, int port, String path) {
		// A path without a leading slash gets one, so "a.jpg" and "/a.jpg" give the same URL.
		return "//" + host + ":" + port + (path.startsWith("/") ? path : "/" + path);
	}

	/**
	 * Everything up to and including the last "/": "//h:1/webdav/HDD/a.jpg" gives
	 * "//h:1/webdav/HDD/". The folder part is returned as it was given (encoded or not).
	 */
	public static String getPath(String url) {
		// A string with no '/' makes lastIndexOf return -1, and the result is "".
		return url.substring(0, url.lastIndexOf('/') + 1);
	}

	/**
	 * The decoded last segment: "/webdav/HDD/my%20pic.jpg" and "/webdav/HDD/my pic.jpg" both give
	 * "my pic.jpg", so DownloadTask can encode it once whichever form the caller passed. A path
	 * ending in "/" gives "".
	 */
	public static String getName(String url) {
		return Uri.decode(url.substring(url.lastIndexOf('/') + 1));
	}

	/**
	 * Drops "http:" or "https:" and the "//host:port" part: "http://h:1/webdav/a" and
	 * "//h:1/webdav/a" give "/webdav/a"; a bare path is returned unchanged.
	 */
	public static String removeHTTPandHost(String url) {
		String path = url;
		// Only lowercase "http:" and "https:" are stripped.
		if (path.startsWith("http:")) {
			path = path.substring("http:".length());
		} else if (path.startsWith("https:")) {
			path = path.substring("https:".length());
		}
		if (path.startsWith("//")) {
			int slash = path.indexOf('/', 2);
			// Searching from index 2 skips the two leading slashes. A host with nothing after it
			// gives "/".
			path = (slash == -1) ? "/" : path.substring(slash);
		}
		return path;
	}
}
