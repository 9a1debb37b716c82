/*
 * Resolves a bundle-developer URL by asking a ServerConnection which bundles its path needs,
 * installing or updating those prerequisites, and keeping the requested bundle's download data as
 * bundleSource. connect does this once; getInputStream, getContentLength and the header getters
 * connect lazily and then delegate to bundleSource. The requested bundle is not installed here:
 * the connection registers as a bundle listener and writes metadata when a bundle with this URL's
 * location appears.
 */
package com.ibm.osg.smf.protocol.smfbd;

import com.ibm.osg.smf.BundleSource;
import com.ibm.osg.smf.NothingToUpdateException;
import com.ibm.osg.smf.platform.Platform;
import com.ibm.osg.smf.smfbd.BundleDownloadRecord;
import com.ibm.osg.smf.smfbd.BundleServerResponse;
import com.ibm.osg.smf.smfbd.ServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.SynchronousBundleListener;

public class BundleDeveloperURLConnection extends URLConnection implements SynchronousBundleListener {
	protected BundleContext context;
	protected ServerConnection serverConnection;
	/**
	 * A new lock per instance, so it only serializes installs made through this connection object.
	 */
	protected Object installLock;
	protected Platform platform;
	protected URL url;
	protected BundleSource bundleSource;
	/**
	 * Both are filled during connect and read by bundleChanged: the location matches the installed
	 * bundle, and the key finds its download record.
	 */
	private String locationString = null;
	private String bundleKey = null;
	
	protected BundleDeveloperURLConnection(URL url, BundleContext context, Platform platform)
	{
		super(url);
		this.url = url;
		this.context = context;
		this.platform = platform;
		serverConnection = new ServerConnection(context, platform, this);
		installLock = new Object();
		connected = false;
	}
	
	/**
	 * A path of "/tools" requests bundle "tools". connected is set only after installBundles
	 * returns, so a failed attempt is retried on the next call.
	 */
	public synchronized void connect()
	throws IOException 
	{
		if (!connected) {
			String name = url.getFile();
			
			// check whether file name starts with slash ...
			if (name.length() == 0 || name.charAt(0) != '/')
				throw new IOException("SMFBD Bundle Name must start with a '/'");
			// check for StationID
			if (context.getProperty("com.ibm.osg.smf.stationid") == null)
				throw new IOException("Error, Station ID must be set in smf.properties.");
			
			// strip leading slash
			installBundles(name.substring(1));
			locationString = url.toString();
			connected = true;
		}
	}

	public synchronized InputStream getInputStream() throws IOException
	{
		if (!connected)
			connect();
		return bundleSource.getInputStream();
	}
	
	/**
	 * Collects the prerequisite bundles that were installed or updated, in order, and copies them
	 * into the returned array.
	 */
	public Bundle[] installBundleWithPrereqs(String originalURI, boolean fromServer)
	throws Exception
	{
		serverConnection.println("BDURLC :: installBundleWithPrereqs(String,boolean) start=" + fromServer);

		Vector bundles = new Vector(8);
		installOrUpdateBundleWithPrereqs(originalURI, fromServer, false, bundles);
		Bundle[] ret = new Bundle[bundles.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (Bundle) bundles.elementAt(i);				
		}
		return ret;
	}
	
	/**
	 * Zero download records throw NothingToUpdateException and a ClassCastException becomes a
	 * BundleException; the lock covers the whole install.
	 */
	public BundleSource installOrUpdateBundleWithPrereqs(String originalURI, 
														 boolean fromServer, boolean update,
														 Vector successList)
	throws Exception
	{
		BundleDownloadRecord[] recArray;

		if (serverConnection == null) {
			throw new BundleException("No BundleServer installed");
		}
		
		synchronized (installLock) {
			try {
				recArray = serverConnection.getRequiredBundlesFor(originalURI);
				int n = recArray.length;
				serverConnection.println("There are " + n + " required bundles");

				if (n == 0) {
					throw new NothingToUpdateException();
				}
			}
			catch (ClassCastException ex) {
				throw new BundleException("Inappropriate bundle source type", ex);
			}
			return installOrUpdateBundles(originalURI, recArray, fromServer, update, successList);
		}
	}
	
	/**
	 * A record with a replaces URI updates an existing bundle, the last record otherwise is the
	 * requested bundle whose data is kept, and any other record is a prerequisite installed and
	 * queued to start. For [A, B replacing an old bundle, C], A is installed, B updated, C kept as
	 * bundleSource. Every path returns null.
	 */
	protected BundleSource installOrUpdateBundles(String originalURI, 
												  BundleDownloadRecord[] recArray, 
												  boolean fromServer, boolean update, Vector successList)
	throws Exception
	{
		Bundle bundle= null;
		BundleDownloadRecord rec = null;
		boolean stateChanged = false;
		Vector installed = new Vector();
		Vector starting = new Vector();
		try {
			for (int j = 0, r = recArray.length; j < r; j++) {
				serverConnection.println("RequiredBundle= " + recArray[j].getBundleURI() + " replaces= "+
										 recArray[j].getReplacesURI());
				rec = recArray[j];
				if (rec.getReplacesURI() != null && !rec.getReplacesURI().equals("")) {
					com.ibm.osg.smf.Bundle realbundle = serverConnection.getBundle(rec.getBundleName());
					serverConnection.println("Update Target= " + realbundle);
					if (realbundle == null) {
						throw new BundleException("ServerConnection requested update of bundle client doesn't have");
					} else {
						bundle = realbundle;
						realbundle.getMetadata();
						BundleSource source = serverConnection.getBundleData(rec.getBundleURI());
						// When the updated bundle is the requested one, only its data and metadata
						// are handled, and the return skips the remaining records and the start
						// pass.
						if (rec.getBundleName().equals(originalURI)) {
							// top level bundle
							bundleSource = source;
							serverConnection.updateMetaData(realbundle, rec.getBundleURI(), 
															false, rec.isJXE());
							return null;
						} else {
	
							if (successList != null) {
								successList.addElement(realbundle);
							}
							

							int targetstate = bundle.getState();
							bundle.update(source.getInputStream());
							// an active bundle whose state was changed by the update
							// keeps the remaining bundles from being started
							if (bundle.getState() != targetstate && targetstate == Bundle.ACTIVE) {
								stateChanged = true;
							}
						}
						
					}
				} else if (j == r-1) {
					// The requested bundle's URI is kept as the key bundleChanged uses after the
					// framework installs it.
					setBundleSource(recArray[j].getBundleURI());
					bundleKey = recArray[j].getBundleURI();
				} else {
					bundle = serverConnection.installPrereqBundle(recArray[j].getBundleURI());
					installed.addElement(bundle);
					if (successList != null) {
						successList.addElement(bundle);
					}
					starting.addElement(bundle);
				}
			}

			if (fromServer) {
				// retry the bundles that failed to start as long as each pass starts at least one more
				int lastPending = starting.size() + 1;
				while (starting.size() > 0 && starting.size() < lastPending) {
					lastPending = starting.size();
					Vector nextPass = new Vector(starting.size());
					for(int i = 0; i < starting.size(); i++){
						try {
							((Bundle)starting.elementAt(i)).start();
							serverConnection.println("Starting " + ((Bundle)starting.elementAt(i)).getLocation());
						} catch (BundleException e) {
							if (stateChanged) {
								// The state has been changed, so we can't start other bundles.
								platform.setStatus((Bundle)starting.elementAt(i), 1);
							} else {
								nextPass.addElement(starting.elementAt(i));
							}
						}
					}
					starting = nextPass;
				}
			}
		} catch (BundleException be) {
			throw be;
		} catch (Exception e) {
			throw new BundleException("Error installing bundle", e);
		}
		
		return null;
	}

	/**
	 * The server property must be set before anything is requested; other failures become an
	 * IOException with the original text.
	 */
	protected InputStream installBundles(String originalURI)
	throws IOException 
	{
		String server = context.getProperty("com.ibm.osg.smf.bd.server");
		if (server == null) {
			throw new IOException("SMFBD ServerConnection property not defined");
		}
		serverConnection.println("Requesting bundle " + originalURI + " from " + server);


		try {
			installBundleWithPrereqs(originalURI, true);
		} catch (NothingToUpdateException ntue) {
			throw ntue;
		} catch (Exception e) {
			throw new IOException("Error installing bundle " + originalURI + "; Reason: " + e);
		}
		return null;
	}
	
	/**
	 * Registering as a listener lets bundleChanged write metadata once the bundle is installed.
	 */
	protected void setBundleSource(String originalURI)
	throws Exception {
		serverConnection.getDownloadRecordFor(originalURI);
		bundleSource = serverConnection.getBundleData(originalURI);
		context.addBundleListener(this);
	}
	
	/**
	 * Acts only on a bundle whose location equals the connection URL, then removes itself so
	 * metadata is written once.
	 */
	public void bundleChanged(BundleEvent ev) {
		Bundle bundle = ev.getBundle();
		BundleDownloadRecord rec;
		if(bundle.getLocation().equals(locationString)) {
			rec = serverConnection.getDownloadRecordFor(bundleKey);
			serverConnection.updateMetaData(bundle, bundleKey, false, rec.isJXE());
			context.removeBundleListener(this);
		}
	}
	
	/**
	 * Returns -1 when connecting fails; otherwise bundleSource is read as a BundleServerResponse.
	 */
	public int getContentLength(){
		try {
			if(!connected)
				connect();
		} catch (IOException ioex){
			System.out.println("Error Connecting " + ioex);
			return (-1);
		}
		return ((BundleServerResponse)bundleSource).getBundleLength();
	}

	/** Proxy's the Header functions and passes the request off to the underlying URLConnection functions. **/
	public String getHeaderField(int n) {
		// Each header getter connects if needed, prints and returns null or -1 on failure, then
		// delegates to bundleSource viewed as a URLConnection.
		try {
			if(!connected)
				connect();
		} catch (IOException ioex){
			System.out.println("Error Connecting " + ioex);
			return null;
		}
		return ((URLConnection)bundleSource).getHeaderField(n);
	}
	
	public String getHeaderField(String s) {
		try  {
			if(!connected)
				connect();
		} catch (IOException ioex){
			System.out.println("Error Connecting " + ioex);
			return null;
		}
		return ((URLConnection)bundleSource).getHeaderField(s);
	}
	
	public long getHeaderFieldDate(String s, long l){
		try {
			if(!connected)
				connect();
		} catch (IOException ioex){
			System.out.println("Error Connecting " + ioex);
			return -1;
		}
		return ((URLConnection)bundleSource).getHeaderFieldDate(s, l);
	}
	
	public int getHeaderFieldInt(String s, int i){
		try {	
			if(!connected)
				connect();
		} catch (IOException ioex){
			System.out.println("Error Connecting " + ioex);
			return -1;
		}
		return ((URLConnection)bundleSource).getHeaderFieldInt(s, i);
	}
	
	public String getHeaderFieldKey(int n){
		try {
			if(!connected)
				connect();
		} catch (IOException ioex){
			System.out.println("Error Connecting " + ioex);
			return null;
		}
		return ((URLConnection)bundleSource).getHeaderFieldKey(n);
	}
		
	public boolean getDoInput(){
		// input is always available
		return (true);
	}
	public boolean getDoOutput(){ 
		// output is not supported
		return (false);
	}
}
