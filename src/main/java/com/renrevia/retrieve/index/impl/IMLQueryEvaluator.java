/*
 * Evaluates a tree of IML query expressions against one collection's index and returns the
 * matching positions as a MatchLite. The public evaluate overloads build one IMLEvaluationContext
 * that the whole recursive walk shares. The protected evaluate(expr, context) checks the query
 * cache, dispatches on the expression type to a per-type method, normalises a null result to an
 * empty mandatory match, caches the result and records a variable binding. Leaf methods fetch
 * stored entries (tokens, stems, concepts, blocks, navigation facets) from the
 * UnstructuredDataService for the context's collection and namespace. Compound methods evaluate
 * their sub-expressions through the same dispatcher and combine them with MatchLite operations
 * such as union, intersect, without, within and blur.
 */
package com.renrevia.retrieve.index.impl;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.match.MatchException;
import com.renrevia.match.expression.IMLAttribute;
import com.renrevia.match.expression.IMLBefore;
import com.renrevia.match.expression.IMLBegin;
import com.renrevia.match.expression.IMLCharMatch;
import com.renrevia.match.expression.IMLCompoundExpression;
import com.renrevia.match.expression.IMLDoc;
import com.renrevia.match.expression.IMLEnd;
import com.renrevia.match.expression.IMLEnumeration;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLExpressionType;
import com.renrevia.match.expression.IMLFacet;
import com.renrevia.match.expression.IMLIs;
import com.renrevia.match.expression.IMLLabel;
import com.renrevia.match.expression.IMLMeta;
import com.renrevia.match.expression.IMLNear;
import com.renrevia.match.expression.IMLNoOverlap;
import com.renrevia.match.expression.IMLNot;
import com.renrevia.match.expression.IMLOpenClass;
import com.renrevia.match.expression.IMLOr;
import com.renrevia.match.expression.IMLOverlap;
import com.renrevia.match.expression.IMLReference;
import com.renrevia.match.expression.IMLSection;
import com.renrevia.match.expression.IMLSent;
import com.renrevia.match.expression.IMLStem;
import com.renrevia.match.expression.IMLSubtitle;
import com.renrevia.match.expression.IMLSynSet;
import com.renrevia.match.expression.IMLTitle;
import com.renrevia.match.expression.IMLTitles;
import com.renrevia.match.expression.IMLWildCard;
import com.renrevia.match.expression.IMLWithout;
import com.renrevia.match.expression.IMLWordForm;
import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.IndexEntry;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.QueryEvaluator;
import com.renrevia.retrieve.index.RangeEntryLite;
import com.renrevia.retrieve.index.RangeSetLite;
import com.renrevia.retrieve.index.RangesLite;
import com.renrevia.retrieve.index.ScopeType;
import com.renrevia.retrieve.index.WildCardMatchLite;
import com.renrevia.retrieve.index.cache.QueryCacheStrategy;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableService;

import gnu.trove.TIntHashSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IMLQueryEvaluator implements QueryEvaluator
{
	/**
	 * An End followed by a Begin; evaluateBefore compares a Before's sub-expression list with this
	 * list using List.equals, which compares element by element, and on equality returns an empty
	 * mandatory match without evaluating anything.
	 */
	public static final List NO_MATCH_IML_EXPRESSION = new ArrayList();
	/**
	 * An immutable one-element list holding the empty mandatory match, built in the static block
	 * below.
	 */
	public static final List NO_MATCH_RESULTS;

	static {
		NO_MATCH_IML_EXPRESSION.add(new IMLEnd());
		NO_MATCH_IML_EXPRESSION.add(new IMLBegin());
		NO_MATCH_RESULTS = Collections.singletonList(ComputedMatchLite.EMPTY_MANDATORY);
	}
	boolean enableCaching = true;
	IndexService service = null;
	/**
	 * Read from the service's "filter-constant" threshold in setIndexService; filterEnabled is
	 * true whenever it is non-zero, so a threshold of 0 turns filtering off.
	 */
	int filterConstant = 1;
	boolean filterEnabled = false;
	boolean filtered = false;
	/**
	 * Consulted and filled by evaluate(expr, context), but only while the service parameters
	 * enable the query cache and the context has not suppressed caching.
	 */
	QueryCacheStrategy cacheStrategy;
	int PHRASES;
	int SENTENCES;
	int SUBTITLES;
	int SUBTITLE_SENTENCES;
	int SUBSECTIONS;
	int DOCUMENTS;
	int DOCUMENTS_BEGIN;
	int DOCUMENTS_END;
	int REFERENCE_SECTIONS;

	public IMLQueryEvaluator(QueryCacheStrategy cacheStrategy)
	{
		this.cacheStrategy = cacheStrategy;
	}

	/**
	 * Must be called before any evaluation, because evaluate(expr, context) reads
	 * service.getParams() on every call; with service still null that call throws a
	 * NullPointerException.
	 */
	public void setIndexService(IndexService service)
	{
		this.service = service;
		this.filterConstant = service.getParams().getThreshold("filter-constant");
		this.filterEnabled = this.filterConstant != 0;
	}

	/**
	 * Looked up from the current Execution context on every call instead of being kept in a field.
	 */
	UnstructuredDataService uds()
	{
		return Execution.context().getUDS();
	}

	/**
	 * Holds the evaluated query, its match data and the evaluation context; the public evaluate
	 * always fills data with a non-null value, while isEmpty is true only for instances built with
	 * the no-argument constructor.
	 */
	public static class Result implements IndexQueryResult,
			Serializable, Cloneable
	{
		IMLExpression query;
		MatchLite data = null;
		boolean isEmpty = false;
		IMLEvaluationContext context = null;

		public boolean isEmpty()
		{
			return isEmpty;
		}

		public Result(IMLExpression query)
		{
			this.query = query;
		}

		public Result()
		{
			isEmpty = true;
		}

		/**
		 * For a DataOnlyQueryResult only the data reference is taken and query and context stay
		 * null; for any other result all three are taken from it.
		 */
		public Result(IndexQueryResult other)
		{
			if (!(other instanceof DataOnlyQueryResult))
			{
				query = other.getQuery();
				context = other.getContext();
			}
			this.data = other.getData();
		}

		public IMLEvaluationContext getContext()
		{
			return context;
		}

		public IMLExpression getQuery()
		{
			return query;
		}

		public MatchLite getData()
		{
			return data;
		}

		public void setData(MatchLite data)
		{
			this.data = data;
		}

		/**
		 * Lists only the class names of this result and of its data, context and query, one per
		 * CRLF-terminated line, leaving out any that are null.
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("IMLQueryEvaluator.Result instance\r\n");
			sb.append(this.getClass().getName());
			sb.append("\r\n");
			if (data != null)
			{
				sb.append(data.getClass().getName());
				sb.append("\r\n");
			}
			if (context != null)
			{
				sb.append(context.getClass().getName());
				sb.append("\r\n");
			}
			if (query != null)
			{
				sb.append(query.getClass().getName());
				sb.append("\r\n");
			}
			return sb.toString();
		}

		private void writeObject(ObjectOutputStream stream)
		        throws IOException
		{
			stream.defaultWriteObject();
		}

		/**
		 * Any exception thrown by default deserialization, including a ClassNotFoundException, is
		 * rethrown as an IOException whose message carries the original message when there is one.
		 */
		private void readObject(ObjectInputStream stream)
		        throws IOException
		{
			try
			{
				stream.defaultReadObject();
			}
			catch (Exception e)
			{
				String msg = "Unable to find class";
				if (e.getMessage() != null)
				{
					msg += ": " + e.getMessage();
				}
				throw new IOException(msg);
			}
		}
	}

	/**
	 * Same as the restricted overload below with no restriction set.
	 */
	public IndexQueryResult evaluate(IMLExpression query, Index index) throws IndexException
	{
		return evaluate(query, index, null);
	}

	/**
	 * Same as the full overload with variable bindings turned off.
	 */
	public IndexQueryResult evaluate(IMLExpression query, Index index, TIntHashSet restriction) throws IndexException
	{
		return evaluate(query, index, restriction, false);
	}

	/**
	 * Builds a fresh context for this query from the index, the UDS query cache, the index's
	 * collection name and the optional restriction set, then evaluates the tree; the returned
	 * Result always holds non-null data.
	 */
	public IndexQueryResult evaluate(IMLExpression query, Index index, TIntHashSet restriction, boolean enableVars)
	        throws IndexException
	{
		Result result = new Result(query);
		IMLEvaluationContext context = new IMLEvaluationContext(index, Execution.context().getUDS().getQueryCache(),
		        index.getCollectionName(), restriction);
		if (enableVars)
		{
			context.varsEnabled = true;
		}
		result.context = context;
		try
		{
			if (query == null)
			{
				result.data = ComputedMatchLite.EMPTY_MANDATORY;
			}
			else
			{
				result.data = evaluate(query, context);
			}
		}
		catch (Exception e)
		{
			// Every exception from the evaluation is logged here and replaced by an empty
			// mandatory match, so this method returns normally even when a sub-expression fails.
			Execution.context().log().event(0, "INDEX_IML_EVALUATION_ERROR", query.toString(), e);
			result.data = ComputedMatchLite.EMPTY_MANDATORY;
		}
		if (result.data == null)
		{
			result.data = ComputedMatchLite.EMPTY_MANDATORY;
		}
		// Filtering runs once, after the whole tree has been evaluated and every recursive call
		// has had the chance to add its variable binding.
		if (context.varsEnabled)
		{
			context.filterVariables(result.data);
		}
		return result;
	}

	/**
	 * An IndexException from the entry is swallowed and the caller gets an empty mandatory match
	 * instead.
	 */
	protected MatchLite getData(IndexEntry entry)
	{
		try
		{
			return entry.getData();
		}
		catch (IndexException e)
		{}
		return ComputedMatchLite.EMPTY_MANDATORY;
	}

	/**
	 * These are leaf types whose evaluate methods here never evaluate a sub-expression.
	 */
	protected final boolean isAtomic(IMLExpression expr)
	{
		// expression type ids of token, stem, concept, label, begin, end and character match
		switch (expr.getType())
		{
			case IMLExpressionType.WORDFORM:
			case IMLExpressionType.STEM:
			case IMLExpressionType.SYNSET:
			case IMLExpressionType.LABEL:
			case IMLExpressionType.BEGIN:
			case IMLExpressionType.END:
			case IMLExpressionType.CHARMATCH:
				return true;
		}
		return false;
	}

	/**
	 * Central recursive step used by every compound evaluator; it never returns null, since a null
	 * from a per-type method is replaced by an empty mandatory match before caching.
	 */
	protected MatchLite evaluate(IMLExpression expr, IMLEvaluationContext context)
	        throws IndexException
	{
		context.depth++;
		MatchLite result = null;
		// On a cache hit the stored result is returned at once and, when variables are enabled,
		// bound to the expression's variable without the emptiness check applied to computed
		// results.
		if ((service.getParams().isQueryCacheEnabled()) && (!context.cacheSuppressed))
		{
			result = cacheStrategy.get(expr, context);
			if (result != null)
			{
				if ((context.varsEnabled) && (expr.getVariable() != null))
				{
					context.addVariableBinding(expr.getVariable(), result);
				}
				return result;
			}
		}
		try
		{
			// dispatch on the expression type id
			switch (expr.getType())
			{
				case IMLExpressionType.WORDFORM:
					result = evaluateWordForm((IMLWordForm) expr, context);
					break;
				case IMLExpressionType.STEM:
					result = evaluateStem((IMLStem) expr, context);
					break;
				case IMLExpressionType.SYNSET:
					result = evaluateSynset((IMLSynSet) expr, context);
					break;
				case IMLExpressionType.OPENCLASS:
					result = evaluateOpenClass((IMLOpenClass) expr, context);
					break;
				case IMLExpressionType.LABEL:
					result = evaluateLabel((IMLLabel) expr, context);
					break;
				case IMLExpressionType.BEGIN:
					result = evaluateBegin((IMLBegin) expr, context);
					break;
				case IMLExpressionType.END:
					result = evaluateEnd((IMLEnd) expr, context);
					break;
				case IMLExpressionType.BEFORE:
					result = evaluateBefore((IMLBefore) expr, context);
					break;
				case IMLExpressionType.WILDCARD:
					result = evaluateWildcard((IMLWildCard) expr, context);
					break;
				case IMLExpressionType.ENUMERATION:
					result = evaluateEnumeration((IMLEnumeration) expr, context);
					break;
				case IMLExpressionType.IS:
					result = evaluateIntersection((IMLIs) expr, context);
					break;
				case IMLExpressionType.NEAR:
					result = evaluateNear((IMLNear) expr, context);
					break;
				case IMLExpressionType.NOT:
					result = evaluateNot((IMLNot) expr, context);
					break;
				case IMLExpressionType.OR:
					result = evaluateOr((IMLOr) expr, context);
					break;
				case IMLExpressionType.OVERLAP:
					result = evaluateOverlap((IMLOverlap) expr, context);
					break;
				case IMLExpressionType.WITHOUT:
					result = evaluateWithout((IMLWithout) expr, context);
					break;
				case IMLExpressionType.DOC:
					result = evaluateDoc((IMLDoc) expr, context);
					break;
				case IMLExpressionType.REFERENCE:
					result = evaluateReference((IMLReference) expr, context);
					break;
				case IMLExpressionType.SENTENCE:
					result = evaluateSentence((IMLSent) expr, context);
					break;
				case IMLExpressionType.SUBTITLE:
					result = evaluateSubTitle((IMLSubtitle) expr, context);
					break;
				case IMLExpressionType.TITLE:
					result = evaluateTitle((IMLTitle) expr, context);
					break;
				case IMLExpressionType.SECTION:
					result = evaluateSection((IMLSection) expr, context);
					break;
				case IMLExpressionType.ATTRIBUTE:
					result = evaluateDocAttributes((IMLAttribute) expr, context);
					break;
				case IMLExpressionType.CHARMATCH:
					result = evaluateCharMatch((IMLCharMatch) expr, context);
					break;
				case IMLExpressionType.FACET:
					result = evaluateFacet((IMLFacet) expr, context);
					break;
				case IMLExpressionType.META:
					result = evaluateMeta((IMLMeta) expr, context);
					break;
				case IMLExpressionType.TITLES:
					result = evaluateTitles((IMLTitles) expr, context);
					break;
				case IMLExpressionType.NO_OVERLAP:
					result = evaluateNoOverlap((IMLNoOverlap) expr, context);
					break;
				// Expression types without a case here evaluate to an empty mandatory match.
				default:
					result = ComputedMatchLite.EMPTY_MANDATORY;
					break;
			}
			if (result == null)
			{
				result = ComputedMatchLite.EMPTY_MANDATORY;
			}
			// Stored under the same two conditions as the lookup, so every expression evaluated
			// below a Reference, which sets cacheSuppressed, is neither read from nor written to
			// the cache.
			if ((result != null) && (service.getParams().isQueryCacheEnabled()) && (!context.cacheSuppressed))
			{
				this.cacheStrategy.put(expr, result, context);
			}
			// Only non-empty computed results are bound, so a variable on an expression that
			// matched nothing gets no binding.
			if ((expr.getVariable() != null) && (context.varsEnabled) && (result != null) && (!result.isEmpty()))
			{
				context.addVariableBinding(expr.getVariable(), result);
			}
			return result;
		}
		finally
		{
			context.depth--;
		}
	}

	/**
	 * Evaluates each sub-expression in order and keeps only results that are non-empty or carry
	 * the suppress flag; for [a, b, c] where b is empty and not suppressing the list is [a, c],
	 * and evaluateNear relies on this shrinkage to detect a missing term.
	 */
	protected List evaluateArguments(List exprs, IMLEvaluationContext context)
	        throws IndexException
	{
		List results = new ArrayList();
		for (int i = 0; i < exprs.size(); i++)
		{
			IMLExpression expr = (IMLExpression) exprs.get(i);
			MatchLite match = evaluate(expr, context);
			if (match == null)
			{
				results.add(ComputedMatchLite.EMPTY_MANDATORY);
			}
			else if ((!match.isEmpty()) || (match.getSuppress()))
			{
				results.add(match);
			}
		}
		return results;
	}

	/**
	 * Widens a match to whole documents: the result is a document-scope RangeEntryLite marked as a
	 * full-document match with one range from 0 to length - 1 for each document the input touches,
	 * so a hit in document 7 of length 120 gives range 0..119; null or zero-document input yields
	 * null.
	 */
	protected MatchLite motionBlur(MatchLite input, IMLEvaluationContext context)
	        throws IndexException
	{
		MatchLite result = null;
		int pos = 0;
		if ((input == null) || (input.getDocumentCount() == 0))
		{
			result = null;
		}
		else
		{
			UnstructuredDataService uds = Execution.context().getUDS();
			
			result = new RangeEntryLite(ScopeType.DOCUMENT, true, 1024);
			
			((RangeEntryLite) result).setFullDocMatch(true);
			// data[0] stays 0 while data[1] is overwritten with each document's last position
			// before addDocument is called with tempRS, which wraps this same array.
			int[] data = new int[2];
			data[0] = 0;
			RangeSetLite tempRS = new RangesLite(data, 0, 2, false);
			// getNextPos returns a negative value after the last position, which ends the walk.
			while (pos >= 0)
			{
				int doc = input.getDocId(pos);
				if (doc != -1)
				{
					int end = uds.getDocumentLength(doc) - 1;
					data[1] = end;
					((RangeEntryLite) result).addDocument(doc, tempRS);
				}
				else
				{
					// A position with no document id is reported on standard error and skipped.
					System.err.println("found a -1 " + input.toString());
				}
				pos = input.getNextPos(pos);
			}
		}
		return result;
	}

	/**
	 * Looks up the stem's value id in the stem index for the collection and namespace; a failed
	 * lookup is logged and yields null, which the dispatcher turns into an empty mandatory match.
	 */
	protected MatchLite evaluateStem(IMLStem stem,
	        IMLEvaluationContext context) throws IndexException
	{
		int namespaceId = context.namespaceId();

		// only namespace ids 1 and 2 are looked up
		if (namespaceId != 2 && namespaceId != 1) {
			return ComputedMatchLite.EMPTY_MANDATORY;
		}

		int collectionId = uds().getCollectionId(context.collectionName);
		MatchLite rc = null;
		try
		{
			rc = uds().getStemEntry(stem.getValueId(), collectionId, namespaceId);
		}
		catch (Exception ex)
		{
			System.err.println("Exception getting Stem");
			Execution.context().log().logStackTrace(ex);
		}
		return rc;
	}

	/**
	 * Looks up the token entry by the word's lower-case id, so matching here does not depend on
	 * the case of the query word.
	 */
	protected MatchLite evaluateWordForm(IMLWordForm word,
	        IMLEvaluationContext context) throws IndexException
	{
		int namespaceId = context.namespaceId();

		// only namespace ids 1 and 2 are looked up
		if (namespaceId != 2 && namespaceId != 1) {
			return ComputedMatchLite.EMPTY_MANDATORY;
		}
		
		int collectionId = uds().getCollectionId(context.collectionName);
		MatchLite rc = null;
		try
		{
			rc = uds().getTokenEntry(word.getLowerCaseId(), collectionId, namespaceId);
		}
		catch (Exception ex)
		{
			System.err.println("Exception getting Token");
			Execution.context().log().logStackTrace(ex);
		}
		return rc;
	}

	/**
	 * Scans every token string in the string table from id 1 up to its size, tests each with
	 * cm.matches and unions the token entries of those that match, so the cost grows with the size
	 * of the whole token table.
	 */
	protected MatchLite evaluateCharMatch(IMLCharMatch cm, IMLEvaluationContext context)
	        throws IndexException
	{
		int namespaceId = context.namespaceId();
		StringTableService sts = null;
		int tokensLength = 0;
		try
		{
			sts = ArchExecution.context().stringtable();
			// If the string table cannot be reached, tokensLength stays 0, the scan below does
			// nothing and the method returns an empty mandatory match.
			tokensLength = sts.size(StringTable.TableType.TOKEN);
		}
		catch (Exception ex)
		{
			
		}
		
		ArrayList matches = new ArrayList(8192);

		int collectionId = uds().getCollectionId(context.collectionName);
		MatchLite rc = null;
		// scan every token in the string table and collect the entries of those that match
		if ((namespaceId == 2) || (namespaceId == 1))
		{
			for (int i = 1; i < tokensLength; i++)
			{
				String s = null;
				try
				{
					s = sts.get(i, StringTable.TableType.TOKEN);
				}
				catch (Exception ex)
				{
					
				}
				
				if (cm.matches(s))
				{
					try
					{
						rc = uds().getTokenEntry(i, collectionId, namespaceId);
					}
					catch (Exception ex)
					{
						System.err.println("Exception getting Token");
						Execution.context().log().logStackTrace(ex);
					}
					if (rc != null)
					{
						matches.add(rc);
					}
				}
			}
		}
		// No matching tokens, or a namespace other than 1 or 2, ends here with an empty mandatory
		// match instead of a union over an empty list.
		if (matches.size() == 0) {
			return ComputedMatchLite.EMPTY_MANDATORY;
		}
		return MatchLite.union(matches);
	}

	/**
	 * Looks up the synset's value id in the concept index for the collection and namespace, with
	 * the same logging and null result on failure as the stem lookup.
	 */
	protected MatchLite evaluateSynset(IMLSynSet synset,
	        IMLEvaluationContext context) throws IndexException
	{
		int namespaceId = context.namespaceId();

		// only namespace ids 1 and 2 are looked up
		if (namespaceId != 2 && namespaceId != 1) {
			return ComputedMatchLite.EMPTY_MANDATORY;
		}

		int collectionId = uds().getCollectionId(context.collectionName);
		MatchLite rc = null;
		try
		{
			rc = uds().getConceptEntry(synset.getValueId(), collectionId, namespaceId);
		}
		catch (Exception ex)
		{
			System.err.println("Exception getting Concetp");
			Execution.context().log().logStackTrace(ex);
		}
		return rc;
	}

	/**
	 * Unlike the stem, token and concept lookups, this one applies no namespace check and looks up
	 * the open-class entry by the synset's string value and the collection alone.
	 */
	protected MatchLite evaluateOpenClass(IMLOpenClass oc,
	        IMLEvaluationContext context) throws IndexException
	{
		
		int collectionId = uds().getCollectionId(context.collectionName);
		MatchLite rc = null;
		try
		{
			IMLSynSet synset = oc.getSynSet();
			rc = uds().getOpenClassEntry(synset.getValue(), collectionId);
		}
		catch (Exception ex)
		{
			System.err.println("Exception getting Concetp");
			Execution.context().log().logStackTrace(ex);
		}
		return rc;
	}

	protected MatchLite evaluateLabel(IMLLabel label, IMLEvaluationContext context)
	        throws IndexException
	{
		return ComputedMatchLite.EMPTY_MANDATORY;
	}

	/**
	 * Returns the stored "DOCUMENTS_BEGIN" block for the collection, or an empty mandatory match
	 * when it is absent; storage errors propagate as IndexException rather than being logged and
	 * swallowed.
	 */
	protected MatchLite evaluateBegin(IMLBegin begin, IMLEvaluationContext context)
	        throws IndexException
	{
		try
		{
			int collectionId = uds().getCollectionId(context.collectionName);
			MatchLite ranges = uds().getBlockEntry("DOCUMENTS_BEGIN", collectionId);
			if (ranges != null)
			{
				return ranges;
			}
			return ComputedMatchLite.EMPTY_MANDATORY;
		}
		catch (UnstructuredDataException e)
		{
			throw new IndexException(e);
		}
	}

	/**
	 * Counterpart of evaluateBegin for the "DOCUMENTS_END" block, with the same handling of
	 * absence and storage errors.
	 */
	protected MatchLite evaluateEnd(IMLEnd end, IMLEvaluationContext context)
	        throws IndexException
	{
		try
		{
			int collectionId = uds().getCollectionId(context.collectionName);
			MatchLite ranges = uds().getBlockEntry("DOCUMENTS_END", collectionId);
			if (ranges != null)
			{
				return ranges;
			}
			return ComputedMatchLite.EMPTY_MANDATORY;
		}
		catch (UnstructuredDataException e)
		{
			throw new IndexException(e);
		}
	}

	/**
	 * Returns the collection's whole "TITLES" block, without restricting it by any argument.
	 */
	protected MatchLite evaluateTitles(IMLTitles titles, IMLEvaluationContext context)
	        throws IndexException
	{
		try
		{
			UnstructuredDataService uds = Execution.context().getUDS();
			int collectionId = uds.getCollectionId(context.collectionName);
			MatchLite ranges = uds.getBlockEntry("TITLES", collectionId);
			if (ranges != null)
			{
				return ranges;
			}
			return ComputedMatchLite.EMPTY_MANDATORY;
		}
		catch (UnstructuredDataException e)
		{
			throw new IndexException(e);
		}
	}

	/**
	 * The first sub-expression must be an IMLWordForm, otherwise the cast throws
	 * ClassCastException; its string value names the navigation entry, and a null entry becomes an
	 * empty mandatory match in the dispatcher.
	 */
	protected MatchLite evaluateFacet(IMLFacet expr, IMLEvaluationContext context)
	        throws IndexException
	{
		UnstructuredDataService uds = Execution.context().getUDS();
		
		int collectionId = uds.getCollectionId(context.collectionName);
		try
		{
			IMLWordForm wf = (IMLWordForm) expr.getSubExpression(0);
			String facet = wf.getValue();
			return uds.getNavigationEntry(facet, collectionId);
		}
		catch (MatchException e)
		{
			throw new IndexException(e);
		}
		catch (UnstructuredDataException e2)
		{
			throw new IndexException(e2);
		}
	}

	protected MatchLite evaluateMeta(IMLMeta meta, IMLEvaluationContext context)
	        throws IndexException
	{
		return ComputedMatchLite.EMPTY_MANDATORY;
	}

	/**
	 * The intersection receives only the argument results that evaluateArguments kept.
	 */
	protected MatchLite evaluateIntersection(IMLIs intersectExpr,
	        IMLEvaluationContext context) throws IndexException
	{
		List exprs = intersectExpr.getSubExpressions();
		return MatchLite.intersect(evaluateArguments(exprs, context));
	}

	/**
	 * The union receives only the argument results that evaluateArguments kept.
	 */
	protected MatchLite evaluateOr(IMLOr or, IMLEvaluationContext context)
	        throws IndexException
	{
		return MatchLite.union(evaluateArguments(or.getSubExpressions(), context));
	}

	protected MatchLite evaluateEnumeration(IMLEnumeration imlEnumeration, IMLEvaluationContext context)
	        throws IndexException
	{
		IMLExpression expr = imlEnumeration.getExpression();
		MatchLite rawResult = evaluate(expr, context);

		// if the sub expression returned no matches either return an empty mandatory match (for min=1)
		// or an optional match (for min=0)
		if ((rawResult == null) || (rawResult.isEmpty()))
		{
			if (imlEnumeration.getMinOccurences() == 0)
			{
				return ComputedMatchLite.EMPTY_OPTIONAL;
			}
			return ComputedMatchLite.EMPTY_MANDATORY;
		}

		// A non-empty sub-result is repeated within the expression's bounds, e.g. min 2 and max 4
		// pass enumerate(2, 4).
		return rawResult.enumerate(imlEnumeration.getMinOccurences(), imlEnumeration.getMaxOccurences());
	}

	/**
	 * Shared by the title, subtitle and section evaluators: fetches the named block for the
	 * collection, evaluates the first sub-expression and blurs the block ranges by that argument
	 * at the given scope; the expression needs at least one sub-expression, and a missing block or
	 * argument result yields null.
	 */
	protected MatchLite evaluateBlock(IMLCompoundExpression expr, IMLEvaluationContext context, String block,
	        ScopeType type)
	        throws IndexException
	{
		try
		{
			int collectionId = uds().getCollectionId(context.collectionName);
			MatchLite ranges = uds().getBlockEntry(block, collectionId);

			IMLExpression arg = (IMLExpression) expr.getSubExpressions().get(0);
			MatchLite argValue = evaluate(arg, context);
			if ((argValue == null) || (ranges == null))
			{
				return null;
			}
			return ranges.blur(argValue, type);
		}
		catch (UnstructuredDataException e)
		{
			throw new IndexException(e);
		}
	}

	/**
	 * Evaluates its single argument with currentSection set to 2 and caching suppressed for the
	 * whole subtree, then widens the hits to whole documents; the finally block restores both
	 * context fields even when the argument throws.
	 */
	protected MatchLite evaluateReference(IMLReference refExpr, IMLEvaluationContext context)
	        throws IndexException
	{
		int currentSection = context.currentSection;
		boolean suppress = context.cacheSuppressed;
		try
		{
			context.currentSection = 2;
			context.cacheSuppressed = true;
			IMLExpression arg = (IMLExpression) refExpr.getSubExpressions().get(0);
			MatchLite argValue = evaluate(arg, context);
			if (argValue == null)
			{
				return null;
			}
			return motionBlur(argValue, context);
		}
		finally
		{
			context.currentSection = currentSection;
			context.cacheSuppressed = suppress;
		}
	}

	/**
	 * Blurs the "TITLES" block by the argument at document scope, then widens every hit to its
	 * whole document.
	 */
	protected MatchLite evaluateTitle(IMLTitle titleExpr, IMLEvaluationContext context)
	        throws IndexException
	{
		MatchLite titles = evaluateBlock(titleExpr, context, "TITLES", ScopeType.DOCUMENT);
		return motionBlur(titles, context);
	}

	/**
	 * Every sub-expression must hit at least one document: the first null or zero-document result
	 * ends the loop with null without evaluating the rest, otherwise the results are intersected
	 * at document level.
	 */
	protected MatchLite evaluateDoc(IMLDoc docExpr, IMLEvaluationContext context)
	        throws IndexException
	{
		List results = null;
		List subs = docExpr.getSubExpressions();
		if (subs == null)
		{
			return null;
		}
		int size = subs.size();
		results = new ArrayList(size);
		for (int i = 0; i < size; i++)
		{
			IMLExpression expr = (IMLExpression) subs.get(i);
			MatchLite result = evaluate(expr, context);
			if ((result == null) || (result.getDocumentCount() <= 0))
			{
				return null;
			}
			results.add(result);
		}
		return MatchLite.doc_blur_intersect_parallel(results);
	}

	/**
	 * Blurs the "SUBTITLE" block by the argument at section scope, then blurs the "SUBSECTION"
	 * block by that result with the extra true flag; a missing "SUBSECTION" block yields null.
	 */
	protected MatchLite evaluateSubTitle(IMLSubtitle subtitle, IMLEvaluationContext context)
	        throws IndexException
	{
		MatchLite subtitles = evaluateBlock(subtitle, context, "SUBTITLE", ScopeType.SECTION);
		try
		{
			int collectionId = uds().getCollectionId(context.collectionName);
			MatchLite ranges = uds().getBlockEntry("SUBSECTION", collectionId);
			if (ranges == null)
			{
				return null;
			}
			return ranges.blur(subtitles, ScopeType.SECTION, true);
		}
		catch (UnstructuredDataException e)
		{
			throw new IndexException(e);
		}
	}

	/**
	 * Same short-circuit as evaluateDoc, but the surviving results are intersected at sentence
	 * level.
	 */
	protected MatchLite evaluateSentence(IMLSent sentence, IMLEvaluationContext context)
	        throws IndexException
	{
		List results = null;
		List subs = sentence.getSubExpressions();
		if (subs == null)
		{
			return null;
		}
		int size = subs.size();
		results = new ArrayList(size);
		for (int i = 0; i < size; i++)
		{
			IMLExpression expr = (IMLExpression) subs.get(i);
			MatchLite result = evaluate(expr, context);
			if ((result == null) || (result.getDocumentCount() <= 0))
			{
				return null;
			}
			results.add(result);
		}
		return MatchLite.sentence_blur_intersect_parallel(results);
	}

	/**
	 * Marks the shared context as having sub-sections before evaluating; the flag stays set for
	 * the rest of this evaluation.
	 */
	protected MatchLite evaluateSection(IMLSection section, IMLEvaluationContext context)
	        throws IndexException
	{
		context.hasSubSections = true;
		return evaluateBlock(section, context, "SUBSECTION", ScopeType.SECTION);
	}

	protected MatchLite evaluateDocAttributes(IMLAttribute attr, IMLEvaluationContext context)
	        throws IndexException
	{
		return null;
	}

	/**
	 * A list equal to End followed by Begin returns an empty mandatory match at once; when only
	 * one argument result remains after empties are dropped it is returned unchanged, otherwise
	 * the results are sequenced using the UDS.
	 */
	protected MatchLite evaluateBefore(IMLBefore before, IMLEvaluationContext context)
	        throws IndexException
	{
		List subExprs = before.getSubExpressions();
		if (NO_MATCH_IML_EXPRESSION.equals(subExprs))
		{
			return ComputedMatchLite.EMPTY_MANDATORY;
		}
		List argValues = evaluateArguments(subExprs, context);
		if (argValues.size() == 1)
		{
			return (MatchLite) argValues.get(0);
		}
		return MatchLite.sequential(argValues, Execution.context().getUDS());
	}

	/**
	 * Delegates to MatchLite.without over the argument results that evaluateArguments kept.
	 */
	protected MatchLite evaluateWithout(IMLWithout expr, IMLEvaluationContext context)
	        throws IndexException
	{
		List subExprs = expr.getSubExpressions();
		return MatchLite.without(evaluateArguments(subExprs, context));
	}

	/**
	 * The disallowed expression is evaluated only when the required one matched something; an
	 * empty required match is returned unchanged.
	 */
	protected MatchLite evaluateNoOverlap(IMLNoOverlap expr, IMLEvaluationContext context)
	        throws IndexException
	{
		MatchLite match = evaluate(expr.getRequiredExpression(), context);
		if ((match == null) || (match.isEmpty()))
		{
			return match;
		}
		return match.noOverlap(evaluate(expr.getDisallowedExpression(), context));
	}

	/**
	 * Delegates to MatchLite.subtract over the argument results that evaluateArguments kept.
	 */
	protected MatchLite evaluateNot(IMLNot expr, IMLEvaluationContext context)
	        throws IndexException
	{
		return MatchLite.subtract(evaluateArguments(expr.getSubExpressions(), context));
	}

	/**
	 * Delegates to MatchLite.overlap over the argument results that evaluateArguments kept.
	 */
	protected MatchLite evaluateOverlap(IMLOverlap expr, IMLEvaluationContext context)
	        throws IndexException
	{
		List subExprs = expr.getSubExpressions();
		return MatchLite.overlap(evaluateArguments(subExprs, context));
	}

	/**
	 * Every term must match: an empty sub-expression list, or any argument dropped by
	 * evaluateArguments as empty, makes the whole proximity expression an empty mandatory match;
	 * otherwise the results are combined within the expression's proximity.
	 */
	protected MatchLite evaluateNear(IMLNear expr, IMLEvaluationContext context)
	        throws IndexException
	{
		List subExprs = expr.getSubExpressions();

		if (subExprs.size() == 0)
		{
			return ComputedMatchLite.EMPTY_MANDATORY;
		}

		int proximity = expr.getProximity();
		List evaledSubExprs = evaluateArguments(subExprs, context);
		if (subExprs.size() != evaledSubExprs.size())
		{
			return ComputedMatchLite.EMPTY_MANDATORY;
		}

		return MatchLite.within(evaledSubExprs, proximity);
	}

	/**
	 * Reads nothing from the index; the result carries only the wildcard's minimum and maximum
	 * occurrence counts.
	 */
	protected MatchLite evaluateWildcard(IMLWildCard expr, IMLEvaluationContext context)
	        throws IndexException
	{
		return new WildCardMatchLite(expr.getMinOccurences(), expr.getMaxOccurences());
	}
}
