package com.renrevia.workbench.util;

import com.renrevia.config.Config;
import com.renrevia.config.Key;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.infra.Execution;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 *BrowserControl is a class to display a url
 *in the default browser of a Windows system,
 *or with a configurable browser command on other systems.
 */
public class BrowserControl {
    /**
     * Display a file in the system browser.  The HTML will be
     * stored in a temporary file, which is then opened in the
     * browser.
     * @param pHtml the HTML document to display.
     * @return true if the HTML can be displayed (i.e., no failure).
     */
    public static boolean displayHTML(String pHtml) {

	// Returns false only if the temp file could not be created. A failed write is printed but the
	// file is still opened.
	boolean succeeded = false;
	File temp_file = null;

	try {
	    // Creates a new file per call, removed only when the JVM exits, so repeated calls pile up
	    // files until then.
	    temp_file = File.createTempFile("workbench_", ".html");
	    temp_file.deleteOnExit();

	    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp_file), CharacterEncoding.UTF_8().getName()));
	    out.write(pHtml);
	    out.close();
	} catch (IOException ex) {
	    ex.printStackTrace();
	}

	if (temp_file != null) {
	    String url = "file://" + temp_file.getPath();
	    succeeded = displayURL(url);
	}

	return succeeded;
    }

    /**Display a file in the system browser.
     * Under Windows, default browser will be used.
     * Under other systems, the command set by UNIX_PATH and UNIX_FLAG is used.
     *@param pUrl file may be and 'http:' or local 'file:' address
     *@return true if successful
    */
    public static boolean displayURL(String pUrl) {

	boolean succeeded = false;
	String cmd = null;
	String os = System.getProperty("os.name");

	try  { 
	    if (os.startsWith("Windows")) {

		// Hands the URL to the shell's registered handler. Success means only that the process
		// started, not that a page opened.
		cmd = WIN_PATH + " " + WIN_FLAG + " " + pUrl;
		Debug.pl("cmd: " + cmd);
		Runtime.getRuntime().exec(cmd);
		succeeded = true;

	    } else {

		// * assume Unix or Linux *
		// first try to start the user's browser
		// (using the command specified by UNIX_PATH and UNIX_FLAG)
		cmd = UNIX_PATH + " " + UNIX_FLAG + "(" + pUrl + ")";
		Process p = Runtime.getRuntime().exec(cmd);
		try  { 
		    // Blocks the caller until the browser command exits.
		    int exit_code = p.waitFor();
		    if (exit_code == 0) {
			succeeded = true;
		    } else {
			// if first attempt failed, try the browser command without the flag
			cmd = UNIX_PATH + " " + pUrl;
			p = Runtime.getRuntime().exec(cmd);
			exit_code = p.waitFor();
			if (exit_code == 0) {
			    succeeded = true;
			} else {
			    System.err.println("ERROR: failed to run browser command = '" + cmd +"', Please verify that the browser is installed and in the PATH for the Workbench");
			}
		    }
		} catch(InterruptedException ex) {
		    System.err.println("Error bringing up browser, cmd='" + cmd + "'");
		    System.err.println("Caught: " + ex);
		}
	    }  // if...else  - Windows or other
	} catch(IOException ex) {
	    System.err.println("Could not invoke browser, command=" + cmd);
	    System.err.println("Caught: " + ex);
	}  // try/catch

	return succeeded;
    }   // displayURL

    //**************************************************************
    //* main

    /** For interactive testing only */

    public static void main(String[] pArgs) throws Exception {
	displayHTML("<html><h1>Test</h1></html>");
    }

    //******************************************************************
    //* Class Data 

    private static final String WIN_PATH = "rundll32";
    private static final String WIN_FLAG = "url.dll,FileProtocolHandler";
    /**
     * Not final, so the config values or setUnixBrowser can replace them.
     */
    private static String UNIX_PATH = "mozilla";
    private static String UNIX_FLAG = "-remote openURL";

    // Set the user customized path to unix browser
    static { 
        // Any failure, including a missing execution context, leaves the defaults. Both keys must
        // be set, or neither takes effect.
        try {
           Config config = Execution.context().config();
           String path = (String)config.get(new Key("workbench.unix-browser-path"));
           String flag = (String)config.get(new Key("workbench.unix-browser-flag"));
           if ((path != null) && (flag != null))
                setUnixBrowser(path, flag);
        } catch (Exception ex) {
            // just use the default values, if this fails
        }
    }

    /** Set the UNIX browser command parameters, for applets or if
     * default settings don't suffice.  Note that you can also set these
     * parameters in the Workbench configuration file.
     */

    public static void setUnixBrowser(String pPath, String pFlag) {
        UNIX_PATH = pPath;
        UNIX_FLAG = pFlag;
    }
}
