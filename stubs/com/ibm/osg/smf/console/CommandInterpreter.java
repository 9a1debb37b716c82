package com.ibm.osg.smf.console;

import java.util.StringTokenizer;

/**
 * Stand-in for the framework's console interpreter: hands out the words of one typed line.
 */
public class CommandInterpreter {
	protected StringTokenizer words;

	public CommandInterpreter(String line) {
		words = new StringTokenizer(line);
	}

	/**
	 * @return the next word of the line, null at the end
	 */
	public String nextArgument() {
		return words.hasMoreTokens() ? words.nextToken() : null;
	}

	public void println(Object o) {
		System.out.println(o);
	}
}
