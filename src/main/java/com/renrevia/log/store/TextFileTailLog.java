/*
 * Follows text log files the way tail -f does, printing new lines through printOutput. It first
 * polls once a second until getCurrentLogFile names an existing file. That file is tailed from its
 * end, then each newer file is tailed from its start. This goes on until stop is requested or no
 * current file exists. stopTail sets a volatile flag that every loop checks, so the shutdown hook
 * thread can end the loop.
 */
package com.renrevia.log.store;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class TextFileTailLog extends BaseTailLog {
    static {
        new String("$Id: TextFileTailLog.java 42649 2012-06-18 16:26:55Z dev.author@vcs.example $");
    }

    public static final String LOGFILE_EXT = ".log";
    
    private volatile boolean _stopNow = false;

    public TextFileTailLog(String logPath, String tailOptions) {
        super(LOGFILE_EXT, logPath, tailOptions);
    }

    @Override
    public void tail() {
       _tail();
    }

    protected void _tail() {
        File currentLogFile = null;

        while (!_stopNow) {
            currentLogFile = getCurrentLogFile();
            if (currentLogFile != null && currentLogFile.exists())
                break;
            else {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
            }
        }
        
        // Only the first file skips its existing content; later files are read from the start, so
        // each line in them is printed.
        currentLogFile = _tail(currentLogFile, true);
        
        while (!_stopNow && currentLogFile != null && currentLogFile.exists()) {
            currentLogFile = _tail(currentLogFile, false);
        }
    }
    
    /**
     * Reads curLogFile until getCurrentLogFile reports a different existing file or a stop is
     * requested, then closes the reader and returns that file. With f true, it first skips the
     * file's current length. If opening fails, null is returned, which ends the outer loop.
     */
    protected File _tail(File curLogFile, boolean f) {
        File currentLogFile = null;
        printOutput("stdout", "tail file : " + curLogFile.getName(), true);
        BufferedReader outReader = null;
        try {
            outReader = new BufferedReader(new InputStreamReader(new FileInputStream(curLogFile)));
            if (outReader == null) {
                _stopNow = true;
                return currentLogFile;
            }
            if (f) {
                long skipped = curLogFile.length();
                outReader.skip(skipped);
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (outReader == null) {
                return currentLogFile;
            }
        }

        boolean noNewFile = true;
        File lastTailedFile = curLogFile;
        currentLogFile = curLogFile;
        while (noNewFile && !_stopNow) {
            _tail(outReader);
            lastTailedFile = currentLogFile;
            currentLogFile = getCurrentLogFile();
            // A switch needs a different file that exists; otherwise the loop sleeps one second
            // before reading again.
            if (currentLogFile != null && currentLogFile.exists() && !currentLogFile.equals(lastTailedFile))
                noNewFile = false;
            if (noNewFile) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
            }
            
        }
        if (outReader != null) {
            try {
                outReader.close();
            } catch (IOException e) {
            }
        }
        return currentLogFile;
    }
    /**
     * Prints each line available without blocking. It returns when ready() is false, readLine hits
     * end of file, a stop is set or any error occurs, so the outer while runs at most once.
     */
    protected void _tail(BufferedReader outReader) {
        while (!_stopNow) {
            try {
                while (outReader.ready() && !_stopNow) {
                    String buffer = outReader.readLine();
                    if (buffer == null) {
                        return;
                    }
                    printOutput("stdout", buffer, true);
                }
                return;

            } catch (Throwable t) {
                t.printStackTrace();
                return;
            }
        }
    }

    public void stopTail() {
    	// A volatile write, so the tail loop on another thread sees it at its next check.
    	_stopNow = true;
        printOutput("stdout", "tail stopped.", true);
    }
}
