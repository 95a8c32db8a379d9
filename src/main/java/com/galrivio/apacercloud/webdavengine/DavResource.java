/*
 * Represents one WebDAV entry, built either from a Uri, which gives only href, name and an
 * extension-based type, or from one response XML fragment plus host and port, which also fills
 * dates, MIME text, etag and length when the status is successful. The type is chosen from the
 * MIME prefix first and the file extension second. Parceling writes only the source, either the
 * XML with host and port or the href string, and the receiving side rebuilds the object by running
 * the same constructor again.
 */
package com.galrivio.apacercloud.webdavengine;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.galrivio.apacercloud.resource.IResource;
import com.galrivio.apacercloud.webdavengine.model.ResponseStatus;
import com.galrivio.apacercloud.webdavengine.utils.XmlParser;

import java.io.Serializable;
import java.util.Date;

public class DavResource implements Serializable, IResource, Parcelable {
	private static final long serialVersionUID = -8865536881586495035L;
	public static final String SEPARATOR = "/";
	private Uri href = null;
	private Date creation = null;
	private Date modified = null;
	private String contentTypeText = null;
	private String etag = null;
	private Long contentLength = null;

	/**
	 * Stays UNKNOWN for XML entries with a non-successful status or empty MIME text, and wherever
	 * no MIME or extension rule matches.
	 */
	private ContentType contentType = ContentType.UNKNOWN;
	private String name;

	/**
	 * Reads the flag first, then the fields in exactly the order writeToParcel writes them: xml,
	 * port, host. Changes made through setters are not carried over, since the object is rebuilt
	 * from its source.
	 */
	public static final Parcelable.Creator<DavResource> CREATOR = new Parcelable.Creator<DavResource>() {
		public DavResource createFromParcel(Parcel in) {
			String flag = in.readString();
			DavResource resource;
			if (flag.equals("xml")) {
				String xml = in.readString();
				int port = in.readInt();
				String host = in.readString();
				resource = new DavResource(host, port, xml);
			} else {
				Uri href = Uri.parse(in.readString());
				resource = new DavResource(href);
			}
			return resource;
		}

		public DavResource[] newArray(int size) {
			return new DavResource[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The xml field is set only by the XML constructor, so entries built from a Uri take the href
	 * branch.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int arg1) {
		if (this.xml != null) {
			parcel.writeString("xml");
			parcel.writeString(this.xml);
			parcel.writeInt(port);
			parcel.writeString(host);
		} else {
			parcel.writeString("json");
			parcel.writeString(this.href.toString());
		}
	}

	/**
	 * Kept so that writeToParcel can hand the raw source to the receiving side.
	 */
	private String xml;
	private String host;
	private int port;

	public DavResource() {

	}

	/**
	 * The type comes from the name's extension alone, e.g. "clip.MP4" gives VIDEO; dates, MIME
	 * text, etag and length stay null.
	 */
	public DavResource(Uri href) {
		this.href = href;

		// Name is the last path segment; split drops trailing empty strings, so "/a/b/" gives "b"
		// and the root "/" gives no segment and an empty name.
		String[] paths = href.getPath().split(DavResource.SEPARATOR);
		this.name = paths.length > 0 ? paths[paths.length - 1] : "";

		this.contentType = getTypeByExt(this.name);

	}

	/**
	 * Directories are recognised solely by this MIME text, both for the -1 length and for
	 * isDirectory.
	 */
	public static final String HTTPD_UNIX_DIRECTORY_CONTENT_TYPE = "httpd/unix-directory";

	public DavResource(String host, int port, String xml) {
		this.host = host;
		this.port = port;
		this.xml = xml;

		// The status element holds a status line such as "HTTP/1.1 200 OK"; the second
		// space-separated token, "200", is tested against each ResponseStatus prefix in
		// declaration order, and Informational is kept when none matches.
		String strStatus = XmlParser.getTagValue(xml, "status").split(" ")[1];

		ResponseStatus status = ResponseStatus.Informational;
		for (ResponseStatus responseStatus : ResponseStatus.values()) {
			if (strStatus.startsWith(responseStatus.getPrefix())) {
				status = responseStatus;
				break;
			}
		}
		// Only a successful status fills the fields; otherwise href, name and all metadata stay
		// null and the type stays UNKNOWN.
		if (ResponseStatus.Successful == status) {
			String strHref = XmlParser.getTagValue(xml, "href");

			if (strHref != null && strHref.startsWith("http://")) {
				this.href = Uri.parse(strHref);
			} else if (-1 == port || 80 == port) {
				this.href = Uri.parse("http://" + host + strHref);
			} else {
				this.href = Uri.parse("http://" + host + ":" + String.valueOf(port) + strHref);
			}

			this.creation = XmlParser.getCreationDate(XmlParser.getTagValue(xml, "creationdate"));
			this.modified = XmlParser.getLastModifiedDate(XmlParser.getTagValue(xml, "getlastmodified"));

			this.contentTypeText = XmlParser.getTagValue(xml, "getcontenttype");
			// Double quotes are stripped from the entity tag, e.g. a quoted abc is stored as plain
			// abc.
			if (XmlParser.getTagValue(xml, "getetag") != null) {
				this.etag = XmlParser.getTagValue(xml, "getetag").replace("\"", "");
			} else {
				this.etag = null;
			}

			// Directories get length -1 instead of a parsed content length.
			if (HTTPD_UNIX_DIRECTORY_CONTENT_TYPE.equals(this.contentTypeText)) {
				this.contentLength = -1l;
			} else {
				this.contentLength = Long.parseLong(XmlParser.getTagValue(xml, "getcontentlength"));
			}

			// Check file type
			setContentType();

			// The root "/" splits into no segment and gets an empty name.
			String[] paths = this.href.getPath().split(DavResource.SEPARATOR);
			this.name = paths.length > 0 ? paths[paths.length - 1] : "";
		}
	}

	/**
	 * MIME prefixes are tested in the order image, video, audio, directory, text; anything else
	 * falls back to the extension of the whole href string, e.g. application/pdf on ".../a.pdf"
	 * gives PDF. Empty or null MIME text leaves the current type untouched.
	 */
	public void setContentType() {
		if (this.contentTypeText == null || this.contentTypeText.length() <= 0) {
			return;
		}

		if (this.contentTypeText.startsWith("image/")) {
			this.contentType = ContentType.PHOTO;
		} else if (this.contentTypeText.startsWith("video/")) {
			this.contentType = ContentType.VIDEO;
		} else if (this.contentTypeText.startsWith("audio/")) {
			this.contentType = ContentType.MUSIC;
		} else if (this.contentTypeText.startsWith(HTTPD_UNIX_DIRECTORY_CONTENT_TYPE)) {
			this.contentType = ContentType.FOLDER;
		} else if (this.contentTypeText.startsWith("text/")) {
			this.contentType = ContentType.TEXT;
		} else {
			this.contentType = getTypeByExt(this.href.toString());
		}

	}

	/**
	 * Only href changes; name and type are not recomputed.
	 */
	public void setHref(Uri href) {
		this.href = href;
	}

	public Uri getHref() {
		return this.href;
	}

	public String getPath() {
		return this.href.getPath();
	}

	public String getEncodedPath() {
		return this.href.getEncodedPath();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public Date getCreationDate() {
		return this.creation;
	}

	public void setModifiedDate(Date date) {
		this.modified = date;
	}

	public Date getModifiedDate() {
		return this.modified;
	}

	public String getContentTypeText() {
		return this.contentTypeText;
	}

	public ContentType getContentType() {
		return this.contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public long getContentLength() {
		return this.contentLength;
	}

	public void setContentLength(long length) {
		this.contentLength = length;
	}

	public String getEtag() {
		return this.etag;
	}

	/**
	 * Depends on the MIME text, not on contentType, so Uri-built entries always give false and
	 * setting the type to FOLDER does not change the result.
	 */
	public boolean isDirectory() {
		return HTTPD_UNIX_DIRECTORY_CONTENT_TYPE.equals(contentTypeText);
	}

	/**
	 * Case-insensitive suffix check where the first matching group wins; other names, text files
	 * included, give UNKNOWN, because TEXT and FOLDER come only from MIME text.
	 */
	public ContentType getTypeByExt(String name) {
		ContentType contentType = ContentType.UNKNOWN;
		String lowerName = name.toLowerCase();

		// check video content type
		if (lowerName.endsWith(".mp4") || lowerName.endsWith(".mpg") || lowerName.endsWith(".mpeg") || lowerName.endsWith(".avi")
				|| lowerName.endsWith(".rmvb")) {
			contentType = ContentType.VIDEO;
		}

		// check powerpoint content type
		else if (lowerName.endsWith(".ppt") || lowerName.endsWith(".pptx")) {
			contentType = ContentType.PPT;
		}

		// check xls content type
		else if (lowerName.endsWith(".xls") || lowerName.endsWith(".xlsx")) {
			contentType = ContentType.XLS;
		}

		// check doc content type
		else if (lowerName.endsWith(".doc") || lowerName.endsWith(".docx")) {
			contentType = ContentType.DOC;
		}

		// check pdf content type
		else if (lowerName.endsWith(".pdf")) {
			contentType = ContentType.PDF;
		}

		// check photo content type
		else if (lowerName.endsWith(".jpg") || lowerName.endsWith(".png") || lowerName.endsWith(".bmp")) {
			contentType = ContentType.PHOTO;
		}

		// check music content type
		else if (lowerName.endsWith(".mp3")) {
			contentType = ContentType.MUSIC;
		}

		return contentType;
	}
}
