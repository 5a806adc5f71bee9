/*
 * Prints log events straight to standard output while the regular logging service is not yet
 * available. Every event overload funnels into the synchronized event(int, String, Object[]),
 * which filters by severity against the verbosity level and formats one numbered line per accepted
 * message. The file, store and lifecycle methods here are empty or return fixed values, and the
 * MessageDefinition-based write and all debug methods print nothing in this class. Setting the
 * system property tailBoot to false silences event output for the life of the instance, since the
 * flag is read once in the constructor.
 */
package com.renrevia.log;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.Context;
import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.infra.trnsp.TransportException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Provide an communication-less logging facilty for the logging service during bootstrap.
 */
public class BootstrapLogService implements ILogConstants, Log, ServiceLifecycle {
	static {
    	@SuppressWarnings("unused")
		String version = new String("$Id: BootstrapLogService.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
    }
	
	/**
	 * Counter shown in each printed line; it advances only when a line is actually printed, so
	 * suppressed or filtered events leave no gap in the numbers.
	 */
	private int sequenceID = 1;
	/**
	 * Highest severity number still printed; smaller numbers are more likely to pass.
	 */
	private int verbosity = 2;
	/**
	 * Reused for every printed line; event is synchronized so concurrent callers never interleave
	 * their text in it.
	 */
	private StringBuffer sb = new StringBuffer();
	
	boolean noTailOutput = false;
	
	/**
	 * Console output is suppressed when the system property "tailBoot" is "false".
	 */
	public BootstrapLogService(int verbosity) throws LogServiceConfigException
	{
		this.verbosity = verbosity;
		
		String tailBoot = System.getProperty("tailBoot"); 
		// Only the exact string false disables output; an unset property or any other value keeps
		// it on.
		if ( "false".equals(tailBoot) ) {
			this.noTailOutput = true;
		}
	}
	
	@Override
	public void event(String id) {
		// Overloads without a severity argument log at level 2.
		event(2, id);
	}

	@Override
	public void event(int severity, String id) {
		event(severity, id, new Object[] {});
	}

	@Override
	public void event(String id, Object o) {
		event(2, id, new Object[] { o } );
	}

	@Override
	public void event(int severity, String id, Object o) {
		event(severity, id, new Object[] { o } );
	}

	@Override
	public void event(String id, Object o1, Object o2) {
		event(2, id, new Object[] { o1, o2 });
	}

	@Override
	public void event(int severity, String id, Object o1, Object o2) {
		event(severity, id, new Object[] { o1, o2 });
	}

	@Override
	public void event(String id, Object o1, Object o2, Object o3) {
		event(2, id, new Object[] { o1, o2, o3 });
	}

	@Override
	public void event(int severity, String id, Object o1, Object o2, Object o3) {
		event(severity, id, new Object[] { o1, o2, o3 });
	}

	@Override
	public synchronized void event(int severity, String id, Object[] oa) {
		if ( noTailOutput ) {
			return;
		}
		// Example: with verbosity 2, a call with severity 1 prints and one with severity 3 is
		// skipped without touching the counter.
		if(severity <= verbosity) 
		{
			// clear the string buffer rather than allocate a new one!
			sb.delete(0, Integer.MAX_VALUE);

			// Produces lines such as [id: 7 (main)]: SOME_ID a null, with each argument after a
			// space and null arguments printed as the word null.
			sb.append("[id: ").append(sequenceID++);
			sb.append(" (").append(Thread.currentThread().getName()).append(")]: ");
			sb.append(id);
			if(oa != null)
			{
				for(int i=0; i < oa.length; i++)
					sb.append(" ").append(oa[i] != null ? oa[i].toString() : "null");
			}
			System.out.println(sb.toString());
		}
	}
	
	public void write(int severity, String id, Object[] oa) {
		event(severity, id, oa);
	}
	
	/**
	 * The jvmId argument is ignored; this maps onto event exactly like the three-argument write.
	 */
	public void write(UUID jvmId, int severity, String id, Object[] oa)
	{
		event(severity, id, oa);
	}
	
	@Override
	public int severity() {
		return verbosity;
	}
	
	@Override
	public void severity(int level) {
		verbosity = level;
	}
	
	@Override
	public boolean shouldLog(int test)
	{
		// Uses the same rule as event, so a caller can skip building arguments for messages that
		// would be dropped.
		return test <= verbosity;
	}
	
	@Override
	public void rundown()
	{
	}
	
	public void setDatadirectory(File dataDirectory)
	{
	}
	
	public void cleanup(List files) throws Exception
	{
	}
	
	public void markFailed(List files) throws Exception
	{
	}
	
	/**
	 * @return - a zero element list of LogFile's.
	 */
	public List getFileLogs() throws Exception
	{
		return new ArrayList();
	}
	
	/**
	 * @return - always return null.
	 */
	public LogFile downloadLog(File file) throws Exception
	{
		return null;
	}

	@Override
	public void shutdown(Context context) throws TransportException {
	}

	@Override
	public boolean isShutdown() {
		return false;
	}
	
	public void addErrorListener(File directory)
	{
	}

	@Override
	public boolean shouldWrite(int logLevel) {
		return logLevel <= this.verbosity;
	}

	@Override
	public boolean shouldWrite(MessageDefinition msg) {
		// Tests the message's severity() with the same rule as event; BootstrapLogWriter replaces
		// this with a different test.
		int logLevel = msg.severity();
		return logLevel <= this.verbosity;
	}

	@Override
	public void write(MessageDefinition msg, Object[] args) {
	}

	@Override
	public void forceWrite(MessageDefinition msg, Object[] args) {
	}

	@Override
	public void startEvent(EventInstance eventInstance) {
	}

	@Override
	public void endEvent(EventInstance eventInstance) {
	}

	@Override
	public void recordEvent(EventInstance eventInstance) {
	}

	@Override
	public void debug(String msg) {
	}

	@Override
	public void debug(String msg, Object arg) {
	}

	@Override
	public void debug(String msg, Object arg1, Object arg2) {
	}

	@Override
	public void debug(String msg, Object[] args) {
	}

	@Override
	public void debug(String msg, Throwable cause) {
	}

	@Override
	public void debug(String msg, Object arg, Throwable cause) {
	}

	@Override
	public void debug(String msg, Object arg1, Object arg2, Throwable cause) {
	}

	@Override
	public void debug(String msg, Object[] args, Throwable cause) {
	}

}
