/*
 * getMetadata keeps one table per wrapped bundle in a static map shared by every wrapper, and the
 * constructor unwraps a wrapper, so two wrappers of one bundle see the same table; every other
 * call goes straight to the wrapped bundle.
 */
package com.ibm.osg.smf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

/**
 * Stand-in for the framework's bundle: forwards each call to the Felix bundle it wraps, and gives
 * the metadata the framework keeps in memory for that bundle.
 */
public class Bundle implements org.osgi.framework.Bundle {
	static Hashtable metadata = new Hashtable();

	protected org.osgi.framework.Bundle bundle;

	public Bundle(org.osgi.framework.Bundle bundle) {
		this.bundle = bundle instanceof Bundle ? ((Bundle) bundle).bundle : bundle;
	}

	public synchronized Hashtable getMetadata() {
		Hashtable data = (Hashtable) metadata.get(bundle);
		if (data == null) {
			data = new Hashtable();
			metadata.put(bundle, data);
		}
		return data;
	}

	public int getState() { return bundle.getState(); }
	public void start(int options) throws BundleException { bundle.start(options); }
	public void start() throws BundleException { bundle.start(); }
	public void stop(int options) throws BundleException { bundle.stop(options); }
	public void stop() throws BundleException { bundle.stop(); }
	public void update(InputStream input) throws BundleException { bundle.update(input); }
	public void update() throws BundleException { bundle.update(); }
	public void uninstall() throws BundleException { bundle.uninstall(); }
	public Dictionary getHeaders() { return bundle.getHeaders(); }
	public long getBundleId() { return bundle.getBundleId(); }
	public String getLocation() { return bundle.getLocation(); }
	public ServiceReference[] getRegisteredServices() { return bundle.getRegisteredServices(); }
	public ServiceReference[] getServicesInUse() { return bundle.getServicesInUse(); }
	public boolean hasPermission(Object permission) { return bundle.hasPermission(permission); }
	public URL getResource(String name) { return bundle.getResource(name); }
	public Dictionary getHeaders(String locale) { return bundle.getHeaders(locale); }
	public String getSymbolicName() { return bundle.getSymbolicName(); }
	public Class loadClass(String name) throws ClassNotFoundException { return bundle.loadClass(name); }
	public Enumeration getResources(String name) throws IOException { return bundle.getResources(name); }
	public Enumeration getEntryPaths(String path) { return bundle.getEntryPaths(path); }
	public URL getEntry(String path) { return bundle.getEntry(path); }
	public long getLastModified() { return bundle.getLastModified(); }
	public Enumeration findEntries(String path, String pattern, boolean recurse) { return bundle.findEntries(path, pattern, recurse); }
	public BundleContext getBundleContext() { return bundle.getBundleContext(); }
	public Map getSignerCertificates(int signersType) { return bundle.getSignerCertificates(signersType); }
	public Version getVersion() { return bundle.getVersion(); }
	public Object adapt(Class type) { return bundle.adapt(type); }
	public File getDataFile(String filename) { return bundle.getDataFile(filename); }
	public int compareTo(org.osgi.framework.Bundle other) { return bundle.compareTo(other); }
	public String toString() { return bundle.toString(); }
}
