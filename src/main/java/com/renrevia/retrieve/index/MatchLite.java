package com.renrevia.retrieve.index;

import com.renrevia.infra.Execution;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.cache.ByteCacheReferenceCountedValue;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TLongArrayList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of documents, each with a sorted set of token ranges: the value of an IML expression
 * evaluated against the index. Documents are walked by position: the first is at 0 when the match
 * is not empty, and getNextPos gives -1 after the last one; document ids ascend.
 * <p>
 * The set operations combine matches document by document with the range operations of
 * {@link RangeSetLite}; their results are {@link ComputedMatchLite}s. A match carries a suppress
 * (mandatory) flag: an empty mandatory match makes an intersection empty, an optional one (see
 * EMPTY_OPTIONAL) may be skipped in a sequence.
 */
public abstract class MatchLite implements Serializable, Cloneable, ByteCacheReferenceCountedValue
{
	private static final long serialVersionUID = 8100L;

	public static final MatchType COMPUTED = MatchType.add("Computed");
	public static final MatchType TOKEN_ENTRY = MatchType.add("TokenEntry");
	public static final MatchType RANGE_ENTRY = MatchType.add("RangeEntry");

	/** Number of holders (caches) of this match; only the first one is charged its bytes. */
	protected transient int referenceCount = 0;

	/** When set, the ranges of a document do not matter, only that it matches. */
	protected boolean fullDocMatch = false;

	public Object clone()
	{
		try
		{
			// Object.clone copies fields shallowly: range data is shared with the original, and
			// referenceCount is copied too.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Not expected: the class implements Cloneable.
			throw new InternalError(e.getMessage());
		}
	}

	public abstract String toString(String prefix);

	public abstract long getIndexByteCount();

	public abstract long getByteCount();

	public abstract long addReference();

	public abstract long removeReference();

	public abstract TIntObjectHashMap decompile();

	public abstract int getDocumentCount();

	public abstract RangeSetLite getRangeSet(int pos);

	public abstract RangeSetLite getRangeSet(int pos, TokensLite tokenTarget, RangesLite rangeTarget);

	public abstract int getDocId(int pos);

	public abstract int getNextPos(int pos);

	public abstract int getRangeCount(int pos);

	public abstract int getRangeStart(int pos, int r);

	public abstract int getRangeStop(int pos, int r);

	public abstract MatchType getMatchType();

	public abstract TIntArrayList getDocIds();

	public abstract int getRangeCountByDocId(int docid);

	public String toString()
	{
		return toString("");
	}

	/**
	 * Position of the first document, or -1 when there is none.
	 */
	public int getStartPos()
	{
		return isEmpty() ? -1 : 0;
	}

	public boolean isEmpty()
	{
		// A negative count also counts as empty.
		return getDocumentCount() <= 0;
	}

	/** Mandatory unless a subclass says otherwise. */
	public boolean getSuppress()
	{
		return true;
	}

	public ScopeType getScopeType()
	{
		return ScopeType.RAW;
	}

	public boolean isFullDocMatch()
	{
		return fullDocMatch;
	}

	public void setFullDocMatch(boolean fullDocMatch)
	{
		this.fullDocMatch = fullDocMatch;
	}

	public boolean isReferenced()
	{
		return referenceCount > 0;
	}

	public int getReferenceCount()
	{
		return referenceCount;
	}

	public void resetReferenceCount()
	{
		referenceCount = 0;
	}

	/**
	 * Ids of the documents of this match.
	 */
	public TIntHashSet getDocumentSet()
	{
		TIntHashSet set = new TIntHashSet();
		if (isEmpty())
			return set;
		// Positions run from getStartPos until getNextPos gives -1; any negative position ends the
		// walk.
		for (int pos = getStartPos(); pos >= 0; pos = getNextPos(pos))
			set.add(getDocId(pos));
		return set;
	}

	/**
	 * Position of a document in this match, or -1.
	 */
	public int findDocPos(int docId)
	{
		if (isEmpty())
			return -1;
		for (int pos = getStartPos(); pos >= 0; pos = getNextPos(pos))
		{
			int id = getDocId(pos);
			if (id == docId)
				return pos;
			// Ids ascend, so passing a larger id means the document is absent.
			if (id > docId)
				return -1;
		}
		return -1;
	}

	/**
	 * The ranges of a document, or null when the match does not hold it.
	 */
	public RangeSetLite getRangeSetByDocument(int docId)
	{
		int pos = findDocPos(docId);
		return pos < 0 ? null : rangesAt(this, pos);
	}

	/**
	 * Number of ranges (offsets) over all documents.
	 */
	public int getOffsetCount()
	{
		int count = 0;
		for (int pos = getStartPos(); pos >= 0; pos = getNextPos(pos))
			count += Math.max(getRangeCount(pos), 0);
		return count;
	}

	public static MatchLite compile(TIntObjectHashMap docMap)
	{
		return ComputedMatchLite.compile(docMap);
	}

	// ------------------------------------------------------------------
	// instance operations
	// ------------------------------------------------------------------

	/**
	 * Where ranges of this match and of the other one overlap (the overlapping parts), in the
	 * documents both have.
	 */
	public MatchLite overlap(MatchLite other)
	{
		List l = new ArrayList(2);
		l.add(this);
		l.add(other);
		return overlap(l);
	}

	/**
	 * The documents of this match and the other one, with the union of their ranges.
	 */
	public MatchLite union(MatchLite other)
	{
		List l = new ArrayList(2);
		l.add(this);
		l.add(other);
		return union(l);
	}

	/**
	 * The ranges of this match that are not ranges of the other one.
	 */
	public MatchLite subtract(MatchLite other)
	{
		List l = new ArrayList(2);
		l.add(this);
		l.add(other);
		return subtract(l);
	}

	/**
	 * The ranges of this match that overlap no range of the other one; documents the other lacks
	 * keep all their ranges.
	 */
	public MatchLite noOverlap(MatchLite other)
	{
		// The result keeps this match's scope type and suppress flag.
		ComputedMatchLite result = new ComputedMatchLite(getScopeType(), getSuppress());
		if (isEmpty())
			return result;
		TIntIntHashMap others = docPositions(other);
		for (int pos = getStartPos(); pos >= 0; pos = getNextPos(pos))
		{
			int doc = getDocId(pos);
			RangeSetLite left = rangesAt(this, pos);
			// docPositions stores position + 1, so an absent document (0) becomes -1.
			int opos = others.get(doc) - 1;
			if (opos < 0)
				result.addDocument(doc, left);
			else
				result.addDocument(doc, copy(left.noOverlap(rangesAt(other, opos), new ComputedRangesLite())));
		}
		return result;
	}

	/**
	 * Chains of min to max adjacent ranges of this match, each as one range.
	 */
	public MatchLite enumerate(int min, int max)
	{
		// Mandatory only when min > 0; with min 0 the enumeration may yield nothing, so it is
		// optional.
		ComputedMatchLite result = new ComputedMatchLite(getScopeType(), min > 0);
		if (isEmpty())
			return result;
		for (int pos = getStartPos(); pos >= 0; pos = getNextPos(pos))
			result.addDocument(getDocId(pos), copy(rangesAt(this, pos).enumerate(min, max, new ComputedRangesLite())));
		return result;
	}

	/**
	 * The ranges of this match (blocks such as titles or sections) that contain a range of the
	 * argument, in the documents both have.
	 */
	public MatchLite blur(MatchLite argument, ScopeType type)
	{
		return blur(argument, type, false);
	}

	/**
	 * As blur(argument, type); with overlap set, each argument range is widened to the shortest
	 * block that starts at or before it and covers its stop.
	 */
	public MatchLite blur(MatchLite argument, ScopeType type, boolean overlap)
	{
		// Always mandatory and of the given scope type, unlike noOverlap, which keeps this match's
		// scope.
		ComputedMatchLite result = new ComputedMatchLite(type, true);
		// A null or empty argument gives an empty result: no block can contain any range.
		if (argument == null || isEmpty() || argument.isEmpty())
			return result;
		TIntIntHashMap arguments = docPositions(argument);
		for (int pos = getStartPos(); pos >= 0; pos = getNextPos(pos))
		{
			int doc = getDocId(pos);
			int apos = arguments.get(doc) - 1;
			if (apos < 0)
				continue;
			RangeSetLite blocks = rangesAt(this, pos);
			RangeSetLite args = rangesAt(argument, apos);
			RangeSetLite r = overlap ? blocks.blurWithOverlap(args, new ComputedRangesLite(), new TLongArrayList())
					: blocks.blur(args, new ComputedRangesLite());
			result.addDocument(doc, copy(r));
		}
		return result;
	}

	/**
	 * Number of overlaps between the ranges of this match and those of another, counting at most
	 * maxCountPerRange per document.
	 */
	public int nonSymetricOverlapCount(MatchLite with, int maxCountPerRange)
	{
		int count = 0;
		if (with == null || isEmpty())
			return 0;
		TIntIntHashMap withs = docPositions(with);
		for (int pos = getStartPos(); pos >= 0; pos = getNextPos(pos))
		{
			int wpos = withs.get(getDocId(pos)) - 1;
			if (wpos >= 0)
				count += rangesAt(this, pos).nonSymetricOverlapCount(rangesAt(with, wpos), maxCountPerRange);
		}
		return count;
	}

	// ------------------------------------------------------------------
	// set operations over lists of matches
	// ------------------------------------------------------------------

	/** Operation applied to the range sets one document has in the argument matches. */
	private interface DocOperation
	{
		/**
		 * @param doc  the document id
		 * @param rsets  one range set per argument (EMPTY where the argument lacks the document)
		 * @return the document's ranges in the result, or null to leave it out
		 */
		RangeSetLite apply(int doc, List rsets);
	}

	/** Documents in every argument. */
	private static final int ALL = 0;
	/** Documents in any argument. */
	private static final int ANY = 1;
	/** Documents of the first argument. */
	private static final int FIRST = 2;

	/**
	 * Merge walk in ascending document id order: each step takes the smallest current id, gathers
	 * each argument's ranges for it (EMPTY where absent) and advances the arguments that had it.
	 * docs chooses which ids count; op makes the result's ranges. Results are always mandatory
	 * with RAW scope.
	 */
	private static MatchLite combine(List matches, int docs, DocOperation op)
	{
		ComputedMatchLite result = new ComputedMatchLite(ScopeType.RAW, true);
		List args = new ArrayList();
		if (matches != null)
		{
			for (int i = 0; i < matches.size(); i++)
			{
				Object o = matches.get(i);
				// A null or non-match entry counts as an empty mandatory match: it empties ALL and
				// FIRST (when first) and adds nothing to ANY.
				args.add(o instanceof MatchLite ? o : ComputedMatchLite.EMPTY_MANDATORY);
			}
		}
		int n = args.size();
		if (n == 0)
			return result;
		int[] pos = new int[n];
		for (int i = 0; i < n; i++)
		{
			MatchLite m = (MatchLite) args.get(i);
			pos[i] = m.getStartPos();
			// Under ALL, one empty argument gives an empty result without walking.
			if (docs == ALL && pos[i] < 0)
				return result;
		}
		if (docs == FIRST && pos[0] < 0)
			return result;
		while (true)
		{
			if (docs == ALL)
			{
				// once one argument has no documents left, no document is in all of them
				for (int i = 0; i < n; i++)
					if (pos[i] < 0)
						return result;
			}
			// the next document: the smallest current id (of the first argument for FIRST)
			int doc = Integer.MAX_VALUE;
			boolean any = false;
			for (int i = 0; i < n; i++)
			{
				// Under FIRST only the first argument picks documents; the others only supply
				// ranges.
				if (docs == FIRST && i > 0)
					break;
				if (pos[i] >= 0)
				{
					int id = ((MatchLite) args.get(i)).getDocId(pos[i]);
					// any marks the first candidate, so a document id of Integer.MAX_VALUE is
					// still found.
					if (!any || id < doc)
						doc = id;
					any = true;
				}
			}
			if (!any)
				break;
			List rsets = new ArrayList(n);
			int present = 0;
			for (int i = 0; i < n; i++)
			{
				MatchLite m = (MatchLite) args.get(i);
				// Only non-first arguments under FIRST can lag behind doc; their smaller ids are
				// not in the first argument and are passed over.
				while (pos[i] >= 0 && m.getDocId(pos[i]) < doc)
					pos[i] = m.getNextPos(pos[i]);
				if (pos[i] >= 0 && m.getDocId(pos[i]) == doc)
				{
					rsets.add(rangesAt(m, pos[i]));
					present++;
					// Moving past doc here visits each document once.
					pos[i] = m.getNextPos(pos[i]);
				}
				else
				{
					rsets.add(ComputedRangesLite.EMPTY);
				}
			}
			// Under ALL a document some argument lacks is dropped; positions have already moved
			// past it, so the walk goes on.
			if (docs == ALL && present < n)
				continue;
			RangeSetLite r = op.apply(doc, rsets);
			// Stored through copy, so the result does not hold the target sets op wrote into.
			if (r != null)
				result.addDocument(doc, copy(r));
		}
		return result;
	}

	private static ComputedRangesLite[] targets(int n)
	{
		// Always at least one target, even for an empty rsets; each is a new set per call.
		ComputedRangesLite[] targets = new ComputedRangesLite[Math.max(n, 1)];
		for (int i = 0; i < targets.length; i++)
			targets[i] = new ComputedRangesLite();
		return targets;
	}

	/**
	 * OR: every document of any match, with the union of its ranges.
	 */
	public static MatchLite union(List matches)
	{
		return combine(matches, ANY, new DocOperation() {
			public RangeSetLite apply(int doc, List rsets)
			{
				return RangeSetLite.union(rsets, targets(rsets.size()));
			}
		});
	}

	/**
	 * IS: the ranges that are ranges of every match, in the documents all have.
	 */
	public static MatchLite intersect(List matches)
	{
		return combine(matches, ALL, new DocOperation() {
			public RangeSetLite apply(int doc, List rsets)
			{
				return RangeSetLite.intersect(rsets, targets(rsets.size()));
			}
		});
	}

	/**
	 * OVERLAP: the parts where ranges of all the matches overlap, in the documents all have.
	 */
	public static MatchLite overlap(List matches)
	{
		return combine(matches, ALL, new DocOperation() {
			public RangeSetLite apply(int doc, List rsets)
			{
				return RangeSetLite.overlap(rsets, targets(rsets.size()));
			}
		});
	}

	/**
	 * WITHOUT: the ranges of the first match that contain no range of the others.
	 */
	public static MatchLite without(List matches)
	{
		return combine(matches, FIRST, new DocOperation() {
			public RangeSetLite apply(int doc, List rsets)
			{
				return RangeSetLite.without(rsets, targets(rsets.size()));
			}
		});
	}

	/**
	 * ISNT: the ranges of the first match that are not ranges of the others.
	 */
	public static MatchLite subtract(List matches)
	{
		return combine(matches, FIRST, new DocOperation() {
			public RangeSetLite apply(int doc, List rsets)
			{
				return RangeSetLite.subtract(rsets, targets(rsets.size()));
			}
		});
	}

	/**
	 * NEAR_n: ranges of the matches lying within n words of each other, in the documents all
	 * have.
	 */
	public static MatchLite within(List matches, final int n)
	{
		return combine(matches, ALL, new DocOperation() {
			public RangeSetLite apply(int doc, List rsets)
			{
				// Folds left: ranges of the first within n of the second, then of the third, and
				// so on, stopping once nothing is left.
				RangeSetLite result = (RangeSetLite) rsets.get(0);
				for (int i = 1; i < rsets.size() && !result.isEmpty(); i++)
					result = copy(result.within((RangeSetLite) rsets.get(i), n, new ComputedRangesLite()));
				return result;
			}
		});
	}

	/**
	 * DOC(...): the documents that all matches have, each blurred to one range over the whole
	 * document (0 to its length - 1, as the evaluator's motionBlur).
	 */
	public static MatchLite doc_blur_intersect_parallel(List matches)
	{
		// Looked up once when the operation is built, not per document.
		final UnstructuredDataService uds = Execution.context().getUDS();
		return combine(matches, ALL, new DocOperation() {
			public RangeSetLite apply(int doc, List rsets)
			{
				ComputedRangesLite whole = new ComputedRangesLite();
				// A document of length 10 gives the single range 0 to 9; the argument ranges are
				// not used.
				whole.append(0, uds.getDocumentLength(doc) - 1);
				return whole;
			}
		});
	}

	/**
	 * SENT(...): the sentences holding a range of every match.
	 */
	public static MatchLite sentence_blur_intersect_parallel(List matches)
	{
		return combine(matches, ALL, new DocOperation() {
			public RangeSetLite apply(int doc, List rsets)
			{
				return RangeSetLite.sentence_blur_intersect(doc, rsets, targets(rsets.size()));
			}
		});
	}

	/**
	 * Juxtaposition: the ranges formed by adjacent ranges of the matches in order. Wildcards
	 * (WORD, *, +) stand for gaps; optional matches (suppress off) may be skipped. The document
	 * length bounds a trailing wildcard.
	 */
	public static MatchLite sequential(List matches, final UnstructuredDataService uds)
	{
		final int n = matches == null ? 0 : matches.size();
		ComputedMatchLite empty = new ComputedMatchLite(ScopeType.RAW, true);
		if (n == 0)
			return empty;
		// Per position: mandatory holds 1 or 0, wildcards the wildcard or null; the other matches
		// split into required and optional lists that pick candidate documents.
		final TIntArrayList mandatory = new TIntArrayList(n);
		final List wildcards = new ArrayList(n);
		List required = new ArrayList();
		List optional = new ArrayList();
		for (int i = 0; i < n; i++)
		{
			MatchLite m = (MatchLite) matches.get(i);
			boolean isWild = m instanceof WildCardMatchLite;
			// Wildcards are mandatory; a null entry is optional and, having no positions, gives
			// EMPTY in every document.
			boolean isMandatory = m != null && (isWild || m.getSuppress());
			mandatory.add(isMandatory ? 1 : 0);
			wildcards.add(isWild ? m : null);
			if (!isWild)
			{
				if (isMandatory)
					required.add(m == null ? ComputedMatchLite.EMPTY_MANDATORY : m);
				else
					optional.add(m);
			}
		}
		final List all = matches;
		final TIntIntHashMap[] positions = new TIntIntHashMap[n];
		for (int i = 0; i < n; i++)
			positions[i] = wildcards.get(i) == null ? docPositions((MatchLite) matches.get(i)) : null;
		DocOperation op = new DocOperation() {
			// The sets gathered by combine come only from the candidate matches, so they are
			// replaced by one set per original match, in order, wildcards included.
			public RangeSetLite apply(int doc, List ignored)
			{
				List rsets = new ArrayList(n);
				for (int i = 0; i < n; i++)
				{
					Object w = wildcards.get(i);
					if (w != null)
					{
						rsets.add(w);
						continue;
					}
					MatchLite m = (MatchLite) all.get(i);
					int p = positions[i].get(doc) - 1;
					rsets.add(p < 0 ? ComputedRangesLite.EMPTY : rangesAt(m, p));
				}
				// With no service, or when the length lookup throws, the length is unbounded
				// (Integer.MAX_VALUE).
				int docLen = Integer.MAX_VALUE;
				if (uds != null)
				{
					try
					{
						docLen = uds.getDocumentLength(doc);
					}
					catch (Exception e)
					{
						docLen = Integer.MAX_VALUE;
					}
				}
				RangeSetLite r = RangeSetLite.sequential(rsets, mandatory, docLen, new ComputedRangesLite());
				// A document where the sequence finds no range is left out.
				return r.isEmpty() ? null : r;
			}
		};
		// the candidate documents are those of every mandatory match, or of any optional one
		if (!required.isEmpty())
			return combine(required, ALL, op);
		if (!optional.isEmpty())
			return combine(optional, ANY, op);
		// Only wildcards: there are no candidate documents, so the result is empty.
		return empty;
	}

	// ------------------------------------------------------------------
	// helpers
	// ------------------------------------------------------------------

	/**
	 * Document id to position + 1 (0: absent) of a match, for lookups while walking another one.
	 */
	static TIntIntHashMap docPositions(MatchLite m)
	{
		// Storing pos + 1 lets the map's 0 for a missing key mean absent; a document at position 0
		// is stored as 1.
		TIntIntHashMap map = new TIntIntHashMap();
		if (m == null)
			return map;
		for (int pos = m.getStartPos(); pos >= 0; pos = m.getNextPos(pos))
			map.put(m.getDocId(pos), pos + 1);
		return map;
	}

	/**
	 * The ranges of the document at pos, read one by one where the match has no range set view.
	 */
	static RangeSetLite rangesAt(MatchLite m, int pos)
	{
		RangeSetLite rs = m.getRangeSet(pos);
		if (rs != null)
			return rs;
		ComputedRangesLite built = new ComputedRangesLite();
		int count = m.getRangeCount(pos);
		for (int r = 0; r < count; r++)
			built.append(m.getRangeStart(pos, r), m.getRangeStop(pos, r));
		return built;
	}

	/**
	 * A copy of a computed range set (targets are reused); other range sets are views of data that
	 * does not change and are kept as they are.
	 */
	static RangeSetLite copy(RangeSetLite rs)
	{
		if (rs == null)
			return null;
		// EMPTY is a shared constant and is returned without copying.
		if (rs instanceof ComputedRangesLite && rs != ComputedRangesLite.EMPTY)
			return new ComputedRangesLite().copyAllFrom(rs);
		return rs;
	}
}
