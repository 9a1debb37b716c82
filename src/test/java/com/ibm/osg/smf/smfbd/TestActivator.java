package com.ibm.osg.smf.smfbd;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * The activator of the bundles the tests write: a bundle starts only once the bundle named by its
 * Test-Needs header has started.
 */
public class TestActivator implements BundleActivator {
	public void start(BundleContext context) throws Exception {
		Object needs = context.getBundle().getHeaders().get("Test-Needs");
		if (needs != null && context.getAllServiceReferences(null, "(started=" + needs + ")") == null) {
			throw new BundleException("needs " + needs);
		}
		Hashtable properties = new Hashtable();
		properties.put("started", context.getBundle().getSymbolicName());
		context.registerService(Object.class.getName(), this, properties);
	}

	public void stop(BundleContext context) {
	}
}
