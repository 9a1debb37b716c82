package com.ibm.osg.smf.smfbd;

import com.ibm.osg.smf.SMF;
import com.ibm.osg.smf.console.Console;
import com.ibm.osg.smf.platform.Platform;
import com.ibm.osg.smf.protocol.smfbd.Handler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;

/**
 * Starts the runtime with the settings file (smf.properties, or the file named first) and runs
 * its console on the standard input.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(args.length > 0 ? args[0] : "smf.properties");
		properties.load(in);
		in.close();
		new Console(start(properties).getBundleContext()).run(new BufferedReader(new InputStreamReader(System.in)));
		System.exit(0);
	}

	/**
	 * Launch the framework with the properties, register the smfbd: URL handler and the snapshot commands.
	 */
	public static SMF start(Properties properties) throws BundleException {
		SMF smf = new SMF(properties);
		Platform platform = new Platform();
		smf.launch();
		BundleContext context = smf.getBundleContext();
		Hashtable handlerProperties = new Hashtable();
		handlerProperties.put(URLConstants.URL_HANDLER_PROTOCOL, new String[] {"smfbd"});
		context.registerService(URLStreamHandlerService.class.getName(), new Handler(context, platform), handlerProperties);
		new SnapShotCommandProvider(smf, platform);
		return smf;
	}
}
