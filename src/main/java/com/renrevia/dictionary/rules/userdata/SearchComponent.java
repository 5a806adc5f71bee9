package com.renrevia.dictionary.rules.userdata;

import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.util.HashUtil;
import com.renrevia.util.IQEnum;
import com.renrevia.util.Rehashable;
import com.renrevia.util.crypto.MD5;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

import org.apache.commons.lang.SystemUtils;

/**
   A search component is a recognized occurence in the natural language query,
   which is notable (recognized by the rule engine) because it contains information that
   helps the RuleEngine IE extract query items from the query string.
*/
public class SearchComponent implements Serializable, Rehashable {
	private static final long serialVersionUID = 8100L;

	/**
	 * Each search component represents a recognized phrase and have a type to specify
	 * how the recognized phrase will be used in a query.
	 */
	public static class Type extends IQEnum implements Serializable {
		private static final long serialVersionUID = 8100L;
		/** represents a SQL construct */
		public static final Type SQL = add("sql");
		/** represents a search index */
		public static final Type INDEX = add("index");
		/** unspecified SC */
		public static final Type UNSPECIFIED = add("unspecified");

		public static Type add(String name) {
			return (Type)add(Type.class,name);
		}

		public static Type decode( int id ) {
			return (Type)decode(Type.class,id);
		}

		public static Type decode( String name ) {
			return (Type)decode(Type.class,name);
		}
	}


	/**
	 * Importance is used in two ways:
	 * 1. to designate the strength of a rule recognizing a phrase. (required, very important,...
	 * 2. to assign the inferred importance when forming a query (weighting)
	 */
	public static class Importance extends IQEnum implements Serializable {
		private static final long serialVersionUID = 8100L;
		/** these names are looked up by decode(String) and should stay stable */
		public static final Importance TRIVIAL		= add("Trivial",null);
		public static final Importance MINOR			= add("Minor",TRIVIAL);
		public static final Importance IMPORTANT			= add("Important",MINOR);
		public static final Importance VERY_IMPORTANT	= add("Very Important",IMPORTANT);
		public static final Importance REQUIRED		= add("Required", VERY_IMPORTANT);
		public static final Importance UNSPECIFIED	= add("Unspecified",null);
		public static final Importance UNKNOWN	= add("Unknown",null);

		public Importance getPrevious() {
			return previous;
		}
		public void setPrevious(Importance previous) {
			this.previous = previous;
		}

		/**
		 * calculate the max score achieveable
		 * @return
		 */
		public static int maxScore() {
			// REQUIRED has the highest id in the ranked chain, so its top score (100000) bounds
			// every ranked level.
			return REQUIRED.topScore();
		}
		
		/**
		 * return the top score that a level is prepared to accept
		 * the "ranking space" from this level ends at the topScore-1 of
		 * the previous level
		 * @return
		 */
		public int topScore() {
			// Each level owns one decade of scores: TRIVIAL (id 0) tops out at 10, MINOR at 100,
			// up to REQUIRED (id 4) at 100000. UNSPECIFIED and UNKNOWN are added after REQUIRED,
			// so their ids make this 10^6 and 10^7.
			return (int)Math.pow(10,getId()+1);
		}		
		
		/**
		 * given a score, which Importance does this belong to?
		 * @param score
		 * @return
		 */
		public static Importance getImportance(int score) { 
			// Checks run lowest level first, so a score lands in the first level whose top score
			// it does not exceed. For example 150 is above 100 (MINOR) and at most 1000, so it
			// maps to IMPORTANT. Anything above 100000 gives UNKNOWN.
			if (score <= TRIVIAL.topScore()) {
				return TRIVIAL;
			} else if (score <= MINOR.topScore()) {
				return MINOR;
			} else if (score <= IMPORTANT.topScore()) {
				return IMPORTANT;
			} else if (score <= VERY_IMPORTANT.topScore()) {
				return VERY_IMPORTANT;
			} else if (score <= REQUIRED.topScore()) {
				return REQUIRED;
			} else
				return UNKNOWN;
		}

		/**
		 * what is the top score normalized to 0-1
		 * note that this only gives the correct answer if the score is scaled by the max score
		 * of all keywords in the index
		 * that is, doing this on a subset of the entries for an importance level will not work.
		 * @return
		 */
		public double topScoreNormalized(int max) {
			// Dividing by max gives the share of the overall top score, so IMPORTANT with max
			// 100000 gives 0.01.
			return (double)topScore() / (double)max;
		}
		
		
		public int nthScore(int nth) {
			// Entry n of a level scores n below the level's top. For example entry 3 of IMPORTANT
			// scores 997. With more entries than the decade's width, a score falls into the lower
			// level's range.
			return topScore() - (nth);
		}
		
		public double nthScoreNormalized(int nth, int max) {
			return (double)nthScore(nth) / (double)max;
		}
		
		
		Importance previous = null;
		/**
		 * Each level is linked to the next lower one, forming the chain TRIVIAL < MINOR < ... <
		 * REQUIRED. UNSPECIFIED and UNKNOWN have no previous level.
		 */
		private static Importance add(String name, Importance previous) {
			Importance i = (Importance)add(Importance.class,name);
			i.setPrevious(previous);
			return i;
		}
		public static Importance decode( int id ) {
			return (Importance)decode(Importance.class,id);
		}

		public static Importance decode( String name ) {
			return (Importance)decode(Importance.class,name);
		}

		public boolean equalsType(Importance other) {
			return id == other.id;
		}

	}

	/**
	 * valid subtypes
	 * <ul>
	 * <li>SQL_WHERE: search component derived from SQL where
	 * <li>SQL_SELECT: search component derived from SQL select
	 * <li>SQL_TABLE: search component derived from SQL from
	 * <li>SQL_ORDER: search component derived from SQL order by
	 * <li>SQL_LIMIT: search component derived from SQL limit
	 * <li>INDEX_RANKING: search component derived from full-text query ranking
	 * <li>INDEX_STANDARD: search component derived from full-text query condition
	 * <li>UNSPECIFIED: unspecificed
	 * </ul>
	 *
	 */
	public static class SubType extends IQEnum implements Serializable {
		private static final long serialVersionUID = 8100L;
		public static final SubType SQL_WHERE		= add("condition");
		public static final SubType SQL_SELECT		= add("field");
		public static final SubType SQL_BIN_OP		= add("binary operator");
		public static final SubType SQL_TABLE		= add("table");
		public static final SubType SQL_ORDER		= add("order");
		public static final SubType SQL_LIMIT		= add("limit");

		public static final SubType INDEX_RANKING	= add("ranking");
		public static final SubType INDEX_STANDARD	= add("standard");

		public static final SubType UNSPECIFIED		= add("unspecified");

		/**
		 * UNSPECIFIED is valid under both SQL and INDEX.
		 */
		private static final SubType[] SQL_SUBTYPES = { SQL_WHERE, SQL_SELECT, SQL_BIN_OP, SQL_TABLE, SQL_ORDER, SQL_LIMIT, UNSPECIFIED };
		private static final SubType[] INDEX_SUBTYPES = { INDEX_RANKING, INDEX_STANDARD, UNSPECIFIED };

		public static SubType add(String name) {
			return (SubType)add(SubType.class,name);
		}
		public static SubType decode( int id ) {
			return (SubType)decode(SubType.class,id);
		}
		public static SubType decode( String name ) {
			return (SubType)decode(SubType.class,name);
		}

		/**
		 * Any other type, including null or UNSPECIFIED, gets an empty array rather than null.
		 */
		public static SubType[] getSubTypes( Type type ) {
			if (type == Type.SQL)		return SQL_SUBTYPES;
			else if (type == Type.INDEX)	return INDEX_SUBTYPES;
			else return new SubType[0];
		}
	}



	/**
	 * Every setter that changes a field used by equals, rehash or the cache string calls rehash,
	 * so the stored hash and cache stay consistent. collectionID, scoringID, results and the
	 * document count are outside that identity and do not rehash.
	 */
	private Importance importance = Importance.UNSPECIFIED;

	/** the SC entries, or expansions */
	private List entries = new ArrayList(); // String's

	/** cached string representation of the search component, used to avoid recalculating */
	private String cacheString = null;

	/** the type of this SC, sql or index */
	private Type type;
	private SubType subType;
	private String collectionName;
	private int purpose;
	/** start position, zero-indexed, e.g. what word does this SC start at, zero-indexed into the keywords array from analysis */
	private int start = 0;

	/** end position, zero-indexed, e.g. what word does this SC end at, zero-indexed into the keywords array from analysis */
	private int end = 0;

	/** what section (reference SearchField) is this SC associated with*/
	private String section;
	
	/** does the score contibute to the relevancy score (true) or to the document ranking (disregarded in relevancy score) */
	private boolean scoreBooster;
	
	/** does the SC subsume other SearchComponents it covers ? */
	private boolean subsume ;
	
	/** should all matching docs be retained */
	private boolean supplement;
	
	/** the id of the rule that generated this search component */
	private String ruleID="";

	/** the collection ID to search on */
	private int collectionID;

	/** id used by scoring to find the scoring consequences ("scoring data") built off this SearchComponent */
	private int scoringID = -1;

	private static final int MAX_CACHE_STRING_LENGTH = 128;
	/** the q info consequence type when using this SC */
	public static final String CONSEQUENCE_TYPE = "SearchComponent";


	/** Importance **/
	protected static final String IMPORTANCE = "importance";
	/** Search Component Type **/
	protected static final String TYPE = "type";
	/** Search Component SubType **/
	protected static final String SUBTYPE = "subtype";
	/** Collection that this SC applies to **/
	protected static final String COLLECTION = "collection";
	/** Score Booster flag of SC **/
	protected static final String SCORE_BOOSTER = "score_booster";
	/** Subsume flag of the SC **/
	protected static final String SUBSUME = "subsume";
	/** Supplement flag of the SC **/
	protected static final String SUPPLEMENT = "supplement";
	/** section id that the SC works on **/
	protected static final String SECTION = "section";
	/** the entries of the SC **/
	protected static final String ENTRIES = "entries";

	protected static final String PURPOSE = "purpose";
	
	/** no-argument constructor */
	public SearchComponent() {
	}


	/**
	 * The entries list is kept as given, not copied. Later changes made through the caller's
	 * reference bypass rehash.
	 */
	public SearchComponent( String coll_name, String section, Type type, SubType subtype, boolean scores, boolean subsume, boolean supplement, Importance impt, int purp, List entries ) {
		this.collectionName = coll_name;
		this.section = section;
		this.type = type;
		this.subType = subtype;
		this.scoreBooster = scores;
		this.subsume = subsume;
		this.supplement = supplement;
		this.importance = impt;
		this.entries = entries;
		this.purpose = purp;
		rehash();
	}

	/**
	 * create a SearchComponent with start and end positions
	 */
	public SearchComponent(String coll_name, String section, Type type, SubType subtype, boolean scores, boolean subsume, boolean supplement, Importance impt, int purp, List entries, int start, int end, String ruleId) {
		this.collectionName = coll_name;
		this.section = section;
		this.type = type;
		this.subType = subtype;
		this.scoreBooster = scores;
		this.subsume = subsume;
		this.supplement = supplement;
		this.importance = impt;
		this.entries = entries;
		this.purpose = purp;
		this.start = start;
		this.end = end;
		this.ruleID = ruleId;
		rehash();
	}
	
	public String getRuleID() {
		return ruleID;
	}
	
	public String getCollectionName() {
		return collectionName != null ? collectionName : ""; 
	}
	
	public String getSection() {
		return section != null ? section : "";
	}
	
	public boolean getScoreBooster() {
		return scoreBooster;		
	}
	
	public boolean getSubsume() {
		return subsume;
	}
	
	public boolean getSupplement() {
		return supplement;
	}
	
	public int getStartPosition() {
		return start;
	}

	public int getEndPosition() {
		return end;
	}

	public Importance getImportance() {
		return importance;
	}

	public Type getType() {
		return type;
	}

	public SubType getSubType() {
		return subType;
	}

	public int getPurpose() {
		return purpose;
	}

	public void setPurpose( int i ) {
		purpose = i;
		rehash();
	}
	
	public void setRuleID(String i) {
		ruleID = i;
		rehash();
	}

	public void setCollectionName( String name ) {
		collectionName = name;
		rehash();
	}

	/**
	 * sets the collection ID to search on
	 */
	public void setCollectionID( int id ) {
		this.collectionID = id;
	}

	public int getCollectionID() {
		return this.collectionID ;
	}

	/**
	 * get the ID of the scoring data created off this SearchComponent
	 * @return
	 */
	public int getScoringID() {
		return this.scoringID ;
	}

	/**
	 * set the ID assigned to this SearchComponent's scoring data
	 * @param id
	 */
	public void setScoringID(int id) {
		this.scoringID = id ;
	}

	public void setSection( String v ) {
		section = v;
		rehash();
	}
	
	public void setScoreBooster( boolean b ) {
		scoreBooster = b;
		rehash();
	}
	
	public void setSubsume( boolean b ) {
		subsume = b;
		rehash();
	}

	public void setSupplement( boolean b ) {
		supplement = b;
		rehash();
	}

	

	public void setStartPosition( int i ) {
		start = i;
		rehash();
	}

	public void setEndPosition( int i ) {
		end = i;
		rehash();
	}

	public void setImportance( Importance i ) {
		this.importance = i;
		rehash();
	}

	public void setType( Type t ) {
		this.type = t;
		rehash();
	}

	public void setSubType( SubType t ) {
		subType = t;
		rehash();
	}

	/**
	 * The string is built only when the cache is empty, and rehash clears it on every identity
	 * change. The prefix is an MD5 over all non-null entries. The readable part is cut to 128
	 * characters, and entries are appended only while the buffer is at most 128 long.
	 */
	public void recalculateCacheString() {
		if (cacheString == null) {
			StringBuffer sb = new StringBuffer("");
			sb.append( collectionName);
			sb.append(":").append(section);
			sb.append(":").append(type.getId());
			sb.append(":").append(scoreBooster);
			sb.append(":").append(subsume);
			sb.append(":").append(supplement);
			sb.append(":").append(importance.getId());
			sb.append(":").append(start);
			sb.append(":").append(end);
			sb.append(":").append(purpose);

		    MD5 digest = new MD5();
		    for (int i=0; i<entries.size(); i++) {
					String entry = (String)entries.get( i );
				if (entry != null) {
					digest.update( entry);
					if (sb.length() <= MAX_CACHE_STRING_LENGTH) {
						sb.append(entry);
					}
				}
		    }

		    // Because the tail is cut to 128 characters, two components differing only in late
		    // entries still get different strings through the digest prefix.
		    cacheString = digest.valueString() + ":" + sb.toString().substring(0,sb.length() > MAX_CACHE_STRING_LENGTH ? MAX_CACHE_STRING_LENGTH : sb.length());
		}
	}

	public String getCacheString() {
		recalculateCacheString();
		return cacheString;
	}

	public List getEntries() {
		return entries;
	}

	public int getNumEntries() {
		return entries.size();
	}

	/**
	 * Changing the list here changes the hash, so a component already stored in a hash set must be
	 * removed before this call and re-added afterwards.
	 */
	public void addEntry( String e) {
		entries.add(e);
		rehash();
	}

	public String getEntry( int i ) {
		return (String)entries.get(i);
	}

	public void setEntries(List entries) {
		this.entries = entries;
		rehash();
	}

	@Override
	public Object clone() {
		List newEntries = new ArrayList();
		newEntries.addAll(getEntries());
		SearchComponent sc = new SearchComponent(getCollectionName(), getSection(), getType(), getSubType(), getScoreBooster(), getSubsume(), getSupplement(), getImportance(), getPurpose(), newEntries );
		sc.setRuleID(this.ruleID);
		sc.setStartPosition(this.start);
		sc.setEndPosition(this.end);
		return sc;
	}

	/**
	 * This method creates a search component from a map.
	 * @param values
	 * @return
	 */
	public static SearchComponent createSearchComponentFromMap(Map values ) {
		SearchComponent searchComponent;
		String section = (String) values.get( SearchComponent.SECTION );
		String collection = (String) values.get( SearchComponent.COLLECTION );
		String stype = (String) values.get( SearchComponent.TYPE );
		String ssubtype = (String) values.get( SearchComponent.SUBTYPE );
		Type type = Type.decode( stype );
		SubType subtype = SubType.decode( ssubtype );
		// An unknown subtype name registers a new SubType instead of failing, so any string from
		// the map becomes a valid subtype.
		if (subtype == null) {
			subtype = SubType.add(ssubtype);
		}
		Boolean scores = (Boolean) values.get( SearchComponent.SCORE_BOOSTER );
		// A missing score_booster defaults to false. subsume and supplement have no such default
		// and must be present in the map.
		if (scores == null) {
			scores = Boolean.FALSE;
		}
		Boolean subsume = (Boolean) values.get( SearchComponent.SUBSUME );
		Boolean supplement = (Boolean) values.get( SearchComponent.SUPPLEMENT );
		String simportance = (String) values.get( SearchComponent.IMPORTANCE );
		Importance importance = Importance.decode(simportance);
		List entries = (List) values.get( SearchComponent.ENTRIES );
		Integer purpose = (Integer)values.get(SearchComponent.PURPOSE);
		// A missing purpose becomes -1.
		int purposeInt = -1;
		if (purpose != null) {
			purposeInt = purpose.intValue();
		}
		searchComponent = new SearchComponent( collection, section, type, subtype, scores.booleanValue(), subsume.booleanValue(), supplement.booleanValue(), importance, purposeInt, entries );
		return searchComponent;
	}
	
	/**
	 * Entries go into the map by reference, not as a copy. Importance and type are stored by name,
	 * which is what createSearchComponentFromMap decodes.
	 */
	public static Map createMapFromSearchComponent(SearchComponent sc) {
		Map map = new HashMap();
		map.put( SearchComponent.SECTION, sc.getSection() );
		map.put( SearchComponent.COLLECTION, sc.getCollectionName() );
		map.put( SearchComponent.TYPE, sc.getType().getName());
		map.put( SearchComponent.SUBTYPE, sc.getSubType().getName());
		map.put( SearchComponent.SCORE_BOOSTER, Boolean.valueOf(sc.getScoreBooster()));
		map.put( SearchComponent.SUBSUME, Boolean.valueOf(sc.getSubsume()));
		map.put( SearchComponent.SUPPLEMENT, Boolean.valueOf(sc.getSupplement()));
		map.put( SearchComponent.IMPORTANCE, sc.getImportance().getName() );
		map.put( SearchComponent.PURPOSE, new Integer(sc.getPurpose()) );
		map.put( SearchComponent.ENTRIES, sc.getEntries() );
		return map;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append( "Search Component SC-" + scoringID + "\n").
			append( "  Range     : " ).append( start ).append( " - " ).append( end ).append( "\n" );
		sb.append( "  Type      : " ).append( (type==null?"null":type.getName()) ).append( "\n" );
		sb.append( "  SubType   : " ).append( (subType==null?"null":subType.getName()) ).append( "\n" );
		sb.append( "  Importance: " ).append( (importance==null?"null":importance.getName()) ).append( "\n" );
		sb.append( "  Collection: " ).append( collectionName ).append( "\n" );
		sb.append( "  Entries:\n" );

		for (int i=0; i<getNumEntries(); i++)
			if (getEntry( i ) != null)
				sb.append( "    " ).append( i ).
					append( " (" ).append(importance.nthScore(i)).append("): ").
					append( getEntry( i ) ).
					append( SystemUtils.LINE_SEPARATOR );
		sb.append( "    RuleId: " ).append(ruleID).append("\n");
		sb.append( "    Section: " ).append(section).append("\n");
		sb.append( "    ScoreBooster: " ).append(scoreBooster).append("\n");
		sb.append( "    Subsume: " ).append(subsume).append("\n");
		sb.append( "    Supplement: " ).append(supplement).append("\n");
		sb.append( "    Purpose: " ).append(purpose).append("\n");
		sb.append( "    HashCode: " ).append(hashCode).append("\n");

		return sb.toString();
	}

	public String toBriefString() {
		StringBuffer sb = new StringBuffer();
		sb.append( "Search Component SC-" + scoringID + " ").
			append( "  Range     : " ).append( start ).append( " - " ).append( end ).append( " " );
		sb.append( "  Type      : " ).append( (type==null?"null":type.getName()) ).append( " " );
		sb.append( "  SubType   : " ).append( (subType==null?"null":subType.getName()) ).append( " " );
		sb.append( "  Importance: " ).append( (importance==null?"null":importance.getName()) ).append( " " );
		sb.append( "  Collection: " ).append( collectionName ).append( " " );
		sb.append( "    RuleId: " ).append(ruleID).append(" ");
		sb.append( "    Section: " ).append(section).append(" ");
		sb.append( "    ScoreBooster: " ).append(scoreBooster).append(" ");
		sb.append( "    Subsume: " ).append(subsume).append(" ");
		sb.append( "    Supplement: " ).append(supplement).append(" ");
		sb.append( "    Purpose: " ).append(purpose).append(" ");
		return sb.toString();
	}

	private boolean equals(Object o1, Object o2) {
		if (o1 == null && o2 != null || o1 != null && o2 == null)
			return false;
		return (o1 == null && o2 == null || o2.equals(o1));
	}

	@Override
	public boolean equals( Object o ) {
		if (this == o) return true;

		if (!(o instanceof SearchComponent))
			return false;

		SearchComponent other_sc = (SearchComponent) o;

		if (!equals(collectionName, other_sc.collectionName))
			return false;

		if (!equals(section, other_sc.section))
			return false;

		if (! type.equals( other_sc.getType()))
			return false;

		if (scoreBooster != other_sc.getScoreBooster())
			return false;

		if (subsume != other_sc.getSubsume())
			return false;

		if (supplement != other_sc.getSupplement())
			return false;

		if (! importance.equals( other_sc.getImportance()))
			return false;

		if (! entries.equals( other_sc.getEntries()))
			return false;

		if (start != other_sc.getStartPosition())
			return false;

		if (end != other_sc.getEndPosition())
			return false;

		if (purpose != other_sc.getPurpose())
			return false;

		return true;
	}

	private int hashCode = -1;
	private static final String SUBSUME_SC = "DICTIONARY_SC_SUBSUMPTION";

	/**
	 * Clearing hashCode first is not needed for correctness, since rehash always recomputes it.
	 * The method returns the new value.
	 */
	public int redoHash() {
		hashCode = -1;
		return rehash();
	}

	/**
	 * recalculates and stores the hash code and clears the cached string
	 * @return
	 */
	@Override
	public int rehash() {
		int hash = HashUtil.hashSeed( this );
		hash = HashUtil.hash( hash, collectionName );
		hash = HashUtil.hash( hash, section );
		hash = HashUtil.hash( hash, type );
		hash = HashUtil.hash( hash, scoreBooster );
		hash = HashUtil.hash( hash, subsume );
		hash = HashUtil.hash( hash, supplement );
		hash = HashUtil.hash( hash, importance );
		hash = HashUtil.hash( hash, entries );
		hash = HashUtil.hash( hash, start );
		hash = HashUtil.hash( hash, end );
		hash = HashUtil.hash( hash, purpose );

		hashCode = hash;
		cacheString = null;
		return hash;
	}


	/**
	 * always use this when retrieving the hash code. if the code was found to
	 * be invalid it will be recalculated
	 */
	@Override
	public int hashCode() {
		// A field value of -1 means the hash has not been computed yet, for example after
		// deserialization without rehash. A real hash of -1 is recomputed on each call.
		if (hashCode == -1)
			rehash();
		return hashCode;
	}

	/**
	 * return the collection of search components by removing any that are subsumed
	 */
	public static Set computeSubsumption( Collection scSet ) {
		final Log log = Execution.context().log();

		ArrayList scList = new ArrayList();
		scList.addAll( scSet );

		// Sorting by span length, largest first, means a covering component is always visited
		// before the shorter ones it could cover. Equal lengths keep their input order, since the
		// sort is stable.
		Collections.sort(scList, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				SearchComponent sc1 = (SearchComponent) o1;
				int size1 = sc1.getEndPosition() - sc1.getStartPosition() + 1;

				SearchComponent sc2 = (SearchComponent) o2;
				int size2 = sc2.getEndPosition() - sc2.getStartPosition() + 1;

				// compare by the size - largest to smallest
				return (size2 - size1);
			}

			@Override
			public boolean equals(Object obj) {
				return false;
			}
		});

		BitSet removed = new BitSet();
		// Results go into a HashSet, so components that are equal by equals collapse into one. In
		// the test, sc1 and sc3 differ only by sc1's entry, so both stay.
		Set results = new HashSet();
		for (int i=0; i<scList.size(); i++) {
			SearchComponent sc1 = (SearchComponent) scList.get( i);


			// A component already removed cannot subsume others. Only components flagged subsume
			// remove anything.
			if (!removed.get(i) && sc1.getSubsume()) {
				for (int j=i+1; j<scList.size(); j++) {
					// if this element has been removed then skip it
					if (removed.get(j))
						continue;

					SearchComponent sc2 = (SearchComponent) scList.get( j);

					// sc1 strictly covers sc2's range
					if (sc1.getStartPosition() <= sc2.getStartPosition() &&
						sc1.getEndPosition() >= sc2.getEndPosition() &&
						!(sc1.getStartPosition() == sc2.getStartPosition() &&
						  sc1.getEndPosition() == sc2.getEndPosition())) {

						removed.set( j);
						log.event( 4, SUBSUME_SC, sc1, sc2);
					}
				}
			}

			if (! removed.get(i))
				results.add( sc1 );
		}

		return results;
	}

	private List results = null;
	private int matchedDocumentCount = 0;

	public List getResults() {
		return results;
	}

	public void setResults(List results) {
		this.results = results;
	}

	public int getMatchedDocumentCount() {
		return matchedDocumentCount;
	}

	public void setMatchedDocumentCount(int count) {
		matchedDocumentCount = count;
	}

	public static class Test extends TestCase {
		public Test( String test ) {
			super( test );
		}

		public void testSearchComponent_ImportanceEnum() {
			assertNull( Importance.decode("This enum does not exist"));
			assertTrue( Importance.decode("Very Important") == Importance.VERY_IMPORTANT);
			assertTrue( Importance.REQUIRED.getId() == 4);
			assertTrue( Importance.REQUIRED.topScore() == 100000);
			assertTrue( Importance.VERY_IMPORTANT.getId() == 3);
			assertTrue( Importance.VERY_IMPORTANT.topScore() == 10000);
			assertTrue( Importance.IMPORTANT.getId() == 2);
			assertTrue( Importance.IMPORTANT.topScore() == 1000);
			assertTrue( Importance.MINOR.getId() == 1);
			assertTrue( Importance.MINOR.topScore() == 100);
			assertTrue( Importance.TRIVIAL.getId() == 0);
			assertTrue( Importance.TRIVIAL.topScore() == 10);
		}

		public void testSearchComponent_TypeEnum() {
			assertTrue( Type.decode("sql").equals(Type.SQL));
			assertTrue( Type.decode("sql") == Type.SQL);
			assertTrue( Type.decode("index").equals(Type.INDEX));
			assertTrue( Type.decode("index") == Type.INDEX);
		}

		private SearchComponent createSC( int start, int end , boolean subsume) {
			SearchComponent sc = new SearchComponent( "",
				"",
				SearchComponent.Type.SQL,
				SearchComponent.SubType.SQL_WHERE,
				false,
				subsume,
				false,
				SearchComponent.Importance.TRIVIAL,
				-1,
				new ArrayList() );
			sc.setStartPosition( start);
			sc.setEndPosition( end);
			return sc;
		}

		public void testSearchComponent_Subsumption() {
			SearchComponent sc1, sc2, sc3, sc4, sc5, sc6, sc7, sc8;
			sc1 = createSC( 1, 4, true);
			sc2 = createSC( 6, 8, false);
			sc3 = createSC( 1, 4, true);
			sc4 = createSC( 1, 3, true);
			sc5 = createSC( 3, 6, true);
			sc6 = createSC( 4, 5, true);
			sc7 = createSC( 1, 2, true);
			sc8 = createSC( 8, 9, true);

			sc1.addEntry( "foo");

			ArrayList list = new ArrayList();
			list.add(sc7); list.add(sc5); list.add(sc1);
			list.add(sc3); list.add(sc2); list.add(sc8);
			list.add(sc4); list.add(sc6);

			Collection result = computeSubsumption( list);
			if (result.size() != 5)
				fail("Wrong result size after subsumption");
			else if (result.contains(sc4) || result.contains(sc6) || result.contains(sc7))
				fail("Failed to subsume");
		}
	}

	public static void main(String [] args) {
		new Test("foo").testSearchComponent_Subsumption();
	}
}
