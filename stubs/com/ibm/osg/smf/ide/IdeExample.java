package com.ibm.osg.smf.ide;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Stand-in for the IDE: a short example that listens for the agent's transactions on localhost and
 * sends each typed line, "<Action> <parameter XML>", as a request; at the end of input it stops
 * listening and ends.
 */
public class IdeExample {
	public static void main(String[] args) throws Exception {
		Requestor requestor = new Requestor("localhost", Integer.parseInt(args[0]));
		requestor.addTransactionListener(new TransactionListener() {
			public void transactionStarted(Integer id, String name, String description) {
				System.out.println("Transaction " + id + " started: " + name + " " + description);
			}

			public void transactionEnded(Integer id) {
				System.out.println("Transaction " + id + " ended");
			}
		});
		requestor.startListening();
		System.out.println("Listening on port " + requestor.getMessageServer().getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			int space = line.indexOf(' ');
			try {
				Node reply = requestor.sendRequest(space < 0 ? line : line.substring(0, space),
					space < 0 ? "" : line.substring(space + 1)).firstOccurrenceOf("Reply");
				System.out.println("Reply " + reply.getAttributeValue("Status") + ": " + reply.getText());
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		requestor.stopListening();
	}
}
