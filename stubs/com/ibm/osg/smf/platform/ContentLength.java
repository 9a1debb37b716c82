package com.ibm.osg.smf.platform;

/**
 * Stand-in for the framework's interface of a stream that knows its content length.
 */
public interface ContentLength {
	public int getContentLength();
}
