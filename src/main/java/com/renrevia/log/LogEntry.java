package com.renrevia.log;

import com.renrevia.util.xml.Node;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * A single log entry.
 * The args are converted to Serializable values or to Strings
 * at the time they are set.
 */
public class LogEntry implements Externalizable {
	static {
		new String("$Id: LogEntry.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
	}

	/**
	 * Compared against to tell whether the given array is exactly an Object[] and so may be
	 * written into in place.
	 */
	private static final Class objectArrayClass;
	static {		
		//use this for a comparison rather than constantly instantiating Object[]
		objectArrayClass = new Object[0].getClass();
	}
	private String messageID;
	private String threads;
	private Object[] args;	
	private byte[] _jvmID;  //should use writeUTF with UUID.toString on write and fromString on read
	private long sequenceID;
	private byte[] _transactionID;  //should use writeUTF with UUID.toString on write and fromString on read
	private int severity;	
	private short throwableIndex = -1;
	
	/**
	 * Creates an empty entry with which to read in data.
	 */
	public LogEntry() { }
	
	/**
	 * The args are converted by processArgs so that the entry can be serialized.
	 */
	public LogEntry(String messageID, String threads, Object[] args, UUID jvmID, long sequenceID, UUID transactionID, int severity) {
		this.messageID = messageID;
		this.threads = threads;
		this.args = processArgs(args);		
		this._jvmID = jvmID.toString().getBytes();
		this.sequenceID = sequenceID;
		this._transactionID = transactionID.toString().getBytes();
		this.severity = severity;
	}
	
	public String getMessageID() {
		return this.messageID;
	}
	
	public String getThreads() {
		return this.threads;
	}
	
	public Object[] getArgs() {
		return this.args;
	}	
	
	public UUID getJvmID() {
		return UUID.fromString(new String(_jvmID));
	}
	
	public long getSequenceID() {
		return this.sequenceID;
	}
	
	/**
	 * @param millis the time in milliseconds
	 * @return the time as a String
	 */
	public String getTimestampAsString(long millis) {
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		return time.getTime().toString();
	}	
	
	public String getSequenceIDAsString() {
		Long l = new Long(this.sequenceID);
		return l.toString();
	}
	
	public UUID getTransactionID() {
		// Only the no-argument constructor leaves this null; after readExternal it always holds 36
		// bytes.
		if(_transactionID == null) {
			return null;
		}
		return UUID.fromString(new String(_transactionID));
	}
	
	public int getSeverity() {
		return this.severity;
	}
	
	public short getThrowableIndex() {
		return this.throwableIndex;
	}	
	
	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}
	
	public void setThreads(String threads) {
		this.threads = threads;
	}	
	
	public void setArgs(Object[] args) {
		this.args = processArgs(args);
	}
	
	public void setJvmID(UUID jvmID) {
		this._jvmID = jvmID.toString().getBytes();
	}
	
	public void setSequenceID(long sequenceID) {
		this.sequenceID = sequenceID;
	}
	
	public void setTransactionID(UUID transactionID) {
		this._transactionID = transactionID.toString().getBytes();
	}
	
	public void setSeverity(int severity) {
		this.severity = severity;
	}	
	
	/**
	 * Converts the args into values that can be serialized: Throwables become
	 * their cause chains, Loggables their log strings, other values are kept
	 * if Serializable or turned into Strings.
	 */
	private Object[] processArgs(Object[] args) {
		Object[] rc = args;
		if (args != null) {		
			if (! args.getClass().equals(objectArrayClass) ) {
				rc = new Object[args.length];
			}
			try {
				for (int i=0; i<args.length; i++) {
					//this is here primarily to catch any throwables from being put with regard to the non-serializable
					if (args[i] instanceof Throwable) {
						ArrayList stack = new ArrayList(5);
						Throwable throwable = (Throwable) args[i];
						do {
							stack.add(0, throwable);
							throwable = throwable.getCause();
						} while (throwable != null);
						// We need to convert our stack into a Throwable[]
						rc[i] = (Throwable[]) stack.toArray(new Throwable[0]);
						throwableIndex = (short) i;
					} 
					else if(args[i] instanceof Loggable){
						//cache the resolved value at zero cost to us.  this is a write once read many object.
						rc[i] = ((Loggable)args[i]).printLogString();
					}
					//Node is not kept as is; it is turned into a String below
					else if(!(args[i] instanceof Node) && args[i] instanceof Serializable){
						rc[i] = args[i];
					}
					else if(args[i] == null){
						rc[i] = "";
					}
					else {
						rc[i] = args[i].toString();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return rc;
	}
	
	
	
	/**
	 * Formats the throwable and its stack frames in the usual "\tat" layout; causes are not
	 * included.
	 */
	public static String convertThrowable(Throwable throwable) {
		StringBuffer stack = new StringBuffer();	
		
		try {
			//sentinel
			stack.append(throwable.toString());
			//add the depth
			StackTraceElement[] elements = throwable.getStackTrace();
			if(elements.length > 0) {
				stack.append("\n");
			}
			for(int j = 0; j < elements.length; j++) {
				stack.append("\tat ");
				stack.append(elements[j].toString());
				stack.append("\n");
			}		
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return stack.toString();
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		writeDirectExternal(out);
	}
	
	/**
	 * The ID fields are written raw with no length; readExternal assumes exactly 36 bytes each, so
	 * the field order and sizes here must match it.
	 */
	public void writeDirectExternal(ObjectOutput out) throws IOException {
		out.writeUTF(this.messageID);
		out.writeUTF(this.threads);
		out.writeObject(this.args);
		out.write(this._jvmID);
		out.writeLong(this.sequenceID);
		out.write(_transactionID);
		out.writeInt(this.severity);
		out.writeShort(this.throwableIndex);				
	}
	
	public static LogEntry readDirectExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		LogEntry rc;
		rc = new LogEntry();
		rc.readExternal(in);
		return rc;
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.messageID = in.readUTF();
		this.threads = in.readUTF();
		// The args array must hold only Serializable values, as processArgs ensures.
		this.args = (Object[]) in.readObject();
		// the IDs are written as the bytes of the 36 character UUID string
		this._jvmID = new byte[36];
		in.readFully(_jvmID);
		this.sequenceID = in.readLong();
		this._transactionID = new byte[36];
		in.readFully(_transactionID);
		this.severity = in.readInt();
		this.throwableIndex = in.readShort();
	}
}
