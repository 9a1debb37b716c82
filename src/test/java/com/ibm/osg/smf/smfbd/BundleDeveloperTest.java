/*
 * Each test serves a temporary folder through a BundleServer on a free HTTP port, sends System.out
 * into a buffer so console output can be read back, and writes bundle jars whose activator is
 * TestActivator. startFramework launches the runtime through Main.start with the chosen
 * properties, and run executes one console line and returns only what it printed. After each test
 * stdout is put back, then the framework and the HTTP server are stopped.
 */
package com.ibm.osg.smf.smfbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.console.Console;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Bundles installed, updated and kept in snapshots through the runtime's console, against the
 * bundle server on localhost.
 */
public class BundleDeveloperTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	File folder;
	BundleServer bundleServer;
	com.sun.net.httpserver.HttpServer httpServer;
	BundleContext context;
	Console console;
	PrintStream stdout = System.out;
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void startServer() throws Exception {
		folder = temp.newFolder();
		bundleServer = new BundleServer(folder);
		// Port 0 lets the server choose a port; startFramework reads the real one from the
		// server's address.
		httpServer = bundleServer.start(0);
		// Autoflush makes each println reach the buffer before run reads it.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void stop() throws Exception {
		// Restored first, so anything printed while stopping goes to the real console.
		System.setOut(stdout);
		stopFramework();
		httpServer.stop(0);
	}

	void startFramework(boolean station, boolean server) throws Exception {
		Properties properties = new Properties();
		// Every start gets a new storage folder, so a framework started again within a test, as in
		// reportsMistakes, begins without the previous one's bundles.
		properties.put("org.osgi.framework.storage", temp.newFolder().getPath());
		// Either property can be left out so reportsMistakes can check the error for each one that
		// is missing.
		if (station) {
			properties.put("com.ibm.osg.smf.stationid", "test");
		}
		if (server) {
			properties.put("com.ibm.osg.smf.bd.server", "http://localhost:" + httpServer.getAddress().getPort());
		}
		context = Main.start(properties).getBundleContext();
		console = new Console(context);
	}

	void stopFramework() throws Exception {
		if (context != null) {
			// Bundle 0 is the system bundle, which for the launched framework is the Framework
			// itself; waiting up to 10 seconds lets the next start or the server stop follow a
			// finished shutdown.
			Framework framework = (Framework) context.getBundle(0);
			framework.stop();
			framework.waitForStop(10000);
			// Cleared so a second call does nothing.
			context = null;
		}
	}

	String run(String line) {
		// Emptied first so the returned text holds only this line's output.
		out.reset();
		console.execute(line);
		return out.toString();
	}

	/**
	 * Write a bundle jar into the server's folder, its activator being TestActivator.
	 */
	void bundle(String name, String version, String exports, String imports, String needs) throws Exception {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.putValue("Manifest-Version", "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", name);
		main.putValue("Bundle-Version", version);
		main.putValue("Bundle-Activator", TestActivator.class.getName());
		// org.osgi.framework is always imported because TestActivator uses it; other imports
		// follow a comma, so imports "pb" gives "org.osgi.framework,pb".
		main.putValue("Import-Package", "org.osgi.framework" + (imports == null ? "" : "," + imports));
		if (exports != null) {
			main.putValue("Export-Package", exports);
		}
		if (needs != null) {
			main.putValue("Test-Needs", needs);
		}
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, name + ".jar")), manifest);
		// The binary name turns into the class file path,
		// com/ibm/osg/smf/smfbd/TestActivator.class, which is copied a byte at a time from the
		// test class path into the jar.
		String entry = TestActivator.class.getName().replace('.', '/') + ".class";
		jar.putNextEntry(new JarEntry(entry));
		InputStream in = getClass().getClassLoader().getResourceAsStream(entry);
		for (int b; (b = in.read()) >= 0;) {
			jar.write(b);
		}
		in.close();
		jar.close();
	}

	/**
	 * a starts only after b, which imports from a; top imports from b.
	 */
	void installTop() throws Exception {
		// b imports pa from a, and a's TestActivator starts only once b has started;
		// installsWithPrerequisites checks that a and b end up ACTIVE while top stays INSTALLED.
		bundle("a", "1.0.0", "pa;version=\"1.0\"", null, "b");
		bundle("b", "1.0.0", "pb", "pa;version=\"[1.0,3)\"", null);
		bundle("top", "1.0.0", null, "pb", null);
		startFramework(true, true);
		assertTrue(run("install smfbd:/top.jar").startsWith("Requesting bundle top.jar"));
	}

	String version(String name) {
		return context.getBundle("smfbd:/" + name).getVersion().toString();
	}

	Object uri(String name) {
		return new com.ibm.osg.smf.Bundle(context.getBundle("smfbd:/" + name)).getMetadata().get("uri");
	}

	@Test
	public void installsWithPrerequisites() throws Exception {
		installTop();
		// out still holds the install's output, since run has not been called since; a's download
		// is printed with its version query.
		assertTrue(out.toString().indexOf("/a.jar?version=1.0.0 (") > 0);
		String ss = run("ss");
		assertTrue(ss, ss.indexOf("ACTIVE\tsmfbd:/a.jar") > 0);
		assertTrue(ss, ss.indexOf("ACTIVE\tsmfbd:/b.jar") > 0);
		assertTrue(ss, ss.indexOf("INSTALLED\tsmfbd:/top.jar") > 0);
		// The metadata keeps the server URI with its version query.
		assertEquals("/top.jar?version=1.0.0", uri("top.jar"));
	}

	@Test
	public void updatesWithPrerequisites() throws Exception {
		installTop();
		// Version 2.0 of pa still fits b's range [1.0,3), so b stays at 1.0.0 while a and top move
		// to 2.0.0.
		bundle("a", "2.0.0", "pa;version=\"2.0\"", null, "b");
		bundle("top", "2.0.0", null, "pb", null);
		String update = "update " + context.getBundle("smfbd:/top.jar").getBundleId();
		run(update);
		assertEquals("2.0.0", version("a.jar"));
		assertEquals("1.0.0", version("b.jar"));
		assertEquals("2.0.0", version("top.jar"));
		assertEquals("/top.jar?version=2.0.0", uri("top.jar"));
		// A second update, with nothing newer on the server, reports NothingToUpdateException.
		assertTrue(run(update).indexOf("NothingToUpdateException") > 0);
	}

	@Test
	public void reportsMistakes() throws Exception {
		bundle("top", "1.0.0", null, null, null);
		startFramework(false, true);
		assertTrue(run("install smfbd:/top.jar").indexOf("Station ID must be set") > 0);
		stopFramework();
		startFramework(true, false);
		assertTrue(run("install smfbd:/top.jar").indexOf("SMFBD ServerConnection property not defined") > 0);
		stopFramework();
		startFramework(true, true);
		assertTrue(run("install smfbd:/nope.jar").indexOf("Unknown bundle nope.jar") > 0);
	}

	@Test
	public void storesSnapshot() throws Exception {
		installTop();
		assertTrue(run("storesnapshot").startsWith("Usage: storesnapshot"));
		run("storesnapshot kept");
		Vector kept = (Vector) bundleServer.snapshots.get("kept");
		// Three URIs are kept: a, b and top.
		assertEquals(3, kept.size());
		assertTrue(kept.contains("/a.jar?version=1.0.0") && kept.contains("/top.jar?version=1.0.0"));
		assertTrue(run("help").indexOf("storesnapshot <snapshot name>") > 0);
	}

	@Test
	public void loadsSnapshot() throws Exception {
		bundle("x", "1.0.0", null, null, null);
		installTop();
		run("storesnapshot kept");
		run("install smfbd:/x.jar");
		assertTrue(run("loadsnapshot").startsWith("Usage: loadsnapshot"));
		assertTrue(run("loadsnapshot nope").indexOf("Unknown snapshot nope") > 0);
		// Five bundles: the system bundle, a, b, top and x; loading the snapshot leaves four,
		// without x.
		assertEquals(5, context.getBundles().length);
		run("loadsnapshot kept");
		String ss = run("ss");
		assertEquals(ss, 4, context.getBundles().length);
		assertTrue(ss, ss.indexOf("ACTIVE\tsmfbd:/a.jar") > 0 && ss.indexOf("ACTIVE\tsmfbd:/top.jar") > 0);
	}
}
