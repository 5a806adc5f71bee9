package com.renrevia.util;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.log.ILogConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/** The RuntimeUtil class provides a set of simplified methods for calling a command from java
 *  and shipping the output to the Aurora log file.
 */

public class RuntimeUtil implements ILogConstants
{
    static 
    {
        new String("$Id: RuntimeUtil.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
    }
    
    //-------------------------------------------------------------------
    //   Log Constants
    //-------------------------------------------------------------------    
    
    final static String RUNTIME_COMMAND                 = "RUNTIME_COMMAND";
    final static String RUNTIME_COMMAND_EXIT_VALUE      = "RUNTIME_COMMAND_EXIT_VALUE";
    final static String RUNTIME_COMMAND_MESSAGE         = "RUNTIME_COMMAND_MESSAGE";
    final static String RUNTIME_COMMAND_TIMING          = "RUNTIME_COMMAND_TIMING";
    final static String RUNTIME_COMMAND_ERROR           = "RUNTIME_COMMAND_ERROR";
    final static String RUNTIME_COMMAND_STILL_ALIVE     = "RUNTIME_COMMAND_STILL_ALIVE";    
    final static String RUNTIME_ENVIRONMENT             = "RUNTIME_ENVIRONMENT";
    final static String RUNTIME_WORKINGDIR              = "RUNTIME_WORKINGDIR";

    public final static int exec(String cmdStr)
    {
        return exec(cmdStr, null, null, true);
    }

    public final static int exec(String cmdStr, boolean append)
    {
        return exec(cmdStr, null, null, append);
    }

    public final static int exec(String cmdStr, String[] env)
    {
        return exec(cmdStr, env, null);
    }

    public final static int exec(String cmdStr, String[] env, File dir, boolean append)
    {
        if (cmdStr == null)
            throw new NullPointerException();

        String[] cmdArray = { cmdStr };
        return exec(cmdArray, env, dir, append);
    }
    
    public final static int exec(String cmdStr, String[] env, File dir)
    {
        if (cmdStr == null)
            throw new NullPointerException();

        String[] cmdArray = { cmdStr };
        return exec(cmdArray, env, dir);
    }
    
    public final static int exec(String[] cmdArray)
    {
        return exec(cmdArray, null, null);
    }

    public final static int exec(String[] cmdArray, String[] env)
    {
        return exec(cmdArray, env, null);
    }

    /**
     * Convenience method for launching other programs from within java. This 
     * method acts somewhat like Runtime.exec(), except
     * <ul>
     *    <li> it provides streamlined access.</li>
     *    <li> it returns the exit value of the executed command.</li>
     *    <li> it conforms to the Aurora logging standard, preparing the return
     *         exit value, logged STDERR and STDOUT</li>
     *    <li> does not return until the underling command's process terminates.</li>
     * </ul>
     *
     * @param cmdArray This is an array of strings specifying in each entry the commandName,
     *              arguments, options and values used in the command to be called.
     * @param env This is just like the "envp" parameter to Runtime.exec().
     * @param dir This is just like the "dir" parameter to Runtime.exec().
     * @return int This is the exit status of the command, as returned by the
     *             command itself.  Typically a zero value represents a successful
     *             completion.
     */
    public final static int exec(String[] cmdArray, String[] env, File dir)
    {
        // -1 is returned when runCommand throws, so callers cannot tell a launch failure from a
        // command that itself exited with -1.
        int rc = -1;
        try {
            // This overload always logs output through the log (append=true); use the
            // four-argument form to send it to System.out.
            rc = runCommand(cmdArray, env, dir, true);
        }
        catch (Throwable t) {
            Execution.context().log().event(
                    2,
                    RUNTIME_COMMAND_ERROR,
                    t);
        }
        return rc;                
    }

    /**
     * Convenience method for launching other programs from within java. This 
     * method acts somewhat like Runtime.exec(), except
     * <ul>
     *    <li> it provides streamlined access.</li>
     *    <li> it returns the exit value of the executed command.</li>
     *    <li> it conforms to the Aurora logging standard, preparing the return
     *         exit value, logged STDERR and STDOUT</li>
     *    <li> does not return until the underling command's process terminates.</li>
     * </ul>
     *
     *
     * @param cmdArray This is an array of strings specifying in each entry the commandName,
     *              arguments, options and values used in the command to be called.
     * @param env This is just like the "envp" parameter to Runtime.exec().
     * @param dir This is just like the "dir" parameter to Runtime.exec().
     * @param append whether command output goes to the log (true) or to System.out (false).
     * @return int This is the exit status of the command, as returned by the
     *             command itself.  Typically a zero value represents a successful
     *             completion.
     */
    public final static int exec(String[] cmdArray, String[] env, File dir, boolean append)
    {
        int rc = -1;
        try {
            rc = runCommand(cmdArray, env, dir, append);
        }
        catch (Throwable t) {
            Execution.context().log().event(
                    2,
                    RUNTIME_COMMAND_ERROR,
                    t);
        }
        return rc;                
    }

    private final static int runCommand(String[] cmdArray, String[] env, File dir, boolean append) throws IOException
    {
        // Checked here as well as in RunnableProcess, because the public exec overloads taking
        // arrays do no validation of their own.
        if ((cmdArray == null) || (cmdArray.length == 0)) {
            throw new IllegalArgumentException("NULL command String!!!");
        }

        // Joined form is used only for logging; for {"ls","-l"} it logs "ls -l", while the array
        // itself is what gets executed.
        StringBuffer cmdBuf = new StringBuffer(100);
        for (int i=0; i<cmdArray.length; i++) {
            if (i != 0)
                cmdBuf.append(' ');
            cmdBuf.append(cmdArray[i]);
        }
        int rc = -1;
        Process p = null;
        BufferedReader outReader = null;
        BufferedReader errReader = null;

        long beginMillis = System.currentTimeMillis();

        Execution.context().log().event(
                2,
                RUNTIME_COMMAND,
                cmdBuf.toString());

        if (env != null) {
            for (int i=0; i<env.length; i++) {
                Execution.context().log().event(
                        2,
                        RUNTIME_ENVIRONMENT,
                        env[i]);
            }
        }

        if (dir != null) {
            Execution.context().log().event(
                    2,
                    RUNTIME_WORKINGDIR,
                    dir.getCanonicalPath());        
        }
        
        try {
            // A single entry goes through the String overload so the platform splits it into
            // words; with several entries each is passed as one argument, spaces included.
            if (cmdArray.length == 1)
                p = Runtime.getRuntime().exec(cmdArray[0], env, dir);
            else 
                p = Runtime.getRuntime().exec(cmdArray, env, dir);

            // Create the output and error stream BufferedReaders
            // for this Process object.
            String csName = CharacterEncoding.UTF_8().getName();
            // Output is decoded as UTF-8 regardless of the platform default, so commands writing
            // another encoding show garbled text in the log.
            outReader = new BufferedReader(new InputStreamReader(p.getInputStream(), csName));
            errReader = new BufferedReader(new InputStreamReader(p.getErrorStream(), csName));            
        }
        catch (IOException e) {
            e.printStackTrace(); // TODO: infra better log?
            throw e;
        }
        
        // TODO: infra would like to run with a timeout.
        for ( ; ; ) {
            // check for process ending; catch its exception if still alive
            try {
                //Evaluate the output
                while (outReader.ready() == true) {
                    // ready() only says a read will not block for some characters, so readLine can
                    // still wait for the rest of a line; a null means end of stream.
                    String buffer = outReader.readLine();
                    if (buffer == null) {
                        break;
                    }
                    printOutput("stdout", buffer, append);
                }
                // Stdout is drained before stderr on each pass; interleaving between the two
                // streams in the log therefore does not reflect the order the command wrote them.
                while (errReader.ready() == true) {
                    String buffer = errReader.readLine();
                    if (buffer == null) {
                        break;
                    }
                    printOutput("stderr", buffer, append);
                }
                // Get exit code of process
                rc = p.exitValue();
            }
            catch (Throwable t) {
                try {
                    // Polls every 1.5 seconds with no overall limit, so a command that never exits
                    // keeps this thread here forever; an interrupt is ignored and polling
                    // continues.
                    Thread.sleep(1500);
                } catch (InterruptedException ioe) {              
                }
                continue;
            }
            break;
        } // continueloop

        // Elapsed time includes the final polling delay, so it can overstate the command's run
        // time by up to 1.5 seconds.
        long totalMillis = System.currentTimeMillis() - beginMillis;

        Execution.context().log().event(
                2,
                RUNTIME_COMMAND_EXIT_VALUE,
                new Integer(rc));
        
        Execution.context().log().event(
                2,
                RUNTIME_COMMAND_TIMING,
                new Long(totalMillis));
        
        // Readers are closed only on the normal path; exceptions from the logging calls above
        // would skip this.
        if (outReader != null) {
            try { outReader.close(); } catch (IOException e) {}
        }
        if (errReader != null) {
            try { errReader.close(); } catch (IOException e) {}
        }
        return rc;
    }
    
    private final static void printOutput(String source, String msg, boolean append)
    {
        // With append false the source is dropped and stdout and stderr lines become
        // indistinguishable on System.out.
        if (!append) {
            System.out.println(msg);
            return;
        }
        if (source.equals("stdout")) {
            Execution.context().log().event(
                    2,
                    RUNTIME_COMMAND_MESSAGE, source, msg);
        }
        else {
            // Stderr lines are logged at level 0, stdout at level 2.
            Execution.context().log().event(
                    0,
                    RUNTIME_COMMAND_MESSAGE, source, msg);            
        }
    }
    
    
    // ---------------------------------------- static ----------------------------------------
    
    /**
     * Simply shutdown the JVM with exitCode=0. See the other static shutdownJVM method
     * for a description of this method's behavior.
     */
    public final static void shutdownJVM()
    {
        shutdownJVM(0);
    }

    /**
     * Closes the log store and runs down the Execution context,
     * and then terminates the JVM with an exitCode.
     *
     * @param exitCode code returned by JVM
     */
    public final static void shutdownJVM(int exitCode)
    {
        // flush logs through Execution if running
        try {
            // The log store is closed before rundown so buffered entries are written; an
            // RenreviaException from either call is printed and the JVM still exits.
            Execution.context().log().getLogStore().close();
            Execution.context().rundown();
        } catch (RenreviaException e) {
            e.printStackTrace();
        }
        // now that Execution has been run down,
        // shutting down the JVM for sure.
        System.exit(exitCode);
    }
    
    /**
     * Runs the command given by the arguments.
     */
    public final static void main(String[] args) throws Exception
    {
    	// Each command-line argument becomes one array entry; with a single argument that argument
    	// is split on whitespace by Runtime.exec.
    	exec(args);
    }

}
