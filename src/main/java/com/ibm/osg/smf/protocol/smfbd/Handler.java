package com.ibm.osg.smf.protocol.smfbd;

import com.ibm.osg.smf.platform.Platform;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.framework.BundleContext;
import org.osgi.service.url.AbstractURLStreamHandlerService;

/**
 * The smfbd: URL handler service: the framework opens smfbd: locations through it, on install and
 * on update.
 */
public class Handler extends AbstractURLStreamHandlerService {
	protected BundleContext context;
	protected Platform platform;

	public Handler(BundleContext context, Platform platform) {
		this.context = context;
		this.platform = platform;
	}

	public URLConnection openConnection(URL url) throws IOException {
		return new BundleDeveloperURLConnection(url, context, platform);
	}
}
