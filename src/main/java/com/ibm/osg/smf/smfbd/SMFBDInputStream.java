/*
 * Passes reads straight to the wrapped stream and reports the length given at construction as its
 * content length.
 */
package com.ibm.osg.smf.smfbd;

import com.ibm.osg.smf.platform.ContentLength;

import java.io.FilterInputStream;
import java.io.InputStream;

public class SMFBDInputStream extends FilterInputStream implements ContentLength {
	private InputStream 		realStream;
    private int                 contentLength;
	
	public SMFBDInputStream(InputStream is, int aLength) {
		super(is);
        contentLength = aLength;
	}

    public int getContentLength()  
    {
    	return contentLength;
    }

}
