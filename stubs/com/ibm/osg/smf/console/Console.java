package com.ibm.osg.smf.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Stand-in for the framework's console: runs typed lines on the framework. install, update, ss,
 * help and exit are its own; any other word w calls _w(CommandInterpreter) on the registered
 * CommandProvider services.
 */
public class Console {
	static final String[] STATES = {"UNINSTALLED", "INSTALLED", "RESOLVED", "STARTING", "STOPPING", "ACTIVE"};

	protected BundleContext context;

	public Console(BundleContext context) {
		this.context = context;
	}

	/**
	 * Run each line read until the end of input or exit.
	 */
	public void run(BufferedReader in) throws IOException {
		String line;
		System.out.print("smf> ");
		while ((line = in.readLine()) != null && !line.trim().equals("exit")) {
			execute(line);
			System.out.print("smf> ");
		}
	}

	/**
	 * Run one typed line; an error is printed with its causes.
	 */
	public void execute(String line) {
		CommandInterpreter ci = new CommandInterpreter(line);
		String command = ci.nextArgument();
		try {
			if (command == null) {
				return;
			} else if (command.equals("install")) {
				ci.println("Bundle id is " + context.installBundle(ci.nextArgument()).getBundleId());
			} else if (command.equals("update")) {
				context.getBundle(Long.parseLong(ci.nextArgument())).update();
			} else if (command.equals("ss")) {
				Bundle[] bundles = context.getBundles();
				for (int i = 0; i < bundles.length; i++) {
					ci.println(bundles[i].getBundleId() + "\t" + STATES[Integer.numberOfTrailingZeros(bundles[i].getState())]
						+ "\t" + bundles[i].getLocation());
				}
			} else {
				ServiceReference[] refs = context.getServiceReferences(CommandProvider.class.getName(), null);
				for (int i = 0; refs != null && i < refs.length; i++) {
					CommandProvider provider = (CommandProvider) context.getService(refs[i]);
					if (command.equals("help")) {
						ci.println(provider.getHelp());
						continue;
					}
					try {
						provider.getClass().getMethod("_" + command, new Class[] {CommandInterpreter.class}).invoke(provider, new Object[] {ci});
						return;
					} catch (NoSuchMethodException e) {
					}
				}
				if (!command.equals("help")) {
					ci.println("Unknown command: " + command);
				}
			}
		} catch (Throwable e) {
			if (e instanceof InvocationTargetException) {
				e = e.getCause();
			}
			for (; e != null; e = e.getCause()) {
				ci.println(e);
			}
		}
	}
}
