/*
 * Runs a connectivity check of a named synch group against one application and reports the result
 * as text and as a process exit code. The constructor looks up the synch group from the current
 * Instance. run checks connectivity into a fresh SynchInstanceStatus, records success in the
 * status field and prints a framed report. main parses the -a, -s and -t options, runs the test on
 * a separate thread, waits up to the timeout and maps the result to an exit code.
 */
package com.renrevia.infra;

import com.renrevia.infra.trnsp.TransportException;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Tests connectivity from a SynchGroup to its remote instances.
 */

public class SynchConnectivityTest implements Runnable
{
    static { new String("$Id: SynchConnectivityTest.java 42649 2012-06-18 16:26:55Z builder@build.example $"); }

    protected SynchGroup synchGroup;
    protected String appName;
    /**
     * Defaults to standard output; setPrintWriter can redirect the report if it is called before
     * run.
     */
    protected PrintWriter pw = new PrintWriter(System.out);
    /**
     * Stays false until run finishes a check with no failure, so a test that is still running or
     * that threw reads as unsuccessful.
     */
    protected boolean status = false;

    // ----------------------------------------------------------------------

    public SynchConnectivityTest( String synchGroupName, String appName )
        throws TransportException
    {
        this.appName = appName;

        // Looked up once here; the lookup can throw TransportException, which main maps to exit
        // code 2.
        synchGroup = Instance.getInstance().getSynchGroup(synchGroupName);
    }

    // ----------------------------------------------------------------------

    public void setPrintWriter( PrintWriter pw ) { this.pw = pw; }

    // ----------------------------------------------------------------------

    public void run()
    {
        try
        {
            // The status is named by the group's id and this instance's raw name, and
            // checkConnectivity returns the status object to keep using.
            SynchInstanceStatus status = new SynchInstanceStatus(synchGroup.getId(), Instance.getInstance().getRawName());

            status = synchGroup.checkConnectivity(appName, status);
            this.status = !status.failed();

            pw.println( "##############################################################################" );
            pw.println( "SynchGroup: " + synchGroup.getName() + " Application: " + appName );

            if ( status.failed() )
            {
                pw.println( "Failed:" );
            }
            else
            {
                pw.println( "OK:" );
            }

            status.dump(pw);
        }
        finally
        {
            // The closing rule and the flush sit in finally, so the report still reaches the
            // writer when the check throws.
            pw.println( "##############################################################################" );
            pw.flush();
        }
    } // run

    // ----------------------------------------------------------------------

    public boolean getStatus() { return( status ); }

    // ----------------------------------------------------------------------

    public static void main( String argv[] )
    {
        // command line arguments:
        // -s <synchGroup-name>
        // -a <app-name>
        // -t <timeout>

        String appName = "default";
        String synchGroup = "default";
        long timeout = 15000;

        // Each option takes the next argument through ++i; a missing argument or an unknown option
        // goes to usage, which exits with code 1.
        for ( int i = 0; i < argv.length; i++ )
        {
            if (argv[i].equals("-a"))
            {
                if (++i < argv.length) appName = argv[i];
                else usage("-a option requires argument. Stop!");
            }
            else if (argv[i].equals("-s"))
            {
                if (++i < argv.length) synchGroup = argv[i];
                else usage("-s option requires argument. Stop!");
            }
            else if (argv[i].equals("-t"))
            {
                if (++i < argv.length)
                {
                    // The timeout is in milliseconds and values under 1000 are rejected, so -t 500
                    // exits through usage while -t 20000 waits up to twenty seconds.
                    timeout = Long.valueOf(argv[i]).longValue();
                    if (timeout < 1000)
                    {
                        usage("bad timeout " + timeout + "ms. Stop!");
                    }
                }
                else
                {
                    usage("-t option requires argument. Stop!");
                }
            }
            else
            {
                usage("Bad arguments. Stop!");
                System.exit(1);
            }
        } // for

        SynchConnectivityTest sct = null;
        try
        {
            sct = new SynchConnectivityTest(synchGroup, appName);

            Thread t = new Thread(sct);
            t.start();

            // join returns when the thread ends or when the timeout passes, whichever comes first;
            // in the second case the thread keeps running.
            t.join(timeout);

            // Exit 0 happens only when run finished and found no failure.
            if(sct.getStatus())
            {
                System.exit(0);
            }
            else
            {
                // A thread that is still alive means the check outlasted the timeout and gives
                // exit 4; a finished thread with a false status means the check failed or threw
                // and gives exit 5.
                if (t.isAlive())
                {
                    // Connectivity timeout
                    System.err.println("Unable to obtain connections to remote instances after " + timeout + "ms.");
                    System.exit( 4 );
                }
                else
                {
                    System.exit( 5 );
                }
            }
        }
        catch ( TransportException ex )
        {
            ex.printStackTrace();
            System.exit( 2 );
        }
        catch ( InterruptedException ex )
        {
            System.out.println("Interrupted by user.");
            System.exit( 3 );
        }
        catch ( Throwable t )
        {
            t.printStackTrace();
            System.exit( 6 );
        }

    } // main

    /**
     * A non-null message goes to standard error with exit code 1; a null message prints the usage
     * to standard output and exits with 0. The method does not return, because it ends with
     * System.exit.
     */
    public static void usage( String msg )
    {
        PrintStream out = System.err;
        int exitCode = 1;

        if ( msg != null ) out.println(msg);
        else
        {
            // The user asked for usage.
            out = System.out;
            exitCode = 0;
        }

        out.println("Usage: java " + SynchConnectivityTest.class.getName() + " [-s <synchGroup-name>] [-a <app-name>] [-t timeout]");
        out.println("Exit code:");
        out.println("\t0\tSuccess");
        out.println("\t1\tUsage problem");
        out.println("\t2\tTransport exception was thrown");
        out.println("\t3\tUser interrupted the program");
        out.println("\t4\tNo remote instances available");
        out.println("\t5\tConnection timeout");
        out.println("\t6\tUnkown problem");
        out.println("");
        out.println("The name for the SynchGroup defaults to production and the application name defaults to default for -loadable operation and production for -storable and -switchable operations.");
        out.println("");
        out.println("The connection timeout is specified in milliseconds and defaults to 15 seconds.");

        System.exit( exitCode );
    }
}
