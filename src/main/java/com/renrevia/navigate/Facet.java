/*
 * Models one node in a tree of navigation facets: each node holds settings inherited from
 * SettingsHelper, an ordered list of classifiers, and child facets kept both in an ordered list
 * and in a map keyed by stored name. The static block builds the shared default settings, and
 * getDefaultSettings picks the top-level or nested table depending on whether the node has a
 * parent. Facet trees are read from and written to XML with the Node constructor and toXml, and
 * are combined with merge and mergeSettings. Indexing runs classify(index, progress, type) depth
 * first; it unions each subtree's matches and writes one entry per facet through
 * processAndWriteMatches. Names are escaped with encodeName, and getFullName joins the escaped
 * names of all ancestors with dots, so a literal dot in a name is never read as a level separator.
 */
package com.renrevia.navigate;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.navigate.classify.Classifier;
import com.renrevia.navigate.classify.ClassifierAdapter;
import com.renrevia.navigate.classify.GenericComparator;
import com.renrevia.navigate.classify.ParasiticClassifier;
import com.renrevia.navigate.classify.SettingsHelper;
import com.renrevia.navigate.classify.UniversalClassifier;
import com.renrevia.navigate.classify.UnstructuredClassifierAdapter;
import com.renrevia.navigate.impl.NavigationUtil;
import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.RangeEntryLite;
import com.renrevia.retrieve.index.RangeSetLite;
import com.renrevia.retrieve.newIndex.DynamicReverseIndex;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.LanguageLabelMap;
import com.renrevia.util.Progress;
import com.renrevia.util.RuleSet;
import com.renrevia.util.Setting;
import com.renrevia.util.StringIterator;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.XMLUtil;

import gnu.trove.THashMap;
import gnu.trove.THashSet;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class Facet extends SettingsHelper implements Serializable, ILogConstants
{
  private static final long serialVersionUID = 8100L;
  static
  {
    String v =
      new String("$Id: Facet.java 61879 2014-06-19 10:32:12Z dev.builder@host.example $");
  }

  private static final String CLASSIFYING_MSG = "NAVIGATION_CLASSIFYING";
  public static Map PARAMETER_DEFAULTS;
  public static Map TOP_LEVEL_PARAMETER_DEFAULTS;
  
  //settings that shouldn't be cascaded to child facet during creation
  public static final Set NO_CASCADE_SETTINGS = new THashSet();
  
  // General Settings
  public static final String ENABLED = "ENABLED";
  public static final String RULES = "RULES";
  public static final String USE_PARENT_RULES = "USE_PARENT_RULES";
  
  public static final String DESCRIPTION = "DESCRIPTION";
  public static final String LANG_DESCRIPTION = "LANG_DESCRIPTION";
  
  // View Customization Settings
  public static final String HIDDEN = "HIDDEN";
  public static final String FOCUS_DEPTH = "FOCUS_DEPTH";
  public static final String MAX_CHILDREN = "MAX_CHILDREN";
  public static final String SHOW_EMPTY_CHILDREN = "SHOW_EMPTY_CHILDREN";
  public static final String FOR_INITIAL_BROWSE = "FOR_INITIAL_BROWSE";
  
  public static final String NO_COUNT = "NO_COUNT";
  
  public static final String SHOW_SELECTED_SIBS = "SHOW_SELECTED_SIBS";
  public static final String SHOW_SIB_COUNTS = "SHOW_SIB_COUNTS";
  
  // Job settings
  public static final String MIN_VALUE = "MIN_VALUE";
  public static final String MAX_VALUE = "MAX_VALUE";
  
  // Facet stat related settings
  public static final String DOC_LEVEL_COUNT = "DOC_LEVEL_COUNT";
  public static final String MAX_COUNT_PER_CLASSIFICATION = "MAX_COUNT_PER_CLASSIFICATION";
  public static final String STOP_AT_ONE_COUNT = "STOP_AT_ONE_COUNT";
  public static final String EXPAND_TEMP_FACETS = "EXPAND_TEMP_FACETS";
  
  public static final String CLASSIFY_RESULTS_UNSTRUCTURED = "CLASSIFY_RESULTS_UNSTRUCTURED";
  public static final String CLASSIFY_RESULTS_STRUCTURED = "CLASSIFY_RESULTS_STRUCTURED";
  public static final String CLASSIFY_RESULTS_ALL_MATCHES = "CLASSIFY_RESULTS_ALL_MATCHES";
  public static final String IGNORE_UNKNOWN_FACETS = "IGNORE_UNKNOWN_FACETS";
  public static final String ARBITRARY_DATA = "ARBITRARY_DATA";
  public static final String ALLOW_EXPANSION = "ALLOW_EXPANSION";
  
  public static final String CLASSIFY_RESULTS_ONLY_SUB_SELECTED_FACETS = 
    "CLASSIFY_RESULTS_ONLY_SUB_SELECTED_FACETS";
  
  public static final String AUTOMATIC = "AUTOMATIC";
  public static final String INCLUDE_GENERIC = "INCLUDE_GENERIC";
  public static final String DISPLAY_GENERIC = "DISPLAY_GENERIC";
  public static final String FACET_RESTRICTED_PREFIX = "RESTRICTED";
  public static final String CLASSIFY_RESULTS_GENERIC = "CLASSIFY_RESULTS_GENERIC";
  public static final String LEAF_IN_COLLECTION = "LEAF_IN_COLLECTION";
  public static final String GENERIC_MINIMUM_PARENT_DEPTH = "GENERIC_MINIMUM_PARENT_DEPTH";
  public static final String GENERIC_FACET_NAME = "_GENERIC";
  public static final String GENERIC_FACET_DESCRIPTION = "Generic";
  public static final String IM_TAKE_EFFECT_ON_DEFINITION = "IM_TAKE_EFFECT_ON_DEFINITION";
  
  /**
   * Stored name, escaped by encodeName unless the compatibility flag read in setName is on; it is
   * the key in the parent's subfacetsByName.
   */
  private String name;
  /**
   * Cache for getFullName, filled on first use and never cleared.
   */
  private String _fullName;
  
  private List classifiers;
  private Facet parent;
  /**
   * Lookup of children by stored name; holds the same Facet objects as subfacets, which keeps the
   * display order.
   */
  private THashMap subfacetsByName;
  private ArrayList subfacets;
  /**
   * Cached results of getUniversalTypes and getPureUniversalTypes; each is computed once over the
   * subtree and is not refreshed when classifiers or children change later.
   */
  private Set universalTypes;
  private Set pureUniversalTypes;
  private boolean isTransient;
  private boolean isSticky;
  
  static
  {
    NO_CASCADE_SETTINGS.add( ENABLED );
    NO_CASCADE_SETTINGS.add( RULES );
    NO_CASCADE_SETTINGS.add( LANG_DESCRIPTION );
    NO_CASCADE_SETTINGS.add( DESCRIPTION );
    NO_CASCADE_SETTINGS.add( IGNORE_UNKNOWN_FACETS );
    NO_CASCADE_SETTINGS.add( IM_TAKE_EFFECT_ON_DEFINITION );
    
    try
    {
      // Each entry pairs a key with its default; these Setting objects are what getDefaultSettings
      // and mergeSettings look up to find a setting's type.
      PARAMETER_DEFAULTS = createDefaultSettings ( new Setting[] { 

      createSetting ( ENABLED, Boolean.TRUE ),
      createSetting ( DESCRIPTION, "" ),
      createSetting ( HIDDEN, Boolean.FALSE ),
      
      createSetting ( CLASSIFY_RESULTS_STRUCTURED, Boolean.FALSE ),
      createSetting ( CLASSIFY_RESULTS_UNSTRUCTURED, Boolean.FALSE ),
      
      createSetting ( MAX_CHILDREN, new Integer ( -1 ) ),
      createSetting ( FOCUS_DEPTH, new Integer ( -1 ) ),
      createSetting ( ARBITRARY_DATA, "", true ),
      
      createSetting ( SHOW_EMPTY_CHILDREN, Boolean.FALSE, true ),
      createSetting ( NO_COUNT, new HashSet(), true ),
      
      createSetting ( SHOW_SELECTED_SIBS, Boolean.TRUE, true ),
      createSetting ( SHOW_SIB_COUNTS, Boolean.TRUE, true ),
      
      // Job settings
      
      createSetting ( MIN_VALUE, "0", true ),
      createSetting ( MAX_VALUE, "0", true ),
      
      // Facet stat settings
      createSetting ( DOC_LEVEL_COUNT, Boolean.TRUE, true ),
      createSetting ( MAX_COUNT_PER_CLASSIFICATION, new Integer ( 1 ), true ),
      createSetting ( STOP_AT_ONE_COUNT, Boolean.TRUE, true ),
      
      ClassifierAdapter.getSorterSetting(),
      
      createSetting ( LANG_DESCRIPTION, new LanguageLabelMap(), true ),
      createSetting ( RULES, new RuleSet(), true ),
      createSetting ( USE_PARENT_RULES, Boolean.TRUE, true ),
      
      createSetting ( IGNORE_UNKNOWN_FACETS, Boolean.FALSE, true ),
      createSetting ( ALLOW_EXPANSION, Boolean.TRUE, true ),
      createSetting ( CLASSIFY_RESULTS_ALL_MATCHES, Boolean.FALSE ),
      
      createSetting ( CLASSIFY_RESULTS_ONLY_SUB_SELECTED_FACETS, Boolean.TRUE ),
		  
      createSetting( AUTOMATIC, Boolean.FALSE, true ),
      createSetting( IM_TAKE_EFFECT_ON_DEFINITION, Boolean.FALSE ),
      createSetting( INCLUDE_GENERIC, Boolean.FALSE, true ),
      createSetting( DISPLAY_GENERIC, Boolean.FALSE, true ),
      createSetting( CLASSIFY_RESULTS_GENERIC, Boolean.FALSE, true ),
      createSetting( GENERIC_MINIMUM_PARENT_DEPTH, new Integer( 1 ), true ),
      createSetting( LEAF_IN_COLLECTION, new TIntHashSet(), true ),

    } );

    }
    
    catch (NavigationException e)
    {
        // If building the defaults fails, the trace is printed and PARAMETER_DEFAULTS stays null,
        // so the lookup just below fails at class initialisation.
        e.printStackTrace();
    }

    // The sorter setting comes from ClassifierAdapter under the key "SORTER"; its default is
    // replaced here with a GenericComparator and the setting is marked advanced.
    Setting comparator = (Setting)PARAMETER_DEFAULTS.get( "SORTER" );
    comparator.setDefault( new GenericComparator() );
    comparator.setAdvanced( true );

    
    // The top-level table holds FOR_INITIAL_BROWSE plus every nested default; putAll copies the
    // references, so both maps share the same Setting objects.
    TOP_LEVEL_PARAMETER_DEFAULTS = createDefaultSettings
      ( new Setting[] {
      createSetting( FOR_INITIAL_BROWSE, Boolean.FALSE ),
    } );
    TOP_LEVEL_PARAMETER_DEFAULTS.putAll
      ( PARAMETER_DEFAULTS );
  }

  /**
   * Changes the default on the shared Setting object, so the new value applies to every facet at
   * both levels that has not set this key itself; an id missing from PARAMETER_DEFAULTS makes the
   * lookup return null.
   */
  public static void setDefaultValue
    ( String id, Object value )
  {
    Setting setting =
      (Setting)PARAMETER_DEFAULTS.get
      ( id );
    setting.setDefault( value );
  }
  protected Map getDefaultSettings()
  {
    // Only a facet without a parent is treated as top level, so FOR_INITIAL_BROWSE is known only
    // to root facets.
    if ( parent == null )
    {
      return TOP_LEVEL_PARAMETER_DEFAULTS;
    }
    return PARAMETER_DEFAULTS;
  }

  /**
   * Repairs the output of parseName's split, where a doubled or trailing dot leaves an empty
   * piece: the empty piece is dropped and its dot is joined to a neighbour. For "a.b." the split
   * gives [a, b, ""], and the result is [a, b.]. For "a..b" the split gives [a, "", b], and the
   * result is [a, .b].
   */
  public static String[] clean( String[] v )
  {
    List<String> list = new ArrayList<String>( Arrays.asList( v ) );
    for( int i = 0; i < list.size(); i++ )
    {
      if( list.get( i ).isEmpty() )
      {
        list.remove( i );
        // The empty piece was the last one, so its dot becomes a suffix of the previous piece.
        if( i >= list.size() )
        {
          String origional = list.get( i-1 );
          origional += ".";
          list.set( i-1, origional );
        }
        else
        {
          String origional = list.get( i );
          if( StringUtils.isEmpty( origional ) )
          {
            // The next piece is empty as well; stepping back makes the loop test the same index
            // again after the increment.
            i--;
          }
          else
          {
            origional = "." + origional;
            list.set( i, origional );
          }
        }
      }
    }
    return list.toArray( new String[0] );
  }

  public static String[] parseName( String name )
  {
    // Splits on a dot only when a character other than a backslash comes before it, so an escaped
    // dot stays inside its piece; the limit of -1 keeps trailing empty pieces so that clean can
    // turn them back into dots.
    return clean( name.split( "(?<=[^\\\\])\\.", -1 ) );
  }

  public Facet() {

  }

  /**
   * The description starts out as the raw argument, while the name may be stored escaped;
   * mergeSettings relies on this when it checks whether a description still equals the name.
   */
  public Facet( String s ) {
    setName( s );
    setSetting( DESCRIPTION, s );
  }

  /**
   * Builds a deep copy: every classifier is cloned and bound to the new facet, and every child is
   * copied recursively. The copy has no parent, so its full name is just its own name until it is
   * attached somewhere.
   */
  public Facet( Facet f )
  {
    name = f.getName();
    setSettings( f.getSettings() );

    if ( f.getClassifiers() != null )
    {
      Iterator i =
        f.getClassifiers().iterator();
      while ( i.hasNext() )
      {
        Classifier c =
          (Classifier)i.next();
        c = (Classifier)c.clone();
        c.setFacet( this );
        addClassifier( c );
      }
    }


    if ( f.getSubfacets() != null )
    {
      Collection values =
        f.getSubfacets();
      for ( Iterator i =
        values.iterator()
        ; i.hasNext()
        ; )
      {

        Facet subf =
          (Facet)i.next();
        subf = new Facet( subf );
        addSubfacet( subf );
      }
    }
  }

  /**
   * Reads the layout that toXml writes: the settings, an id element holding the name, then
   * classifier elements, then nested facet elements, which are built recursively. Any other
   * exception is wrapped in a NavigationException.
   */
  public Facet( Node node )
    throws NavigationException
  {
    try{
      Setting.setSettings( node, this );
      // The name is taken from the XML text as written, without the escaping that setName applies.
      name = node.child( "id" ).getText();

      for ( Iterator i = node.children( "classifier" ).iterator(); i.hasNext(); )
      {
        Classifier c = classifierFromXml( (Node)i.next() );
        addClassifier( c );
      }

      for ( Iterator facetIterator =
        node.children( "facet" ).iterator()
        ; facetIterator.hasNext()
        ; )
      {
        Facet facet =
          new Facet
          ( (Node)facetIterator.next() );
        addSubfacet( facet );
      }

    }catch(NavigationException e ){
      throw e;
    }catch( Exception e ){
      throw new NavigationException( e );
    }
  }

  public static Classifier classifierFromXml( Node node )
    throws NavigationException
  {
    try{
      return (Classifier)Setting.getSettingUserFromXml( node );
    }catch( Exception e ){
      throw new NavigationException( e );
    }
  }

  /**
   * Equality and hashing go by full name only, so two distinct objects at the same path are equal,
   * and a facet should not be re-parented or renamed after its full name has been cached or after
   * it has been put in a hash-based collection.
   */
  public boolean equals( Object o )
  {
    if ( o == this )
    {
      return true;
    }
    if ( !( o instanceof Facet ) )
    {
      return false;
    }
    return ( (Facet)o ).getFullName().equals(getFullName() );
  }

  public int hashCode()
  {
    return getFullName().hashCode();
  }

  /**
   * Writes this facet and its whole subtree in the order that the Node constructor reads back.
   */
  public void toXml
    ( StringBuffer xml )
  {

    xml.append( "<facet>" );
    xml.append( "<id>" )
      .append
      ( XMLUtil.escapeXML
        ( getName() ) )
      .append( "</id>" );
    Setting.toXmlSettings
      ( xml, this );
    if ( classifiers != null )
    {
      Iterator i =
        classifiers.iterator();
      while ( i.hasNext() )
      {
        Classifier c =
          (Classifier)i.next();
        toXml( xml, c );
      }
    }

    if ( getSubfacets() != null )
    {
      Collection values =
        getSubfacets();
      for ( Iterator i =
        values.iterator()
        ; i.hasNext()
        ; )
      {
        ( (Facet)i.next() )
          .toXml( xml );
      }
    }
    xml.append( "</facet>" );

  }

  private void toXml
    ( StringBuffer xml, Classifier c )
  {
    xml.append( "<classifier>" );
    Setting.toXmlSettingUser
      ( xml, c );
    xml.append( "</classifier>" );
  }

  /**
   * Passes the call to this facet's own classifiers only; children are not visited.
   */
  public void inEffect()
    throws NavigationException
  {
    if ( classifiers == null )
    {
      return;
    }
    Iterator i = classifiers.iterator();
    while ( i.hasNext() )
    {
      Classifier c =
        (Classifier)i.next();
      c.inEffect();
    }
  }

  /**
   * True if a range-based classifier covering the given collection exists anywhere in this
   * subtree; the unstructured flag is only passed along to the recursive calls.
   */
  public boolean rangeBased
    ( String type
      , boolean unstructured )
  {
    if ( classifiers != null )
    {
      Iterator i = classifiers.iterator();
      while ( i.hasNext() )
      {
        Classifier c =
          (Classifier)i.next();
        if ( c.getClassifiedCollections().contains( type ) && c.rangeBased() )
        {
          return true;
        }
      }
    }
    if ( getSubfacets() != null )
    {
      List values =
        getSubfacets();
      for ( int i =
        0; i < values.size()
        ; i++ )
      {
        Facet facet =
          (Facet)values.get(i);
        if ( facet.
          rangeBased
          ( type
            , unstructured ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True only if at least one classifier covers the given collection and every classifier that
   * covers it is ad hoc. For example, two classifiers on "docs", one ad hoc and one not, give
   * false, and no classifier on "docs" also gives false.
   */
  public boolean isAdHoc
    ( String type )
  {
    if ( classifiers == null )
    {
      return false;
    }
    boolean hasType = false;
    Iterator i = classifiers.iterator();
    while ( i.hasNext() )
    {
      Classifier c =
        (Classifier)i.next();
      if ( c.getClassifiedCollections().contains( type ) )
      {
        hasType = true;
        if ( !c.isAdHoc() )
        {
          return false;
        }
      }
    }
    return hasType;

  }

  public Facet getTopLevel()
  {
    if ( getParent() == null )
    {
      return this;
    }
    return getParent()
      .getTopLevel();
  }

  /**
   * Starts from the argument's parent, so a facet is never its own ancestor; the walk compares
   * full names through equals.
   */
  public boolean isAncestor
    ( Facet f )
  {
    f = f.getParent();
    for ( ; f != null
      ; f = f.getParent() )
    {
      if ( f.equals( this ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Counts this facet plus all its descendants; a facet with two childless children gives 3.
   */
  public int countFacets()
  {
    int count = 0;
    if ( getSubfacets() != null )
    {
      Collection values =
        getSubfacets();
      for ( Iterator i =
        values.iterator()
        ; i.hasNext()
        ; )
      {

        Facet subf =
          (Facet)i.next();
        count +=
          subf.countFacets();
      }
    }
    return count + 1;
  }

  /**
   * Runs this facet's own classifiers whose ad hoc flag matches adHoc and that cover the given
   * collection (a null type accepts all of them). Returns a map from collection name to a list of
   * MatchLite, or an empty map when there are no classifiers or ENABLED is off.
   */
  public Map classify
    ( boolean adHoc
      , String type )
    throws RenreviaException
  {
    if ( classifiers != null && getBooleanSetting( ENABLED ) )
    {
      Map results = new HashMap();
      ArrayList classifierList = new ArrayList
        ( classifiers );

      // The comparator ranks a ParasiticClassifier after whatever it is compared with, so
      // parasitic classifiers are moved behind the others on the copy; the facet's own list keeps
      // its order.
      Collections.sort
        ( classifierList, new Comparator() {
          public int compare(Object o1, Object o2) {

            if (o1 instanceof ParasiticClassifier) {
              return 1;
            } else {
              return -1;
            }
          }
        });

      for ( int i = 0; i < classifierList.size(); i++ )
      {
        Classifier c =
          (Classifier)classifierList.get( i );
        if ( (type == null ||
          c.getClassifiedCollections()
          .contains( type ))
          && c.isAdHoc() == adHoc
          )
        {
          MatchLite match = c.
            classify( type );

          // A classifier may add classifiers to this facet while it runs; any that are not in the
          // work list yet are appended, so this loop also runs them.
          if (classifiers.size() > classifierList.size()) {
            HashSet temp = new HashSet(classifiers);
            temp.removeAll(classifierList);
            classifierList.addAll(temp);
          }
          if ( match != null )
          {
            Map typeMatches = null;
            Set types =
              c.getClassifiedCollections();
            // A classifier limited to exactly the requested collection has its match filed under
            // that collection as it is; in any other case the match is split by the collection of
            // each document.
            if ( type != null &&
              types.size() == 1 &&
              types.contains( type ) )
            {
              typeMatches = new THashMap();
              typeMatches.put( type, match );
            }
            else
            {
              typeMatches =
                breakMatchIntoTypes
                ( match );
            }
            Iterator j = typeMatches.
              keySet().iterator();
            while ( j.hasNext() )
            {
              String classifierType =
                (String)j.next();
              MatchLite m =
                (MatchLite)typeMatches
                .get( classifierType );
              ArrayList l = (ArrayList)results.get( classifierType );
              if ( l == null )
              {
                l = new ArrayList();
                results.put( classifierType, l );
              }
              l.add( m );
            }
          }
        }
      }
      return results;
    }
    else
    {
      return new HashMap();
    }
  }

  /**
   * Groups the documents in a match by the collection each document id belongs to, keeping each
   * document's ranges. Every searchable collection that received no document is then given
   * EMPTY_MANDATORY. For example, documents from A and B with A, B and C searchable give a real
   * match for A and B and the empty match for C.
   */
  private Map breakMatchIntoTypes
    ( MatchLite m )
    throws RenreviaException
  {
    Map map =
      new THashMap();

    for ( int pos = m.getStartPos();
      pos >= 0
      ; pos = m.getNextPos( pos ) )
    {
      int doc =
        m.getDocId( pos );
      RangeSetLite ranges =
        m.getRangeSet( pos );
      String collection =
        NavigationUtil
        .getCollectionName
        ( ContentStoreHelper
          .getUniqueIdCollection
          ( doc ) );
      ComputedMatchLite match =
        (ComputedMatchLite)map
        .get( collection );
      if ( match == null )
      {
        match =
          new ComputedMatchLite();
        map.put( collection, match );
      }
      match.
        addDocument
        ( doc, ranges );
    }

    StringIterator i =
      UnstructuredClassifierAdapter
      .getSearchableCollections()
      .iterator();
    while ( i.hasNext() )
    {
      String collection =
        i.next();
      if ( !map.containsKey( collection ) )
      {
        map.put
          ( collection
            , ComputedMatchLite
            .EMPTY_MANDATORY );
      }
    }
    return map;
  }

  /**
   * Classifies this facet and then each child recursively, and writes one index entry for the
   * union of the facet's own matches and all its children's matches. The union is returned so that
   * the parent can fold it into its own entry, which means a parent's entry covers its whole
   * subtree.
   */
  public MatchLite classify(
    DynamicReverseIndex index
    , Progress progress
    , String classifyType )
    throws RenreviaException
  {
    NavigationLogEvents.logClassifyingFacet(getFullName());
    // The count is taken before classifying because classifiers may create child facets; only the
    // difference is added to the progress task total.
    int fullSubFacetCount = 1;
    if ( progress != null )
    {
      progress.checkForTaskInterrupt();
      progress.setTask( getDescription() );
      if ( getSubfacets() != null )
      {
        fullSubFacetCount = countFacets();
      }
    }

    // Might throw exception if cannot read from index
    List typeResults = (List)classify( false, classifyType ).get( classifyType );

    boolean hasChildFacets = false;
    boolean hasChildData = false;
    // Union all the data for the child facets into one MatchLite
    List matches = new ArrayList();
    if ( getSubfacets() != null )
    {
      if ( progress != null )
      {
        // If fullSubFacetCount stayed at 1 because there were no children before, and classifying
        // created three, countFacets now gives 4 and three tasks are added.
        int newFacets = countFacets()
          - fullSubFacetCount;
        progress.addToNumTasks( newFacets );
      }
      Collection values = getSubfacets();
      for ( Iterator i = values.iterator(); i.hasNext(); )
      {
        hasChildFacets = true;
        Facet subf = (Facet)i.next();

        // Might throw exception if cannot read index
        MatchLite m = subf.classify
          ( index, progress, classifyType );

        if ( !m.isEmpty() )
        {
          hasChildData = true;
          matches.add( m );

          // Perform unions as we go along
          if ( matches.size() == 4 )
          {
            MatchLite union = MatchLite.union( matches );
            matches.clear();
            matches.add( union );
          }

        }
      }
    }

    // Union the data from the sub-facets with the type results
    if( typeResults != null )
    {
      matches.addAll( typeResults );
    }

    // Union the data for this facet:
    MatchLite unioned = null;
    // Several matches are unioned, a single match is used as it is, and no match at all gives the
    // shared EMPTY_MANDATORY, so callers always receive a non-null result.
    if ( matches.size() > 1 )
    {
      unioned = MatchLite.union( matches );
    }
    else if ( matches.size() == 1 )
    {
      unioned = (MatchLite)matches.get( 0 );
    }
    else // matches.size() = 0
    {
      unioned = ComputedMatchLite.EMPTY_MANDATORY;
    }
    matches.clear();
    matches = null;

    String fullName = getFullName();

    // In the case of infrequent facet automation, this is a parent facet that has direct
    // data, e.g. PARENT, and there is a child facet.  Need to move data from the parent to a
    // _GENERIC sub-facet:
    if( typeResults != null )
    {
      if( hasChildFacets )
      {
        // The facet has children and direct data of its own, so the direct data is also written
        // under a child named _GENERIC, which is created first in the child list when it does not
        // exist yet; the loop stops after the first non-empty result because all of typeResults is
        // written at once.
        if( getBooleanSetting( INCLUDE_GENERIC ))
        {
          for( int k=0; k<typeResults.size(); k++)
          {
            MatchLite typeMatches = (MatchLite)typeResults.get( k );
            if( typeMatches != null &&  typeMatches.getDocumentCount() > 0 )
            {
              String genericFacet = fullName + "." + GENERIC_FACET_NAME;
              if( getSubfacet( GENERIC_FACET_NAME, false ) == null )
              {
                Facet f = getSubfacet( GENERIC_FACET_NAME, GENERIC_FACET_DESCRIPTION,
                                       true, true );
                // A visible parent gets a _GENERIC child that is hidden unless DISPLAY_GENERIC is
                // on; if the parent is hidden, the child keeps the HIDDEN value it copied from the
                // parent.
                if ( !getBooleanSetting( HIDDEN ) )
                  {
                    f.setSetting( HIDDEN, new Boolean( !getBooleanSetting( DISPLAY_GENERIC ) ) );
                  }
                if( getBooleanSetting( CLASSIFY_RESULTS_UNSTRUCTURED ) )
                  {
                    // If classifying results is turned on for the parent, only allow it for the child if its
                    // been explicitly turned on:
                    f.setSetting( CLASSIFY_RESULTS_UNSTRUCTURED, new Boolean( getBooleanSetting( CLASSIFY_RESULTS_GENERIC ) ) );
                  }
              }
              // The generic entry gets only the direct data, while the parent's own entry written
              // below still covers the direct data together with all the children.
              processAndWriteMatches( genericFacet, index, typeResults );
              break;
            }
          }
        }
      }
      else
      {
        if( !hasChildData )
        {
          for( int k=0; k<typeResults.size(); k++)
          {
            MatchLite typeMatches = (MatchLite)typeResults.get( k );
            if( typeMatches != null &&  typeMatches.getDocumentCount() > 0 )
            {
              // For a leaf with data and INCLUDE_GENERIC on, the id of the classified collection
              // is recorded in LEAF_IN_COLLECTION.
              if( getBooleanSetting( INCLUDE_GENERIC ))
              {
                UnstructuredDataService uds = Execution.context().getUDS();
                int collectionId = uds.getCollectionId( classifyType );
                TIntHashSet lic = (TIntHashSet)getSetting( LEAF_IN_COLLECTION );
                // An empty set is replaced with a new one that is then stored, so the empty set
                // that getSetting returned is never modified.
                if( lic.size() == 0 )
                {
                  lic = new TIntHashSet();
                  lic.add( collectionId );
                  setSetting( LEAF_IN_COLLECTION, lic );
                }
                else
                {
                  lic.add( collectionId );
                }
              }
              break;
            }
          }
        }
      }
      typeResults.clear();
      typeResults = null;
    }

    processAndWriteMatches( fullName, index, unioned );

    return unioned;
  }

  /**
   * Unions the list first; this is how the _GENERIC entry is written from the raw typeResults
   * list.
   */
  protected void processAndWriteMatches( String facetName, DynamicReverseIndex index, List matches ) throws RenreviaException
  {
    MatchLite unioned = MatchLite.union( matches );
    processAndWriteMatches( facetName, index, unioned );
  }


  protected void processAndWriteMatches( String facetName, DynamicReverseIndex index, MatchLite unioned ) throws RenreviaException
  {
    // Empty matches are skipped, so no index entry is written for a facet or subtree without
    // documents.
    if ( unioned.getDocumentCount() > 0 )
    {
      // Convert the match to a RangeEntryLite before writing it to the index
      RangeEntryLite rel =
        null;
      if ( unioned instanceof RangeEntryLite )
      {
        rel = (RangeEntryLite)unioned;
      }
      else
      {
        TIntObjectHashMap map =
          unioned.decompile();
        rel =
          new RangeEntryLite( map );
        map = null;
      }

      index.writeEntry
        ( facetName, rel );
      rel = null;
    }
    unioned = null;
  }

  /**
   * Looks up a child by name and creates it if it is missing, using the name as its description.
   */
  public Facet getSubfacet( String name ) {
    return getSubfacet( name, true );
  }

  public Facet getSubfacet( String name, boolean create ) {
    return getSubfacet( name, name, create );
  }

  public Facet getSubfacet
    ( String name
      , String description )
  {
    return getSubfacet
      ( name
        , description
        , true );
  }


  public Facet getSubfacet
    ( String name, String description, boolean create) {
    return getSubfacet(name, description, create, false);
  }

  /**
   * The name is escaped the same way setName escapes it, so lookups match stored names. It is left
   * raw only when the compatibility flag is on and this facet's full name starts with
   * "CMS-CATEGORY". If the flag cannot be read, the event is logged and the flag counts as off.
   */
  protected Facet getSubfacet
    ( String name, String description, boolean create, boolean first) {
    if ( subfacetsByName == null ) {
        subfacetsByName = new THashMap();
    }

    boolean facetDotCompatibleWith812 = false;
    try {
        facetDotCompatibleWith812 = Execution.context().navigation().getParameters().isFacetDotCompatibleWith812();
    } catch (NavigationException e) {
        Execution.context().log().event( 1, "FacetDotCompatibleWith812_NOT_FOUND", e );
    }
    String subfacetName = name;
    if (facetDotCompatibleWith812) {
        if (!this.getFullName().startsWith("CMS-CATEGORY")) {
            subfacetName = encodeName(name);
        }
    } else {
        subfacetName = encodeName(name);
    }
    Facet f = (Facet)subfacetsByName.get( subfacetName );
    if ( create && f == null ) {
      // A new child gets a copy of this facet's settings minus NO_CASCADE_SETTINGS. It is given
      // the already escaped name; encodeName leaves an escaped dot or quote alone, so setName does
      // not escape it a second time.
      f = new Facet();
      // Use encoded name
      f.setName(subfacetName);
      // Create the subfacet with a copy of the parent facet's settings, minus the
      // ones that are not cascaded; the description is taken from the parameter
      f.setSettings(this.getSettingsCopy());
      f.removeSettings(NO_CASCADE_SETTINGS);
      f.setDescription( description );

      addSubfacet
        ( f, first );
    }
    return f;
  }

  /**
   * Detaches a child from both the list and the map and clears its parent; it assumes that
   * children have already been added, because the list is used without a null check.
   */
  public void removeSubfacet
  ( Facet f
  ) {
    subfacets.remove
    ( f
    );
    subfacetsByName.remove
    ( f.getName()
    );
    f.setParent
    ( null );
  }

  public void addSubfacet
    ( Facet f )
  {
    addSubfacet ( f, false );
  }

  /**
   * Sets the parent link and files the child under its stored name. first puts it at the front of
   * the display order. If a name is added twice, the list keeps both facets and the map keeps only
   * the later one.
   */
  protected void addSubfacet
    ( Facet f, boolean first )
  {
    if ( subfacetsByName == null ) {
        subfacetsByName = new THashMap();
    }

    if ( subfacets == null ) {
        subfacets =
          new ArrayList();
    }
    f.setParent( this );
    subfacetsByName.put( f.getName(), f );
    if ( !first) {
        subfacets.add(f);
    } else {
        subfacets.add(0, f);
    }
  }

  public String getTopLevelName()
  {
    return getTopLevel().getName();
  }

  /**
   * Builds the dotted path from the root down to this facet from stored names, and caches it. A
   * child created under root "A" with the name "x.y" gets the full name A.x\.y, which parseName
   * splits back into A and x\.y.
   */
  public String getFullName()
  {
    if ( _fullName == null )
    {
      if ( parent == null )
      {
        _fullName = name;
      }
      else
      {
        _fullName =
          parent.getFullName()
          + "." + name;
      }
    }
    return _fullName;
  }

  public boolean hasSubfacet
    ( String id )
  {
    // Looks up the name as stored, so an id containing a dot or quote has to be passed already
    // escaped.
    return subfacetsByName != null ? subfacetsByName.containsKey
      ( id ) : false;
  }

  public Set getUniversalTypes()
  {
    if ( universalTypes == null )
    {
      Set set =
        new THashSet();
      getUniversalTypes( set, false );
      universalTypes = set;
    }
    return universalTypes;
  }

  // get collections for which this facet
  // IS a pure universal facet
  public Set getPureUniversalTypes()
  {
    if ( pureUniversalTypes == null )
    {
      Set set =
        new THashSet();
      getUniversalTypes( set, true );
      pureUniversalTypes = set;
    }
    return pureUniversalTypes;
  }

  /**
   * Collects the data sources of every UniversalClassifier in this subtree; in pure mode the
   * explicit ones are skipped.
   */
  private void getUniversalTypes
    ( Set set, boolean pure )
  {
    if ( classifiers != null )
    {
      Iterator i = classifiers.iterator();
      while ( i.hasNext() )
      {
        Classifier c
          = (Classifier)i.next();
        if ( c instanceof UniversalClassifier )
        {
          UniversalClassifier uc
            = (UniversalClassifier)c;
          if ( pure )
          {
            if ( uc.isExplicit() )
            {
              continue;
            }
          }
          set.addAll
            ( uc.getDataSources() );
        }
      }
    }

    if ( getSubfacets() != null )
    {
      Collection values =
        getSubfacets();
      for ( Iterator i =
        values.iterator()
        ; i.hasNext()
        ; )
      {
        Facet subf =
          (Facet)i.next();
        subf.getUniversalTypes
          ( set, pure );
      }
    }
  }

  /**
   * Checks only this facet's own classifiers for a collection in the given set; children are not
   * searched.
   */
  public boolean hasType
    ( Set types )
  {
    if ( classifiers != null )
    {
      Iterator i = classifiers.iterator();
      while ( i.hasNext() )
      {
        Iterator j = ((Classifier)i.next())
          .getClassifiedCollections()
          .iterator();
        while ( j.hasNext() )
        {
          if ( types.contains( j.next() ) )
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  public boolean isTransient() {
    return this.isTransient;
  }

  public void setIsTransient(boolean b) {
    this.isTransient = b;
  }

  public boolean isSticky() {
    return this.isSticky;
  }

  public void setIsSticky(boolean b) {
    this.isSticky = b;
  }

  public String getDescription()
  {
    String description =
      getStringSetting( DESCRIPTION );
    return description;
  }

  /**
   * For the given lang parameter
   * return language localized label if any, the default description otherwise
   */
  public String getLanguageDescription( Language lang )
  {
    String description =
      getDescription();
    Map m = (Map)getSetting
      ( LANG_DESCRIPTION );

    Log log = Execution.context().log();

    if ( m != null )
    {
      String translatedLabel =
        (String)m.get( lang.getLabel() );
      if ( translatedLabel != null )
      {
        description = translatedLabel;
        if ( log.severity() ==
             4 )
        {
          log.event
            (4,
             "Language-based display label for facet " +
             _fullName + " for " +
             lang.getLabel() + ": " +
             description
            );
        }
      }
      else
      {
        translatedLabel =
          (String)m.get( Language.decode( lang.getBase() ).getLabel() );
        if ( translatedLabel != null )
        {
          description = translatedLabel;
          if ( log.severity() == 4 )
          {
            log.event
              ( 4,
                "Language-based display label for facet " +
                _fullName +
                " defaults to base language " +
                lang.getBaseLanguage()
                .getLabel() +
                ": " + description
              );
          }
        }
      }
    }

    return description;
  }

  public void setDescription( String argDescription )
  {
    setSetting
      ( DESCRIPTION
        , argDescription
      );
  }

  public String getName()
  {
    return name;
  }
  
  public String getOriginalName() {
      return getOriginalName(name);
  }
  
  /**
   * Reverses encodeName by dropping each backslash in front of a dot or quote, so "a\.b" becomes
   * "a.b".
   */
  public static String getOriginalName(String name) {
      return name.replaceAll("\\\\([\\.\"])", "$1");
  }

  /**
   * The name is escaped unless the navigation parameters set the compatibility flag; if the flag
   * cannot be read, the event is logged and the name is escaped.
   */
  public void setName( String argName )
  {
    this.name = argName;

    boolean facetDotCompatibleWith812 = false;
    try {
        facetDotCompatibleWith812 = Execution.context().navigation().getParameters().isFacetDotCompatibleWith812();
    } catch (NavigationException e) {
        Execution.context().log().event( 1, "FacetDotCompatibleWith812_NOT_FOUND", e );
    }

    if (!facetDotCompatibleWith812) {
        // Encode facet name
        this.name = encodeName(argName);
    }
  }

  /**
   * Puts a backslash before each dot or quote that does not already follow a backslash. The regex
   * cannot match the first character, so a leading dot or quote gets its backslash separately. For
   * example, "a.b" becomes a\.b and ".x" becomes \.x; null is returned as null.
   */
  public static String encodeName(String name) {
      String str = name != null ? name.replaceAll("(?<=[^\\\\])([.\"])", "\\\\$1")
                                : null;
      if (str != null && str.length() > 0) {
          if (str.charAt(0) == '.' || str.charAt(0) == '"') {
              str = "\\" + str;
          }
      }
      return str;
  }

  public boolean canCount
    ( String type )
  {
    Set set =
      getSetSetting( NO_COUNT );
    // NO_COUNT holds the collections for which counts are turned off, so a type listed there
    // returns false.
    return !set.contains( type );
  }

  public boolean showSelectedSibs()
  {
    return getBooleanSetting
      ( SHOW_SELECTED_SIBS );
  }

  public boolean showSibCounts()
  {
    return getBooleanSetting
      ( SHOW_SIB_COUNTS );
  }

  /**
   * With USE_PARENT_RULES on, the result is a clone of this facet's rules plus the parent's
   * effective rules, which adds rules all the way up until an ancestor with the flag off
   * contributes only its own. The clone keeps the stored RuleSet from being changed.
   */
  public RuleSet getRules() {
    RuleSet rules =
      (RuleSet)getSetting( RULES );
    if ( getBooleanSetting( USE_PARENT_RULES ) ) {
      RuleSet set = (RuleSet)rules.clone();
      if ( getParent() != null ) {
        set.addAll( getParent().getRules() );
      }
      return set;
    } else {
      return rules;
    }
  }

  public void setRules( RuleSet argRules ) {
    setSetting( RULES, argRules );
  }

  public List getClassifiers() {
    return classifiers;
  }

  /**
   * Stores the list as given; the classifiers in it are not rebound to this facet the way
   * addClassifier does.
   */
  public void setClassifiers( List argClassifiers ) {
    classifiers = argClassifiers;
  }

  public void addClassifier( Classifier c ) {
    if ( classifiers == null ) {
      classifiers = new ArrayList();
    }
    // Binding the classifier to this facet lets it refer back to the facet when it classifies.
    c.setFacet( this );
    classifiers.add( c );
  }

  public void removeClassifier( Classifier c )
  {
    if ( classifiers != null )
    {
      classifiers.remove( c );
      c.setFacet( null );
    }
  }

  public ArrayList getSubfacets()
  {
    return subfacets;
  }

  public String toString()
  {
    return getName();
  }

  public Facet getParent()
  {
    return parent;
  }

  public void setParent( Facet argParent )
  {
    parent = argParent;
  }

  public void setSubfacets( ArrayList argSubfacets )
  {
    subfacets = argSubfacets;
  }

  // Settings
  public boolean isHidden()
  {
    return getBooleanSetting
      ( HIDDEN );
  }

  public boolean imTakeEffectOnDefintion() {
    return getBooleanSetting(IM_TAKE_EFFECT_ON_DEFINITION);
  }

  public int getFocusDepth()
  {
    return getIntegerSetting
      ( FOCUS_DEPTH );
  }

  public int getMaxChildren()
  {
    return getIntegerSetting
      ( MAX_CHILDREN );
  }

  public boolean showEmptyChildren()
  {
    return getBooleanSetting
      ( SHOW_EMPTY_CHILDREN );
  }

  public boolean forInitialBrowse()
  {
    return getBooleanSetting
      ( FOR_INITIAL_BROWSE );
  }



  public boolean ignoreUnknownFacets()
  {
    return getBooleanSetting
      ( IGNORE_UNKNOWN_FACETS );
  }

  public boolean includeGeneric()
  {
    return getBooleanSetting(INCLUDE_GENERIC);
  }

  public boolean classifyResultsGeneric()
  {
    return getBooleanSetting(CLASSIFY_RESULTS_GENERIC);
  }

  public Comparator getComparator()
  {
    return (Comparator)
      getSetting( "SORTER" );
  }
  public void setComparator( Comparator c )
  {
    setSetting( "SORTER", c );
  }

  public String getArbitraryData()
  {
    return getStringSetting( ARBITRARY_DATA );
  }

  public String getMinValue()
  {
    // A value never set explicitly falls back to the facet name rather than the "0" default;
    // getMaxValue below does the same.
    if ( !settingIsSet
      ( MIN_VALUE ) )
    {
      return getName();
    }
    return getStringSetting( MIN_VALUE );
  }

  public void setMinValue( String s )
  {
    setSetting( MIN_VALUE, s );
  }

  public String getMaxValue()
  {
    if ( !settingIsSet
      ( MAX_VALUE ) )
    {
      return getName();
    }
    return getStringSetting( MAX_VALUE );
  }

  public boolean docLevelCount()
  {
    return getBooleanSetting
      ( DOC_LEVEL_COUNT );
  }

  public int getMaxCountPerClassification()
  {
    return getIntegerSetting
      ( MAX_COUNT_PER_CLASSIFICATION );
  }

  public boolean expandTemporaryFocusFacets()
  {
    return getBooleanSetting
      ( EXPAND_TEMP_FACETS );
  }

  public boolean stopAtOneCount()
  {
    return getBooleanSetting
      ( STOP_AT_ONE_COUNT );
  }
  
  public boolean allowExpansion()
  {
    return getBooleanSetting
      ( ALLOW_EXPANSION );
  }

  public boolean forResultClassificationSubSelectedFacets() 
  {
    return getBooleanSetting(
      CLASSIFY_RESULTS_ONLY_SUB_SELECTED_FACETS);
  }

  public boolean forResultClassification
    ( boolean unstructured )
  {
    if ( unstructured )
    {
      return getBooleanSetting
        ( CLASSIFY_RESULTS_UNSTRUCTURED );
    }
    else
    {
      return getBooleanSetting
        ( CLASSIFY_RESULTS_STRUCTURED );
    }
  }

  public boolean resultClassificationAllMatches()
  {
    return getBooleanSetting
      ( CLASSIFY_RESULTS_ALL_MATCHES );
  }

  public void setMaxValue( String s )
  {
    setSetting( MAX_VALUE, s );
  }

  /**
   * Evaluates the query FACET("full name") against the given collection and returns its data; a
   * collection whose id is 0 gives EMPTY_MANDATORY without a query.
   */
  public MatchLite getMatches(String type) throws NavigationException {
    try {
        UnstructuredDataService uds = Execution.context().getUDS();
        if (uds.getCollectionId(type) == 0) {
            return ComputedMatchLite.EMPTY_MANDATORY;
        } else {
            String query = "FACET(\"" + getFullName() + "\")";
            Language language = Execution.context().language();
            return Execution.context().index().evaluateUnscored(query, type, language).getData();
        }
    } catch (RenreviaException e) {
        throw new NavigationException(e);
    }
  }

 /**
   * Merge another facet into this facet.
   * Data is merged into this facet, what can be merged if you merge from one to another is:
   * <ul>
   * <li> Description
   * <li> Children
   * <li> Classifiers
   * </ul>
 */
 public void merge(final Facet facet, boolean mergeClassifiers, boolean override) {
    // Classifiers from both facets are put into a HashSet, which drops duplicates by equals and
    // does not keep their order.
    if( mergeClassifiers ){
       final Set newClassifiers = new HashSet();
       if ( this.classifiers != null )
          newClassifiers.addAll( this.classifiers );
       if ( facet.getClassifiers() != null )
          newClassifiers.addAll( facet.getClassifiers() );
       setClassifiers( new ArrayList( newClassifiers ) );
    }
    mergeSettings(facet, override);
    ArrayList newSubFacets = null;
    // If this facet has no children, it takes the other facet's child list; those children are
    // re-parented to this facet below rather than copied.
    if( this.subfacets == null )
       newSubFacets = facet.getSubfacets();
    else {
       if ( facet.getSubfacets() != null ) {
          newSubFacets = new ArrayList();
          final THashMap toMerge = new THashMap();
          final THashSet merged = new THashSet();
          for(int i=0; i<facet.getSubfacets().size(); i++){
             Facet f = (Facet)facet.getSubfacets().get( i );
             toMerge.put( f.getName(), f );
          }
          //Needed to preserve the ordering of the sub facets, so add the subfacets of
          //the current (this) facet to the new sub facets list.
          for(int i=0; i<this.subfacets.size(); i++){
             Facet f = (Facet)this.subfacets.get(i);
             if(toMerge.containsKey(f.getName())){
                f.merge((Facet)toMerge.get(f.getName()), mergeClassifiers, override);
                merged.add(f.getName());
             }
             newSubFacets.add(f);
          }
          //Add the subfacets that where merged into this facet to the new subfacets.
          //These facets are not yet contained in the new subfacets.
          if(merged.size() < facet.getSubfacets().size()){
             for(int i=0; i<facet.getSubfacets().size(); i++){
                Facet f = (Facet)facet.getSubfacets().get(i);
                if( !merged.contains(f.getName())) newSubFacets.add(f);
             }
             final Comparator comparator = getComparator();
             if ( comparator != null ) {
                try {
                   Collections.sort( newSubFacets,
                         new Comparator() {
                            public int compare(Object a, Object b) {
                               Facet f1 = (Facet)a;
                               Facet f2 = (Facet)b;
                               return comparator.compare( f1.getName(), f2.getName() );
                            }
                         } );
                } catch (Exception e ) {
                   //ignored
                }
             }
          }
       }
    }
    if(newSubFacets != null && newSubFacets.size() > 0 ){
       // The list is rebuilt with addSubfacet so that every child, old or newly taken, gets this
       // facet as its parent and its entry in the map.
       this.subfacets = null; //Initialize the subfacets
       for(int i=0; i<newSubFacets.size(); i++)
           addSubfacet((Facet)newSubFacets.get(i));
    }
 }


  /**
   * Settings found only in the other facet are copied in, and settings found only here are kept.
   * For keys both facets hold with unequal values, the result depends on the type found in
   * getDefaultSettings, so every shared key must have a default there.
   */
  protected void mergeSettings( Facet facet, boolean override ) {
     Set shared = new HashSet(_settings.size());
     shared.addAll(_settings.keySet());
     shared.retainAll(facet._settings.keySet());

     Set added = new HashSet(facet._settings.size() - shared.size());
     added.addAll(facet._settings.keySet());
     added.removeAll(_settings.keySet());

     for ( Iterator it = shared.iterator(); it.hasNext(); )  {
        String key = (String)it.next();
        Object value1 = getSetting(key);
        Object value2 = facet.getSetting(key);

        boolean equal = false;
        if (value1 != null) {
          if (value2 != null) {
              if ( value1 instanceof Comparator )
              {
                 // Comparators count as equal when they are of the same class, because instances
                 // are not compared by value.
                 equal = value1.getClass().equals( value2.getClass() );
              }
              else
                 equal = value1.equals(value2);
          }
        } else if (value2 == null) {
            equal = true;
        }

        if (!equal) {
            Setting setting = (Setting)getDefaultSettings().get(key);
            Class type = setting.getType();
            // Int sets and hash maps are combined; for maps, the other facet's value wins on a
            // shared key.
            if (type.equals(TIntHashSet.class)) {
              TIntHashSet value = new TIntHashSet();
              value.addAll(((TIntHashSet)value1).toArray());
              value.addAll(((TIntHashSet)value2).toArray());

              setSetting(key, value);
              continue;
            }
            if (HashMap.class.isAssignableFrom(type)) {
              HashMap value = new HashMap();
              value.putAll((Map)value1);
              value.putAll((Map)value2);

              setSetting(key, value);
              continue;
            }
            if ( type.equals( LanguageLabelMap.class) ) {
              LanguageLabelMap value =
               new LanguageLabelMap();

              // For language labels, override lets the other facet's label win for a language both
              // define; without override, this facet's label wins.
              if ( override ) {
                  value.putAll((LanguageLabelMap)value1);
                  value.putAll((LanguageLabelMap)value2);
              } else {
                  value.putAll((LanguageLabelMap)value2);
                  value.putAll((LanguageLabelMap)value1);
              }
              setSetting( key, value );
              continue;
            }
            if ( setting.getId().equals( DESCRIPTION ) ) {
                // The other facet's description is taken when override is on, or when this is a
                // top-level facet whose description still equals its name, as the String
                // constructor leaves it.
                if ( override || (getParent() == null && getName().equals(getDescription()))) {
                    setDescription ( facet.getDescription() );
                }
            } else {
              // Any other differing value keeps this facet's value, and the conflict is recorded.
              NavigationLogEvents.recordFacetUnableToMergeSetting( getFullName(),  key,  type.getName(),  ((value1 != null) ? value1.toString() : "null"),  ((value2 != null) ? value2.toString() : "null"));
            }
        }
     }

     for (Iterator it = added.iterator(); it.hasNext(); ) {
        String key = (String)it.next();
        Object value = facet.getSetting(key);
        setSetting(key, value);
     }
  }

  public static void main ( String args [] ) throws Exception {
      // Prints the stored name of a facet built from a name with a dot and a quote; with the
      // compatibility flag off it prints 2\.0\".
      System.out.println(new Facet("2.0\""));
  }
}
