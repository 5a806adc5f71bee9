/*
 * Declares the query-evaluation contract for the index. Expressions, given as strings or as parsed
 * IMLExpression objects, run against a workspace or namespace name or an Index object in a given
 * language. Scored evaluate overloads return a DirectQuery and may take a transaction id, a
 * minimum score, a result cap and a document-attribute restriction; the ScoringInput overload
 * returns a SearchComponentQuery instead. The evaluateUnscored overloads return an
 * IndexQueryResult or a ResultList and may take a TIntHashSet restrictSet. normalize maps one
 * IMLExpression to another for an index and language.
 */
package com.renrevia.retrieve.index;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.util.i18n.Language;

import gnu.trove.TIntHashSet;

import java.util.Collection;

public interface IndexServiceRuntime
{
  /**
   * Combiner codes for the docAttribute and docAttributes parameters. IndexUtils.addDocAttributes
   * turns INTERSECTION into one OVERLAP ATTRIBUTE(...) clause listing every attribute, and
   * DISJUNCTION into an OVERLAP over separate ATTRIBUTE clauses joined by OR. Any other value
   * gives null from its String form and leaves a SearchComponent unchanged.
   */
  public static final int COMBINE_INTERSECTION  = 0;
  public static final int COMBINE_DISJUNCTION   = 1;

  public void log();

  /**
   * Shortest scored form: no minimum score, result cap or attribute restriction is passed, so
   * those are left to the implementation.
   */
  public DirectQuery evaluate(int transId,
                              String workspace,
                              String expr,
                              Language lang)
    throws IndexException;

  /**
   * Adds a collection of attribute names that are joined according to combiner, which takes
   * COMBINE_INTERSECTION or COMBINE_DISJUNCTION.
   */
  public DirectQuery evaluate(int transId,
                              String workspace,
                              String expr,
                              Language lang,
                              Collection docAttributes,
                              int combiner)
    throws IndexException;

  public DirectQuery evaluate(String workspace,
                              String expr,
                              Language lang,
                              int minScore,
                              int maxCount)
    throws IndexException;

  /**
   * Takes a single docAttribute and no combiner argument.
   */
  public DirectQuery evaluate(String workspace,
                              String expr,
                              Language lang,
                              int minScore,
                              int maxCount,
                              String docAttribute)
    throws IndexException;

  public DirectQuery evaluate(String workspace,
                              String expr,
                              Language lang,
                              int minScore,
                              int maxCount,
                              String docAttribute,
                              int combiner)
    throws IndexException;

  public DirectQuery evaluate(String workspace,
                              String expr,
                              Language lang,
                              int minScore,
                              int maxCount,
                              Collection docAttributes,
                              int combiner)
    throws IndexException;

  /**
   * The Index-object forms name a strand in place of a workspace; they otherwise mirror the
   * workspace-based overloads above.
   */
  public DirectQuery evaluate(int transId,
                              String strandName,
                              Index index,
                              Language lang)
    throws IndexException;

  public DirectQuery evaluate(String strand,
                              Index index,
                              Language language,
                              int minScore,
                              int maxCont)
    throws IndexException;

  public DirectQuery evaluate(String strand,
                              Index index,
                              Language language,
                              int minScore,
                              int maxCount,
                              String docAttribute,
                              int combiner)
    throws IndexException;

  public SearchComponentQuery evaluate(ScoringInput si)
    throws IndexException;

  public IMLExpression normalize(IMLExpression expr,
                                 Index index,
                                 Language language)
    throws IndexException;

  /**
   * Unscored evaluation of an already parsed expression. The overload that follows adds a
   * restrictSet of int values.
   */
  public IndexQueryResult evaluateUnscored(final IMLExpression imlExpr,
                                           Index index)
    throws IndexException;

  public IndexQueryResult evaluateUnscored(final IMLExpression imlExpr,
                                           Index index,
                                           TIntHashSet restrictSet)
    throws IndexException;

  public IndexQueryResult evaluateUnscored(final String namespace,
                                           final String iml,
                                           Language lang)
    throws IndexException;

  public IndexQueryResult evaluateUnscored(final String namespace,
                                           final String iml,
                                           Language lang,
                                           TIntHashSet restrictSet)
    throws IndexException;

  /**
   * makeSingleNS appears only in the longest namespace-based overloads; the shorter forms don't
   * pass it.
   */
  public IndexQueryResult evaluateUnscored(String namespace,
                                           String iml,
                                           Language lang,
                                           TIntHashSet restrictSet,
                                           boolean makeSingleNS)
    throws IndexException;

  public IndexQueryResult evaluateUnscored(final String namespace,
                                           final Index index,
                                           Language lang)
    throws IndexException;

  public IndexQueryResult evaluateUnscored(final String namespace,
                                           final Index index,
                                           Language lang,
                                           TIntHashSet restrictSet)
    throws IndexException;

  public IndexQueryResult evaluateUnscored(String namespace,
                                           Index index,
                                           Language lang,
                                           TIntHashSet restrictSet,
                                           boolean makeSingleNS)
    throws IndexException;

  /**
   * The SearchComponent forms return a ResultList rather than an IndexQueryResult, with or without
   * an explicit Index.
   */
  public ResultList evaluateUnscored(SearchComponent sc, Language lang)
    throws IndexException;

  public ResultList evaluateUnscored(SearchComponent sc, Index index, Language lang)
    throws IndexException;
}
