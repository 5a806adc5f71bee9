package com.renrevia.match.vil;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.infra.Execution;
import com.renrevia.match.Matcher;
import com.renrevia.match.Range;
import com.renrevia.match.SentenceMatcher;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.parser.VILLexer;
import com.renrevia.match.vil.macro.VILMacro;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * This is the main class used to (1) parse VIL strings to generate an instance of a tree that can be evaluated later and (2) evaluate the tree on given input. Embedded
 * VIL input can be taken directly from the parsed expression, from a label ("#" prefix) or from a variable.
 * 
 * @see VILExpression
 * @see VILFactory
 */
public class VILParser {
    /**
     * Parse the expression and return it in the format (VILData, VILExpression)
     * @param expression
     * @return the parsed (VILData, VILExpression) pair
     * @throws VILParseException
     */
    public synchronized static Object[] parse(String expression) throws VILParseException {
		return VILParser.parse(expression, null);
    }

    /**
     * Parse the expression and do macro expansion and return (VILData, VILExpression)
     * @param expression
     * @param part
     * @return the parsed (VILData, VILExpression) pair
     * @throws VILParseException
     */
    public synchronized static Object [] parse(String expression, AnswerPart part) throws VILParseException{
    	return parse(expression, null, part);
    }

    /**
     * Parse the expression and do macro expansion and return (VILData, VILExpression)
     * @param expression
     * @param arguments
     * @param part
     * @return the parsed (VILData, VILExpression) pair
     * @throws VILParseException
     */
    public synchronized static Object [] parse(String expression, List arguments, AnswerPart part) throws VILParseException{
    	// Macros are expanded before lexing, so the grammar only ever sees the expanded text.
    	expression = VILMacro.expand(expression, part);

        // Create a vil lexer
        VILLexer lexer = new VILLexer(new StringReader(expression));

        // Parse using the lexer
        com.renrevia.match.parser.VILParser vilParser = new com.renrevia.match.parser.VILParser(lexer);
        Object[] parseObjects;

        try {
        	// The result is the pair (input, expression); the input may still be a String naming a
        	// variable or a "#" label, which expand resolves.
        	parseObjects = vilParser.start(arguments);
        	return parseObjects;
        } catch (Exception e) {
        	// Every lexer, parser or evaluation error is reported as a VILParseException that
        	// wraps the cause.
        	throw new VILParseException(e);
        }
    }

    /**
     * Scans over the given input text and extracts all VIL expressions. A VIL expression requires that it is enclosed in { } characters. Any enclosures may have a preceding escape
     * character.
     * 
     * @param str
     *            The text to search over
     * 
     * @return A List object containing all of the found VIL expressions. Each entry in the List is the String contents of the VIL expression.
     */
    public static List getVILExpressions(String str) {
        ArrayList vilList = new ArrayList();
        int start = 0;

        // Parse the string using the VIL start and end tokens
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '}' || c == '{') {
                // Check for escape character
                if (i == 0 || str.charAt(i - 1) != '\\') {
                    // Check for end character
                    if (c == '}') {
                        // Retrieve end expression and add to list
                        String vil = str.substring(start, i);
                        // A stray "}" with no matching "{" also closes an entry, taking all text
                        // since the last brace.
                        vilList.add(vil);
                    }

                    // Update search start
                    start = i + 1;
                }
            }
        }

        return vilList;
    }

    /**
     * Takes a piece of text that has VIL expressions embedded within it and expands any VIL expressions based on the given sentence and range pairs.
     * 
     * <p> </p> <b>NOTE:</b> The returned String will have any VIL matched and replaced, including all escape characters that were used. </p>
     * 
     * @param toExpand
     * @param sentence
     * @param variables
     * @return A String containing the expanded text [see expand()]
     * 
     * @throws VILParseException
     * @throws VILException
     */
    public synchronized static String expand(String toExpand, Sentence sentence, Map variables) throws VILParseException, VILException {
        return expand(toExpand, sentence, variables, null);
    }

    /**
     * Takes a piece of text that has VIL expressions embedded within it and expands any VIL expressions based on the given sentence and range pairs.
     * 
     * <p> </p> <b>NOTE:</b> The returned String will have any VIL matched and replaced, including all escape characters that were used. </p>
     * 
     * @param toExpand
     * @param sentence
     * @param variables
     * @param part
     * @return A String containing the expanded text, or NULL if a VIL expression evaluates to nothing
     * 
     * @throws VILParseException
     * @throws VILException
     */
    public synchronized static String expand(String toExpand, Sentence sentence, Map variables, AnswerPart part) throws VILParseException, VILException {
        // Split the string into alternating text and VIL pieces
        ArrayList pieces = new ArrayList();
        // The label type is looked up only when a sentence exists; label expansion later
        // dereferences the sentence.
        int labelType = sentence == null ? 0 : sentence.type("LABEL");
        int start = 0;

        for (int i = 0; i < toExpand.length(); i++) {
            char c = toExpand.charAt(i);

            if (c == '}' || c == '{') {
                // Skip escaped braces
                if (i == 0 || toExpand.charAt(i - 1) != '\\') {
                    // Add the text preceding this brace, possibly empty
                    if (start == i)
                        pieces.add("");
                    else {
                        String str = toExpand.substring(start, i);
                        // Remove any escape chars
                        str = str.replaceAll("\\\\([{}])", "$1");
                        pieces.add(str);
                    }

                    start = i + 1;
                }
            }
        }

        // Add the trailing non-VIL text
        if (start < toExpand.length()) {
            String str = toExpand.substring(start);
            // Remove any escape chars
            str = str.replaceAll("\\\\([{}])", "$1");
            pieces.add(str);
        }

        // If we have no vil to expand, then return the original
        if (pieces.size() == 0)
            return toExpand;

        // Attempt to parse each VIL expression that we have identified
        LanguageAnalysis la = null;
		try {
			la = Execution.context().languageanalysis();
		} catch (SentenceException E) {
            throw new VILException(E);
        }
        StringBuffer results = new StringBuffer();

        for (int i = 0; i < pieces.size(); i++) {
            String str = (String) pieces.get(i);

            // Even pieces are plain text and are appended as they are
            if (i % 2 == 0) {
                results.append(str);
                continue;
            }

            // This is a vil expression so lets try and parse.
            Object[] vil = parse(str, part);
            if (vil[0] instanceof String) {
                String var = (String)vil[0];
                
                try {
                	if(var.startsWith("#")) {
                		// A label uses only its first annotation; "#X" looks up "X" under the
                		// LABEL type.
                		List anntns = sentence.get(labelType, var.substring(1));
                		if(anntns == null || anntns.size() == 0) {
	        			
	        					try {
	        						// A label that is absent becomes an empty sentence, so the VIL
	        						// still runs and only pieces that handle empty input act on
	        						// it.
	        						vil[0] = new VILData(la.newSentence(""));
	        					} catch (SentenceException E) {
                                    throw new VILException(E);
                                }
                			} else {
	                			VILData data = new VILData(sentence);
	                			vil[0] = data;
	                			
	                			Annotation a = (Annotation)anntns.get(0);
	                			vil[0] = new VILData(sentence, a.getStart(), a.getEnd());
                			}
                	} else {
	                    // Variables are looked up by the exact parsed name, so the map's keys must
	                    // match case.
	                    Range range = (Range) variables.get(var);
	
	                    // Handle possibility that no instantiation of the variable
	                    // exists: use an empty sentence
	                    if (range == null) {
	                    	try {
	                    		vil[0] = new VILData(la.newSentence(""));
	                         } catch (SentenceException E) {
                                throw new VILException(E);
                            }
	                    } else
	                    	vil[0] = new VILData(sentence, range.start(), range.end());
                	}
                } catch (SentenceException e) {
	                    // Wrap and rethrow sentence failures
	                    throw new VILException(e);
	                } 
	            }

            // Now have parsed vil pieces, lets apply to sentence and
			// append to string buffer
            VILData vdata = (VILData) vil[0];
			VILExpression vex = (VILExpression) vil[1];
            try {
				// A null result means the chain aborted, and then the whole expansion returns null
				// and discards the text built so far.
				vdata = vex.evaluate(vdata);

				// Get first string value
				if (vdata != null) {
					String val = vdata.getFirstStringValue();

                    if (val == null)
                        val = "";

                    results.append(val);
                } else {
					return null;
				}
            } catch (VILException e) {
				// Log the failing expression and rethrow
				Execution.context().log().event(0,
						"ERROR_EVALUATING_VIL",
						new Object[] { vex.toString(),
								vdata.toDebuggingString() });
				throw new VILException(e);
            }
        }

		return results.toString();
	}

    public static class Test extends TestCase {
        public Test(String name){
            super(name);
        }
        
        public void testVILExpand() throws Exception {
            VILFactory.registerType("string", "com.renrevia.match.vil.expressions.StringExpression");
            LanguageAnalysis la = Execution.context().languageanalysis();
            final Sentence sentence = la.newSentence("foo bar baz qux bar baz bang");
            final Matcher matcher = new SentenceMatcher(sentence);
            VariableInstantiation vi = 
                matcher.match(IMLExpression.fromString("(bar baz)=A"), Matcher.MOST_RESULTS);
            vi.forEach(new VariableInstantiation.Procedure(){
                public void execute(Map map){
                    try {
                        VILParser.expand
                            ("{A->STRING(BEGIN=\"(\", END=\")\")} foo bar " +
                             "{A->STRING(BEGIN=\"<\", END=\">\")}",
                             sentence,
                             map);
                    } catch(Exception e){
                        e.printStackTrace();
                        Assert.fail("Failed to expand vil: " + e.getMessage());
                    }
                }
            });

            // The angle-bracket literal is the expression's own input, so no sentence or variables
            // are needed.
            assertEquals(expand("{<noun.person.acrobat>->STRING(BEGIN=\"(\", END=\")\")}", null, null),
                         "(noun.person.acrobat)");

            if(!(expand("no vil in here", null, null)
                 .equals("no vil in here")))
                fail("Failed to not-expand when no VIL.");
        }

        public void testVILParser() {
            try{
                VILFactory.registerType("morph", "com.renrevia.match.vil.expressions.MorphExpression");
                VILFactory.registerType("cls", "com.renrevia.match.vil.expressions.OntologyExpression");
                VILFactory.registerType("syn", "com.renrevia.match.vil.expressions.OntologyExpression");
                VILFactory.registerType("ant", "com.renrevia.match.vil.expressions.OntologyExpression");
                VILFactory.registerType("der", "com.renrevia.match.vil.expressions.OntologyExpression");
                VILFactory.registerType("isa", "com.renrevia.match.vil.expressions.OntologyExpression");
                VILFactory.registerType("partof", "com.renrevia.match.vil.expressions.OntologyExpression");
                VILFactory.registerType("trop", "com.renrevia.match.vil.expressions.OntologyExpression");
                VILFactory.registerType("string", "com.renrevia.match.vil.expressions.StringExpression");
            } catch(Exception E) { }

            String valid[]
                = {
                    "A->STRING()->STRING()",
                    "A->STRING()",
                    "A->STRING(NODUPS=TRUE)",
                    "A->TROP()||STRING(NODUPS=TRUE)",
                    "\"A\"->STRING(BEGIN=\"X\", END=\"Y\")",
                    "A->TROP(EXT=0-99,DIR=UP)->STRING(BEGIN=\"foo\")"
                };
            String[] invalid
                = {
                    "A->STRING(REMRED=TRU)"
                };

            int i;
            for(i = 0; i < valid.length; i++){
                try{
                    VILParser.parse(valid[i]);
                } catch(VILParseException e){
                    fail("Failed to parse " + valid[i]+ ": " + e.getMessage());
                }
            }
            
            for(i = 0; i < invalid.length; i++){
                try{
                    VILParser.parse(invalid[i]);
                    fail("Incorrectly parsed " + invalid[i]);
                } catch(VILParseException e){
                }
            }
        }
    }

    public static void main(String[] args)
    throws
        Exception {
            System.out.println(expand("foo \\{ bar baz \\} qux", null, null));
            // The process exits here, so the test calls below never run from main.
            System.exit(0);
            new Test("foo").testVILExpand();
            new Test("foo").testVILParser();
        }
}
