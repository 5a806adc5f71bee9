/*
 * Rewrites a query expression tree before evaluation, dropping terms the collection's unstructured
 * data has no entry for and reshaping section operators. transform builds a normalization context
 * from the index and calls normalize, which dispatches on expression type and recurses. A null
 * return means the subtree cannot match, and each parent decides whether to drop it or fail.
 * Section operators switch the context section for their children and restore it afterwards, so
 * existence lookups use the right namespace. Many nodes are edited in place, so the caller's tree
 * may change.
 */
package com.renrevia.retrieve.index.impl;

import com.renrevia.infra.Execution;
import com.renrevia.match.MatchException;
import com.renrevia.match.expression.IMLAttribute;
import com.renrevia.match.expression.IMLCompoundExpression;
import com.renrevia.match.expression.IMLDoc;
import com.renrevia.match.expression.IMLEnumeration;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLExpressionType;
import com.renrevia.match.expression.IMLFacet;
import com.renrevia.match.expression.IMLIs;
import com.renrevia.match.expression.IMLLabel;
import com.renrevia.match.expression.IMLNear;
import com.renrevia.match.expression.IMLNoOverlap;
import com.renrevia.match.expression.IMLNot;
import com.renrevia.match.expression.IMLOpenClass;
import com.renrevia.match.expression.IMLOverlap;
import com.renrevia.match.expression.IMLPhrase;
import com.renrevia.match.expression.IMLReference;
import com.renrevia.match.expression.IMLSection;
import com.renrevia.match.expression.IMLSent;
import com.renrevia.match.expression.IMLStem;
import com.renrevia.match.expression.IMLSubtitle;
import com.renrevia.match.expression.IMLSynSet;
import com.renrevia.match.expression.IMLTitle;
import com.renrevia.match.expression.IMLVil;
import com.renrevia.match.expression.IMLWildCard;
import com.renrevia.match.expression.IMLWithout;
import com.renrevia.match.expression.IMLWordForm;
import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.QueryTransformer;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.i18n.Language;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class IMLNormalizer implements QueryTransformer {
	private static final String GENERATOR_ERROR = "IML_NORMALIZER_GENERATOR_ERROR";

	IndexService service = null;

	final static boolean debug = false;

	public void setIndexService(IndexService service) {
		this.service = service;
	}

	/**
	 * Signals that transform edits the given expression rather than building a separate copy.
	 */
	public boolean isMutating() {
		return true;
	}

	/**
	 * Existence checks use the UDS of the current execution context, looked up on each call.
	 */
	UnstructuredDataService uds() {
		return Execution.context().getUDS();
	}

	public IMLExpression transform(IMLExpression q, Language language)
			throws IndexException {
		return transform(q, language, null);
	}

	/**
	 * A null index leaves collection id 0. rehash runs only on a non-null result, and null comes
	 * back when the whole query normalizes away.
	 */
	public IMLExpression transform(IMLExpression q, Language language,
			Index index) throws IndexException {
		IMLNormalizationContext context = new IMLNormalizationContext(index);
		IMLExpression e = normalize(q, context);
		if (e != null) {
			e.rehash();
			return e;
		}
		return e;
	}

	IMLExpression normalize(IMLExpression e, IMLNormalizationContext context) {
		// Every visited node gets the context's collection id before dispatch, even nodes that are
		// then dropped.
		e.setCollectionID(context.collectionID);
		if (e instanceof IMLCompoundExpression) {
				// REFERENCE, PHRASE, SUBTITLE, TITLE and SECTION distribute over their arguments;
				// DOC and SENTENCE normalize their arguments without wrapping them.
				switch (e.getType()) {
				case IMLExpressionType.REFERENCE:
				case IMLExpressionType.PHRASE:
				case IMLExpressionType.SUBTITLE:
				case IMLExpressionType.TITLE:
				case IMLExpressionType.SECTION:
					return macroexpandIntersectionMacro(
							(IMLCompoundExpression) e, context);
				case IMLExpressionType.DOC:
				case IMLExpressionType.SENTENCE:
					return macroexpandIntersectionMacroNoDistribute(
							(IMLCompoundExpression) e, context);
				case IMLExpressionType.NEAR:
					return normalize((IMLNear) e, context);
				case IMLExpressionType.WITHOUT:
					return normalize((IMLWithout) e, context);
				case IMLExpressionType.NOT:
					return normalize((IMLNot) e, context);
				case IMLExpressionType.NO_OVERLAP:
					return normalize((IMLNoOverlap) e, context);
				case IMLExpressionType.ATTRIBUTE:
					return normalize((IMLAttribute) e, context);
				case IMLExpressionType.FACET:
					return normalize((IMLFacet) e, context);
				default:
					return normalize((IMLCompoundExpression) e, context);
				}
		} else {
			// Leaf types with no case here come back unchanged and are never checked against the
			// index.
			switch (e.getType()) {
			case IMLExpressionType.WORDFORM:
				return normalize((IMLWordForm) e, context);
			case IMLExpressionType.STEM:
				return normalize((IMLStem) e, context);
			case IMLExpressionType.SYNSET:
				return normalize((IMLSynSet) e, context);
			case IMLExpressionType.OPENCLASS:
				return normalize((IMLOpenClass) e, context);
			case IMLExpressionType.LABEL:
				return normalize((IMLLabel) e, context);
			case IMLExpressionType.WILDCARD:
				return normalize((IMLWildCard) e, context);
			case IMLExpressionType.ENUMERATION:
				return normalize((IMLEnumeration) e, context);
			case IMLExpressionType.VIL:
				return normalize((IMLVil) e, context);
			default:
				return e;
			}
		}
	}

	/**
	 * An open class is dropped only when the lookup succeeds and finds no entry for its synset
	 * value. It is kept if elision is suppressed or a lookup throws.
	 */
	IMLExpression normalize(IMLOpenClass oc, IMLNormalizationContext context) {
		IMLSynSet synset = oc.getSynSet();
		try {
			String val = synset.getValue();
			if (context.suppressTokenElision) {
				return oc;
			}
			if (!uds().existsOpenClassEntry(val,
					context.collectionID)) {
				return null;
			}
			return oc;
		} catch (UnstructuredDataException e) {
			return oc;
		} catch (MatchException e) {
			return oc;
		}
	}

	IMLExpression normalize(IMLWildCard wc, IMLNormalizationContext context) {
		return wc;
	}

	/*
	 * Expand a VIL into normalized form
	 */
	IMLExpression normalize(IMLVil vil, IMLNormalizationContext context) {
			// The VIL is replaced by its expansion, which takes the VIL's variable and is
			// normalized again. A failed expansion is logged and the VIL dropped.
			try {
				IMLExpression expansion = vil.expandVIL();
				if (vil.hasVariable())
					expansion.setVar(vil.getVariable());
				return normalize(expansion, context);
			} catch (MatchException e) {
				Execution.context().log().event(
	                    0, "INDEX_IML_NORMALIZER_VIL_ERROR",
	                    e, vil);
				return null;
			}
	}

	/**
	 * Every argument is cast to a wordform, throwing ClassCastException otherwise. One missing
	 * token drops the whole attribute, and a lookup error keeps it. suppressTokenElision is not
	 * consulted here.
	 */
	IMLExpression normalize(IMLAttribute attr, IMLNormalizationContext context) {
		try {
			int namespaceId = context.namespaceId();
			
				for (Iterator i = attr.getSubExpressions().iterator(); i
						.hasNext();) {
					IMLWordForm w = (IMLWordForm) i.next();
					if (!uds().existsTokenEntry(w.getValueId(),
							context.collectionID, namespaceId))
						return null;
				}
		} catch (UnstructuredDataException e) {
			return attr;
		}
		return attr;
	}

	/*
	 * Splits a multi-valued facet into an overlap of single-valued facets.
	 */
	IMLExpression normalize(IMLFacet facet, IMLNormalizationContext context) {
		// One value is returned as is. Values a and b become overlap(facet a, facet b), and the
		// facet's variable moves to the overlap.
		List subExpressions = facet.getSubExpressions();
		if (subExpressions.size() == 1)
			return facet;
		ArrayList newArgs = new ArrayList();
		try {
			for (Iterator i = subExpressions.iterator(); i.hasNext();) {
				IMLWordForm w = (IMLWordForm) i.next();
				newArgs.add(new IMLFacet(w.getValue()));
			}
		} catch (MatchException me) {
			Execution.context().log().event(2, "DEBUG_MESSAGE",
	                		"Unhandled, ignored " + Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(me));
		}
		IMLOverlap overlap = new IMLOverlap(newArgs);
		overlap.setCollectionID(context.collectionID);
		if (facet.hasVariable())
			overlap.setVar(facet.getVariable());
		return overlap;
	}

	IMLExpression normalize(IMLWordForm word, IMLNormalizationContext context) {
		// The lowercase id is the one checked, so case variants share one existence test.
		int tokenId = word.getLowerCaseId();
		if (elideWordform(tokenId, context))
			return null;
		return word;
	}

	/**
	 * Returns null when the stem has no entry in the current section's namespace id. Suppressed
	 * elision or a lookup error keeps it.
	 */
	IMLExpression normalize(IMLStem stem, IMLNormalizationContext context) {
		IMLExpression expression = null;
		try {
			int stemId = stem.getValueId();
			if (context.suppressTokenElision)
				expression = stem;
			else {
				if (uds().existsStemEntry(
						stemId, context.collectionID, context.namespaceId()))
					expression = stem;
			}
		} catch (UnstructuredDataException e) {
			expression = stem;
		}
		return expression;
	}

	/**
	 * Same rule as stems, applied to the concept's value id.
	 */
	IMLExpression normalize(IMLSynSet concept, IMLNormalizationContext context) {
		try {
			int tokenId = concept.getValueId();
			if (context.suppressTokenElision)
				return concept;
			else {
				if (!uds().existsConceptEntry(
						tokenId, context.collectionID, context.namespaceId()))
					return null;
			}
		} catch (UnstructuredDataException e) {
			return concept;
		}
		return concept;
	}

	IMLExpression normalize(IMLLabel label, IMLNormalizationContext context) {
		return label;
	}

	IMLExpression normalize(IMLEnumeration imlEnumeration,
			IMLNormalizationContext context) {
		// If the inner expression vanishes, an enumeration with a minimum above zero cannot match
		// and is dropped. One allowing zero occurrences keeps its original inner expression.
		IMLExpression sub = imlEnumeration.getExpression();
		IMLExpression expansion = normalize(sub, context);
		if (expansion == null) {
			if (imlEnumeration.getMinOccurences() > 0) {
				return null;
			}
		}
		if ((expansion != sub) && (expansion != null)) {
			imlEnumeration.setExpression(expansion);
		}
		return imlEnumeration;
	}

	/**
	 * A missing required side drops the whole NOT. A missing disallowed side leaves only the
	 * required side, which takes the NOT's variable. Otherwise both normalized sides are written
	 * back into positions 0 and 1.
	 */
	IMLExpression normalize(IMLNot e, IMLNormalizationContext context) {
		IMLExpression required = normalize(e.getRequiredExpression(), context);
		if (required == null)
			return null;
		IMLExpression result = null;
		IMLExpression rejected = normalize(e
				.getDisallowedExpression(), context);
		if (rejected == null) {
			result = required;
			if (e.hasVariable())
				result.setVar(e.getVariable());
		} else {
			List subexprs = e.getSubExpressions();
			subexprs.set(0, required);
			subexprs.set(1, rejected);
			result = e;
		}
		return result;
	}

	IMLExpression normalize(IMLWithout e, IMLNormalizationContext context) {
		List subexprs = e.getSubExpressions();
		for (ListIterator i = subexprs.listIterator(); i.hasNext();) {
			IMLExpression sub = (IMLExpression) i.next();
			IMLExpression expansion = normalize(sub, context);
			if (expansion == null) {
				// Losing the first argument drops the whole expression; a later argument that
				// vanishes is removed from the list.
				if (i.previousIndex() == 0)
					return null;
				i.remove();
				continue;
			}
			if (sub != expansion) {
				i.set(expansion);
			}
		}
		return e;
	}

	/**
	 * Same reduction as NOT, applied to the required and disallowed sides.
	 */
	IMLExpression normalize(IMLNoOverlap e, IMLNormalizationContext context) {
		IMLExpression required = normalize(e.getRequiredExpression(), context);
		if (required == null)
			return null;
		IMLExpression result = null;
		IMLExpression rejected = normalize(e
				.getDisallowedExpression(), context);
		if (rejected == null) {
			result = required;
			if (e.hasVariable())
				result.setVar(e.getVariable());
		} else {
			List subexprs = e.getSubExpressions();
			subexprs.set(0, required);
			subexprs.set(1, rejected);
			result = e;
		}
		return result;
	}

	/**
	 * A vanished argument does not drop the NEAR. The loop stops at the first null and the
	 * argument list is emptied, so the NEAR comes back with no arguments.
	 */
	IMLExpression normalize(IMLNear e, IMLNormalizationContext context) {
		List subexprs = e.getSubExpressions();
		boolean ok = true;
		for (ListIterator i = subexprs.listIterator(); i.hasNext();) {
			IMLExpression sub = (IMLExpression) i.next();
			IMLExpression expansion = normalize(sub, context);
			if (expansion == null) {
				ok = false;
				break;
			}
			if (sub != expansion) {
				i.set(expansion);
			}
		}
		if (!ok) {
			subexprs.clear();
		}
		return e;
	}

	IMLExpression normalize(IMLCompoundExpression e,
			IMLNormalizationContext context) {
		List subexprs = e.getSubExpressions();
		ListIterator i = subexprs.listIterator();
		// The original count lets BEFORE and OVERLAP detect a removed argument. For example, three
		// arguments with one dropped give 2 < 3 and a null result.
		int argCount = subexprs.size();
		while (i.hasNext()) {
			IMLExpression sub = (IMLExpression) i.next();
			IMLExpression expansion = normalize(sub, context);
			if (expansion == null) {
				i.remove();
				continue;
			}
			if (sub != expansion) {
				i.set(expansion);
			}
		}
		// An operator whose arguments all vanished is dropped.
		if (subexprs.size() == 0)
			return null;
		// NOT, OR, WITHOUT and NO_OVERLAP collapse to their one remaining argument, which takes
		// the variable. An IS left with one argument is dropped.
		switch (e.getType()) {
		case IMLExpressionType.BEFORE:
		case IMLExpressionType.OVERLAP:
			if (subexprs.size() < argCount)
				return null;
			break;
		case IMLExpressionType.NOT:
		case IMLExpressionType.OR:
		case IMLExpressionType.WITHOUT:
		case IMLExpressionType.NO_OVERLAP:
			if (subexprs.size() == 1) {
				IMLExpression e2 = (IMLExpression) subexprs.get(0);
				if (e.hasVariable())
					e2.setVar(e.getVariable());
				return e2;
			}
			break;
		case IMLExpressionType.IS:
			if (subexprs.size() == 1)
				return null;
			break;
		}
		return e;
	}

	IMLExpression macroexpandIntersectionMacro(IMLCompoundExpression e,
			IMLNormalizationContext context) {
		// The saved section is restored in finally, so siblings outside this macro see the outer
		// namespace again, even after an early null return.
		int savedSection = context.getCurrentSection();
		try {
			context.setCurrentSection(e);
			List subs = e.getSubExpressions();
			List expandedSubs = new ArrayList(subs.size());
			ListIterator i = subs.listIterator();
			while (i.hasNext()) {
				IMLExpression sub = (IMLExpression) i.next();
				if (sub instanceof IMLCompoundExpression) {
					IMLCompoundExpression compoundSub = (IMLCompoundExpression) sub;
					// A child with the same operator is flattened, and its arguments are
					// normalized and wrapped one by one. So phrase(a, phrase(b, c)) yields
					// is(phrase(a), phrase(b), phrase(c)).
					if (compoundSub.getOperator().equals(e.getOperator())) {
						List subsToInsert = compoundSub.getSubExpressions();
						for (int n = 0; n < subsToInsert.size(); n++) {
							IMLExpression subsub = (IMLExpression) subsToInsert
									.get(n);
							subsub = normalize(subsub, context);
							if (subsub == null)
								return null;
							expandedSubs.add(expand(e.getType(), subsub,
									context));
						}
						continue;
					}
				}
				sub = normalize(sub, context);
				if (sub == null)
					return null;
				expandedSubs.add(expand(e.getType(), sub, context));
			}
			// Any dropped argument makes the intersection fail, including one inside a
			// flattened child.
			if (expandedSubs.size() < subs.size())
				return null;
			if (expandedSubs.size() == 0)
				return null;
			if (expandedSubs.size() == 1) { // Don't make an Intersection;
				// just pass down the expression
				IMLExpression e2 = (IMLExpression) expandedSubs.get(0);
				if (e.hasVariable())
					e2.setVar(e.getVariable());
				return e2;
			}
			// Two or more arguments become an IS of the wrapped arguments, for example title(a, b)
			// gives is(title(a), title(b)).
			IMLExpression is = new IMLIs(expandedSubs);
			is.setCollectionID(context.collectionID);
			if (e.hasVariable())
				is.setVar(e.getVariable());
			return is;
		} finally {
			context.setCurrentSection(savedSection);
		}
	}

	IMLExpression macroexpandIntersectionMacroNoDistribute(
			IMLCompoundExpression e, IMLNormalizationContext context) {
		int savedSection = context.getCurrentSection();
		try {
			// Arguments are normalized in place and stay unwrapped; any argument that vanishes
			// drops the whole expression.
			context.setCurrentSection(e);
			List subs = e.getSubExpressions();
			ListIterator i = subs.listIterator();
			int currentIndex = 0;
			while (i.hasNext()) {
				IMLExpression sub = (IMLExpression) i.next();
				if (sub instanceof IMLCompoundExpression) {
				}
				sub = normalize(sub, context);
				if (sub == null) {
					return null;
				}
				// set is not a structural change, so the list iterator stays valid.
				subs.set(currentIndex, sub);
				currentIndex++;
			}
			return e;
		} finally {
			context.setCurrentSection(savedSection);
		}
	}

	private boolean isIntersectionMacro(IMLExpression expr) {
		switch (expr.getType()) {
		case IMLExpressionType.DOC:
		case IMLExpressionType.REFERENCE:
		case IMLExpressionType.PHRASE:
		case IMLExpressionType.SENTENCE:
		case IMLExpressionType.SUBTITLE:
		case IMLExpressionType.TITLE:
		case IMLExpressionType.SECTION:
			return true;
		default:
			return false;
		}
	}

	/**
	 * DOC, REFERENCE and TITLE form one family, so an argument from that family is not wrapped by
	 * another member of it.
	 */
	private boolean isDocMacroType(int type) {
		switch (type) {
		case IMLExpressionType.DOC:
		case IMLExpressionType.REFERENCE:
		case IMLExpressionType.TITLE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Wraps expr in a one-argument operator of macroType and stamps the collection id. expr is
	 * left unwrapped if it already has that type, if both are in the doc family, or if macroType
	 * is unknown.
	 */
	private IMLExpression expand(int macroType, IMLExpression expr,
			IMLNormalizationContext context) {
		if (expr.getType() == macroType)
			return expr;
		if (isDocMacroType(macroType) && isDocMacroType(expr.getType()))
			return expr;
		List expansionArgs = new ArrayList(1);
		expansionArgs.add(expr);
		IMLCompoundExpression expansion = null;
		switch (macroType) {
		case IMLExpressionType.DOC:
			expansion = new IMLDoc(expansionArgs);
			break;
		case IMLExpressionType.REFERENCE:
			expansion = new IMLReference(expansionArgs);
			break;
		case IMLExpressionType.PHRASE:
			expansion = new IMLPhrase(expansionArgs);
			break;
		case IMLExpressionType.SENTENCE:
			expansion = new IMLSent(expansionArgs);
			break;
		case IMLExpressionType.SUBTITLE:
			expansion = new IMLSubtitle(expansionArgs);
			break;
		case IMLExpressionType.TITLE:
			expansion = new IMLTitle(expansionArgs);
			break;
		case IMLExpressionType.SECTION:
			expansion = new IMLSection(expansionArgs);
			break;
		default:
			return expr;
		}
		expansion.setCollectionID(context.collectionID);
		return expansion;
	}

	// Returns false if all tokens in this wordform exist; true if any tokens do
	// not.
	private boolean elideWordform(int wordform, IMLNormalizationContext context) {
		// Suppressed elision and lookup errors both keep the wordform.
		try {
			if (context.suppressTokenElision)
				return false;
			else
				return !uds().existsTokenEntry(wordform,
						context.collectionID, context.namespaceId());
		} catch (UnstructuredDataException e) {
			return false;
		}
	}
}
