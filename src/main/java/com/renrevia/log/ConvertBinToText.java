package com.renrevia.log;

import com.renrevia.infra.Execution;
import com.renrevia.util.RuntimeUtil;

import java.io.File;

/**
 * Invoke logging service to convert bin files.
 */
public class ConvertBinToText {
	static {
    	@SuppressWarnings("unused")
		String version = new String("$Id: ConvertBinToText.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
    }
	/**
	 * args[0] is the directory of the log files to convert; args[1], if given, enables debug output when "true".
	 */
	public static void main(String[] args)
	{
		// args[0] is required; running with no arguments throws ArrayIndexOutOfBoundsException.
		long starttime = System.currentTimeMillis();
		// Text logging is turned on before the conversion runs.
		Execution.context().log().getLogStore().enableTextLoging();
		boolean isDebug = false;
		if ( args.length > 1 ) { 
			isDebug = args[1].equals("true");
		}
		Execution.context().log().getLogStore().convertToText(new File(args[0]),isDebug);
		// Integer division truncates the time to whole seconds, so 1999 ms is reported as 1.
		System.out.println("Finished Converting File in "+(System.currentTimeMillis()-starttime)/1000+" seconds");
		RuntimeUtil.shutdownJVM();

		
	}
}
