package com.renrevia.log;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * This is an extension of MessageDefinition which also includes
 * a format used to construct the total message.
 */
public class MessageInfo extends MessageDefinition 
{
private static final long serialVersionUID = 8100L;
	
	/**
		* Bytecode revision number
		*/
		static { new String ("$Id: MessageInfo.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); }
		
		protected int keyCount = 0;

		/**
		 * Format used to translate message.
		 */
	
		protected final MessageFormat format;
	
		/**
		 * Constructor taking severity, options and argument count.
		 */

		public MessageInfo(
				String module, String code, 
				int severity, int options, int argumentCount,
				MessageFormat format
				)
				{
				// The severity is a plain index 0 to 6 and is encoded here. Unlike
				// MessageDefinition.create, these values are not range-checked.
				super( module, code, encodeSeverity(severity) +
		                                   encodeOptions(options) +
		                                   argumentCount );
				this.format = format;
				this.keyCount = argumentCount;
				}
				
				
		/**
		 * Alternate constructor
		 */
		public MessageInfo(
			String module, String code,
			int attribute,
			MessageFormat format,
			int keyCount
			)
		{
			super( module, code, attribute );
			this.format = format;
			this.keyCount = keyCount;
		}
		
		/**
		 * Returns the keycount 
		 */
		
		public int getKeyCount()
		{
			return keyCount;
		}
		
		
    /**
     * buildDynamic factory method. Build MessageInfo resource on the fly.
     */
    public static MessageInfo buildDynamic(
            final MessageFormat unknownIdFormat,
            final Locale locale,
            final MessageDefinition msg,
            final int keyCount 
        )
    { 
		return buildDynamic( unknownIdFormat, locale,
			msg.module, msg.code, msg.attribute, keyCount );
		
	}

    public static MessageInfo buildDynamic(
            final MessageFormat unknownIdFormat,
            final Locale locale,
            final String module,
            final String code,
            final int attribute,
            final int keyCount 
        )
    {
        // derive a format string comprised of the message id, followed by arguments
        // in quotes separated by spaces.
        StringBuffer format = new StringBuffer();

        // The unknown-ID pattern is filled with the code first. Quoted placeholders are then
        // appended, for example with keyCount 3: "{0}" "{1}" "{2}".
        unknownIdFormat.format( new Object[] { code }, format, null );
        if ( keyCount > 0 )
        {
        	// The first placeholder has no leading space, which keeps the separators to single
        	// spaces between arguments.
        	format.append( "\"{0}\"" );
        	for ( int i=1;i<keyCount;i++ )
        	{
        		format.append( " " ).append( "\"{" ).append( i ).append( "}\"" );
        	}
        }

        // The built text is parsed again as a MessageFormat pattern, so quotes or braces produced
        // by unknownIdFormat are interpreted again.
        MessageInfo rc = new MessageInfo( module, code, attribute,
                            new MessageFormat( format.toString(),
                            locale ), keyCount );
        rc.keyCount = keyCount;

        return rc;
    }

	
		
		/**
		 * Used to format message that consists of a message format and attached args.
		 */
		public StringBuffer format( StringBuffer buf, Object [] args )
		{
			// MessageFormat appends into buf and returns the same buffer.
			buf = format.format( args, buf, null );
			return buf;
		}
		
	

}
