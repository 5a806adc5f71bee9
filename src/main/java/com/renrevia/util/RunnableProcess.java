/*
 * Holds a command, an optional environment and an optional working directory so that run(), for
 * example on another thread, hands them to RuntimeUtil.exec, which blocks until the process ends
 * and logs its output.
 */
package com.renrevia.util;

import java.io.File;

/** Simply a Runnable wrapper around the static RuntimeUtil methods, so those methods can be 
 *  put in a thread and exec'd later.
 */

public class RunnableProcess implements Runnable
{
    private String[] cmdArray;
    private String[] env;
    private File dir;

    public RunnableProcess(String cmdStr)
    {
        this(cmdStr, null, null);
    }

    public RunnableProcess(String cmdStr, String[] env)
    {
        this(cmdStr, env, null);
    }

    public RunnableProcess(String cmdStr, String[] env, File dir)
    {
        if (cmdStr == null)
            throw new IllegalArgumentException("NULL command String!!!");

        // A single string becomes a one-element array, which RuntimeUtil.runCommand passes to
        // Runtime.exec(String, ...), so the JVM splits it into tokens on whitespace.
        cmdArray = new String[] { cmdStr };
        this.env = env;
        this.dir = dir;
    }

    public RunnableProcess(String[] cmdArray)
    {
        this(cmdArray, null, null);
    }

    public RunnableProcess(String[] cmdArray, String[] env)
    {
        this(cmdArray, env, null);
    }

    public RunnableProcess(String[] cmdArray, String[] env, File dir)
    {
        if ((cmdArray == null) || (cmdArray.length == 0))
            throw new IllegalArgumentException("NULL command String!!!");

        this.cmdArray = cmdArray;
        this.env = env;
        this.dir = dir;
    }

    public void run()
    {
        // The exit code is discarded here; exec logs failures and returns -1 instead of throwing.
        RuntimeUtil.exec(cmdArray, env, dir);
    }

}
