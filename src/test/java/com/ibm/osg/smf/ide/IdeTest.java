package com.ibm.osg.smf.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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
			assertTrue(e.toString().indexOf("at com.ibm.osg.smf.ide.IdeAgent$ListenerAction.execute") > 0);
		}
		try {
			requestor.sendRequest("AddListener", "<Host>localhost</Host>");
			fail();
		} catch (MessageException e) {
			assertEquals("Invalid Request", e.getMessage());
		}
	}

	@Test
	public void transactionNotices() throws Exception {
		Requestor requestor = new Requestor("localhost", port);
		requestor.addTransactionListener(listener);
		requestor.startListening();
		agent.execute("start 7 build Building two bundles");
		assertEquals("started 7 build Building two bundles;", heard.toString());
		requestor.addTransactionListener(listener);
		assertEquals("started 7 build Building two bundles;started 7  ;", heard.toString());
		agent.execute("end 7");
		for (int i = 0; i < 100 && heard.indexOf("ended 7;ended 7;") < 0; i++) {
			Thread.sleep(20);
		}
		assertTrue(heard.toString().endsWith("ended 7;ended 7;"));
		heard.setLength(0);
		try {
			new Requestor("localhost", requestor.getMessageServer().getPort()).sendRequest("StartTransaction",
				"<StartTransaction><Id>x</Id><Name>a</Name><Description>b</Description></StartTransaction>");
			fail();
		} catch (MessageException e) {
			assertEquals("Invalid Request", e.getMessage());
		}
		assertEquals("", heard.toString());
	}

	/**
	 * The example runs in its own VM, since stopping its server ends the process.
	 */
	@Test
	public void stopListeningRemovesTheListener() throws Exception {
		Process example = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), IdeExample.class.getName(), String.valueOf(port)}).redirectErrorStream(true).start();
		example.getOutputStream().close();
		InputStream in = example.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		assertEquals(0, example.waitFor());
		assertTrue(out.toString(), out.toString().startsWith("Listening on port"));
		assertEquals(0, agent.listeners.size());
	}
}
