package com.renrevia.match.vil;

import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.match.vil.expressions.AliasExpression;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Parent class for all VIL expressions. Contains basic methods and definitions for expressions.
 */
public abstract class VILExpression {

    /** The name given to this particular piece */
    private String              _name           = null;

    /** A Map containing the arguments to this VIL piece */
    private Map                 _arguments      = null;

    /** Next piece in the VIL expression */
    private VILExpression       _next           = null;

    /** Is the next piece \"only additive\" (||) rather than \"related to\" (->)? **/
    private boolean             _nextIsOnlyAdditive = false;

    /** The function to call on the output of the tree, if no other finalization is given* */
	private static final String _FINAL_IMPLIED_FUNCTION = "string";

    /** Special way to require that all data in output sentence be moved, regardless of quality control tests. **/
    public static final String _ALLSTRING = "all";

    /**
     * Creates a new VILExpression setting a name for that expression and empty argument map.
     * 
     * @param name
     *            The name of the new expression
     */
    public VILExpression(String name) {
        // The name is stored before defaults are applied, so any later use of the name already
        // sees it.
        _name = name;
        // The map must exist before setDefaultArguments runs, because setArgument silently ignores
        // calls while the map is null.
        _arguments = new HashMap();
        // Defaults come from the subclass through an overridable call made inside the constructor,
        // so subclass fields are not yet initialised when getDefaultSettings runs.
        setDefaultArguments();
    }

    /**
     * Set the name of this operator
     * 
     * @param name
     *            The new name of this operator
     */
    public void setName(String name) {
        _name = name;
    }

    /**
     * Sets the arguments for this piece of VIL
     * 
     * @param arguments
     *            A map containing the arguments for the piece
     * 
     * @throws VILException
     *             if the keys do not match the required keys.
     */
    public void setArguments(Map arguments) throws VILException {
        // Validation happens before assignment, so a rejected map never replaces the current
        // arguments.
        validateArguments(arguments);
        // The caller's map is kept as given rather than copied, and its keys are not lower-cased,
        // so getArgument finds only keys that are already lower case and trimmed.
        this._arguments = arguments;
    }

    /**
     * Sets a single argument. Checks for validity in evaluation step, not here.
     * 
     * @param attribute
     *            The argument attribute
     * @param value
     *            The argument's value.
     */
    public void setArgument(String attribute, String value) {
        // A null attribute is dropped quietly instead of being stored under a null key.
        if (_arguments == null || attribute == null)
            return;

        // Keys are normalised, so " Begin " and "BEGIN" both land on "begin" and the later call
        // overwrites the earlier one.
        _arguments.put(cleanString(attribute), value);
    }

    /**
     * Set the next piece of VIL in this expression
     * 
     * @param vex
     *            the next expression to evaluate after this one
     * @param nextIsOnlyAdditive
     *            Is this piece \"only additive\" or \"related to\"?
     */
    public void setNext(VILExpression vex, boolean nextIsOnlyAdditive) {
        _next = vex;
        _nextIsOnlyAdditive = nextIsOnlyAdditive;
    }

    /**
     * Gets the name of this particular piece of VIL
     * 
     * @return The name of this piece
     */
    public String getName() {
        return _name;
    }

    /**
     * Gets an argument [String] that may be defined. Argument should be the name of the argument requested in the VIL. If the argument is not found, NULL is returned
     * 
     * @param attribute
     *            The name of the argument
     * @return The argument's value, or NULL
     */
    public String getArgument(String attribute) {
        if (_arguments == null || attribute == null)
            return null;

        // A value that is not a String makes this cast throw ClassCastException.
        return (String) _arguments.get(cleanString(attribute));
    }

    /**
     * Parses out the value of an argument of the expression as a boolean.
     * 
     * @see Boolean#valueOf(String)
     * @param attribute
     *            The name of the argument
     * @return A boolean evaluation for the given argument
     */
    public boolean getBooleanArgument(String attribute) {
        String strvalue = getArgument(attribute);

        // Boolean.valueOf is true only for "true" in any case, so a missing argument, null, or
        // "yes" all give false.
        return Boolean.valueOf(strvalue).booleanValue();
    }

    /**
     * Parses the value named by attribute and returns the value as a number. If the attribute is not a number or no such attribute exists, the returned value is valueOnFailure
     * 
     * @param attribute
     *            The attribute whose value should be converted to a number
     * @param valueOnFailure
     *            the result if attribute is not found or is a non-number
     * @return the attribute's value as an int
     */
    public int getIntegerArgument(String attribute, int valueOnFailure) {
        String value = getArgument(attribute);

        try {
            // A null value makes parseInt throw, and the catch below turns that into
            // valueOnFailure.
            return Integer.parseInt(value);

        } catch (Exception exc) {
            return valueOnFailure;
        }
    }

    /**
     * Parses the value named by <i>attribute</i> and returns an array with the start-end values. Expects to be formatted like [int]-[int] (5-9, etc).
     * 
     * @param attribute
     *            The attribute to parse
     * @return an array where [0] is the start of the range, [1] is the end of the range. NULL is returned if the attribute cannot be found or is not in proper format.
     */
    public int[] getRangeArgument(String attribute) {
        String value = getArgument(attribute);

        try {
            // The first dash is used, so a negative start such as "-5-9" splits at position 0 and
            // fails to parse, which returns null.
            int dash = value.indexOf('-');

            // With no dash, indexOf gives -1 and substring throws, so the method returns null;
            // "5-9" gives {5, 9}, with no check that start is at most end.
            String first = value.substring(0, dash);
            String second = value.substring(dash + 1);

            int firstValue = Integer.parseInt(first);
            int secondValue = Integer.parseInt(second);

            int[] range = new int[2];
            range[0] = firstValue;
            range[1] = secondValue;

            return range;

        } catch (Exception exc) {
            return null;
        }

    }

    /**
     * Gets the arguments Map that this piece has
     * 
     * @return The argument Map
     */
    public Map getArguments() {
        return _arguments;
    }

    /**
     * Gets the next expression, if any.
     * 
     * @return A VILExpression object if there is a following piece, NULL otherwise.
     */
    public VILExpression getNext() {
        return _next;
    }

    /**
     * Is the next expression "only additive"?
     * 
     * Default for an expression with no descendant is FALSE.
     * 
     * @return TRUE if the next expression is only additive
     */
    public boolean nextIsOnlyAdditive() {
        return _nextIsOnlyAdditive;
    }

    /**
     * The top level call to evaluate input through a VIL tree.
     * 
     * @param input
     *            The input data to process
     * 
     * @return The result of running through the tree
     * 
     * @throws VILException
     */
    public VILData evaluate(VILData input) throws VILException {
    	// Only the head of the chain is validated here; the pieces reached through _next go
    	// through the private overload and are not validated again.
    	validateArguments();
        // just pass on to the private method
        return evaluate(input, false);
    }

    /**
     * The central call to evaluate input through a VIL tree.
     * 
     * @param input
     *            The input data to process
     * 
     * @param onlyAdditive
     *            Private parameter to indicate that the current expression should "additively" merge being evaluated so that it doesn't overwrite the input's existing data.
     * 
     * @return The result of running through the tree
     * 
     * @throws VILException
     */
    private VILData evaluate(VILData input, boolean onlyAdditive) throws VILException {

        // A null input, including the null returned by an aborted earlier piece, ends the chain
        // with null.
        if (input == null)
            return null;

		Log logService = Execution.context().log();
		long end = 0;
		long start = 0;
		long diff = 0;
		String outputString;
		StringBuffer debugMessage = null;

		// Severity 4 is debug level
		if (logService.severity() == 4) {
			// The debug buffer exists only at severity 4; every later append is guarded by the
			// same check, so it is never touched while null.
			debugMessage = new StringBuffer(1024);
			start = System.currentTimeMillis();
			debugMessage.append("\n");
			debugMessage.append("***************************\n");
			debugMessage.append("VIL Input:      " + toString() + "\n");
			debugMessage.append("Only Additive:  "
					+ Boolean.toString(input.isOnlyAdditive()) + "\n");
			debugMessage.append("Debug String:   "
					+ input.toDebuggingString() + "\n");
		}

        //
        // Evaluate self
        //
        // Create a copy of the data
        VILData output = input.copy();

        // Set the "only additive" flag for the current expression.
        output.setOnlyAdditive(onlyAdditive);

        // Empty data is only evaluated by pieces that handle empty input;
        // otherwise it is passed through.
        if (output.isEmpty() == false || handlesEmptyInput()) {
            // Empty data skips evaluateSelf unless the piece opts in, but it still flows on to the
            // next piece and the implied finalizer.
            evaluateSelf(output, onlyAdditive);
        }

		// Once the expression is out of scope, we set the output's
		// "only additive" flag back to false. This is done in order to let the
		// input "push out" the data that this expression has retrieved.
		output.setOnlyAdditive(false);

        // If the output was "aborted", then any additional expression to be
        // evaluated is skipped.
        // A special check for lists not being found has been put in as well
        if (AliasExpression.ALIAS_LIST_NOTFOUND)
            output.setAborted(true);

		if (logService.severity() == 4) {
			end = System.currentTimeMillis();
			diff = end - start;
			outputString = output.toDebuggingString();
			if (outputString.length() > 1024) {
				// Output is cut to 1024 characters to limit the size of the debug message.
				outputString = outputString.substring(0, 1024) + "(truncated)";
			}
			debugMessage.append("VIL Output:     " + outputString + "\n");
			debugMessage.append("Self Eval Time: " + diff + " (ms)\n");
		}

        if (output.isAborted()) {
            // An aborted piece stops the whole chain, and the null result propagates to the
            // caller.
            return null;
        }

        //
        // Evaluate the next step in the chain of VIL expressions.
        //
        if (_next != null) {
			// The link's own operator decides how the next piece evaluates, with true for || and
			// false for ->.
			output = _next.evaluate(output, _nextIsOnlyAdditive);

        } else
		// If no next operation and not the final call, ensure string finalize
		// is done.
		if (!_name.equalsIgnoreCase(_FINAL_IMPLIED_FUNCTION)) {
			// If "string" is not registered, getInstance throws VILException from inside
			// evaluation.
			VILExpression impliedFinalizer = VILFactory.getInstance(
					_FINAL_IMPLIED_FUNCTION);
			output = impliedFinalizer.evaluate(output, false);
		}

		// Full time covers this piece, everything after it and the implied finalizer, and it is
		// logged once for each piece in the chain.
		if (logService.severity() == 4) {
			end = System.currentTimeMillis();
			diff = end - start;
			debugMessage.append("Full Eval Time: " + diff + " (ms)");
            logService.event(4, "DEBUG_MESSAGE", debugMessage.toString());
        }

        return output;
    }

    /**
     * Produces a string-formatted version of this VIL expression. Uses a StringBuffer to append the strings.
     * 
     * @return A VIL-parsable string representing this expression.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        generateString(buf);

        return buf.toString();
    }

    /**
     * Generates the string for this expression and uses the supplied StringBuffer to append to. Also traverses the tree generating the children.
     * 
     * @param buf
     *            The StringBuffer object to append to.
     */
    public void generateString(StringBuffer buf) {
        // Set the name of the expression
        buf.append(_name);
        buf.append("(");

        // Parse the arguments map
        if (_arguments != null) {
            boolean first = true;
            // Argument order follows the HashMap, so the rendered text can list arguments in an
            // order different from the source.
            Iterator it = _arguments.keySet().iterator();

            while (it.hasNext()) {
                if (first == false)
                    buf.append(", ");

                String key = (String) it.next();
                Object value = _arguments.get(key);

                buf.append(key);
                buf.append("=\"");
                // Values are written without escaping, so a value that contains a quote gives text
                // that may not parse back.
                buf.append(value);
                buf.append("\"");

                first = false;
            }
        }

        buf.append(")");

        // Parse the next expression, if any
        if (_next != null) {
            // The operator is written between pieces, so the rendered chain keeps || versus -> for
            // each link.
            if (_nextIsOnlyAdditive)
                buf.append("\n||\n");
            else
                buf.append("\n->\n");

            _next.generateString(buf);
        }
    }

    /**
     * Sets the default arguments for this particular VIL expression, if any. Class needs to provide string arrays for keys and values.
     */
    protected void setDefaultArguments() {
        String[][] defaults = getDefaultSettings();
        if (defaults != null) {
            // Each row must hold at least two entries; a shorter row throws
            // ArrayIndexOutOfBoundsException during construction.
            for (int i = 0; i < defaults.length; i++)
                setArgument(defaults[i][0] /* key */, defaults[i][1] /* value */);
        }
    }

    /**
     * Some VIL expressions deal with empty input as well as non-empty. This method helps indicate whether empty inputs should be handled so that the evaluate method can
     * call evaluateSelf on a blank sentence.
     * 
     * @see VILData#isEmpty()
     * 
     * @return TRUE if the VIL piece is prepared to handle empty input, FALSE otherwise. Default is to return FALSE.
     */
    public boolean handlesEmptyInput() {
        return false;
    }

    /****************************************************************************
     * Methods normally extended by the subclassing VIL object
     ****************************************************************************/
    /**
     * Applies this expression against the input data.
     * 
     * @param output
     *            The data to evaluate, which also receives the resulting output of this piece's computation
     * @param onlyAdditive
     *            Is the associated operator an \"only add to output\" piece?
     * 
     * @throws VILException
     */
    protected abstract void evaluateSelf(VILData output, boolean onlyAdditive) throws VILException;
    
    
	public void validateArguments() throws VILException {
		// This checks the map currently held, which may contain defaults and single arguments that
		// were never checked when they were set.
		validateArguments(getArguments());
	}

    /**
     * Validates a map based on the class defined validation method. Uses the getValidKeys() and getRequiredKeys() methods to determine appropriate parsing
     * 
     * @param arguments
     *            The Map to validate
     * 
     * @throws VILException
     *             if invalid arguments exist or if a required argument is missing
     */
	protected void validateArguments(Map arguments) throws VILException {
		// Validation is only a key check; values, such as a malformed range, are checked when they
		// are read.
		validateKeys(arguments);
    }

    /**
     * Gets an array of the valid keys (argument names) for this implementing class.
     * 
     * @return An array of valid arguments
     */
    protected abstract String[] getValidKeys();

    /**
     * Gets an array of the required keys (argument names) for this implementing class.
     * 
     * @return An array of keys that are required for this implementation.
     */
    protected abstract String[] getRequiredKeys();

    /**
     * Gets the default settings for this particular implementing class. If no defaults are necessary, return NULL.
     * 
     * 
     * @return Returns a String[][] where [i][0] is key, [i][1] is value. For example, ( { "key1", "value1" }, { "key2","value2" } )
     */
    protected abstract String[][] getDefaultSettings();

	/****************************************************************************
	 * Utility Methods
	 ****************************************************************************/
	/**
	 * Returns a human readable usage string for this operator.
	 * 
	 * @return The usage text listing name, keywords and default values
	 */
	public String usageString() {
		StringBuffer buf = new StringBuffer();

		buf.append("Name: " + getName());

		stringList("Required Keywords", buf, getRequiredKeys());

		stringList("Valid Keywords", buf, getValidKeys());

		String[][] defs = getDefaultSettings();
		if (defs != null) {
			buf.append("\nDefault Values: ");
			for (int i = 0; i < defs.length; i++)
				buf.append(defs[i][0] + "=\"" + defs[i][1] + "\", ");
		}

		buf.append("\n");

		return buf.toString();
	}

	private static void stringList(String text, StringBuffer buf,
			String[] array) {
		if (array != null) {
			buf.append("\n" + text + ": ");
			for (int i = 0; i < array.length; i++) {
				if (i > 0) {
					buf.append(", ");
				}
				buf.append(array[i]);
			}
		}
	}

    /**
     * Ensures that the keys used are valid and also ensures that all required keys are present. Uses getValidKeys() and getRequiredKeys() methods to determine what to do.
     * 
     * @param arguments
     *            A map to check
     * 
     * @throws VILException
     *             in bad-key or missing-key cases.
     */
    protected void validateKeys(Map arguments) throws VILException {
        String[] validKeys = getValidKeys();
        String[] requiredKeys = getRequiredKeys();

        // A null map is allowed only when no key is required.
        if (arguments == null) {
            if (requiredKeys != null && requiredKeys.length > 0) {
                throw new VILException("NOARGSGIVENFORREQUIRED12", new Object[] { _name, requiredKeys });
            }
        } else {
            // We have arguments. First, ensure we have valid ones
            if ((validKeys == null || validKeys.length == 0) && arguments.size() > 0) {
                throw new VILException("NOARGUMENTSALLOWED1", new Object[] { _name });
            }

            Iterator it = arguments.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();

                boolean found = false;

                // Case-insensitive linear search over the valid keys
                for (int i = 0; (!found) && (i < validKeys.length); i++)
                    if (key.equalsIgnoreCase(validKeys[i]))
                        found = true;

                if (!found)
                    throw new VILException("UNKNOWNARG12", new Object[] { getName(), key });
            }

            // All arguments are okay; ensure we have all the required arguments
            if (requiredKeys != null) {
                for (int i = 0; i < requiredKeys.length; i++) {
                    String key = requiredKeys[i];
                    // Required keys are looked up exactly as written, while valid keys match
                    // without regard to case, so a required key must match the stored key's case.
                    if (arguments.get(key) == null) {
                        throw new VILException("NOARGSGIVENFORREQUIRED12", new Object[] { _name, key });
                    }
                }
            }
        }
    }

    /**
     * Returns NULL for a NULL str; otherwise strips all leading/trailing spaces and makes all characters lower-case
     * 
     * @param str
     *            the string to clean
     * @return A copy of <i>str</i> that has been stripped
     */
    protected static String cleanString(String str) {
        if (str == null)
            return null;

        // Lower-casing uses the default locale.
        return str.toLowerCase().trim();
    }

	/**
	 * A helper method to allow VIL expressions to log debugging and error
	 * messages easily
	 * 
	 * @param severity
	 *            The severity of the message
	 * @param message
	 *            The message to log
	 */
	protected void log(int severity, String message) {
		Log logService = Execution.context().log();
		// Higher severity numbers are more detailed; messages are logged only when the configured
		// severity reaches the message's level.
		if (logService.severity() >= severity) {
			String id = "VIL_MESSAGE";
			if (severity == 4) {
				id = "VIL_DEBUG_MESSAGE";
			}
            logService.event(severity, id, message);
        }
    }
}
