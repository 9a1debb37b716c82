package com.ibm.osg.smf.ide;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

/**
 * An HttpServer that runs the Action registered under each request's Action attribute and sends
 * back its reply.
 */
public class MessageServer extends HttpServer {
	protected Hashtable actions = new Hashtable();

	public MessageServer(int port) {
		super(port);
	}

	/**
	 * Register the action that handles the requests of a name.
	 *
	 * @param name the request's Action attribute
	 * @param action the action to run
	 * @param flag kept for callers; not read
	 */
	public void registerAction(String name, Action action, boolean flag) {
		actions.put(name, action);
	}

	protected void handleMessage(Node message) throws IOException {
		Node request = message.firstOccurrenceOf("Request");
		String name = request == null ? null : request.getAttributeValue("Action");
		Action action = (Action) actions.get(String.valueOf(name));
		ActionReply reply;
		if (action == null) {
			reply = new ActionReply(102, "Unknown action " + name, "");
		} else {
			try {
				reply = action.execute(message);
			} catch (Exception e) {
				// an exception in an action goes back with its trace
				StringWriter trace = new StringWriter();
				e.printStackTrace(new PrintWriter(trace));
				reply = new ActionReply(103, "Exception", "<MessageDetails><![CDATA[" + e
					+ "]]></MessageDetails><Trace><![CDATA[" + trace + "]]></Trace>");
			}
		}
		sendMessage(reply.toString());
	}
}
