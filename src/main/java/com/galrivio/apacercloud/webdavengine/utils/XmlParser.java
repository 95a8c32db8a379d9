/*
 * Static helpers that turn WebDAV property text into Java values: two date parsers for the
 * getlastmodified and creationdate formats, and a regex extractor for the text between the first
 * two prefixed tags with a given name.
 */
package com.galrivio.apacercloud.webdavengine.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final public class XmlParser {

	/**
	 * SimpleDateFormat is not thread-safe, so the two parse methods using these shared instances
	 * are synchronized.
	 */
	private final static DateFormat dfLastModifiedDateFormat 
		= new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z",Locale.US);
	private final static DateFormat dfCreationDateFormat 
		= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	/**
	 * getlastmodified 	Tue, 18 Aug 2009 12:17:16 GMT
	 * 时间格式为：EEE, dd MMM yyyy HH:mm:ss Z
	 */
	public static synchronized Date getLastModifiedDate(String strDate) {
		Date date = null;
		if (strDate != null) {
			try {
				if (strDate.length() > 0){
					// Locale.US lets English day and month names parse. A parse failure prints the
					// stack trace and returns null, and null or empty input also returns null.
					date = dfLastModifiedDateFormat.parse(strDate);
				}	
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	/**
	 * creationdate 	1970-01-01T00:00:00Z
	 * 时间格式为：yyyy-MM-dd'T'HH:mm:ssZ
	 */
	public static synchronized Date getCreationDate(String strDate) {
		Date date = null;
		if (strDate != null && strDate.length() > 0) {
			strDate = strDate.toUpperCase();
			// Only the exact form with whole seconds passes this check; fractional seconds or a
			// numeric offset return null without parsing.
			if (Pattern.matches(
					"\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z",
					strDate)) {
				try {
					if (strDate.endsWith("Z")) {
						// The Z pattern expects an offset such as +0000, so 1970-01-01t00:00:00z
						// becomes 1970-01-01T00:00:00+0000 and parses as the epoch.
						strDate = strDate.replace("Z", "+0000");
					}
					date = dfCreationDateFormat.parse(strDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return date;
	}

	/**
	 * 返回第一个开始标签与第二个匹配标签之间的内容，找不到一对标签时返回null
	 */
	public static String getTagValue(String xmlContent, String tagName) {
		// The pattern needs a namespace prefix before tagName, so <D:href> and </D:href> match but
		// a bare <href> does not.
		Pattern p = Pattern.compile("<[^<]*:" + tagName + "[^>]*>");
		Matcher matcher = p.matcher(xmlContent);
		int matcherCount = 0;
		int bTagEnd[] = new int[2];
		int eTagStart[] = new int[2];
		while (matcher.find()) {
			if (matcherCount < 2) {
				bTagEnd[matcherCount] = matcher.end();
				eTagStart[matcherCount] = matcher.start();
			}
			matcherCount++;
		}
		// With "<D:href>/a</D:href>", the first match ends at 8 and the second starts at 10, which
		// gives "/a".
		return matcherCount < 2 ? null : xmlContent.substring(bTagEnd[0],
				eTagStart[1]);
	}
}
