/*
 * Turns a sentence's number labels into query preference values. annotate checks that the sentence
 * defines a LABEL type, copies the token strings, sets a fixed PREF_VALUE1 preference and sorts
 * the LABEL annotations by first and then last token index. Each annotation whose value is
 * numberOpenClass is rebuilt as text from its tokens and parsed as a number. The number is stored
 * as an OC_NUMBER_IML_n preference, and the ranges of the shared static FloatRangeSet that contain
 * it are stored as OC_RANGE_IML_n, on the PreferenceService of the current execution context.
 */
package com.renrevia.nlp.customlabel;

import com.renrevia.infra.Execution;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Annotator;
import com.renrevia.nlp.AnnotatorException;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.openclass.FloatRangeSet;
import com.renrevia.nlp.openclass.SampleNormalizer;
import com.renrevia.preference.PreferenceService;
import com.renrevia.stringtable.StringTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class will annotate domain specific tags.
 */
public class CustomLabel implements Annotator, ISentenceConstants
{
	/**
	 * Symbolic name of this annotator.
	 */
	public static final String NAME = "CustomLabel";
	/**
	 * Type id of LABEL, stored by setIds; -1 until the first annotate call.
	 */
	private int labelId = -1;
	static
	{
		new String("$Id: CustomLabel.java 42649 2012-06-18 16:26:55Z author.one@vendor.example $");

	}
	/**
	 * Shared by every instance; getRanges returns the names of the ranges that contain each parsed
	 * number.
	 */
	static FloatRangeSet frs;
	static String ocPrefix;
	static String ocSuffix;
	static String numberOpenClass;
	static String rangeOpenClass;

	static
	{
		frs = new FloatRangeSet(1024,StringTable.TableType.OPENCLASS);
		// The prefix, numberOpenClass, a normalized number and the suffix together form an
		// OPENCLASS(<...>) expression.
		ocPrefix  = "OPENCLASS(<noun.openclass.customerhelp.";
		ocSuffix  = ">)";
		numberOpenClass = "numberOpenClass";
		rangeOpenClass = "rangeOpenClass";
	}

	/**
	 * @param aConfig
	 *            Configuration Parameters.
	 */
	public CustomLabel(Map aConfig) throws com.renrevia.config.ConfigException
	{
	}

    /**
     * Annotate the {@link Sentence}.
     * For every number label, the open class number expression and the
     * expression of the ranges containing it are stored as preference values.
     *
     * @param aSentence
     *            The <i>Sentence</i> to annotate.
     * @throws AnnotatorException
     *             If the sentence has no label type or the preferences
     *             cannot be set.
     */
    public void annotate(Sentence aSentence) throws AnnotatorException
    {

        // Fails with AnnotatorException before any preference is set when the sentence has no
        // LABEL type.
        this.setIds(aSentence);

        int size = aSentence.size();
        String tokens[] = new String[size];
        for(int i=0;i<size;i++)
        	tokens[i] = aSentence.token(i);
        try
        {
            PreferenceService prefs = Execution.context().preferences();
            prefs.setPreferenceValue("PREF_VALUE1", "('A' OR 'B')");
            int labelAnnotationType = aSentence.type("LABEL");
            List unsortedAnnotations = aSentence.get(labelAnnotationType);
            ArrayList annotations = null;
            if(unsortedAnnotations!=null)
            {
	            // Sorting a copy leaves the sentence's own list in its order; labels are then
	            // handled left to right, so OC_NUMBER_IML_0 is the leftmost number, and labels
	            // with the same start are ordered by their last token.
	            annotations = new ArrayList(unsortedAnnotations);
	            Collections.sort(annotations,new Comparator(){
			         public int compare(Object o1, Object o2) {
			         Annotation  annotation1 = (Annotation) o1;
			         Annotation  annotation2 = (Annotation) o2;
			         if(annotation1.tokens[0]<annotation2.tokens[0])
			         	return -1;
			         else if(annotation1.tokens[0]>annotation2.tokens[0])
			         	return 1;
			         else
			         {
			         	if(annotation1.tokens[annotation1.tokens.length-1]<annotation2.tokens[annotation2.tokens.length-1])
			         		return -1;
			         	else if(annotation1.tokens[annotation1.tokens.length-1]<annotation2.tokens[annotation2.tokens.length-1])
			         		return -1;
			         	else if(annotation1.tokens[annotation1.tokens.length-1]>annotation2.tokens[annotation2.tokens.length-1])
			         		return 1;
			         	else
			         		return 0;
			         }
	       			}});
	    	}
	    	// Suffix of the preference names; it only advances after a number is stored, so a
	    	// label that fails leaves no gap in the sequence.
	    	int ocNumberCount = 0;
	    	if(annotations!=null)
            {
            	int annotationsSize = annotations.size();
            	for (int i=0;i<annotationsSize; i++)
	    		{
            		Annotation annotation = (Annotation)annotations.get(i);
	            	// A null or non-String value makes the outer handler wrap the failure in
	            	// AnnotatorException.
	            	String labelName = (String)annotation.value;
	            	if(labelName.compareTo(numberOpenClass)==0)
	    			{
	    				int start = annotation.tokens[0];
	    				int end = annotation.tokens[annotation.tokens.length-1];
	    				String ocNumber = null;
	    				// Multi-token labels are joined without separators and stripped of spaces,
	    				// so tokens 1 , 250 become 1,250.
	    				if(annotation.tokens.length>1)
	    				{
	    					StringBuffer sb = new StringBuffer();
	    					for(int tc=start;tc<=end;tc++)
	    						sb.append(tokens[tc]);
	    					String temp = sb.toString();
							sb = new StringBuffer();
	    					int tempLength = temp.length();
	    					for(int j=0;j<tempLength;j++)
	    					{
	    						char c = temp.charAt(j);
	    						if(c!=' ')
	    							sb.append(c);

	    					}
	    					ocNumber = sb.toString();
	    				}
	    				else
	    					ocNumber = tokens[start];
						try{
		    				float number = 0;
		    				int dotIndex = ocNumber.indexOf('.');
		    				// Without a dot the commas are removed and the text is read as a long,
		    				// so 1,250 gives 1250 and the float holds 1250.0; with a dot, 3,141.5
		    				// is read by Float.parseFloat as 3141.5.
		    				if(dotIndex<0)
		    				{
		    					StringBuffer sb = new StringBuffer();
		    					int length = ocNumber.length();
	    						for(int j=0;j<length;j++)
	    						{
	    							char c = ocNumber.charAt(j);
	    							if(c!=',')
	    								sb.append(c);

	    						}
	    						number = Long.parseLong(sb.toString());
	    					}
	    					else
	    					{
	    					   	StringBuffer sb = new StringBuffer();
		    					int length = ocNumber.length();
	    						for(int j=0;j<length;j++)
	    						{
	    							char c = ocNumber.charAt(j);
	    							if(c!=',')
	    								sb.append(c);

	    						}
	    						number = Float.parseFloat(sb.toString());
	    					}
	    					ArrayList rangeList = frs.getRanges(number);
	    					StringBuffer sb = new StringBuffer();
	    					// normalizeNumber receives the float's string form, so an integer
	    					// input such as 1250 arrives as 1250.0.
	    					sb.append("( ").append( ocPrefix ).append( numberOpenClass ).append( SampleNormalizer.normalizeNumber(""+number,new Properties()) ).append( ocSuffix ).append( ") ");
	    					prefs.setPreferenceValue("OC_NUMBER_IML_"+ocNumberCount, sb.toString());
//Let's just look at ranges contianing the point.
	    					sb = new StringBuffer();
	    					sb.append("( ");
	    					int rangeCount = rangeList.size();
	    					for(int j=0;j<rangeCount;j++)
	    					{
	    						if(j!=0)
	    							sb.append(" OR ");

	    						// Each range name becomes OPENCLASS(<name>) and the names are
	    						// joined with OR, e.g. ranges r1 and r2 give ( OPENCLASS(<r1>) OR
	    						// OPENCLASS(<r2>) ).
	    						sb.append("OPENCLASS(<").append((String)rangeList.get(j)).append(ocSuffix);
	    					}
	    					sb.append(" )");
	    					// With no containing range the preference is still set, to an empty
	    					// string, so each stored OC_NUMBER_IML_n has an OC_RANGE_IML_n.
	    					if(rangeCount>0)
	    						prefs.setPreferenceValue("OC_RANGE_IML_"+ocNumberCount, sb.toString());
	    					 else
	    					 	prefs.setPreferenceValue("OC_RANGE_IML_"+ocNumberCount, "");
	    					//Finished storing output
	    					ocNumberCount++;
	    				}catch(Exception ex)
	    				{
	    					// Any exception for this label, from parsing or later, is printed and
	    					// only skips this label; later labels are still processed.
	    					System.err.println("Parse number error for "+ ocNumber);
	    					ex.printStackTrace();
	    				}
	    			}
				}
	    	}
    	}
    	catch(Exception se)
		{
			// Other failures, such as a preference that cannot be set, abort the whole annotation.
			throw new AnnotatorException("CUSTOMLABEL", se);
		}

 }



    /**
     * Returns a symbolic name for the annotator. Your annotator should return a
     * constant here.
     */
    public String name()
    {
        return NAME;
    }

    /**
     * Helper function to set up class level feature ids.
     */
    private synchronized void setIds(Sentence aSentence) throws AnnotatorException
    {
        // Set up and cache feature ids
    	labelId        = aSentence.type( "LABEL" );
    	if ( labelId == -1 )
    	{
    		throw new AnnotatorException("CUSTOMLABEL", new Object[]{"LABEL"});
    	}
    }

}
