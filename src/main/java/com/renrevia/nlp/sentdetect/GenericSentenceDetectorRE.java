package com.renrevia.nlp.sentdetect;

import com.renrevia.util.StringArrayList;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex-based detector that splits on end punctuation, CJK full stops and closing quotes, or on
 * two or more line breaks, then rejoins pieces that were split too eagerly.
 */
public class GenericSentenceDetectorRE implements IQSentenceDetector
{
   /**
    * The lazy prefix makes each match run up to the nearest terminator. Text after the last
    * terminator is not matched, so a trailing fragment without an end mark is added separately.
    */
   private static final String SENT_REGEX = ".*?(([\\f\\.\\!\\?\u3002\uff01\uff1f\u300d\\>])|([\\r\\n]{2,}))";
   private static final char JAP_END_QUOTE_CHAR = '\u300d';
   private static final char DBL_END_QUOTE_CHAR = '\u201d';

   public String[] detectSentences(String text)
   {
	   // Null or empty input yields an empty array.
	   if (text != null && text.length() > 0 )  {
		   String last_sent="";
		   String this_sent=null;
		   StringArrayList sl =new StringArrayList();
		   StringArrayList final_sl=new StringArrayList();
		   boolean sent_quot_end=false;
		   Pattern sent_pat=Pattern.compile(SENT_REGEX, Pattern.UNICODE_CASE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );
		   Matcher matcher = sent_pat.matcher(text);
		   int last_end = 0;
		   while (matcher.find()) {
			   sl.add(matcher.group());
			   last_end = matcher.end();
		   }
		   // keep a trailing fragment that has no end mark
		   if (last_end < text.length() && text.substring(last_end).trim().length() > 0)
			   sl.add(text.substring(last_end));

		   // no sentence end found - the whole text is one sentence
		   if (sl.size() == 0) {
			   final_sl.add(text);
			   return final_sl.toArray();
		   }
		   else {
			   for (int i=0; i < sl.size(); i++) {
				   this_sent=(sl.get(i));
				   // sentence ends with a period - and next sentence starts with
				   // a digit - treat it as a single sentence
				   if (last_sent.length()>0 &&
				           last_sent.charAt(last_sent.length()-1) == '.' &&
				           (this_sent.length() >0 &&
				           Character.isDigit(this_sent.charAt(0))  ))
				   {
					   last_sent=last_sent.concat(this_sent);
				   }

				   // sentence ends with a period - and next sentence starts with period
				   // keep them together
				   else if (last_sent.length()>0 && last_sent.charAt(last_sent.length()-1) == '.' &&
				           (this_sent.length() >0 && this_sent.charAt(0) == '.'  ))
				   {
					   last_sent=last_sent.concat(this_sent);
				   }

				   // a lone closing quote or '>' belongs to the previous sentence - keep together
				   else if (last_sent.length() > 0 && 
				           this_sent.length() == 1 && 
				           (this_sent.charAt(0) ==  JAP_END_QUOTE_CHAR || 
				           this_sent.charAt(0) == '>' || 
				           this_sent.charAt(0) == DBL_END_QUOTE_CHAR) ) 
				   {
					   last_sent = last_sent.concat(this_sent);
					   // Records that the previous sentence already absorbed its closing quote, so
					   // the Japanese-quote rule below does not merge it again.
					   sent_quot_end = true;
				   }

				   // a single capital letter followed by a period (an initial or
				   // abbreviation such as " M.") - do not break
				   else if (last_sent.length() > 2 && last_sent.charAt(last_sent.length()-1) == '.' &&
				   		 	Character.isUpperCase(last_sent.charAt(last_sent.length()-2)) &&
				   		 	Character.isWhitespace(last_sent.charAt(last_sent.length()-3)) ) 
				   {		
				   		last_sent = last_sent.concat(this_sent);
				   }
				   
				   // if the previous sentence ends in a japanese quote that was not
				   // merged as a closing quote, keep them together
				   else if (!sent_quot_end && last_sent.length() > 1 &&
				   		last_sent.charAt (last_sent.length()-1) == JAP_END_QUOTE_CHAR) 
				   {
						last_sent = last_sent.concat(this_sent);
				   }

				   // in normal situations - last_sent is the sentence to post
				   else {
					   // Holding the current piece in last_sent delays output by one step, so each
					   // piece can still be merged with the one that follows it.
					   if (last_sent.length()>0) {
						   final_sl.add (last_sent);
						   last_sent=this_sent;
						   sent_quot_end = false;
					   }
					   else {
						   last_sent=this_sent;
						   sent_quot_end = false;
					   }
				   }
			   }
			   // we end up with the tail - in last_sent
			   if (last_sent.length()>0)
				   final_sl.add(last_sent);

		   }
		   String ret[] = final_sl.toArray();
		   return ret;
	   }
	   else return new String[0];
   }
}
