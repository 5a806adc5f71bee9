/*
 * Declares no members of its own and inherits whatever its two interfaces declare.
 */
package com.renrevia.util.nlp;

import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.retrieve.indexer.IIndexerConstants;

public class QuestionSummary implements IIndexerConstants, ISentenceConstants
{
}
