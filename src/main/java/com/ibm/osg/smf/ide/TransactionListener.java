package com.ibm.osg.smf.ide;

/**
 * Told of each transaction the runtime starts and ends.
 */
public interface TransactionListener {
	public void transactionStarted(Integer id, String name, String description);

	public void transactionEnded(Integer id);
}
