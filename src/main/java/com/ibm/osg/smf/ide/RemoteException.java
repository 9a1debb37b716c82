package com.ibm.osg.smf.ide;

/**
 * An exception in the remote VM, with the remote stack trace.
 */
public class RemoteException extends Exception {
	protected String trace;

	public RemoteException(String description, String trace) {
		super(description);
		this.trace = trace;
	}

	/**
	 * @return the description followed by the remote stack trace
	 */
	public String toString() {
		return super.toString() + "\nRemote trace: " + trace;
	}
}
