package com.ibm.osg.smf;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the framework's source of a bundle's content.
 */
public interface BundleSource {
	public InputStream getInputStream() throws IOException;
}
