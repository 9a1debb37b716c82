package com.ibm.osg.smf.smfbd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarFile;

/**
 * Stand-in for the bundle server: serves the bundle jars of one folder over HTTP on localhost.
 * A bundle's prerequisites are the jars that export the packages it imports, followed through.
 * It keeps, for each station (the Station header), the URI of each bundle the station downloaded,
 * and snapshots of those by name.
 */
public class BundleServer implements HttpHandler {
	protected File folder;
	protected Hashtable stations = new Hashtable();
	protected Hashtable snapshots = new Hashtable();

	public BundleServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		new BundleServer(new File(args[1])).start(Integer.parseInt(args[0]));
		System.out.println("Bundle server on port " + args[0] + " serving " + args[1]);
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
		return server;
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String station = String.valueOf(exchange.getRequestHeaders().getFirst("Station"));
		Hashtable has = (Hashtable) stations.get(station);
		if (has == null) {
			has = new Hashtable();
			stations.put(station, has);
		}
		Hashtable query = new Hashtable();
		String[] pairs = String.valueOf(exchange.getRequestURI().getRawQuery()).split("&");
		for (int i = 0; i < pairs.length; i++) {
			String[] pair = pairs[i].split("=", 2);
			query.put(pair[0], URLDecoder.decode(pair.length > 1 ? pair[1] : "", "UTF-8"));
		}
		StringBuffer reply = new StringBuffer();
		int status = 200;
		byte[] body = null;
		try {
			if (path.equals("/required")) {
				String name = (String) query.get("bundle");
				Vector order = new Vector();
				addWithPrerequisites(name, order, new Vector());
				for (int i = 0; i < order.size(); i++) {
					String jar = (String) order.elementAt(i);
					Object current = has.get(jar);
					String uri = uri(jar);
					if (current == null || !current.equals(uri) || reply.length() > 0 && jar.equals(name)) {
						record(reply, jar, uri, current == null ? "" : (String) current);
					}
				}
			} else if (path.equals("/snapshot/store")) {
				snapshots.put(query.get("name"), new Vector(has.values()));
				System.out.println("Snapshot " + query.get("name") + " (" + query.get("description") + "): " + has.values());
			} else if (path.equals("/snapshot/load")) {
				Vector uris = (Vector) snapshots.get(query.get("name"));
				if (uris == null) {
					throw new FileNotFoundException("Unknown snapshot " + query.get("name"));
				}
				for (int i = 0; i < uris.size(); i++) {
					String uri = (String) uris.elementAt(i);
					record(reply, uri.substring(1, uri.indexOf('?')), uri, "");
				}
				stations.put(station, new Hashtable());
			} else {
				body = Files.readAllBytes(bundle(path.substring(1)).toPath());
				has.put(path.substring(1), exchange.getRequestURI().toString());
			}
		} catch (IOException e) {
			status = 404;
			reply.append(e.getMessage());
		}
		System.out.println(station + " " + exchange.getRequestURI() + " " + status);
		if (body == null) {
			body = reply.toString().getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	protected File bundle(String name) throws FileNotFoundException {
		File file = new File(folder, name);
		if (!file.isFile()) {
			throw new FileNotFoundException("Unknown bundle " + name);
		}
		return file;
	}

	protected String uri(String name) throws IOException {
		String version = manifest(name, "Bundle-Version");
		return "/" + name + "?version=" + (version == null ? "0.0.0" : version);
	}

	protected String manifest(String name, String header) throws IOException {
		JarFile jar = new JarFile(bundle(name));
		try {
			return jar.getManifest().getMainAttributes().getValue(header);
		} finally {
			jar.close();
		}
	}

	/**
	 * @return the package names of an Import-Package or Export-Package header, with a comma at each end
	 */
	protected String packages(String name, String header) throws IOException {
		String value = manifest(name, header);
		return "," + (value == null ? "" : value.replaceAll("\"[^\"]*\"", "").replaceAll(";[^,]*", "").replaceAll("\\s", "")) + ",";
	}

	/**
	 * Add the jars exporting what the named jar imports, their own first, and then the jar.
	 */
	protected void addWithPrerequisites(String name, Vector order, Vector seen) throws IOException {
		if (seen.contains(name)) {
			return;
		}
		seen.addElement(name);
		String imports = packages(name, "Import-Package");
		String[] jars = folder.list();
		for (int j = 0; j < jars.length; j++) {
			String[] exports = jars[j].equals(name) ? new String[0] : packages(jars[j], "Export-Package").split(",");
			for (int i = 1; i < exports.length; i++) {
				if (imports.indexOf("," + exports[i] + ",") >= 0) {
					addWithPrerequisites(jars[j], order, seen);
				}
			}
		}
		order.addElement(name);
	}

	protected void record(StringBuffer reply, String name, String uri, String replaces) throws IOException {
		byte[] content = Files.readAllBytes(bundle(name).toPath());
		try {
			reply.append(uri).append('\t')
				.append(new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(content)).toString(16)).append('\t')
				.append(replaces).append('\t').append(content.length).append('\t').append(name.endsWith(".jxe")).append('\n');
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage());
		}
	}
}
