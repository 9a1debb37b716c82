/*
 * Acts as a client of a remote message server: each request is wrapped in a Message/Request XML
 * envelope, posted over HTTP to one fixed URL, and the reply is parsed and checked for an error
 * status. It can also run a local MessageServer on a free port and announce that host and port
 * with AddListener, so the remote side can send StartTransaction and EndTransaction back. These
 * callbacks share busy and current with addTransactionListener and pass the events on to the
 * registered TransactionListeners.
 */
package com.ibm.osg.smf.ide;

import com.ibm.pvc.picoxml.XmlException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

public class Requestor {
	String host;
	int port;
	URL url;
	MessageServer server;
	Vector listeners;
	/**
	 * StartTransaction sets this and EndTransaction clears it; while it is true, current holds the
	 * open transaction's id so a listener added late can still be told.
	 */
	boolean busy = false;
	int current;
	/**
	 * Becomes true once AddListener has been sent, even when the remote side answered with a
	 * RemoteException, which is swallowed.
	 */
	boolean isListening = false;
	
	/**
	 * Action handler for the EndTransaction request from ide
	 */
	class EndTransactionAction implements Action {
		/**
		 * Answers 101 Invalid Request when the EndTransaction element, its Id child or an integer
		 * Id is missing; busy is cleared without comparing the id to current.
		 */
		public ActionReply execute(Node message) {
			Node endTransaction = message.firstOccurrenceOf("EndTransaction");
			if (endTransaction == null) {
				return new ActionReply(101, "Invalid Request", "");
			}
			Node idNode = endTransaction.firstOccurrenceOf("Id");
			if (idNode == null) {
				return new ActionReply(101, "Invalid Request", "");
			}
			Integer id;
			String idStr = idNode.getText();
			try {
				id = new Integer(idStr);
			} catch (NumberFormatException e) {
				return new ActionReply(101, "Invalid Request", "");
			}
			busy = false;
			
			//no one to tell!
			if (listeners == null) {
				return ActionReply.OK;
			}
			
			// Listeners are copied to an array and notified on a new thread, so the OK reply does
			// not wait for them and later adds or removes leave this round alone.
			final TransactionListener[] list = new TransactionListener[listeners.size()];
			final Integer value = id;
			listeners.toArray(list);
			
			new Thread(new Runnable() {
				public void run() {
					for (int i = 0; i < list.length; i++) {
						list[i].transactionEnded(value);
					}
				}
			}).start();
			
			return ActionReply.OK;
		}
	}
	
	/**
	 * Action handler for the StartTransaction request from ide
	 */
	class StartTransactionAction implements Action {
		/**
		 * Checks the message the same way as EndTransaction, then records the id as current;
		 * unlike EndTransaction, listeners run on the calling thread before OK is returned.
		 */
		public ActionReply execute(Node message) {
			Node startTransaction = message.firstOccurrenceOf("StartTransaction");
			if (startTransaction == null) {
				return new ActionReply(101, "Invalid Request", "");
			}
			Node idNode = startTransaction.firstOccurrenceOf("Id");
			if (idNode == null) {
				return new ActionReply(101, "Invalid Request", "");
			}
			Integer id;
			String idStr = idNode.getText();
			try {
				id = new Integer(idStr);
			} catch (NumberFormatException e) {
				return new ActionReply(101, "Invalid Request", "");
			}
			busy = true;
			current = id.intValue();
			String name = startTransaction.firstOccurrenceOf("Name").getText();
			String desc = startTransaction.firstOccurrenceOf("Description").getText();

			//no one to tell!
			if (listeners == null) {
				return ActionReply.OK;
			}
			
			TransactionListener[] list = new TransactionListener[listeners.size()];
			listeners.toArray(list);
			
			for (int i = 0; i < list.length; i++) {
				list[i].transactionStarted(id, name, desc);
			}
			
			return ActionReply.OK;
		}
	}
	
	public MessageServer getMessageServer() {
		return server;
	}
	
	public Requestor(String host, int port) {
		this.host = host;
		this.port = port;
		
		try {
			url = new URL("http://" + host + ":" + port + "/");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	public Requestor(URL url) {
		this.url = url;
		this.host = url.getHost();
		this.port = url.getPort();
	}

	/**
	 * The callback server is made once, started on its own thread, then given the two transaction
	 * actions. The advertised host is "localhost" when the remote host is named localhost,
	 * otherwise this machine's IP address, so the remote side can connect back.
	 */
	public void startListening() throws MessageException {
		if (server == null) {
			server = new MessageServer(getFreePort());
			new Thread(server).start();
			
			//register the default actions
			server.registerAction("EndTransaction", new EndTransactionAction(), false);
			server.registerAction("StartTransaction", new StartTransactionAction(), false);
		}
		
		if (!isListening) {
			try {
				String hostString;
				if (getHost().equals("localhost")) {
					hostString = "localhost";
				} else {
					hostString = InetAddress.getLocalHost().getHostAddress();
				}
				try {
					sendRequest("AddListener","<Host>" + hostString + "</Host><Port>" + server.getPort() + "</Port>");
				} catch (RemoteException e) {
				}
			} catch (UnknownHostException e) {
				throw new RuntimeException("Could not get address for localhost");
			}

			isListening = true;
		}
	}
	
	public boolean isListening() {
		return isListening;
	}
	
	public void stopListening() throws MessageException {
		if (isListening) {
			try {
				// Sends RemoveListener with the same host string and port that AddListener used,
				// then stop(true) closes the callback server's socket at once.
				String hostString = getHost().equals("localhost") ? "localhost" : InetAddress.getLocalHost().getHostAddress();
				try {
					sendRequest("RemoveListener","<Host>" + hostString + "</Host><Port>" + server.getPort() + "</Port>");
				} catch (RemoteException e) {
				}
				server.stop(true);
			} catch (UnknownHostException e) {
				throw new RuntimeException("Could not get address for localhost");
			}
			isListening = false;
		}
	}
	
	/**
	 * Add a transaction listener that will be notified when updates happen
	 * 
	 * @param listener  The listener being added
	 */
	public void addTransactionListener(TransactionListener listener) {
		if (listeners == null) {
			listeners = new Vector();
		}
		listeners.addElement(listener);
		
		//Handle the case they add a listener in the middle of a transaction
		if (busy) {
			// Name and description are not kept, so a late listener gets the current id with empty
			// strings.
			listener.transactionStarted(current, "", "");
		}
	}
	
	/**
	 * Remove a transaction listener
	 * 
	 * @param listener  The listener being removed
	 */
	public void removeTransactionListener(TransactionListener listener) {
		if (listeners == null) {
			return;
		}
		listeners.removeElement(listener);
	}
	
	/**
	 * Binding port 0 lets the operating system pick an unused port; the socket is closed so
	 * MessageServer can bind that number.
	 */
	private int getFreePort() {
		try {
			ServerSocket serverSock = new ServerSocket(0);
			int ret = serverSock.getLocalPort();
			serverSock.close();
			return ret;
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	/**
	 * Status values up to 100 count as success. Status 103 raises a RemoteException from the
	 * MessageDetails and Trace texts; Status 101 with Reason "Busy" raises
	 * MessageException("Busy"); a missing Reply, Status or Reason gives "Invalid Reply".
	 */
	public Node sendRequest(String action, String parms) throws MessageException, RemoteException {
		InputStream reply = getRequestStream(action, parms);
		Node replyMessage = null;
		
		// Parse the reply
		try {
			replyMessage = Node.parseInputStream(reply);
			reply.close();
		} catch (XmlException e) {
			throw new MessageException("Error parsing message: " + e.getMessage());
		} catch (IOException e) {
			throw new MessageException("Error getting message: " + e.getMessage());
		}

		// Check if it is an error
		Node replyNode = replyMessage.firstOccurrenceOf("Reply");
		if (replyNode == null) {
			throw new MessageException("Invalid Reply");
		}
		String statusString = replyNode.getAttributeValue("Status");
		if (statusString == null) {
			throw new MessageException("Invalid Reply");
		}

		int status = 0;
		try {
			status = Integer.parseInt(statusString);
		} catch (NumberFormatException e) {
			throw new MessageException("Invalid Reply");
		}
		
		if (status > 100) {
			if (status == 103) {
				//Vm returned an exception of some sort
				String desc = replyNode.firstOccurrenceOf("MessageDetails").getText();
				String stack = replyNode.firstOccurrenceOf("Trace").getText();
				throw new RemoteException(desc, stack);
			} else {
				// Message not successful
				String reason = replyNode.getAttributeValue("Reason");
				if (reason == null) {
					throw new MessageException("Invalid Reply");
				}

				throw new MessageException(reason);
			}
		}

		return replyMessage;
	}
	
	/**
	 * Synchronized so one request is written at a time. Action "AddListener" with parms
	 * "<Port>9000</Port>" yields <Message Version="1.0"><Request
	 * Action="AddListener"><Port>9000</Port></Request></Message> plus CRLF; both strings go in
	 * unescaped. The caller must close the returned stream.
	 */
	public synchronized InputStream getRequestStream(String action, String parms) throws MessageException {
		// Construct the message
		StringBuffer buffer = new StringBuffer();
		buffer.append("<Message Version=\"1.0\">")
			.append("<Request Action=\"")
			.append(action)
			.append("\">")
			.append(parms)
			.append("</Request>")
			.append("</Message>\r\n");
		byte[] message = buffer.toString().getBytes();
		InputStream reply;

		try {
			HttpURLConnection url_con = (HttpURLConnection)url.openConnection();
			url_con.setRequestMethod("POST");
			url_con.setRequestProperty("Content-type","text/plain");
			url_con.setDoOutput(true);
			url_con.setDoInput(true);

			// Get the message output stream
			OutputStream out = url_con.getOutputStream();
			// and send it
			out.write(message);
			out.flush();
			// A failure while sending, or an HTTP error response, surfaces as a MessageException.
			reply = url_con.getInputStream();
		} catch (IOException e) {
			throw new MessageException("Could not send request: " + e.getMessage());
		}

		// All ok
		return reply;
	}
}
