package com.ibm.osg.smf.smfbd;

import com.ibm.osg.smf.BundleSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * The bundle server's download of one bundle URI. Header calls answer the server's headers; the
 * stream prints its progress and knows its length.
 */
public class BundleServerResponse extends URLConnection implements BundleSource {
	protected URLConnection download;
	protected String uri;

	public BundleServerResponse(URLConnection download, String uri) {
		super(download.getURL());
		this.download = download;
		this.uri = uri;
	}

	public void connect() throws IOException {
		download.connect();
		connected = true;
	}

	public int getBundleLength() {
		return download.getContentLength();
	}

	public String getHeaderField(int n) {
		return download.getHeaderField(n);
	}

	public String getHeaderField(String name) {
		return download.getHeaderField(name);
	}

	public String getHeaderFieldKey(int n) {
		return download.getHeaderFieldKey(n);
	}

	public InputStream getInputStream() throws IOException {
		return new SMFBDInputStream(new RateMeteredInputStream(download.getInputStream(), uri), getBundleLength());
	}
}
