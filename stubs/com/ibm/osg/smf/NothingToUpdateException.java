package com.ibm.osg.smf;

import java.io.IOException;

/**
 * Stand-in for the framework's exception: a bundle and its prerequisites are already current.
 */
public class NothingToUpdateException extends IOException {
	public NothingToUpdateException() {
		super("Nothing to update: the bundle and its prerequisites are current");
	}
}
