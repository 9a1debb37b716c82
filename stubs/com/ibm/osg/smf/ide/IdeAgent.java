package com.ibm.osg.smf.ide;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Stand-in for the runtime's IDE agent: a MessageServer on a port that keeps the listeners added
 * by AddListener and RemoveListener, and sends each of them the transaction typed on its standard
 * input: "start <id> <name> <description>" or "end <id>".
 */
public class IdeAgent {
	protected MessageServer server;
	protected Vector listeners = new Vector();

	/**
	 * Action handler for AddListener and RemoveListener, with Host and Port
	 */
	class ListenerAction implements Action {
		boolean add;

		ListenerAction(boolean add) {
			this.add = add;
		}

		public ActionReply execute(Node message) {
			Node host = message.firstOccurrenceOf("Host");
			Node port = message.firstOccurrenceOf("Port");
			if (host == null || port == null) {
				return new ActionReply(101, "Invalid Request", "");
			}
			String listener = host.getText() + ":" + Integer.parseInt(port.getText());
			listeners.removeElement(listener);
			if (add) {
				listeners.addElement(listener);
			}
			System.out.println((add ? "Added listener " : "Removed listener ") + listener);
			return ActionReply.OK;
		}
	}

	public IdeAgent(int port) throws InterruptedException {
		server = new MessageServer(port);
		server.registerAction("AddListener", new ListenerAction(true), false);
		server.registerAction("RemoveListener", new ListenerAction(false), false);
		new Thread(server).start();
		while (server.serverSocket == null) {
			Thread.sleep(10);
		}
	}

	/**
	 * Send a typed transaction to each listener, and print what was done or the error.
	 */
	public void execute(String line) {
		String[] words = line.trim().split(" ", 4);
		String action;
		String parms;
		if (words[0].equals("start") && words.length == 4) {
			action = "StartTransaction";
			parms = "<StartTransaction><Id>" + words[1] + "</Id><Name>" + words[2]
				+ "</Name><Description>" + words[3] + "</Description></StartTransaction>";
		} else if (words[0].equals("end") && words.length == 2) {
			action = "EndTransaction";
			parms = "<EndTransaction><Id>" + words[1] + "</Id></EndTransaction>";
		} else {
			System.out.println("Usage: start <id> <name> <description> | end <id>");
			return;
		}
		Object[] list = listeners.toArray();
		for (int i = 0; i < list.length; i++) {
			String listener = (String) list[i];
			int colon = listener.lastIndexOf(':');
			try {
				new Requestor(listener.substring(0, colon), Integer.parseInt(listener.substring(colon + 1))).sendRequest(action, parms);
				System.out.println("Sent " + action + " to " + listener);
			} catch (Exception e) {
				System.out.println("Error sending " + action + " to " + listener + ": " + e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		IdeAgent agent = new IdeAgent(Integer.parseInt(args[0]));
		System.out.println("IDE agent on port " + args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			agent.execute(line);
		}
	}
}
