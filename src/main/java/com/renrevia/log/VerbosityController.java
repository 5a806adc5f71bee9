package com.renrevia.log;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

/**
 * Configuration controller
 */

public class VerbosityController implements Controller, ILogConstants
{
	/**
		* The CVS ID String
		*/
		static { new String ("$Id: VerbosityController.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); }
	
		/**
		* Convert the verbosity value to a numeric level
		*/

		public Object get( Object o ) throws ConfigControllerException
		{
			// Level 2 (Info) is used for null input and for any unrecognised text.
			int rc = 2; // Default value
			if (o != null) {
				String verbosity = (String) o;

		    // Values borrowed from the log levels
		
				if (verbosity.equalsIgnoreCase( "Error" )) // 0
					rc = 0;
				else if (verbosity.equalsIgnoreCase( "Warning" )) // 1
					rc = 1;
				else if (verbosity.equalsIgnoreCase( "Analytics" ) ||
				    verbosity.equalsIgnoreCase( "Info" )) // 2
					rc= 2;
				else if (verbosity.equalsIgnoreCase( "Verbose" )) // 3
					rc = 3;
				else if (verbosity.equalsIgnoreCase( "Debug" )) // 4
					rc = 4;
				else {
		  			try {
						int temp = Integer.parseInt( verbosity );
						// Any non-negative integer is accepted as is, including values above 4,
						// with no upper bound.
						if (temp >= 0) { // negative values are ignored
							rc = temp;
						}
		  			} catch( NumberFormatException ex ) {
		  				// Ignore
		  			}
				}
			}
			return new Integer(rc);
		}
}
