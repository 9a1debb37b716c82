/*
 * Each test starts an agent on a port found free, then checks through a Requestor that a good
 * request gets status 100, that failing replies come back as MessageException or RemoteException,
 * and that transaction starts and ends reach the listeners added to the requestor.
 */
package com.ibm.osg.smf.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;

/**
 * Requests and transaction notices between a Requestor and the agent over localhost.
 */
public class IdeTest {
	IdeAgent agent;
	int port;
	StringBuffer heard = new StringBuffer();

	/**
	 * Each notice is appended to heard as "started id name description;" or "ended id;", so an
	 * assertion can compare the whole sequence at once.
	 */
	TransactionListener listener = new TransactionListener() {
		public void transactionStarted(Integer id, String name, String description) {
			heard.append("started " + id + " " + name + " " + description + ";");
		}

		public void transactionEnded(Integer id) {
			heard.append("ended " + id + ";");
		}
	};

	@Before
	public void startAgent() throws Exception {
		// Port 0 lets the system choose a free port; the socket is closed at once so the agent can
		// bind that port.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		agent = new IdeAgent(port);
	}

	@Test
	public void requestsAndReplies() throws Exception {
		Requestor requestor = new Requestor("localhost", port);
		Node reply = requestor.sendRequest("AddListener", "<Host>localhost</Host><Port>1</Port>");
		assertEquals("100", reply.firstOccurrenceOf("Reply").getAttributeValue("Status"));
		// The agent keeps each listener as the string "host:port".
		assertEquals("localhost:1", agent.listeners.elementAt(0));
		try {
			requestor.sendRequest("Nope", "");
			fail();
		} catch (MessageException e) {
			assertEquals("Unknown action Nope", e.getMessage());
		}
		try {
			requestor.sendRequest("AddListener", "<Host>localhost</Host><Port>x</Port>");
			fail();
		} catch (RemoteException e) {
			// A port of "x" fails inside the agent's listener action, and the RemoteException's
			// toString carries the remote trace, so that action's stack frame can be found in it.
			assertTrue(e.toString().indexOf("at com.ibm.osg.smf.ide.IdeAgent$ListenerAction.execute") > 0);
		}
		try {
			requestor.sendRequest("AddListener", "<Host>localhost</Host>");
			fail();
		} catch (MessageException e) {
			// Without a Port element the request is refused as invalid instead of failing with an
			// exception.
			assertEquals("Invalid Request", e.getMessage());
		}
	}

	@Test(timeout = 10000)
	public void transactionNotices() throws Exception {
		Requestor requestor = new Requestor("localhost", port);
		requestor.addTransactionListener(listener);
		requestor.startListening();
		agent.execute("start 7 b\u00fcild Building two bundles");
		// Checked straight after execute, with no wait, so the start notice has already been
		// delivered when execute returns.
		assertEquals("started 7 b\u00fcild Building two bundles;", heard.toString());
		requestor.addTransactionListener(listener);
		// Adding the listener again while transaction 7 is open gives it that start at once, with
		// empty name and description.
		assertEquals("started 7 b\u00fcild Building two bundles;started 7  ;", heard.toString());
		agent.execute("end 7");
		// Polls up to 100 times at 20 ms, about two seconds, until both registrations of the
		// listener have heard the end.
		for (int i = 0; i < 100 && heard.indexOf("ended 7;ended 7;") < 0; i++) {
			Thread.sleep(20);
		}
		assertTrue(heard.toString().endsWith("ended 7;ended 7;"));
		heard.setLength(0);
		try {
			// A StartTransaction whose Id is not a number, sent straight to the requestor's own
			// server, is refused, and heard stays empty because no listener is told.
			new Requestor("localhost", requestor.getMessageServer().getPort()).sendRequest("StartTransaction",
				"<StartTransaction><Id>x</Id><Name>a</Name><Description>b</Description></StartTransaction>");
			fail();
		} catch (MessageException e) {
			assertEquals("Invalid Request", e.getMessage());
		}
		assertEquals("", heard.toString());
	}

	/**
	 * Stopping removes the listener and ends the server, and the VM goes on.
	 */
	@Test
	public void stopListeningRemovesTheListener() throws Exception {
		Requestor requestor = new Requestor("localhost", port);
		requestor.startListening();
		assertEquals(1, agent.listeners.size());
		requestor.stopListening();
		assertEquals(0, agent.listeners.size());
		// The pause gives the message server time to close its socket before the check.
		Thread.sleep(500);
		assertTrue(requestor.getMessageServer().serverSocket.isClosed());
	}
}
