/*
 * Holds the editable settings of one navigation facet for the workbench's facet panel, and
 * converts them to and from the facet's settings and classifier list. The two-argument constructor
 * reads a facet's settings and its first one or two classifiers into flat fields. It picks a mode
 * (database or document, generated or manual) from the first classifier's type. Settings made
 * without a facet start with only the page size and depth taken from configured defaults. Each
 * setter changes one field and calls setDirty, which also marks the owning FacetPanel dirty, and
 * getUiFacet writes all fields back onto the facet, reusing or building the classifiers it needs.
 */
package com.renrevia.workbench.navigation.easy;

import com.renrevia.common.ContentStore;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.Document;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.classify.AdHocColumnClassifier;
import com.renrevia.navigate.classify.ArbitrarySQLClassifier;
import com.renrevia.navigate.classify.Classifier;
import com.renrevia.navigate.classify.CollectionClassifier;
import com.renrevia.navigate.classify.ColumnClassifier;
import com.renrevia.navigate.classify.CurrencyComparator;
import com.renrevia.navigate.classify.DateTaxonomyBuilder;
import com.renrevia.navigate.classify.DirectoryTaxonomyBuilder;
import com.renrevia.navigate.classify.DocTypeClassifier;
import com.renrevia.navigate.classify.IMLClassifier;
import com.renrevia.navigate.classify.LanguageClassifier;
import com.renrevia.navigate.classify.MetaTagClassifier;
import com.renrevia.navigate.classify.NumberComparator;
import com.renrevia.navigate.classify.OntologyClassifier;
import com.renrevia.navigate.classify.RangeBasedTaxonomyBuilder;
import com.renrevia.navigate.classify.SiteGraphClassifier;
import com.renrevia.navigate.classify.StringTaxonomyBuilder;
import com.renrevia.navigate.classify.TaxonomyBuilder;
import com.renrevia.navigate.classify.URLClassifier;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.navigation.FacetPanel;
import com.renrevia.workbench.navigation.UiFacet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This class acts as a model for the properties of an object in the hierarchy, advanced facets, or
 * uncategorized topics.
 */
public class FacetSettings
{
  /**
   * Values for mAnswerOption, read from and written back to the three CLASSIFY_RESULTS_* facet
   * settings; LIST_ALL_FACETS corresponds to CLASSIFY_RESULTS_ALL_MATCHES, LIST_FIRST_FACET to the
   * structured or unstructured flag alone.
   */
  public static final int LIST_NO_FACETS = 0;
  public static final int LIST_FIRST_FACET = 1;
  public static final int LIST_ALL_FACETS = 2;

  /**
   * Values for mAutoDatabaseOption, used when the facet is generated from a database column. The
   * numbering overlaps with the other option groups, so a value means something only together with
   * the field that holds it; 0 selects no case in getUiFacet.
   */
  public static final int AUTO_DATE_TAXONOMY = 1;
  public static final int AUTO_NUMERIC_TAXONOMY = 2;
  public static final int AUTO_COLUMN_TAXONOMY = 3;
  public static final int AUTO_COLUMNS_TAXONOMY = 4;

  /**
   * Values for mAutoDocumentOption, used when a generated facet classifies documents rather than
   * table rows.
   */
  public static final int AUTO_COLLECTION_TAXONOMY = 1;
  public static final int AUTO_CONCEPT_TAXONOMY = 2;
  public static final int AUTO_META_TAG_TAXONOMY = 3;

  /**
   * Values for mManualDatabaseOption, set when the first classifier is an ArbitrarySQLClassifier.
   */
  public static final int MANUAL_DATABASE_NOT_SET = 0;
  public static final int MANUAL_ALL_TABLE_ENTRIES = 1;
  public static final int MANUAL_SELECTED_TABLE_ENTRIES = 2;

  /**
   * Values for mManualDocumentOption, each matching one manual document classifier type that
   * getUiFacet reuses or creates.
   */
  public static final int MANUAL_COLLECTIONS = 1;
  public static final int MANUAL_DOC_TYPES = 2;
  public static final int MANUAL_DOC_LANGUAGES = 3;
  public static final int MANUAL_DOC_CONTENT = 4;
  public static final int MANUAL_DOC_URL = 5;

  public static final int DEFAULT_RANGE_LEVELS = 2;
  /**
   * Fallback branch count for a range level: the constructor pads missing BRANCHES entries with
   * it, and getUiFacet uses it for the ad hoc classifier when no divisions are stored.
   */
  public static final int DEFAULT_RANGE_DIVISIONS = 5;

  /**
   * Lazily loaded defaults shared by all instances; -1 marks them as not loaded, so a configured
   * value of -1 would make configuration be read again on every call.
   */
  private static int sMaxChildren = -1;
  private static int sFocusDepth = -1;

  /**
   * Set by every setter through setDirty; the constructors leave it false, so a freshly read facet
   * counts as unchanged.
   */
  private boolean mIsDirty;
  /**
   * True only when the facet read in the constructor has no parent; it stays false for settings
   * that start without a facet, so FOR_INITIAL_BROWSE is never written for them.
   */
  private boolean mIsTopFacet;
  /**
   * The facet being edited; null until getUiFacet creates one from the name when the settings
   * started without a facet.
   */
  private UiFacet mUiFacet;
  /**
   * Receives the dirty flag from setDirty, so it must be non-null before any setter runs.
   */
  private FacetPanel mFacetPanel;

  private String mName;

  private boolean mShowOnWeb;
  private boolean mAutoGenerate;
  private boolean mUseDatabase;
  private String mTableName;
  private int mAutoDatabaseOption;
  private int mAutoDocumentOption;
  private int mManualDatabaseOption;
  private int mManualDocumentOption;

  /**
   * Mirrors the facet's SORTER setting; setComparator keeps mCurrencyValues in step with whether
   * it is a CurrencyComparator.
   */
  private Comparator mComparator;

  private boolean mShowAtStart;
  private int mFacetsBeforeMore;
  private int mInitialLevels;
  private int mAnswerOption;

  private String mDateColumnName;
  private String mTodayLabel;
  private String mThisWeekLabel;
  private String mThisMonthLabel;
  private String mThisYearLabel;
  private String mAllDatesLabel;

  private boolean mShowStandard;
  private boolean mShowToday;
  private boolean mShowThisWeek;
  private boolean mShowThisMonth;
  private boolean mShowThisYear;
  private boolean mShowAllDates;

  private String mNumericColumnName;
  private String mBeforeRangeLabel;
  private String mAfterRangeLabel;

  /**
   * For numeric taxonomies getUiFacet installs a CurrencyComparator or NumberComparator from this
   * flag, overriding mComparator.
   */
  private boolean mCurrencyValues;
  private boolean mShowBeforeRange;
  private boolean mShowAfterRange;
  private boolean mOnTheFlyRange;
  private double mRangeMinimum;
  private double mRangeMaximum;
  private int mRangeLevels;
  /**
   * Branch counts per range level, index 0 first; the constructor sizes it to mRangeLevels, but
   * the setter accepts any length or null.
   */
  private int[] mRangeDivisions;

  private String mTableColumnName;
  /**
   * Used only with AUTO_COLUMNS_TAXONOMY, while mTableColumnName serves the single-column case.
   */
  private List mTableColumnNames;
  private String mSqlWhereClause;
  private List mSiteGraphList;
  private List mAutoConceptsList;
  private List mIncludeConceptsList;
  private List mExcludeConceptsList;
  private List mMetaTagsList;
  private List mCollectionsList;
  private List mDocTypesList;
  private List mLanguageList;
  private String mImlExpression;
  private String mSearchScope;
  private String mUrlRegex;

  /**
   * Returns the MAX_CHILDREN default, reading the navigation service configuration on the first
   * call. The fallback 50 is stored before the lookup, so a missing value, a non-Integer value or
   * a ConfigException (passed to Kit.handleProgramException) all leave 50 in the cache.
   */
  static int getDefaultMaxChildren()
  {
    if (sMaxChildren == -1) {
      sMaxChildren = 50;
      try {
        Object max =
          Execution.context().config().get(
            new Key("serviceConfiguration[default].navigationService.maxChildren"));
        if (max instanceof Integer)
          sMaxChildren = ((Integer)max).intValue();
      } catch (ConfigException ex) {
        Kit.handleProgramException(ex);
      }
    }
    return sMaxChildren;
  }

  /**
   * Same pattern as getDefaultMaxChildren, for FOCUS_DEPTH, with a fallback of 2 kept when the
   * configured value is absent, not an Integer, or the lookup throws.
   */
  static int getDefaultFocusDepth()
  {
    if (sFocusDepth == -1) {
      sFocusDepth = 2;
      try {
        Object depth =
          Execution.context().config().get(
            new Key("serviceConfiguration[default].navigationService.focusDepth"));
        if (depth instanceof Integer)
          sFocusDepth = ((Integer)depth).intValue();
      } catch (ConfigException ex) {
        Kit.handleProgramException(ex);
      }
    }
    return sFocusDepth;
  }

  /**
   * This constructor sets the default properties of a settings object for an uncategorized
   * topic.
   */
  public FacetSettings(FacetPanel pFacetPanel)
  {
    mUiFacet = null;
    mFacetPanel = pFacetPanel;
    // Only page size and depth get defaults here; every other field keeps its Java default, so the
    // mode flags are false and all options are 0.
    mFacetsBeforeMore = getDefaultMaxChildren();
    mInitialLevels = getDefaultFocusDepth();
  }

  /**
   * This constructor sets the default properties of a settings object for a facet or uncategorized
   * topic.  It also sets the settings for a facet or the default settings for an uncategorized
   * topic if the parameter is null.
   *
   * @param pUiFacet the atom to retrieve the settings from, or null if the settings dialog will be
   *    initialized for an uncategorized topic
   */
  public FacetSettings(FacetPanel pFacetPanel, UiFacet pUiFacet)
  {
    // With a null pUiFacet, MAX_CHILDREN and FOCUS_DEPTH are loaded from configuration as in the
    // single-argument constructor, and all other fields except the panel keep their Java defaults.
    mUiFacet = pUiFacet;
    mFacetPanel = pFacetPanel;
    if (mUiFacet == null) {
      mFacetsBeforeMore = getDefaultMaxChildren();
      mInitialLevels = getDefaultFocusDepth();
    }
    // Reads the facet's own settings first, then derives the mode and options from its
    // classifiers.
    if (mUiFacet != null) {
      Facet facet = mUiFacet.getFacet();
      mIsTopFacet = (facet.getParent() == null);
      mName = facet.getStringSetting("DESCRIPTION");
      mShowOnWeb = !facet.getBooleanSetting("HIDDEN");
      // A facet with a parent never shows at start, whatever its FOR_INITIAL_BROWSE setting says.
      mShowAtStart = isTopFacet() ? facet.getBooleanSetting("FOR_INITIAL_BROWSE") : false;
      mFacetsBeforeMore = facet.getIntegerSetting("MAX_CHILDREN");
      mInitialLevels = facet.getIntegerSetting("FOCUS_DEPTH");

      mComparator = (Comparator)facet.getSetting("SORTER");
      // The currency flag is derived from the comparator's type, not stored as a setting of its
      // own.
      mCurrencyValues = (mComparator != null) && (mComparator instanceof CurrencyComparator);

      boolean listDatabaseFacet = (facet.getBooleanSetting("CLASSIFY_RESULTS_STRUCTURED"));
      boolean listDocumentFacet = (facet.getBooleanSetting("CLASSIFY_RESULTS_UNSTRUCTURED"));
      boolean listAllFacets = (facet.getBooleanSetting("CLASSIFY_RESULTS_ALL_MATCHES"));
      // ALL_MATCHES takes precedence; for example STRUCTURED true with ALL_MATCHES false gives
      // LIST_FIRST_FACET, and all three false give LIST_NO_FACETS. Which of structured or
      // unstructured was set is not kept, because getUiFacet derives it again from mUseDatabase.
      if (listAllFacets)
        mAnswerOption = LIST_ALL_FACETS;
      else if (listDatabaseFacet || listDocumentFacet)
        mAnswerOption = LIST_FIRST_FACET;
      else
        mAnswerOption = LIST_NO_FACETS;

      // Only the first classifier decides the mode; the second is looked at only to detect
      // on-the-fly numeric ranges. A null or empty list, or a first classifier of a type not
      // tested below, leaves mUseDatabase and mAutoGenerate false and every option 0.
      List classifiers = facet.getClassifiers();
      if (classifiers != null) {
        int classifierCount = classifiers.size();
	if (classifierCount > 0) {
	  Classifier addOnClassifier = null;
	  Classifier baseClassifier = (Classifier)classifiers.get(0);
	  if (classifierCount > 1)
	    addOnClassifier = (Classifier)classifiers.get(1);

	  // Analyze the classification
	  if (baseClassifier instanceof ColumnClassifier) {
	    ColumnClassifier columnClassifier = (ColumnClassifier)baseClassifier;
	    List columns = null;
	    String columnName = null;

	    // Find the structured options
	    mUseDatabase = true;
	    mAutoGenerate = true;
	    // COLUMNS is read only when TABLE is set, and only its first entry becomes columnName; the
	    // full list is kept only for the multi-column string case.
	    mTableName = (String)columnClassifier.getSetting("TABLE");
	    if (mTableName != null) {
	      columns = (List)columnClassifier.getSetting("COLUMNS");
	      if ((columns != null) && (columns.size() > 0))
	        columnName = (String)columns.get(0);
	    }

	    // A missing builder, or one of a type not tested below, leaves mAutoDatabaseOption at 0
	    // even though the facet is marked as a generated database facet.
	    TaxonomyBuilder taxonomyBuilder =
	      (TaxonomyBuilder)columnClassifier.getSetting("TAXONOMY_BUILDER");
	    if (taxonomyBuilder != null) {
	      if (taxonomyBuilder instanceof DateTaxonomyBuilder) {
	        DateTaxonomyBuilder dateBuilder = (DateTaxonomyBuilder)taxonomyBuilder;
	        mAutoDatabaseOption = AUTO_DATE_TAXONOMY;
	        mDateColumnName = columnName;
	        mTodayLabel = dateBuilder.getStringSetting("TODAY_LABEL");
	        mThisWeekLabel = dateBuilder.getStringSetting("THIS_WEEK_LABEL");
	        mThisMonthLabel = dateBuilder.getStringSetting("THIS_MONTH_LABEL");
	        mThisYearLabel = dateBuilder.getStringSetting("THIS_YEAR_LABEL");
	        mAllDatesLabel = dateBuilder.getStringSetting("ALL_DATES_LABEL");
	        mShowStandard = dateBuilder.getBooleanSetting("STANDARD_DATE");
	        mShowToday = dateBuilder.getBooleanSetting("TODAY");
	        mShowThisWeek = dateBuilder.getBooleanSetting("THIS_WEEK");
	        mShowThisMonth = dateBuilder.getBooleanSetting("THIS_MONTH");
	        mShowThisYear = dateBuilder.getBooleanSetting("THIS_YEAR");
	        mShowAllDates = dateBuilder.getBooleanSetting("ALL_DATES");
	      } else if (taxonomyBuilder instanceof RangeBasedTaxonomyBuilder) {
	        RangeBasedTaxonomyBuilder rangeBuilder = (RangeBasedTaxonomyBuilder)taxonomyBuilder;
	        mAutoDatabaseOption = AUTO_NUMERIC_TAXONOMY;
		mNumericColumnName = columnName;
	        mBeforeRangeLabel = rangeBuilder.getStringSetting("LESS_THAN");
	        mAfterRangeLabel = rangeBuilder.getStringSetting("MORE_THAN");
	        mShowBeforeRange = (rangeBuilder.getBooleanSetting("DO_LESS_THAN"));
	        mShowAfterRange = (rangeBuilder.getBooleanSetting("DO_MORE_THAN"));
		// On-the-fly ranges are recognized only from the type of the second classifier.
		mOnTheFlyRange = ((addOnClassifier != null) &&
		  (addOnClassifier instanceof AdHocColumnClassifier));
	        mRangeMinimum = rangeBuilder.getDoubleSetting("MIN_VALUE");
	        mRangeMaximum = rangeBuilder.getDoubleSetting("MAX_VALUE");
	        mRangeLevels = rangeBuilder.getIntegerSetting("DEPTH");

		// Pads or trims BRANCHES to DEPTH entries. For example DEPTH 3 with BRANCHES [4, 10] gives
		// [4, 10, 5]; DEPTH 1 with the same list gives [4]. Each entry used must be an Integer.
		List branches = (List)rangeBuilder.getSetting("BRANCHES");
		int branchCount = (branches != null) ? branches.size() : 0;
		mRangeDivisions = new int[mRangeLevels];
		for (int i = 0; i < mRangeLevels; i++)
		  mRangeDivisions[i] =
		    (i < branchCount) ? ((Integer)branches.get(i)).intValue() : DEFAULT_RANGE_DIVISIONS;
	      } else if (taxonomyBuilder instanceof StringTaxonomyBuilder) {
	        // More than one column selects the multi-column option and keeps the whole list;
	        // otherwise the first column name, possibly null, is used.
	        if ((columns != null) && (columns.size() > 1)) {
	          mAutoDatabaseOption = AUTO_COLUMNS_TAXONOMY;
		  mTableColumnNames = columns;
		} else {
	          mAutoDatabaseOption = AUTO_COLUMN_TAXONOMY;
		  mTableColumnName = columnName;
		}
	      }
	    }

	  } else if (baseClassifier instanceof ArbitrarySQLClassifier) {
	    ArbitrarySQLClassifier sqlClassifier = (ArbitrarySQLClassifier)baseClassifier;
	    mUseDatabase = true;
	    mAutoGenerate = false;
	    mTableName = (String)sqlClassifier.getSetting("TABLE");
	    mSqlWhereClause = (String)sqlClassifier.getSetting("SQL_COND");
	    // For example a null or empty condition gives MANUAL_ALL_TABLE_ENTRIES; any non-empty
	    // condition gives MANUAL_SELECTED_TABLE_ENTRIES.
	    mManualDatabaseOption =
	      ((mSqlWhereClause != null) && (mSqlWhereClause.length() > 0)) ?
		MANUAL_SELECTED_TABLE_ENTRIES : MANUAL_ALL_TABLE_ENTRIES;

	  } else if (baseClassifier instanceof SiteGraphClassifier) {
	    SiteGraphClassifier siteGraphClassifier = (SiteGraphClassifier)baseClassifier;
	    // Site graph, ontology and meta tag classifiers mark generated document facets;
	    // collection, document type, language, IML and URL classifiers below mark manual document
	    // facets.
	    mUseDatabase = false;
	    mAutoGenerate = true;
	    mSiteGraphList = (List)siteGraphClassifier.getSetting("COLLECTIONS");
	    mAutoDocumentOption = AUTO_COLLECTION_TAXONOMY;

	  } else if (baseClassifier instanceof OntologyClassifier) {
	    OntologyClassifier ontologyClassifier = (OntologyClassifier)baseClassifier;
	    mUseDatabase = false;
	    mAutoGenerate = true;
	    mAutoConceptsList = (List)ontologyClassifier.getSetting(OntologyClassifier.AUTO_CONCEPTS);
	    mIncludeConceptsList =
	      (List)ontologyClassifier.getSetting(OntologyClassifier.YES_CONCEPTS);
	    mExcludeConceptsList =
	      (List)ontologyClassifier.getSetting(OntologyClassifier.NO_CONCEPTS);
	    mAutoDocumentOption = AUTO_CONCEPT_TAXONOMY;

	  } else if (baseClassifier instanceof MetaTagClassifier) {
	    MetaTagClassifier metaTagClassifier = (MetaTagClassifier)baseClassifier;
	    mUseDatabase = false;
	    mAutoGenerate = true;
	    mMetaTagsList = (List)metaTagClassifier.getSetting("META_TAGS");
	    mAutoDocumentOption = AUTO_META_TAG_TAXONOMY;

	  } else if (baseClassifier instanceof CollectionClassifier) {
	    CollectionClassifier collectionClassifier = (CollectionClassifier)baseClassifier;
	    mUseDatabase = false;
	    mAutoGenerate = false;
	    mCollectionsList = (List)collectionClassifier.getSetting("COLLECTIONS");
	    mManualDocumentOption = MANUAL_COLLECTIONS;

	  } else if (baseClassifier instanceof DocTypeClassifier) {
	    DocTypeClassifier docTypeClassifier = (DocTypeClassifier)baseClassifier;
	    mUseDatabase = false;
	    mAutoGenerate = false;
	    mDocTypesList = (List)docTypeClassifier.getSetting("DOC_TYPES");
	    mManualDocumentOption = MANUAL_DOC_TYPES;

	  } else if (baseClassifier instanceof LanguageClassifier) {
	    LanguageClassifier languageClassifier = (LanguageClassifier)baseClassifier;
	    mUseDatabase = false;
	    mAutoGenerate = false;
	    mLanguageList = (List)languageClassifier.getSetting("LANGUAGES");
	    mManualDocumentOption = MANUAL_DOC_LANGUAGES;

	  } else if (baseClassifier instanceof IMLClassifier) {
	    IMLClassifier imlClassifier = (IMLClassifier)baseClassifier;
	    mUseDatabase = false;
	    mAutoGenerate = false;
	    mImlExpression = (String)imlClassifier.getSetting("IML_EXPR");
	    mSearchScope = (String)imlClassifier.getSetting("RESULT_SCOPE");
	    mManualDocumentOption = MANUAL_DOC_CONTENT;

	  } else if (baseClassifier instanceof URLClassifier) {
	    URLClassifier urlClassifier = (URLClassifier)baseClassifier;
	    mUseDatabase = false;
	    mAutoGenerate = false;
	    mUrlRegex = (String)urlClassifier.getSetting("URL_REGEXP");
	    mManualDocumentOption = MANUAL_DOC_URL;
	  }
	}
      }
    }
  }

  public boolean isDirty()
  {
    return mIsDirty;
  }

  public boolean isTopFacet()
  {
    return mIsTopFacet;
  }

  public boolean showOnWeb()
  {
    return mShowOnWeb;
  }

  public boolean autoGenerate()
  {
    return mAutoGenerate;
  }

  public boolean useDatabase()
  {
    return mUseDatabase;
  }

  public boolean showAtStart()
  {
    return mShowAtStart;
  }

  public boolean showStandard()
  {
    return mShowStandard;
  }

  public boolean showToday()
  {
    return mShowToday;
  }

  public boolean showThisWeek()
  {
    return mShowThisWeek;
  }

  public boolean showThisMonth()
  {
    return mShowThisMonth;
  }

  public boolean showThisYear()
  {
    return mShowThisYear;
  }

  public boolean showAllDates()
  {
    return mShowAllDates;
  }

  public boolean currencyValues()
  {
    return mCurrencyValues;
  }

  public boolean showBeforeRange()
  {
    return mShowBeforeRange;
  }

  public boolean showAfterRange()
  {
    return mShowAfterRange;
  }

  public boolean onTheFlyRange()
  {
    return mOnTheFlyRange;
  }

  /**
   * This method returns the settings object name.
   *
   * @return the object name
   */
  @Override
  public String toString()
  {
    return mName;
  }

  public String getTableName()
  {
    return mTableName;
  }

  public String getDateColumnName()
  {
    return mDateColumnName;
  }

  public String getTodayLabel()
  {
    return mTodayLabel;
  }

  public String getThisWeekLabel()
  {
    return mThisWeekLabel;
  }

  public String getThisMonthLabel()
  {
    return mThisMonthLabel;
  }

  public String getThisYearLabel()
  {
    return mThisYearLabel;
  }

  public String getAllDatesLabel()
  {
    return mAllDatesLabel;
  }

  public String getNumericColumnName()
  {
    return mNumericColumnName;
  }

  public String getBeforeRangeLabel()
  {
    return mBeforeRangeLabel;
  }

  public String getAfterRangeLabel()
  {
    return mAfterRangeLabel;
  }

  public String getTableColumnName()
  {
    return mTableColumnName;
  }

  public String getSqlWhereClause()
  {
    return mSqlWhereClause;
  }

  public String getImlExpression()
  {
    return mImlExpression;
  }

  public String getSearchScope()
  {
    return mSearchScope;
  }

  public String getUrlRegex()
  {
    return mUrlRegex;
  }

  public List getTableColumnNames()
  {
    return mTableColumnNames;
  }

  public List getSiteGraphList()
  {
    return mSiteGraphList;
  }

  public List getAutoConceptsList()
  {
    return mAutoConceptsList;
  }

  public List getIncludeConceptsList()
  {
    return mIncludeConceptsList;
  }

  public List getExcludeConceptsList()
  {
    return mExcludeConceptsList;
  }

  public List getMetaTagsList()
  {
    return mMetaTagsList;
  }

  public List getCollectionsList()
  {
    return mCollectionsList;
  }

  public List getDocTypesList()
  {
    return mDocTypesList;
  }

  public List getLanguageList()
  {
    return mLanguageList;
  }

  public Comparator getComparator()
  {
    return mComparator;
  }

  public double getRangeMinimum()
  {
    return mRangeMinimum;
  }

  public double getRangeMaximum()
  {
    return mRangeMaximum;
  }

  public int getFacetsBeforeMore()
  {
    return mFacetsBeforeMore;
  }

  public int getInitialLevels()
  {
    return mInitialLevels;
  }

  public int getAnswerOption()
  {
    return mAnswerOption;
  }

  public int getAutoDatabaseOption()
  {
    return mAutoDatabaseOption;
  }

  public int getAutoDocumentOption()
  {
    return mAutoDocumentOption;
  }

  public int getManualDatabaseOption()
  {
    return mManualDatabaseOption;
  }

  public int getManualDocumentOption()
  {
    return mManualDocumentOption;
  }

  public int getRangeLevels()
  {
    return mRangeLevels;
  }

  /**
   * Returns the stored array itself, so changes made through it bypass setDirty.
   */
  public int[] getRangeDivisions()
  {
    return mRangeDivisions;
  }

  /**
   * This method sets the dirty flag.
   */
  public void setDirty()
  {
    // Every setter ends here, so any change also marks the owning panel dirty; this method only
    // ever sets the flags to true.
    mIsDirty = true;
    mFacetPanel.setIsDirty(true);
  }

  /**
   * This method sets the dirty flag but is used to allow access to the
   * <code>setDirty</code> method.
   */
  public void setIsDirty(boolean pIsDirty)
  {
    // setDirty runs afterwards and sets the flag to true, so after this call isDirty returns true
    // for either argument and the panel is marked dirty as well.
    mIsDirty = pIsDirty;
    setDirty();
  }

  public void setShowOnWeb(boolean pShowOnWeb)
  {
    mShowOnWeb = pShowOnWeb;
    setDirty();
  }

  public void setAutoGenerate(boolean pAutoGenerate)
  {
    mAutoGenerate = pAutoGenerate;
    setDirty();
  }

  public void setUseDatabase(boolean pUseDatabase)
  {
    mUseDatabase = pUseDatabase;
    setDirty();
  }

  public void setShowAtStart(boolean pShowAtStart)
  {
    mShowAtStart = pShowAtStart;
    setDirty();
  }

  public void setShowStandard(boolean pShowStandard)
  {
    mShowStandard = pShowStandard;
    setDirty();
  }

  public void setShowToday(boolean pShowToday)
  {
    mShowToday = pShowToday;
    setDirty();
  }

  public void setShowThisWeek(boolean pShowThisWeek)
  {
    mShowThisWeek = pShowThisWeek;
    setDirty();
  }

  public void setShowThisMonth(boolean pShowThisMonth)
  {
    mShowThisMonth = pShowThisMonth;
    setDirty();
  }

  public void setShowThisYear(boolean pShowThisYear)
  {
    mShowThisYear = pShowThisYear;
    setDirty();
  }

  public void setShowAllDates(boolean pShowAllDates)
  {
    mShowAllDates = pShowAllDates;
    setDirty();
  }

  public void setCurrencyValues(boolean pCurrencyValues)
  {
    mCurrencyValues = pCurrencyValues;
    setDirty();
  }

  public void setShowBeforeRange(boolean pShowBeforeRange)
  {
    mShowBeforeRange = pShowBeforeRange;
    setDirty();
  }

  public void setShowAfterRange(boolean pShowAfterRange)
  {
    mShowAfterRange = pShowAfterRange;
    setDirty();
  }

  public void setOnTheFlyRange(boolean pOnTheFlyRange)
  {
    mOnTheFlyRange = pOnTheFlyRange;
    setDirty();
  }

  public void setName(String pName)
  {
    mName = pName;
    setDirty();
  }

  public void setTableName(String pTableName)
  {
    mTableName = pTableName;
    setDirty();
  }

  public void setDateColumnName(String pDateColumnName)
  {
    mDateColumnName = pDateColumnName;
    setDirty();
  }

  public void setTodayLabel(String pTodayLabel)
  {
    mTodayLabel = pTodayLabel;
    setDirty();
  }

  public void setThisWeekLabel(String pThisWeekLabel)
  {
    mThisWeekLabel = pThisWeekLabel;
    setDirty();
  }

  public void setThisMonthLabel(String pThisMonthLabel)
  {
    mThisMonthLabel = pThisMonthLabel;
    setDirty();
  }

  public void setThisYearLabel(String pThisYearLabel)
  {
    mThisYearLabel = pThisYearLabel;
    setDirty();
  }

  public void setAllDatesLabel(String pAllDatesLabel)
  {
    mAllDatesLabel = pAllDatesLabel;
    setDirty();
  }

  public void setNumericColumnName(String pNumericColumnName)
  {
    mNumericColumnName = pNumericColumnName;
    setDirty();
  }

  public void setBeforeRangeLabel(String pBeforeRangeLabel)
  {
    mBeforeRangeLabel = pBeforeRangeLabel;
    setDirty();
  }

  public void setAfterRangeLabel(String pAfterRangeLabel)
  {
    mAfterRangeLabel = pAfterRangeLabel;
    setDirty();
  }

  public void setTableColumnName(String pTableColumnName)
  {
    mTableColumnName = pTableColumnName;
    setDirty();
  }

  public void setSqlWhereClause(String pSqlWhereClause)
  {
    mSqlWhereClause = pSqlWhereClause;
    setDirty();
  }

  public void setSearchScope(String pSearchScope)
  {
    mSearchScope = pSearchScope;
    setDirty();
  }

  public void setImlExpression(String pImlExpression)
  {
    mImlExpression = pImlExpression;
    setDirty();
  }

  public void setUrlRegex(String pUrlRegex)
  {
    mUrlRegex = pUrlRegex;
    setDirty();
  }

  public void setTableColumnNames(List pTableColumnNames)
  {
    mTableColumnNames = pTableColumnNames;
    setDirty();
  }

  public void setSiteGraphList(List pSiteGraphList)
  {
    mSiteGraphList = pSiteGraphList;
    setDirty();
  }

  public void setAutoConceptsList(List pAutoConceptsList)
  {
    mAutoConceptsList = pAutoConceptsList;
    setDirty();
  }

  public void setIncludeConceptsList(List pIncludeConceptsList)
  {
    mIncludeConceptsList = pIncludeConceptsList;
    setDirty();
  }

  public void setExcludeConceptsList(List pExcludeConceptsList)
  {
    mExcludeConceptsList = pExcludeConceptsList;
    setDirty();
  }

  public void setMetaTagsList(List pMetaTagsList)
  {
    mMetaTagsList = pMetaTagsList;
    setDirty();
  }

  public void setCollectionsList(List pCollectionsList)
  {
    mCollectionsList = pCollectionsList;
    setDirty();
  }

  public void setDocTypesList(List pDocTypesList)
  {
    mDocTypesList = pDocTypesList;
    setDirty();
  }

  public void setLanguageList(List pLanguageList)
  {
    mLanguageList = pLanguageList;
    setDirty();
  }

  public void setComparator(Comparator pComparator)
  {
    mComparator = pComparator;
    setDirty();
    // Recomputed after the assignment; setCurrencyValues on its own changes the flag without
    // touching the comparator.
    mCurrencyValues = (mComparator != null) && (mComparator instanceof CurrencyComparator);
  }

  public void setRangeMinimum(double pRangeMinimum)
  {
    mRangeMinimum = pRangeMinimum;
    setDirty();
  }

  public void setRangeMaximum(double pRangeMaximum)
  {
    mRangeMaximum = pRangeMaximum;
    setDirty();
  }

  public void setFacetsBeforeMore(int pFacetsBeforeMore)
  {
    mFacetsBeforeMore = pFacetsBeforeMore;
    setDirty();
  }

  public void setInitialLevels(int pInitialLevels)
  {
    mInitialLevels = pInitialLevels;
    setDirty();
  }

  public void setAnswerOption(int pAnswerOption)
  {
    mAnswerOption = pAnswerOption;
    setDirty();
  }

  public void setAutoDatabaseOption(int pAutoDatabaseOption)
  {
    mAutoDatabaseOption = pAutoDatabaseOption;
    setDirty();
  }

  public void setAutoDocumentOption(int pAutoDocumentOption)
  {
    mAutoDocumentOption = pAutoDocumentOption;
    setDirty();
  }

  public void setManualDatabaseOption(int pManualDatabaseOption)
  {
    mManualDatabaseOption = pManualDatabaseOption;
    setDirty();
  }

  public void setManualDocumentOption(int pManualDocumentOption)
  {
    mManualDocumentOption = pManualDocumentOption;
    setDirty();
  }

  public void setRangeLevels(int pRangeLevels)
  {
    mRangeLevels = pRangeLevels;
    setDirty();
  }

  public void setRangeDivisions(int[] pRangeDivisions)
  {
    mRangeDivisions = pRangeDivisions;
    setDirty();
  }

  /**
   * This method sets up and retrieves the atom represented by this properties object.  If there is
   * no atom yet and no name has been set, this method returns null.
   *
   * @return the atom set up with the current settings
   */
  public UiFacet getUiFacet()
  {
    // A name is enough to create a new UiFacet on the first call; later calls reuse it, so the
    // same facet is updated each time.
    if ((mUiFacet == null) && (mName != null))
      mUiFacet = new UiFacet(mName);
    // With neither a facet nor a name there is nothing to build, and null is returned.
    if (mUiFacet == null)
      return mUiFacet;
    Facet facet = mUiFacet.getFacet();

    // mIsTopFacet is false for a facet created just above, so FOR_INITIAL_BROWSE is written only
    // for top facets read in the constructor.
    if (isTopFacet())
      facet.setSetting("FOR_INITIAL_BROWSE", (mShowAtStart) ? Boolean.TRUE : Boolean.FALSE);
    facet.setSetting("DESCRIPTION", mName);
    facet.setSetting("HIDDEN", (mShowOnWeb) ? Boolean.FALSE : Boolean.TRUE);

    // The structured and unstructured flags follow mUseDatabase, so exactly one of them is true
    // for LIST_FIRST_FACET and LIST_ALL_FACETS. An mAnswerOption outside 0 to 2 leaves all three
    // settings as they were.
    switch (mAnswerOption) {
      case LIST_NO_FACETS:
        facet.setSetting("CLASSIFY_RESULTS_STRUCTURED", Boolean.FALSE);
        facet.setSetting("CLASSIFY_RESULTS_UNSTRUCTURED", Boolean.FALSE);
        facet.setSetting("CLASSIFY_RESULTS_ALL_MATCHES", Boolean.FALSE);
	break;
      case LIST_FIRST_FACET:
        facet.setSetting("CLASSIFY_RESULTS_STRUCTURED",
	  (mUseDatabase) ? Boolean.TRUE : Boolean.FALSE);
        facet.setSetting("CLASSIFY_RESULTS_UNSTRUCTURED",
	  (mUseDatabase) ? Boolean.FALSE : Boolean.TRUE);
        facet.setSetting("CLASSIFY_RESULTS_ALL_MATCHES", Boolean.FALSE);
	break;
      case LIST_ALL_FACETS:
        facet.setSetting("CLASSIFY_RESULTS_STRUCTURED",
	  (mUseDatabase) ? Boolean.TRUE : Boolean.FALSE);
        facet.setSetting("CLASSIFY_RESULTS_UNSTRUCTURED",
	  (mUseDatabase) ? Boolean.FALSE : Boolean.TRUE);
        facet.setSetting("CLASSIFY_RESULTS_ALL_MATCHES", Boolean.TRUE);
	break;
    }

    facet.setSetting("MAX_CHILDREN", new Integer(mFacetsBeforeMore));
    facet.setSetting("FOCUS_DEPTH", new Integer(mInitialLevels));
    // For numeric taxonomies this SORTER is replaced further down.
    facet.setSetting("SORTER", mComparator);

    Classifier baseClassifier = null;
    Classifier addOnClassifier = null;
    // The facet's own list is edited in place when it exists. The current first and second
    // classifiers are kept so that one of the right type can be reused with its other settings
    // intact.
    List classifiers = facet.getClassifiers();
    if (classifiers == null)
      classifiers = new ArrayList();
    else {
      int classifierCount = classifiers.size();
      if (classifierCount > 0) {
        baseClassifier = (Classifier)classifiers.get(0);
        if (classifierCount > 1)
          addOnClassifier = (Classifier)classifiers.get(1);
      }
    }

    // Set up the appropriate classification checks
    if (autoGenerate()) {      
      if (useDatabase()) {

        // Database classification has only one base option
        ColumnClassifier columnClassifier;
        if ((baseClassifier != null) && (baseClassifier instanceof ColumnClassifier)) {
          columnClassifier = (ColumnClassifier)baseClassifier;
        } else {
          columnClassifier = new ColumnClassifier();
          baseClassifier = columnClassifier;
        }
        // A null table name is written as an empty string.
        columnClassifier.setSetting("TABLE", (mTableName != null) ? mTableName : "");

	switch (mAutoDatabaseOption) {
	  case AUTO_DATE_TAXONOMY:
            // COLUMNS is written only for a non-empty column name, so a reused classifier keeps
            // its old COLUMNS when the name is null or empty.
            if ((mDateColumnName != null) && (mDateColumnName.length() > 0)) {
              ArrayList columnList = new ArrayList();
              columnList.add(mDateColumnName);
              columnClassifier.setSetting("COLUMNS", columnList);
            }
            // A new builder is created on each call and replaces the stored one, so only the
            // settings this class holds carry over.
            DateTaxonomyBuilder taxonomyBuilder = new DateTaxonomyBuilder();
            taxonomyBuilder.setSetting("STANDARD_DATE", mShowStandard);
            taxonomyBuilder.setSetting("TODAY", mShowToday);
            taxonomyBuilder.setSetting("THIS_WEEK", mShowThisWeek);
            taxonomyBuilder.setSetting("THIS_MONTH", mShowThisMonth);
            taxonomyBuilder.setSetting("THIS_YEAR", mShowThisYear);
            taxonomyBuilder.setSetting("ALL_DATES", mShowAllDates);
            taxonomyBuilder.setSetting("TODAY_LABEL", mTodayLabel);
            taxonomyBuilder.setSetting("THIS_WEEK_LABEL", mThisWeekLabel);
            taxonomyBuilder.setSetting("THIS_MONTH_LABEL", mThisMonthLabel);
            taxonomyBuilder.setSetting("THIS_YEAR_LABEL", mThisYearLabel);
            taxonomyBuilder.setSetting("ALL_DATES_LABEL", mAllDatesLabel);
            baseClassifier.setSetting("TAXONOMY_BUILDER", taxonomyBuilder);
	    break;

	  case AUTO_NUMERIC_TAXONOMY:
            if ((mNumericColumnName != null) && (mNumericColumnName.length() > 0)) {
              ArrayList columnList = new ArrayList();
              columnList.add(mNumericColumnName);
              columnClassifier.setSetting("COLUMNS", columnList);
            }
	    // The sorter follows mCurrencyValues here, whatever mComparator holds.
	    facet.setSetting("SORTER",
	      (mCurrencyValues) ? new CurrencyComparator() : new NumberComparator());
            RangeBasedTaxonomyBuilder rangeBuilder = new RangeBasedTaxonomyBuilder();
            rangeBuilder.setSetting("DO_LESS_THAN", mShowBeforeRange);
            rangeBuilder.setSetting("DO_MORE_THAN", mShowAfterRange);
            // A label is written only when its end of the range is shown and the label is
            // non-null; otherwise no label is set on the new builder.
            if (mShowBeforeRange && (mBeforeRangeLabel != null))
              rangeBuilder.setSetting("LESS_THAN", mBeforeRangeLabel);
            if (mShowAfterRange && (mAfterRangeLabel != null))
              rangeBuilder.setSetting("MORE_THAN", mAfterRangeLabel);
            rangeBuilder.setSetting("MIN_VALUE", new Double(mRangeMinimum));
            rangeBuilder.setSetting("MAX_VALUE", new Double(mRangeMaximum));
            rangeBuilder.setSetting("DEPTH", new Integer(mRangeLevels));
	    // Builds one branch count per level. A level without an entry in mRangeDivisions repeats
	    // the previous level's count, starting from 5, unlike the constructor, which pads with 5.
	    // For example 3 levels with divisions [4, 10] give [4, 10, 10], and with null divisions
	    // give [5, 5, 5]. The capacity of 2 for zero levels only affects allocation.
	    ArrayList branchList = new ArrayList((mRangeLevels != 0) ? mRangeLevels : 2);
	    int branchCount = 5;
	    for (int i = 0; i < mRangeLevels; i++) {
	      if ((mRangeDivisions != null) && (i < mRangeDivisions.length))
	        branchCount = mRangeDivisions[i];
	      branchList.add(new Integer(branchCount));
	    }
            rangeBuilder.setSetting("BRANCHES", branchList);
            baseClassifier.setSetting("TAXONOMY_BUILDER", rangeBuilder);
	    // The ad hoc second classifier takes the last entry of mRangeDivisions as its branch
	    // count, or 5 when the array is null or empty; [4, 10] gives 10. It covers the same table,
	    // column and range as the base classifier. If its constructor throws, the exception goes
	    // to Kit.handleProgramException and addOnClassifier keeps the earlier second classifier,
	    // if any.
	    if (onTheFlyRange()) {
	      branchCount = DEFAULT_RANGE_DIVISIONS;
	      if (mRangeDivisions != null) {
	        int count = mRangeDivisions.length;
		if (count > 0)
		  branchCount = mRangeDivisions[count - 1];
	      }
              try {
	        addOnClassifier = new AdHocColumnClassifier(mTableName, mNumericColumnName,
		  new Double(mRangeMinimum), new Double(mRangeMaximum), new Integer(branchCount),
		  new Double(0));
              } catch (NavigationException ex) {
                Kit.handleProgramException(ex);
              }
	    }
	    break;

	  case AUTO_COLUMN_TAXONOMY:
            if ((mTableColumnName != null) && (mTableColumnName.length() > 0)) {
              ArrayList columnList = new ArrayList();
              columnList.add(mTableColumnName);
              columnClassifier.setSetting("COLUMNS", columnList);
            }
            // Clears any builder left from a date or numeric setup on a reused ColumnClassifier.
            baseClassifier.setSetting("TAXONOMY_BUILDER", null);
	    break;

	  case AUTO_COLUMNS_TAXONOMY:
	    // Unlike the single-column cases there is no emptiness check, so a null or empty list is
	    // passed on as well.
	    columnClassifier.setSetting("COLUMNS", mTableColumnNames);
            baseClassifier.setSetting("TAXONOMY_BUILDER", null);
	    break;
	}
      } else {

        // Document classification allows up to three base options
	switch (mAutoDocumentOption) {
	  case AUTO_COLLECTION_TAXONOMY:
            SiteGraphClassifier graphClassifier;
	    if ((baseClassifier != null) && (baseClassifier instanceof SiteGraphClassifier)) {
	      graphClassifier = (SiteGraphClassifier)baseClassifier;
	    } else {
	      graphClassifier = new SiteGraphClassifier();
	      baseClassifier = graphClassifier;
	    }
            baseClassifier.setSetting("COLLECTIONS", mSiteGraphList);

	    // The URL prefix comes only from the first collection in the list. Every document in it is
	    // visited, and each one with a usable URL overwrites PREFIX, so the last such document
	    // decides.
	    if ((mSiteGraphList != null) && (mSiteGraphList.size() > 0)) {

	      // Attempt to derive the URL prefix
              try {
	        String collectionName = (String)mSiteGraphList.get(0);
	        ContentStore contentService = Execution.context().content();
	        Collection content = contentService.getContent(collectionName);
	        if (content != null) {
		  Iterator iterator = content.iterator();
		  while (iterator.hasNext()) {
		    Document doc = (Document)iterator.next();
	            // The classifier's FETCH_URL setting selects the fetch URL instead of the display
	            // URL.
	            String url = (graphClassifier.getBooleanSetting("FETCH_URL")) ?
		      doc.getFetchURL() : doc.getDisplayURL();
		    if (url != null) {
		      int slashIndex = url.indexOf("//");
		      if (slashIndex >= 0) {
		        slashIndex = url.indexOf("/", slashIndex + 2);
			if (slashIndex >= 0) {
			  String prefix = url.substring(0, slashIndex);
		          TaxonomyBuilder taxonomyBuilder =
			    (TaxonomyBuilder)graphClassifier.getSetting("TAXONOMY_BUILDER");
                          // The prefix is set only when the classifier already holds a
                          // DirectoryTaxonomyBuilder; otherwise the loop changes nothing.
                          if (taxonomyBuilder instanceof DirectoryTaxonomyBuilder) {
			    DirectoryTaxonomyBuilder directoryTaxonomyBuilder =
			      (DirectoryTaxonomyBuilder)taxonomyBuilder;
                            directoryTaxonomyBuilder.setSetting("PREFIX", prefix);
                          }
			}
		      }
		    }
		  }
		}
	      } catch (RenreviaException ex) {
	        // A failure while reading content is reported, and the classifier, already given its
	        // COLLECTIONS, is still stored.
	        Kit.handleProgramException(ex);
	      }
	    }
	    break;

	  case AUTO_CONCEPT_TAXONOMY:
            OntologyClassifier ontologyClassifier;
	    if ((baseClassifier != null) && (baseClassifier instanceof OntologyClassifier)) {
	      ontologyClassifier = (OntologyClassifier)baseClassifier;
	    } else {
	      ontologyClassifier = new OntologyClassifier();
	      baseClassifier = ontologyClassifier;
	    }
            baseClassifier.setSetting(OntologyClassifier.AUTO_CONCEPTS, mAutoConceptsList);
            baseClassifier.setSetting(OntologyClassifier.YES_CONCEPTS, mIncludeConceptsList);
            baseClassifier.setSetting(OntologyClassifier.NO_CONCEPTS, mExcludeConceptsList);
	    break;

	  case AUTO_META_TAG_TAXONOMY:
            MetaTagClassifier metaTagClassifier;
	    if ((baseClassifier != null) && (baseClassifier instanceof MetaTagClassifier)) {
	      metaTagClassifier = (MetaTagClassifier)baseClassifier;
	    } else {
	      metaTagClassifier = new MetaTagClassifier();
	      baseClassifier = metaTagClassifier;
	    }
            baseClassifier.setSetting("META_TAGS", mMetaTagsList);
	    break;
	}
      }
    } else {
      if (useDatabase()) {

        // Database classification has only one base option
        ArbitrarySQLClassifier sqlClassifier;
        if ((baseClassifier != null) && (baseClassifier instanceof ArbitrarySQLClassifier)) {
          sqlClassifier = (ArbitrarySQLClassifier)baseClassifier;
        } else {
          sqlClassifier = new ArbitrarySQLClassifier();
          baseClassifier = sqlClassifier;
        }
        // As in the generated case, a null table name becomes an empty string.
        baseClassifier.setSetting("TABLE", (mTableName != null) ? mTableName : "");
	// Only MANUAL_SELECTED_TABLE_ENTRIES writes the stored clause; MANUAL_ALL_TABLE_ENTRIES,
	// MANUAL_DATABASE_NOT_SET and any other value clear SQL_COND.
	switch (mManualDatabaseOption) {
	  case MANUAL_SELECTED_TABLE_ENTRIES:
            baseClassifier.setSetting("SQL_COND", mSqlWhereClause);
	    break;

	  default:
            baseClassifier.setSetting("SQL_COND", null);
	}
      } else {

        // Document classification allows up to five base options
	switch (mManualDocumentOption) {
	  case MANUAL_COLLECTIONS:
            CollectionClassifier collectionClassifier;
	    if ((baseClassifier != null) && (baseClassifier instanceof CollectionClassifier)) {
	      collectionClassifier = (CollectionClassifier)baseClassifier;
	    } else {
	      collectionClassifier = new CollectionClassifier();
	      baseClassifier = collectionClassifier;
	    }
            baseClassifier.setSetting("COLLECTIONS", mCollectionsList);
	    break;

	  case MANUAL_DOC_TYPES:
            DocTypeClassifier docTypeClassifier;
	    if ((baseClassifier != null) && (baseClassifier instanceof DocTypeClassifier)) {
	      docTypeClassifier = (DocTypeClassifier)baseClassifier;
	    } else {
	      docTypeClassifier = new DocTypeClassifier();
	      baseClassifier = docTypeClassifier;
	    }
            baseClassifier.setSetting("DOC_TYPES", mDocTypesList);
	    break;

	  case MANUAL_DOC_LANGUAGES:
            LanguageClassifier languageClassifier;
	    if ((baseClassifier != null) && (baseClassifier instanceof LanguageClassifier)) {
	      languageClassifier = (LanguageClassifier)baseClassifier;
	    } else {
	      languageClassifier = new LanguageClassifier();
	      baseClassifier = languageClassifier;
	    }
            baseClassifier.setSetting("LANGUAGES", mLanguageList);
	    break;

	  case MANUAL_DOC_CONTENT:
            IMLClassifier imlClassifier;
	    if ((baseClassifier != null) && (baseClassifier instanceof IMLClassifier)) {
	      imlClassifier = (IMLClassifier)baseClassifier;
	    } else {
	      imlClassifier = new IMLClassifier();
	      baseClassifier = imlClassifier;
	    }
            baseClassifier.setSetting("IML_EXPR", mImlExpression);
            baseClassifier.setSetting("RESULT_SCOPE", mSearchScope);
	    break;

	  case MANUAL_DOC_URL:
            URLClassifier urlClassifier;
	    if ((baseClassifier != null) && (baseClassifier instanceof URLClassifier)) {
	      urlClassifier = (URLClassifier)baseClassifier;
	    } else {
	      urlClassifier = new URLClassifier();
	      baseClassifier = urlClassifier;
	    }
            baseClassifier.setSetting("URL_REGEXP", mUrlRegex);
	    break;
	}
      }
    }

    // The first classifier replaces index 0, or is appended when the list is empty; when there is
    // none, the list is written back unchanged.
    if (baseClassifier != null) {
      if (classifiers.size() > 0)
        classifiers.set(0, baseClassifier);
      else
        classifiers.add(baseClassifier);

      // A second classifier of the same class as the current index 1 replaces it; one of another
      // class is inserted at index 1, shifting the old one to index 2. When no ad hoc classifier
      // was built, addOnClassifier is the existing index 1 entry and is set back in place, so it
      // stays even when on-the-fly ranges are now off.
      if (addOnClassifier != null) {
	if (classifiers.size() > 1) {
	  Classifier existingClassifier = (Classifier)classifiers.get(1);
	  if (addOnClassifier.getClass().equals(existingClassifier.getClass()))
	    classifiers.set(1, addOnClassifier);
	  else
	    classifiers.add(1, addOnClassifier);
	} else {
	  // With only the first classifier present, the second is appended after it.
	  classifiers.add(addOnClassifier);
	}
      }
    }

    // The list is set back even when it was edited in place, which also stores a newly created
    // list.
    facet.setClassifiers(classifiers);

    return mUiFacet;
  }
}
