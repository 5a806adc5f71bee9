/*
 * Holds one checked word together with the suggested replacements and their integer scores, copied
 * out of a SuggestionSet in the set's order. It renders them as text or as an XML correction node.
 */
package com.renrevia.spellcheck;

import com.renrevia.util.xml.Node;
import com.wintertree.ssce.SuggestionSet;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ScoredCorrection implements Serializable, ISpellCheckCorrection
{
	static { new String("$Id: ScoredCorrection.java 42649 2012-06-18 16:26:55Z author.one@mail.example $");	}

	private final static long serialVersionUID = 8100;

	protected String  word;
	protected String[] suggestions;
	protected int[]    scores;

	public ScoredCorrection  (String word, SuggestionSet set)
	{
		this.word  = word;
		// With a null set both arrays stay null, so misspelled() and isCorrected() are false and
		// lookups return null or 0.
		if (set != null)
		{
			int nSugg = set.size();
			suggestions = new String[nSugg];
			scores      = new int[nSugg];
			for (int i = 0; i < nSugg; i++)
			{
				suggestions[i] = set.wordAt(i);
				// Multiplying and dividing by 100.0 leaves the score unchanged, so the cast only
				// truncates any fraction toward zero, e.g. 87.6 becomes 87.
				scores[i] = (int)(100.0 * set.scoreAt(i) / 100.0);
			}
		}
	}

	/**
	 * Return the ScoredCorrection as an XML node.
	 */
	public Node asNode()
	{
		Node node = new Node("correction");
		node.putAttribute("word", word);

		if (suggestions != null){
			for (int i = 0; i < suggestions.length; i++){
				Node n = new Node("suggestion");
				// Scores index in step with suggestions, since both arrays were filled in one
				// loop.
				n.putAttribute("confidence", String.valueOf(scores[i]));
				n.setText(suggestions[i]);
				node.addChild(n);
			}
		}
		return node;
	}

	public String getWord()
	{
		return word;
	}

	public String getCorrection()
	{
		return getSuggestionAt(0);
	}

	public String getSuggestionAt (int index)
	{
		if (index < 0)
			throw new IllegalArgumentException("invalid index " + index);
		String correction = null;
		// An index past the end gives null instead of throwing; only negative indexes throw.
		if (suggestions != null  &&  suggestions.length > index)
			correction = suggestions[index];
		return correction;
	}

	public int getScoreAt (int index)
	{
		if (index < 0)
			throw new IllegalArgumentException("invalid index " + index);
		int score = 0;
		if (scores != null  &&  scores.length > index)
			score = scores[index];
		return score;
	}

	public boolean misspelled()
	{
		return  suggestions != null;
	}

	/**
	 * An empty but non-null set counts as misspelled yet not corrected.
	 */
	public boolean isCorrected()
	{
		return suggestions != null  &&  suggestions.length > 0;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(ScoredCorrection.class.getName());
		sb.append(" { ");
		if (suggestions != null)
		for (int i = 0; i < suggestions.length; i++)
		{
			sb.append(' ');
			sb.append(word).append("->").append(suggestions[i]);
			sb.append(" : ").append(scores[i]);
		}
		sb.append(" }");
		return sb.toString();
	}
}
