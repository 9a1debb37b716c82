package com.ibm.osg.smf.platform;

import java.util.Hashtable;

import org.osgi.framework.Bundle;

/**
 * Stand-in for the framework's platform: records and prints the status set for a bundle.
 */
public class Platform {
	protected Hashtable status = new Hashtable();

	public void setStatus(Bundle bundle, int value) {
		status.put(new Long(bundle.getBundleId()), new Integer(value));
		System.out.println("Status of " + bundle.getLocation() + " is " + value);
	}
}
