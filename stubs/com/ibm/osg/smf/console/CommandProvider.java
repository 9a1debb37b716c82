package com.ibm.osg.smf.console;

/**
 * Stand-in for the framework's console command service: each public method _word(CommandInterpreter)
 * is the console command word.
 */
public interface CommandProvider {
	public String getHelp();
}
