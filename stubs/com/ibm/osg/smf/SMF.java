package com.ibm.osg.smf;

import java.util.Properties;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.startlevel.BundleStartLevel;

/**
 * Stand-in for the framework: hands on to an Apache Felix framework made with the framework's
 * properties, its storage (org.osgi.framework.storage) cleaned on first start.
 */
public class SMF {
	protected Felix felix;

	public SMF(Properties properties) {
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		felix = new Felix(properties);
	}

	public BundleContext getBundleContext() {
		return felix.getBundleContext();
	}

	/**
	 * Start the framework, or after a shutdown start again the bundles that are persistently started.
	 */
	public void launch() throws BundleException {
		if (felix.getState() != Bundle.ACTIVE) {
			felix.start();
			return;
		}
		Bundle[] bundles = getBundleContext().getBundles();
		for (int i = 0; i < bundles.length; i++) {
			if (bundles[i].getBundleId() != Constants.SYSTEM_BUNDLE_ID && bundles[i].adapt(BundleStartLevel.class).isPersistentlyStarted()) {
				bundles[i].start();
			}
		}
	}

	/**
	 * Stop every bundle but the system bundle, leaving their persistent state and the context as they are.
	 */
	public void shutdown() throws BundleException {
		Bundle[] bundles = getBundleContext().getBundles();
		for (int i = 0; i < bundles.length; i++) {
			if (bundles[i].getBundleId() != Constants.SYSTEM_BUNDLE_ID) {
				bundles[i].stop(Bundle.STOP_TRANSIENT);
			}
		}
	}
}
