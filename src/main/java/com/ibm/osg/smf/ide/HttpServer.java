package com.ibm.osg.smf.ide;

import com.ibm.pvc.picoxml.XmlException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

/**
* Base class for an HTTP message server, handles XML<-->HTTP 
*/
public abstract class HttpServer implements Runnable {
	
	/**
	* the port number to be seviced.
	*/
	protected int port;
	
	/**
	* server socket object.
	*/
	protected ServerSocket serverSocket;
	
	/**
	* socket that is being handled.
	*/
	protected Socket socket;
	
	/**
	* server properties--True -> done servicing
	*/
	protected boolean done = false;
	
	public HttpServer(int port) {
		this.port = port;
	}
	
	public int getPort() {
		return port;
	}
	
	/**
	* implementation of Runnable interface.
	*/
	public void run() {
		try {
			// open the server socket
			serverSocket = new ServerSocket(port);
		
			// loop, accepting connections and handling each message in turn
			while (!done) {
				try {
					socket = serverSocket.accept();
					socket.setTcpNoDelay(true);
					
					try {
						// get the message
						if (socket != null)
							handleMessage(getMessage(socket.getInputStream()));
						// catch standard exceptions
						} catch (MessageException e) {
							e.printStackTrace();
						} catch (Exception e) {
							// catch any other exceptions?
							e.printStackTrace();
						}
					} catch (BindException e) {
						//unable to bind to the socket
					}
					
				}	
			// clean up
			if (socket != null)
				try {
					socket.close();
				} catch (IOException e) {
				}
				
				serverSocket.close();

		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (serverSocket != null) {
					serverSocket.close();
				}
			} catch (IOException e1) {
			}
		}
	
	}
	
	/**
	 * 
	 * Read an XML message from a stream.
	 * 
	 * @param is the input stream to read the message from
	 * 
	 * @return the parsed XML message
	 * 
	 * @exception MessageException
	 * 
	 */
	protected Node getMessage(InputStream is) throws MessageException {
		
		if (is != null) {
			try {
				return Node.parseInputString(getDataFromStream(new BufferedReader(new InputStreamReader(is))));
			} catch (XmlException e) {
				throw new MessageException("Error parsing message: " + e.getMessage());
			} catch (IOException e) {
				throw new MessageException("Error getting message: " + e.getMessage());
			}
		} else {
			throw new MessageException("Error getting message: Null Input Stream");
		}
	}
	
	/**
	 *
	 * Parse an HTTP message and return the XML contained therein
	 *
	 * @param r The reader to read from
	 *
	 * @return The content of the message
	 */
	protected String getDataFromStream(BufferedReader r) throws IOException {
		String line=r.readLine();
		int size = 0;
		
		while (!line.toUpperCase().startsWith("CONTENT-LENGTH: ")) {
			line = r.readLine();
		}		
		size = Integer.parseInt(line.substring(16));
		
		while (!line.equals("")) {
			line = r.readLine();
		}
		
		if (size < 0) {
			throw new IOException("Invalid content length: " + size);
		}
		
		char[] buf = new char[1024];
		StringBuffer content = new StringBuffer();
		int amt=0;
		int len;
		while (amt < size) {
			len=r.read(buf,0,Math.min(buf.length,size-amt));
			if (len==-1) {
				throw new IOException("End of stream reached before content was done");
			}
			content.append(buf,0,len);
			amt=content.toString().getBytes().length;
		}

		return content.toString();
	}

	/**
	* send return message to client.
	*
	* @param message	the text to be returned.
	*/
	protected void sendMessage(String message) throws IOException {
		StringBuffer buffer = new StringBuffer();
		buffer.append("HTTP/1.0 200 OK\r\n");
		buffer.append("Content-type: text/xml\r\n");
		buffer.append("Content-Length: " + message.getBytes().length + "\r\n");
		buffer.append("\r\n");
		buffer.append(message).append("\r\n");
		
		// and send it
		socket.getOutputStream().write(buffer.toString().getBytes());
		socket.getOutputStream().flush();
	}
	
	/**
	 * 
	 * This allows the server to be stopped.  If you pass in false, there
	 * must be a client connection before the server will shutdown
	 * 
	 * @param wait True to close the server socket right away
	 */
	public void stop(boolean wait) {
		done = true;
		if (wait) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	* Called to handle a message. This is called once the message is parsed.
	*
	* @param message the message to be handled
	*/
	protected abstract void handleMessage(Node message) throws IOException;
}
