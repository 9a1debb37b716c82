package com.ibm.osg.smf.ide;

/**
 * A message could not be sent, read or understood, or its reply reports a failure.
 */
public class MessageException extends Exception {
	public MessageException(String message) {
		super(message);
	}
}
