package com.ibm.pvc.picoxml;

/**
 * Stand-in for the XML library's exception: a message parsed as XML was not well formed.
 */
public class XmlException extends Exception {
	public XmlException(String message) {
		super(message);
	}
}
