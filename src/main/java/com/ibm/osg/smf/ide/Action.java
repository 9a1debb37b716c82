package com.ibm.osg.smf.ide;

/**
 * Handles the requests of one action name.
 */
public interface Action {
	public ActionReply execute(Node message);
}
