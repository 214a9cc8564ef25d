// Stands in for the device framework's Part: one MIME part of a message.
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class Part extends ActiveRecordBase {
	private final String mimeType;
	private String displayName;
	private String contentId;
	private String location;
	private String charset;
	private String encoding;
	private int size;

	public Part(String type, String subtype) {
		mimeType = (type + "/" + subtype).toLowerCase();
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
