/*
 * Applies one text operation, chosen case-insensitively by the operation argument, to the string
 * values held in the data. Case changes, trimming, concatenation and character replacement rewrite
 * each non-empty value in place; tokenize splits values into separate entries; count, sort and
 * unique reduce or reorder values across all positions. Case changes and tokenizing split on the
 * delimiters argument, whose default covers punctuation and whitespace. arg1 and arg2 mean
 * different things per operation, and every failure, including an unknown operation, surfaces as a
 * TRANSLATIONERROR VILException.
 */
package com.renrevia.match.vil.expressions;

import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * VIL Expression implementation.
 * This expression performs text and string based operations.
 */

public class TextOperationExpression extends VILExpression {
	
	private static final String _DEFAULT_NAME = "text";
	
	private static final String _OPERATION = "operation";
	private static final String _ARG1 = "arg1";
	private static final String _ARG2 = "arg2";
	
	private static final String _LOWERCASE = "lowercase";
	private static final String _UPPERCASE = "uppercase";
	private static final String _CAPITALIZE = "capitalize";
	private static final String _TOKENIZE = "tokenize";
	private static final String _COUNT = "count";
	private static final String _TRIM = "trim";
	private static final String _CONCAT = "concat";
	private static final String _REPLACECHAR = "replacechar";
	private static final String _SORT = "sort";
	private static final String _REVERSE = "reverse";
	private static final String _UNIQUE = "unique";
	
	private static final String _DELIMITERS = "delimiters";
	
	/**
	 * Case codes passed to changeCase; any code other than _UPPER or _LOWER capitalizes.
	 */
	private static final int _UPPER = 0;
	private static final int _LOWER = 1;
	private static final int _CAP = 2;
        
        private static final String[] _VALIDKEYS = 
        {
            _OPERATION, _ARG1, _ARG2, _DELIMITERS
        };
        private static final String[] _REQUIREDKEYS = 
        {
            _OPERATION
        };

        /**
         * Only delimiters has a default, used by changeCase and tokenize to split values into
         * words.
         */
        private static final String[][] _DEFAULTS = 
        {
            { _DELIMITERS, "~!@#$%^&*()_+=[]\\{}|;':\",./<>? \t\r\n" }
        };
	
        protected String[] getValidKeys(){ return _VALIDKEYS; }
        
        protected String[] getRequiredKeys(){ return _REQUIREDKEYS;}

        protected String[][] getDefaultSettings(){ return _DEFAULTS;}
        
	public TextOperationExpression()
	{
		super(_DEFAULT_NAME);
	}
	
	protected void evaluateSelf(VILData data, boolean onlyAdditive) throws VILException 
	{
		try
		{
			String operation = getArgument(_OPERATION);
			String arg1 = getArgument(_ARG1);
			String arg2 = getArgument(_ARG2);

			// Operation names match ignoring case, so "Sort" and "SORT" both select sort.
			if(operation.equalsIgnoreCase(_LOWERCASE)){
				changeCase(data, _LOWER);
			} else if(operation.equalsIgnoreCase(_UPPERCASE)){
				changeCase(data, _UPPER);
			} else if(operation.equalsIgnoreCase(_CAPITALIZE)){
				changeCase(data, _CAP);
			} else if(operation.equalsIgnoreCase(_TOKENIZE)){
				tokenize(data);
			} else if(operation.equalsIgnoreCase(_COUNT)){
				count(data);
			} else if(operation.equalsIgnoreCase(_SORT)){
				sort(data, arg1, arg2);
			} else if(operation.equalsIgnoreCase(_TRIM)){
				trim(data);
			} else if(operation.equalsIgnoreCase(_CONCAT)){
				concat(data, arg1, arg2);
			} else if(operation.equalsIgnoreCase(_REPLACECHAR)){
				replaceChar(data, arg1, arg2);
			} else if(operation.equalsIgnoreCase(_UNIQUE)){
				unique(data, arg1);
			} else {
				// Thrown inside the try, so the catch below rewraps it as a TRANSLATIONERROR with
				// this exception as the cause.
				throw new VILException("UNKNOWNTEXTOPERATION");
			}
			
		}catch (Exception e) {
			throw new VILException("TRANSLATIONERROR", getName(), e);
		}
	}
	
	/**
	 * Rewrites each non-empty value by splitting it into words and delimiter characters and
	 * changing the case of the words only, so punctuation and spacing are kept. With capitalize
	 * and the default delimiters, "hELLO wORLD" becomes "Hello World".
	 */
	protected void changeCase(VILData data, int casetype)throws VILException
	{
            int len = data.size();
            String delimiters = getArgument(_DELIMITERS);

            for(int i = 0; i < len; i++)
            {
                List values = data.getValue(i);
                if( values != null )
                {
                    for(int j = 0; j < values.size(); j ++)
                    {
                        String value = (String)values.get(j);
                        if (value != null && value.length() !=0)
                        {
                            StringBuffer newValue = new StringBuffer();
                            // Passing true makes the tokenizer return each delimiter as its own
                            // one-character token, which lets the value be rebuilt without losing
                            // separators.
                            StringTokenizer st = new StringTokenizer( value, delimiters,true );

                            while( st.hasMoreTokens() )
                            {
                                String token = st.nextToken();
                                // A one-character token found in delimiters is a delimiter and is
                                // copied unchanged; a single non-delimiter letter is still
                                // converted.
                                String newToken = token;
                                // Leave delimiters alone
                                if( token.length()>1 || delimiters.indexOf(token)<0 )
                                {
                                    if (casetype == _UPPER) {
                                        newToken = token.toUpperCase();
                                    } else {
                                        String lower = token.toLowerCase();
                                        if (casetype == _LOWER) {
                                            newToken = lower;
                                        } else {
                                            // Capitalize uppercases only the first character and
                                            // lowercases the rest, so "mcDONALD" becomes
                                            // "Mcdonald".
                                            char first = Character.toUpperCase(lower.charAt(0));
                                            newToken = first + lower.substring(1);
                                        }
                                    }
                                }
                                newValue.append( newToken );
                            }
                            values.set(j, newValue.toString());
                        }
                    }
                }
            }
	}

	/**
	 * Replaces the data with one entry per token from every non-empty value, delimiters included
	 * because the tokenizer returns them: "a b" yields "a", " " and "b".
	 */
	protected void tokenize(VILData data)throws VILException
	{
            int len = data.size();
            String delimiters = getArgument(_DELIMITERS);
            // The data is copied before removeAll so the loop can still read the original values;
            // len is taken first for the same reason.
            VILData copy = data.copy();
            data.removeAll();
            for(int i = 0; i < len; i++)
            {
                List values = copy.getValue(i);
                if( values != null )
                {
                    for(int j = 0; j < values.size(); j ++)
                    {
                        String value = (String)values.get(j);
                        if (value != null && value.length() !=0)
                        {
                            StringTokenizer st = new StringTokenizer( value, delimiters,true );
                            while( st.hasMoreTokens() )
                            {
								String token = st.nextToken();
								data.addValue( token, -1 );
                            }
                        }
                    }
                }	
            }
	}
	
	/**
	 * Counts the non-null, non-empty strings across all positions and stores the total, as a
	 * decimal string, at position 0 after calling setToNull over the original range. With values
	 * "a", "" and "b" the result is "2".
	 */
	protected void count(VILData data)throws VILException
	{
            int count = 0;
            int len = data.size();

            for(int i = 0; i < len; i++)
            {
                List values = data.getValue(i);
                if( values != null )
                {
                    for(int j = 0; j < values.size(); j ++)
                    {
							String value = (String)values.get(j);
                            if (value != null && value.length() !=0)
                            {
								count ++;
                            }
                    }
                }
            }
            data.setToNull(0, len);
            data.setValue(0, Integer.toString(count));
	}
	
	protected void trim(VILData data)throws VILException
	{
            int len = data.size();

            for(int i = 0; i < len; i++)
            {
                List values = data.getValue(i);
                if( values != null )
                {
                	for(int j = 0; j < values.size(); j ++)
                	{
                            String value = (String)values.get(j);
                            if (value != null && value.length() !=0)
                            {
								// Null and empty values are left as they are; trim removes leading
								// and trailing characters at or below the space character.
								values.set(j, value.trim());
                            }
                	}
                }
            }
	}
	
	/**
	 * Replaces, in every non-empty value, the matches of arg1 with arg2; a null arg1 is rejected
	 * before any value changes.
	 */
	protected void replaceChar(VILData data, String find, String replace)throws VILException
	{
            if(find == null )
            {
                throw new VILException("REPLACEREQUIREDTWOCHARACTERSASARGUMENTS");
            }
            String findchar = find;
            String replacechar = replace;

            int len = data.size();

            for(int i = 0; i < len; i++)
            {
                List values = data.getValue(i);
                if( values != null )
                {
                	for(int j = 0; j < values.size(); j ++)
                	{
                            String value = (String)values.get(j);
                            if (value != null && value.length() !=0)
                            {
								// String.replaceAll treats find as a regular expression and
								// replace as a replacement pattern, so find "." matches every
								// character and "$" or a backslash in replace has special meaning.
								values.set(j, value.replaceAll(findchar, replacechar));
                            }
                	}
                }
            }
	}

    /**
     * Wraps each non-empty value with prefix (arg1) and suffix (arg2), treating a missing one as
     * empty: "b" with "a" and "c" becomes "abc". Null and empty values are skipped, so they never
     * gain affixes.
     */
    protected void concat(VILData data, String prefix, String suffix)throws VILException
    {
        int len = data.size();

        if( prefix == null )
            prefix = "";

        if( suffix == null )
            suffix = "";

        for(int i = 0; i < len; i++)
        {
            List values = data.getValue(i);
            if( values != null )
            {
            	for(int j = 0; j < values.size(); j ++)
            	{
                    String value = (String)values.get(j);
                    if (value != null && value.length() !=0)
                    {
						values.set(j, prefix + value + suffix);
                    }
            	}
            }
        }
    }
	
	/**
	 * Gathers the non-empty values of all positions into one list, sorts it, and places the whole
	 * list at position 0 after setToNull over the original range. arg1 turns on case-sensitive
	 * ordering and arg2 equal to "reverse" sorts descending.
	 */
	protected void sort(VILData data, final String casesensitive, String direction)throws VILException
	{
		int len = data.size();
		// direction must be exactly "reverse"; unlike the operation name, this comparison keeps
		// case.
		boolean reverse = direction != null && direction.equals(_REVERSE);
		// Boolean.valueOf accepts "true" in any case; anything else, or a missing arg1, gives
		// case-insensitive ordering.
		boolean sensitive = casesensitive != null && Boolean.valueOf(casesensitive).booleanValue();
	
		List stringvalues = new ArrayList();
		
		for(int i = 0; i < len; i++)
		{
			List values = data.getValue(i);
			if( values != null )
			{
				for(int j = 0; j < values.size(); j ++)
				{
					String value = (String)values.get(j);
					if (value != null && value.length() !=0)
					{
						stringvalues.add(value);
					}
				}
			}
		}
		
		if( reverse )
		{
			if(sensitive)
			{
				// Descending order comes from comparing o2 to o1 rather than from reversing an
				// ascending sort.
				Collections.sort( stringvalues, new Comparator() {
					public int compare(Object o1, Object o2) {
						return ((String)o2).compareTo((String)o1);
					}
				});
			} else {
				Collections.sort( stringvalues, new Comparator() {
					public int compare(Object o1, Object o2) {
						return ((String)o2).compareToIgnoreCase((String)o1);
					}
				});
			}
		} else {
			if(sensitive)
			{
				Collections.sort( stringvalues, new Comparator() {
					public int compare(Object o1, Object o2) {
						return ((String)o1).compareTo((String)o2);
					}
				});
			}
			else
			{
				Collections.sort( stringvalues, new Comparator() {
					public int compare(Object o1, Object o2) {
						return ((String)o1).compareToIgnoreCase((String)o2);
					}
				});
			}
		}
		
		data.setToNull(0, len);
		data.setValue(0, stringvalues);
	}
	
    /**
     * Removes repeated values in place across all positions, keeping the first occurrence; arg1
     * set to "true" makes the comparison case-sensitive. Ignoring case, ["A", "b", "a"] becomes
     * ["A", "b"].
     */
    protected void unique(VILData data, String casesensitive)throws VILException
    {
        int len = data.size();

        // Shared by every position, so a value seen in an earlier position removes its copies in
        // later ones.
        THashSet dupset = new THashSet();
        boolean sensitive = casesensitive != null && Boolean.valueOf(casesensitive).booleanValue();
        for(int i = 0; i < len; i++)
        {
            List values = data.getValue(i);
            if( values != null )
            {
            	int j = 0;
            	while( j < values.size() )
            	{
                    String value = (String)values.get(j);
					if (value != null && value.length() !=0)
					{
						String comparedvalue = value; 
						// Comparison keys are lowercased when case is ignored, while the kept
						// value retains its own case.
						if(!sensitive)
							comparedvalue = value.toLowerCase();
						if(dupset.contains(comparedvalue))
            			{
							// removal shifts the next entry into index j
							values.remove(j);
            			}
						else
						{
							j++;
						}
						dupset.add(comparedvalue);
					}
					else
					{
						// Null and empty entries are never removed or recorded, so repeated empty
						// strings all remain.
						j++;
					}
            	}
            }
        }
    }
}
