/*
 * Wraps an input stream, counts the bytes read through it and prints a dot to standard output for
 * each full block of bytes, breaking the line after a set number of dots. Reads record the time of
 * the first and the latest read. The first close prints the label, byte count, elapsed
 * milliseconds and rate, and every close closes the wrapped stream.
 */
package com.ibm.osg.smf.smfbd;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class RateMeteredInputStream extends FilterInputStream {
	protected long count;
	protected long timeOfFirstRead;
	protected long timeOfLastRead;
	protected int residue;
	protected int bytesPerDot;
	protected int dotsOnLine;
	protected int dotsPerLine;
	protected boolean isClosed;
	protected String label;
	/**
	 * Depth of the read calls now running; only depth 1 reports bytes, so nested reads are counted
	 * once.
	 */
	private int callLevel;
	
	protected final static int BYTES_PER_DOT = 1024;
	protected final static int DOTS_PER_LINE = 32;
	

public RateMeteredInputStream(InputStream in) {
	super(in);
	initialize(BYTES_PER_DOT, DOTS_PER_LINE, "");
}

public RateMeteredInputStream(InputStream in, String lbl) {
	super(in);
	initialize(BYTES_PER_DOT, DOTS_PER_LINE, lbl);
}

public RateMeteredInputStream(InputStream in, String lbl, int bytesPerDot, int dotsPerLine) {
	super(in);
	initialize(bytesPerDot, dotsPerLine, lbl);
}

protected void bytesRead(int byteCount) {

	// Leftover bytes join the new ones: a residue of 1000 plus 100 bytes read, at 1024 bytes per
	// dot, gives one dot and a residue of 76.
	int byteTotal = byteCount + residue;
	int dotCount = byteTotal / bytesPerDot;
	residue = byteTotal % bytesPerDot;
	count += byteCount;
	while (dotCount-- > 0) {
		System.out.print(".");
		dotsOnLine++;

		if (dotsOnLine%dotsPerLine == 0) {
			System.out.println();
			dotsOnLine = 0;
		}
	}
}
public void close() throws IOException{
	if (!isClosed) {
		isClosed = true;
		System.out.println();

		long delta = timeOfLastRead - timeOfFirstRead;
		StringBuffer sb = new StringBuffer(label.length()+50);

		sb.append(label);
		sb.append(" (");
		sb.append(count);
		sb.append(" bytes");

		// Without a measured time span the rate is left out; 2048 bytes over 500 ms gives 4096
		// Bps.
		if (delta>0) {
			int rate = (int)((float)count / ((float)delta/1000));
		
			sb.append(" in ");
			sb.append(delta);
			sb.append(" ms at ");
			sb.append(rate);
			sb.append(" Bps");
		}
		sb.append(")");
		System.out.println(sb.toString());
	}
	super.close();

}
protected void initialize(int bytesPerDot, int dotsPerLine, String label) {
	count = 0;
	residue = 0;
	timeOfFirstRead = 0; 
	timeOfLastRead = 0;
	callLevel = 0;
	dotsOnLine = 0;
	isClosed = false;

	this.dotsPerLine = dotsPerLine;
	this.bytesPerDot = bytesPerDot;
	this.label = label;
}
public int read(byte[] b, int off, int len) throws IOException{
	// Zero means no read has happened yet.
	if (timeOfFirstRead == 0) {
		timeOfFirstRead = ((new Date()).getTime());
	}
	callLevel++;
	int cnt = 0;
	try {
		cnt = super.read(b, off, len);

		if ((cnt>0) && (callLevel == 1)) 
			bytesRead(cnt);
	} finally {
		callLevel--;
	}
	timeOfLastRead =((new Date()).getTime());
	
	return cnt;

}
public int read(byte[] b) throws IOException{
	if (timeOfFirstRead == 0) {
		timeOfFirstRead = ((new Date()).getTime());
	}
	callLevel++;
	int cnt = 0;

	try {
		// FilterInputStream.read(byte[]) calls the overridden three-argument read, which runs at
		// depth 2 and skips counting.
		cnt = super.read(b);

		if ((cnt>0) && (callLevel == 1)) 
			bytesRead(cnt);
	} finally {
		callLevel--;
	}
	timeOfLastRead =((new Date()).getTime());
	
	return cnt;

}
public int read() throws IOException{
	
	if (timeOfFirstRead == 0) {
		timeOfFirstRead = ((new Date()).getTime());
	}
	callLevel++;
	int cnt = 0;

	try {
		cnt = super.read();

		// Any non-negative result is one byte read; -1 means end of stream.
		if ((cnt>=0) && (callLevel == 1)) 
			bytesRead(1);
	} finally {
		callLevel--;
	}
	timeOfLastRead =((new Date()).getTime());
	
	return cnt;
}
}
