/*
 * Console commands that store the installed bundle set as a named snapshot on a server, or replace
 * that set with a stored snapshot, through a ServerConnection built from the SMF bundle context.
 * Loading fetches the snapshot's records, shuts SMF down, uninstalls every bundle except the
 * system bundle, installs the records that replace nothing, starts them in repeated passes and
 * relaunches SMF.
 */
package com.ibm.osg.smf.smfbd;

import com.ibm.osg.smf.SMF;
import com.ibm.osg.smf.console.CommandInterpreter;
import com.ibm.osg.smf.console.CommandProvider;
import com.ibm.osg.smf.platform.Platform;

import java.io.IOException;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;

public class SnapShotCommandProvider implements CommandProvider
{

	static final String HELPTEXT =
		"\r\n---Snap Shot commands---"
		+ "\r\n\tstoresnapshot <snapshot name> - takes a current snapshot of all bundles installed and stores it on the server"
		+ "\r\n\tloadsnapshot <snapshot name> - removes all currently installed bundles and replaces them with bundles included in the named snapshot";

	static final String defaultSnapShotDescription = "Command Line stored snapshot";

	private ServerConnection   serverConnection;
	private Platform platform; 
    private BundleContext      context;
    private SMF             smf;

	/**
	 * Registers itself as a CommandProvider service; the constructor with the extra flag only
	 * initializes and does not register.
	 */
	public SnapShotCommandProvider(SMF smf, Platform platform)
	{

		init(smf, platform);
        context.registerService(CommandProvider.class.getName(),this, null);

	}

	public SnapShotCommandProvider(SMF smf, Platform platform, boolean dummy) {

		init(smf, platform);

	}

	/**
	 * Must run before any command, since it sets the context and the server connection that the
	 * other methods use.
	 */
	public void init(SMF smf, Platform platform) {

		this.smf = smf;
		context = smf.getBundleContext();
		this.platform = platform;
		serverConnection = new ServerConnection(context, platform);
	}

	public void _storesnapshot(CommandInterpreter ci) throws Exception {

		String arg1 = ci.nextArgument();
		if (arg1 == null) {
			ci.println("Usage: storesnapshot <snapshot name>");
		} else {

			// The description is optional; when it is missing, the default text is stored instead.
			String arg2 = ci.nextArgument();
			storesnapshot(arg1, arg2, true);
		}
	}

	public void storesnapshot(String name, String description, boolean web) throws IOException, BundleException {

		if (description == null) description = defaultSnapShotDescription;

		serverConnection.storeSnapshot(name, description, web);
	}

	public void _loadsnapshot(CommandInterpreter ci) throws Exception {

		String arg1 = ci.nextArgument();
		if (arg1 == null) {
			ci.println("Usage: loadsnapshot <snapshot name>");
		} else {
			loadsnapshot(arg1);
		}
	}

	public void loadsnapshot(String name) throws IOException, BundleException {

		// The records are fetched before shutdown, so a failed fetch leaves the running bundles
		// untouched.
		BundleDownloadRecord[] snapshot = serverConnection.getBundlesForSnapshot(name);

		// shutdown SMF
		smf.shutdown();

		// remove all existing bundles
		uninstallAllBundles();

		// install the recorded bundles for the given snapshot
		try {
			installBundles(snapshot, true);
		} finally {
			// restart SMF, also when the install failed
			smf.launch();
		}
	}

	public String getHelp() {
		return HELPTEXT;
	}

    private void installBundles(BundleDownloadRecord bundles[], boolean startBundles) throws BundleException  
    {
		Bundle            newBundle = null;
		Vector            updatedBundles = new Vector();
		Vector            pendingStart = new Vector();
		
		try {
			for (int i = 0, max = bundles.length; i < max; i++) 
			{
				serverConnection.println("RequiredBundle= "+bundles[i].getBundleURI()+" replaces= "+bundles[i].getReplacesURI());
				BundleDownloadRecord newBundleRecord = bundles[i];
	
				// Only records that replace nothing are installed here; records with a non-empty
				// replaced URI are skipped.
				if ((newBundleRecord.getReplacesURI() == null) || newBundleRecord.getReplacesURI().equals("")) {
					newBundle = serverConnection.installPrereqBundle(bundles[i].getBundleURI());
					updatedBundles.addElement(newBundle);
					pendingStart.addElement(newBundle);
				}
			}
	
			if (startBundles) {
				// Starting one above the size lets the first pass run. Each pass retries the
				// bundles that failed, so the install order need not follow dependencies: with A
				// needing B and the order A, B, pass one starts B and pass two starts A.
				int lastPending = pendingStart.size()+1;
	
				// Unless something went wrong, this loop will always exit
				// either because the vector is empty, meaning we successfully
				// started everything, or, lastPending has not changed, meaning
				// we were unable to start any remaining bundles for some reason
	
				while ((pendingStart.size()>0) && (pendingStart.size()<lastPending)) {
					Vector nextPass = new Vector(pendingStart.size());
					lastPending = pendingStart.size();
					for (int i=0; i<pendingStart.size(); i++) {
						try {
							((Bundle) pendingStart.elementAt(i)).start();
	
							serverConnection.println("Starting " + ((Bundle) pendingStart.elementAt(i)).getLocation());
						} catch (BundleException startup) {
							nextPass.addElement(pendingStart.elementAt(i));
						}
					}
					pendingStart = nextPass;
				}
				// Bundles still pending after a pass with no progress raise this exception, which
				// the catch below wraps again as an install error.
				if (pendingStart.size() > 0) {
					throw new BundleException("Unable to start " + pendingStart);
				}
			}
		} catch (Exception updateException) {
			throw new BundleException("Error installing bundle", updateException);
		}
	}

    private void uninstallAllBundles() {
		Bundle[] bundles = context.getBundles();
		int numBundles = bundles.length;
		if (numBundles > 0) {
			Bundle toUninstall = null;
			for (int i = 0; i < numBundles; i++) {
				toUninstall = bundles[i];
				// bundle 0 is the system bundle and stays installed
				if (toUninstall.getBundleId() != Constants.SYSTEM_BUNDLE_ID) {
					try {
						toUninstall.uninstall();
					} catch (BundleException uninstallFailure) {
						uninstallFailure.printStackTrace();
					}
				}
			}
		}
	}

}
