package com.ibm.osg.smf.smfbd;

import com.ibm.osg.smf.platform.Platform;
import com.ibm.osg.smf.protocol.smfbd.BundleDeveloperURLConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Speaks HTTP to the bundle server at the property com.ibm.osg.smf.bd.server, naming the station
 * (com.ibm.osg.smf.stationid) in each request. Bundles it installs have the location smfbd:/name.
 */
public class ServerConnection {
	protected BundleContext context;
	protected Platform platform;
	protected BundleDeveloperURLConnection urlConnection;
	protected Hashtable records = new Hashtable();

	public ServerConnection(BundleContext context, Platform platform) {
		this(context, platform, null);
	}

	public ServerConnection(BundleContext context, Platform platform, BundleDeveloperURLConnection urlConnection) {
		this.context = context;
		this.platform = platform;
		this.urlConnection = urlConnection;
	}

	/**
	 * @return the records of what the station needs for the bundle: prerequisites first, the bundle
	 * last; none when all are current
	 */
	public BundleDownloadRecord[] getRequiredBundlesFor(String name) throws IOException {
		return readRecords(request("/required?bundle=" + URLEncoder.encode(name, "UTF-8")));
	}

	/**
	 * @return the records of a snapshot the server keeps
	 */
	public BundleDownloadRecord[] getBundlesForSnapshot(String name) throws IOException {
		return readRecords(request("/snapshot/load?name=" + URLEncoder.encode(name, "UTF-8")));
	}

	/**
	 * Ask the server to keep, under the name, the bundles the station has now.
	 */
	public void storeSnapshot(String name, String description, boolean web) throws IOException {
		request("/snapshot/store?name=" + URLEncoder.encode(name, "UTF-8")
			+ "&description=" + URLEncoder.encode(description, "UTF-8")).close();
	}

	public BundleDownloadRecord getDownloadRecordFor(String uri) {
		return (BundleDownloadRecord) records.get(uri);
	}

	public BundleServerResponse getBundleData(String uri) throws IOException {
		return new BundleServerResponse(open(uri), uri);
	}

	public Bundle installPrereqBundle(String uri) throws IOException, BundleException {
		BundleDownloadRecord rec = getDownloadRecordFor(uri);
		Bundle bundle = context.installBundle("smfbd:/" + rec.getBundleName(), getBundleData(uri).getInputStream());
		updateMetaData(bundle, uri, false, rec.isJXE());
		return bundle;
	}

	/**
	 * @return the installed bundle of that name, null if none
	 */
	public com.ibm.osg.smf.Bundle getBundle(String name) {
		Bundle bundle = context.getBundle("smfbd:/" + name);
		return bundle == null ? null : new com.ibm.osg.smf.Bundle(bundle);
	}

	/**
	 * Record the bundle's URI and jxe flag in its metadata; the third argument is not read.
	 */
	public void updateMetaData(Bundle bundle, String uri, boolean flag, boolean jxe) {
		Hashtable metadata = new com.ibm.osg.smf.Bundle(bundle).getMetadata();
		metadata.put("uri", uri);
		metadata.put("jxe", Boolean.valueOf(jxe));
	}

	public void println(String line) {
		System.out.println(line);
	}

	protected URLConnection open(String path) throws IOException {
		URLConnection connection = new URL(context.getProperty("com.ibm.osg.smf.bd.server") + path).openConnection();
		connection.setRequestProperty("Station", context.getProperty("com.ibm.osg.smf.stationid"));
		return connection;
	}

	/**
	 * @return the answer to a request; an HTTP error is an IOException with the server's message
	 */
	protected InputStream request(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) open(path);
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException(new BufferedReader(new InputStreamReader(connection.getErrorStream())).readLine());
		}
		return connection.getInputStream();
	}

	/**
	 * Read one record a line, "uri TAB signature TAB replaces TAB length TAB jxe", keeping each by its URI.
	 */
	protected BundleDownloadRecord[] readRecords(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		Vector list = new Vector();
		String line;
		while ((line = reader.readLine()) != null) {
			String[] fields = line.split("\t");
			BundleDownloadRecord rec = new IveBundleDownloadRecord(fields[0], fields[1], fields[2],
				Integer.parseInt(fields[3]), Boolean.valueOf(fields[4]).booleanValue());
			records.put(fields[0], rec);
			list.addElement(rec);
		}
		reader.close();
		BundleDownloadRecord[] ret = new BundleDownloadRecord[list.size()];
		list.copyInto(ret);
		return ret;
	}
}
