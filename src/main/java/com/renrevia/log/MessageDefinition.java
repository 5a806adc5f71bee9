package com.renrevia.log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * This class is used to define a log message. It has three components:
 * <UL>
 * <LI>An identifier for the module (usually the package or the class)
 * <LI>A code of the message identity
 * <LI>An attribute
 * </UL>
 * <BR>The attribute is a bit-encoded value with the following components:
 * <BR><BR><B>Bits 24-31:</B> the message level
 * <BR>These bits are <B>NOT</B> the same as the level passed to create.
 * They hold 7 minus the level, so that more severe levels have a larger value.
 * 0 = LOG_FATAL
 * 1 = LOG_ERROR
 * 2 = LOG_WARNING
 * 3 = LOG_INFO
 * 4 = LOG_VERBOSE
 * 5 = LOG_DEBUG
 * 6 = LOG_TRACE
 * <BR><BR><B>Bits 8-15:</B> log_options as specified using the LOG_OPTION_x
 * constants.
 * <BR>Not all LOG_OPTION_x values are associated with a message. Moreover
 * the meaning of a given LOG_OPTION_x value may depend on the message
 * level. See the comment on each LOG_OPTION_x value for details.
 * 0 = LOG_OPTION_1
 * 1 = LOG_OPTION_2
 * 2 = LOG_OPTION_3
 * 3 = LOG_OPTION_4
 * 4 = LOG_OPTION_5
 * 5 = LOG_OPTION_6
 * 6 = LOG_OPTION_7
 * 7 = LOG_OPTION_8
 * <BR><BR><B>Bits 0-7:</B> 8 bits represent the maximum number of positional
 * arguments to the log message.
 * <BR>0-255 represents the number of arguments.
 */
public class MessageDefinition implements MessageConstants, Serializable
{
private static final long serialVersionUID = 8100L;
	
/**
 * Severity Level Code representing when the program must be halted immediately. 
 * Indicates something unusual or dangerous to the functioning of the execution. One of the set of Severity Levels (LOG_FATAL, LOG_ERROR, LOG_WARNING, LOG_INFO, LOG_VERBOSE, LOG_DEBUG, and LOG_TRACE) that fine-tune particular logging msgs.
 */
public static final int LOG_FATAL   = encodeSeverity(0);

/**
 * Severity Level Code representing an error message. an error has occurred.
 * One of the set of Severity Levels (LOG_FATAL, LOG_ERROR, LOG_WARNING, LOG_INFO, LOG_VERBOSE, LOG_DEBUG, and LOG_TRACE) that fine-tune particular logging msgs.
 */
public static final int LOG_ERROR   = encodeSeverity(1);

/**
 * Severity Level Code representing a warning message. a potentially unsafe
 * or otherwise undesirable condition has been encountered.
 * One of the set of Severity Levels (LOG_FATAL, LOG_ERROR, LOG_WARNING, LOG_INFO, LOG_VERBOSE, LOG_DEBUG, and LOG_TRACE) that fine-tune particular logging msgs.
 */
public static final int LOG_WARNING = encodeSeverity(2);

/**
 * Severity Level Code representing an informational message. conditions are
 * met or potentially hazardous conditions have occured that do not rise to the level of a <b><code>LOG_WARNING</code></b>.
 * One of the set of Severity Levels (LOG_FATAL, LOG_ERROR, LOG_WARNING, LOG_INFO, LOG_VERBOSE, LOG_DEBUG, and LOG_TRACE) that fine-tune particular logging msgs.
 */
public static final int LOG_INFO    = encodeSeverity(3);


/**
 * Severity Level Code representing a verbose message. This is an intermediate
 * diagnostic level that is suitable for writing to the external log file
 * for analysis. One of the set of Severity Levels (LOG_FATAL, LOG_ERROR, LOG_WARNING, LOG_INFO, LOG_VERBOSE, LOG_DEBUG, and LOG_TRACE) that fine-tune particular logging msgs.
 */
public static final int LOG_VERBOSE = encodeSeverity(4);

/**
 * Severity Level Code representing a debug message. This is a heavyweight diagnostic
 * level that is only suitable for inspecting by developers.
 * One of the set of Severity Levels (LOG_FATAL, LOG_ERROR, LOG_WARNING, LOG_INFO, LOG_VERBOSE, LOG_DEBUG, and LOG_TRACE) that fine-tune particular logging msgs.
 */
public static final int LOG_DEBUG   = encodeSeverity(5);

/**
 * Severity Level Code representing a trace message. This level is suitable
 * for tracing every line of code executed (or a reasonable facsimile).
 * One of the set of Severity Levels (LOG_FATAL, LOG_ERROR, LOG_WARNING, LOG_INFO, LOG_VERBOSE, LOG_DEBUG, and LOG_TRACE) that fine-tune particular logging msgs.
 */
public static final int LOG_TRACE   = encodeSeverity(6);

/**
 * Message option bit representing whether or not the message will also have a timestamp.
 */
public static final int LOG_OPTION_1 = 0x0100;

/**
 * Legacy name for <b>LOG_OPTION_1</b>
 */
public static final int LOG_TIMESTAMP = LOG_OPTION_1;

/**
 * Message option bit representing indicating that the message should
 * be included in the ETL log as well as any other defined log.
 */
public static final int LOG_OPTION_2 = 0x0200;

/**
 * Legacy name for <b>LOG_OPTION_2</b> indicating that the message should
 * be included in the ETL log as well as any other defined log.
 */
public static final int LOG_ETL = LOG_OPTION_2;

/**
 * Message option bit marking a test drive message.
 */
public static final int LOG_OPTION_3 = 0x0400;

/**
 * Legacy name for <b>LOG_OPTION_3</b> marking a test drive message.
 */
public static final int LOG_TESTDRIVE = LOG_OPTION_3;

/**
 * Set this option in a message indicates that this message will be logged as part of an EVENT
 */
public static final int LOG_OPTION_4 = 0x0800;

/**
 * Legacy name for <b>LOG_OPTION_4</b> Set this option in a message indicates that this message will be logged as part of an EVENT
 */
public static final int LOG_EVENT = LOG_OPTION_4;

/**
 * Message option bit marking that a stack trace is attached to this message
 */
public static final int LOG_OPTION_5 = 0x1000;

/**
 * Legacy name for <b>LOG_OPTION_5</b>
 */
public static final int LOG_STACKTRACE = LOG_OPTION_5;

/**
 * Message option bit
 */
public static final int LOG_OPTION_6 = 0x2000;

/**
 * Message option bit
 */
public static final int LOG_OPTION_7 = 0x4000;

/**
 * Message option bit 
 */
public static final int LOG_OPTION_8 = 0x8000;

/**
 * Static hashmap used to convert textual
 * representations of message options
 * into the option value (before shifting into the attribute)
 */
static final HashMap optionMap;

static
{
	optionMap = new HashMap();
	// Values are unshifted option bits. Each one equals a LOG_OPTION_x constant shifted right by
	// 8.
	optionMap.put( "MSG_OPTION1", new Integer(1) );
	optionMap.put( "MSG_TIMESTAMP", new Integer(1) );
	optionMap.put( "MSG_OPTION2", new Integer(2) );
	optionMap.put( "MSG_ETL", new Integer(2) );
	optionMap.put( "MSG_OPTION3", new Integer(4) );
	optionMap.put( "MSG_TESTDRIVE", new Integer(4) );
	optionMap.put( "MSG_OPTION4", new Integer(8) );
	optionMap.put( "MSG_EVENT", new Integer(8) );
	optionMap.put( "MSG_OPTION5", new Integer(16) );
	optionMap.put( "MSG_STACKTRACE", new Integer(16) );
	optionMap.put( "MSG_OPTION6", new Integer(32) );
	// MSG_STATUS is a second name for the sixth option bit, next to MSG_OPTION6.
	optionMap.put( "MSG_STATUS", new Integer(32) );
	optionMap.put( "MSG_OPTION7", new Integer(64) );
	optionMap.put( "MSG_OPTION8", new Integer(128) );
}

/**
 * The minimum bit position used for log options.
 */

static final int  MIN_LOG_OPTION_SHIFT = 8;

/**
 * The number of log options
 */

static final int  LOG_OPTION_COUNT = 8;

/**
 * The maximum log option value
 */

static final int  MAX_LOG_OPTION = 0xFFFF;

/**
 * String constants defining the severity levels as strings
 */

static final String [] levels = {
	"FATAL", "ERROR", "WARNING",
	"INFO", "VERBOSE", "DEBUG", "TRACE"};
/**
 * The CVS ID string.
 */
static 
	{
		new String ("$Id: MessageDefinition.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); 
	}

/**
 * Encode a severity
 */
	
static final int encodeSeverity( int level )
{
	// Level 0 (FATAL) becomes 7 in the top byte and TRACE (6) becomes 1, so a larger attribute
	// means a more severe message. For example, LOG_ERROR = 6 << 24 = 0x06000000, and the low 24
	// bits are left free for options and the argument count.
	return (7-level) << 24;
}

/**
 * Decode a severity
 */
	
public static int decodeSeverity( int attribute )
{
	// This reverses encodeSeverity. For 0x06000000 it gives 7 - 6 = 1. An attribute whose top byte
	// is 0 decodes to 7, which level() reports as UNKNOWN(7).
	return 7 - ((attribute >> 24) & 0xff);
}

/**
 * Encodes a log option value
 */

static final int encodeOptions( int options )
{
	// Only the low 8 option bits are kept. For example, 3 (TIMESTAMP|ETL) becomes 0x0300, which
	// matches LOG_OPTION_1 | LOG_OPTION_2.
	return (options & 0xff) << MIN_LOG_OPTION_SHIFT;
}

/**
 * Decode options value
 */

public static int decodeOptions( int attribute )
{
	// This returns the unshifted option byte, the same scale that create(...options) and optionMap
	// use, not the LOG_OPTION_x masks.
	return (attribute & 0xff00) >> MIN_LOG_OPTION_SHIFT;
}

/**
 * Return level string.
 */
public static String level( int level )
{
	// The argument is a plain index of 0 to 6, not an encoded attribute. Callers decode first.
	if (level >= 0 && level < levels.length)
		return levels[level];
	return "UNKNOWN(" + level + ")";
}

/**
 * Returns the numeric level associated with
 * the string
 */

public static int decodeLevel( String level )
{
	int rc = -1;
	for(int i=0 ; i < levels.length ; i++) {
		if (levels[i].equalsIgnoreCase( level )) {
			// This returns the encoded attribute form, not the plain index. "FATAL" gives
			// 0x07000000. No match gives -1.
			rc = encodeSeverity( i );
			break;
		}
	}
	return rc;
}

/**
 *  Returns a logOptions decode for the logopts string
 */

public static int decodeOptions( String options ) 
{
	int rc = 0;
	// Both '|' and '+' separate names. Names that are unknown or misspelled, such as
	// "MSG_OPTION_1", are skipped silently and contribute 0. A null string makes the tokenizer
	// throw.
	StringTokenizer st = new StringTokenizer( options, "|+" );
	while (st.hasMoreTokens()) {
		String token = st.nextToken().trim();
		Integer tmp = (Integer) optionMap.get( token );
		if (tmp != null) {
			int value = tmp.intValue();
			// Clearing the bits before OR-ing them back in leaves a repeated token idempotent.
			// "MSG_TIMESTAMP | MSG_TIMESTAMP" still yields 1.
			rc = (rc & (~value)) | value;
		}
	}
	return rc;
}

/**
 * The module identifier (generally the class or package name)
 */
	
public final String module;

/**
 * The identifier for this message.
 */
	
public final String code;

/**
 * The bitfield attribute
 */
	
public final int attribute;

/**
 * MessageDefinition constructor
 */
	
protected MessageDefinition(
	String module, String code, int attribute 
	)
{
	this.module = module;
	this.code = code;
	this.attribute = attribute;
}

/**
 * Create MessageDefinition given initial attributes
 */
	
public static MessageDefinition create(
	String module,
	String code,
	int attribute	
	)
{
	// The attribute is stored as given, with no range checks. Callers must pre-encode the severity
	// themselves.
	return new MessageDefinition( module, code, attribute );		
}

/**
 * Create MessageDefinition given message id, severity code and # of
 * arguments. No options are defined.
 */
	
public static MessageDefinition create(
	String module,
	String code,
	int severity,
	int argumentCount
	)
{
	// Severity here is the plain index 0 to 6, not a LOG_x constant. Passing LOG_ERROR would fail
	// the range check.
	return create( module, code, severity, argumentCount, 0 );		
}


/**
 * Create MessageDefinition given message id, a resource bundle.
 * severity code and # of arguments.
 */
	
public static MessageDefinition create(
	String module,
	String code,
	String bundle, //unused
	int severity,
	int argumentCount,
	int options
	)
{
	return create( module, code, severity, argumentCount, options );		
}
	
	/**
	 * Create MessageDefinition given message id, severity code and # of
	 * arguments and some options.
	 */
	
	public static MessageDefinition create(
		String module,
		String code,
		int severity,
		int argumentCount,
		int options
		)
	{
		// The module is required because isSubmodule and identity use it. The code is not checked
		// here, but hashCode and equals dereference it.
		if (module == null)
			throw new IllegalArgumentException
					  ("Illegal module parameter: " + module);

		if (severity < 0 || severity > 6)
			throw new IllegalArgumentException
					  ("Illegal severity parameter: " + severity);
		if (argumentCount < 0 || argumentCount > 255)
			throw new IllegalArgumentException
					  ("Illegal argumentCount parameter: " + argumentCount);
		// Options must fit in one byte, because encodeOptions would otherwise drop the higher bits
		// without warning.
		if (options != 0 && (options < 0 || options > 0xff))
			throw new IllegalArgumentException
					  ("Illegal options parameter: " + options);
		// The fields occupy disjoint bit ranges once validated, so adding them is the same as
		// OR-ing them.
		int attribute = 
			encodeSeverity( severity ) +
			encodeOptions( options ) +
			argumentCount;
		return new MessageDefinition( module, code, attribute );		
	}

	
/**
 * Get severity level.
 */
public int severity()
{
	return decodeSeverity( attribute );
}

/**
 * severity() returns the plain level, so it is compared with the decoded form of LOG_ERROR rather
 * than the constant itself.
 */
public boolean isErrorMsg() {
    // severity() returns the plain level, so compare against the decoded error level
    return this.severity() == decodeSeverity( LOG_ERROR );
}

/**
 * Get log options
 */
public int options()
{
	return decodeOptions( attribute );
}

/**
 * Return true if LOG_OPTION_1 is true
 */
public boolean logOption1()
{
	return (attribute & LOG_OPTION_1) != 0;
}

/**
 * Return true if LOG_OPTION_2 is true
 */
public boolean logOption2()
{
	return (attribute & LOG_OPTION_2) != 0;
}

/**
 * Return true if LOG_OPTION_3 is true
 */
public boolean logOption3()
{
	return (attribute & LOG_OPTION_3) != 0;
}

/**
 * Return true if LOG_OPTION_4 is true
 */
public boolean logOption4()
{
	return (attribute & LOG_OPTION_4) != 0;
}

/**
 * Return true if LOG_OPTION_5 is true
 */
public boolean logOption5()
{
	return (attribute & LOG_OPTION_5) != 0;
}

/**
 * Return true if LOG_OPTION_6 is true
 */
public boolean logOption6()
{
	return (attribute & LOG_OPTION_6) != 0;
}

/**
 * Return true if LOG_OPTION_7 is true
 */
public boolean logOption7()
{
	return (attribute & LOG_OPTION_7) != 0;
}

/**
 * Return true if LOG_OPTION_8 is true
 */
public boolean logOption8()
{
	return (attribute & LOG_OPTION_8) != 0;
}

/**
 * Return true if LOG_TIMESTAMP is true
 */
public boolean logTimestamp()
{
	return logOption1();
}

/**
 * Return true if LOG_ETL is true
 */
public boolean logETL()
{
	return logOption2();
}
	
/**
 * Return true if LOG_TESTDRIVE is true
 */
public boolean logTestDrive()
{
	return logOption3();
}	
	
/**
 * Return true if LOG_EVENT is true
 */
public boolean logEvent()
{
	return logOption4();
}
	
/**
 * Return true if LOG_STACKTRACE is true
 */

public boolean logStackTrace()
{
	return logOption5();
}
	
	
/**
 * Calculate a hashCode for this object
 */

public int hashCode()
{
	// Equality and hashing use only the code. Definitions that differ in module or attribute still
	// count as equal, so they collide in sets and maps.
	return code.hashCode();
}
	
/**
 * Return true if other object equals message id
 */
public boolean equals( Object o )
{
	return ( o != null && 
		o instanceof MessageDefinition && 
		((MessageDefinition) o).code.equals( code )
		);
}
	
/**
* Return the toString representation of this object
*/

public String toString()
{
	StringBuffer sb = new StringBuffer( super.toString() );
	sb.append( "(" )
		.append(identity())
		.append( ")" );
	return sb.toString();
}

/**
 * Append identity to string buffer
 */

public StringBuffer identity( StringBuffer sb )
{
	sb.append(module);
	sb.append(":").append(code);
	sb.append(":").append(level(decodeSeverity(attribute)));
	identityOptions( sb );
	return sb;
}

/**
 * Append identity for message options
 */

protected void identityOptions( StringBuffer sb )
{
	// Only options 1 to 4 are rendered. The stack trace option and options 6 to 8 are not shown in
	// the identity.
	if (logTimestamp()) {
		sb.append( ":TimeStamp" );
	}
	if (logETL()) {
		sb.append( ":ETL" );
	}
	if (logTestDrive()) {
		sb.append( ":TestDrive" );
	}
	if (logEvent()) {
		sb.append( ":Event" );
	}
}

/**
 * Return the identity
 */


public String identity()
{
	StringBuffer sb = new StringBuffer();
	return identity(sb).toString();
}
	
/**
 * A message is considered to be a submodule if
 * 1. The module for this message is the same as the test module, or
 * 2. the first part of the module is the same as the test module
 * with the '.' in-between.
 */

public boolean isSubmodule( String testModule )
{
	boolean rc = false;
	// The extra '.' check keeps "com.compx" from matching a module "com.comp.x". The test module
	// must be the same as the module or a dot-separated prefix of it.
	if (module.startsWith( testModule )) {
		int moduleLength = module.length();
		int testModuleLength = testModule.length();
		if (moduleLength == testModuleLength) {
			rc = true; // same module
		} else if (moduleLength > testModuleLength) {
			if (module.charAt( testModuleLength ) == '.') {
				rc = true;
			}
		}
	}
	return rc;
}

/**
* Main program testing the MessageDefinition class
*/

public static void main( String [] args )
{
	System.out.println( LOG_FATAL );
	System.out.println( LOG_ERROR );
	System.out.println( LOG_INFO );
	System.out.println( LOG_DEBUG );
	System.out.println( LOG_TRACE );
	System.out.println( level(decodeSeverity(LOG_FATAL)));
	System.out.println( level(decodeSeverity(LOG_ERROR)));
	System.out.println( level(decodeSeverity(LOG_TRACE)));
	System.out.println( decodeLevel("FATAL") );
	System.out.println( decodeLevel("TRACE") );
	System.out.println( decodeSeverity(LOG_DEBUG) );
	MessageDefinition m1 =
	MessageDefinition.create("com.comp.module1", "id1", LOG_ERROR);
	MessageDefinition m2 =
	MessageDefinition.create("com.comp.module1", "id1", 1, 2);
	MessageDefinition m3 =
	MessageDefinition.create("com.comp.module1", "id1", 1, 2, 15);
	System.out.println( m1 );
	System.out.println( m1.identity() );
	System.out.println( m2 );
	System.out.println( m3 );
	System.out.println( m1.isSubmodule( "com" ) ); // true
	System.out.println( m1.isSubmodule( "com.comp" ) ); // true
	System.out.println( m1.isSubmodule( "com.compx" ) ); // false
	System.out.println( m1.isSubmodule( "com.comp.module1" ) ); // true
	System.out.println( m1.isSubmodule( "com.comp.module1.xxxx" ) ); // false

	// A name with an underscore before the digit is not in optionMap, so it yields 0.
	System.out.println( decodeOptions("MSG_OPTION_1" ) ); // 0
	System.out.println( decodeOptions("MSG_TIMESTAMP" ) ); // 1
	System.out.println( decodeOptions("MSG_TIMESTAMP | MSG_TIMESTAMP" ) ); // 1
	System.out.println( decodeOptions("MSG_TIMESTAMP | MSG_ETL" ) ); // 3
}
			
	
}
