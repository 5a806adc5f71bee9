package com.renrevia.navigate.classify;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.util.Setting;
import com.renrevia.util.StringIterator;
import com.renrevia.util.StringSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract adapter for classifiers.
 * <p>
 * Builds upon SettingsHelper to provide a Classifier skeleton. It also provides
 * helpers for common settings, whose choices are read from the navigation
 * service configuration: <DL>
 * <DT>"TAXONOMY_BUILDER"</DT>
 * <DD>a facet taxonomy builder; by default, a StringTaxonomyBuilder</DD>
 * <DT>"SORTER"</DT>
 * <DD>a facet comparator; by default, an AlphaComparator</DD>
 * <DT>"SORTERS"</DT>
 * <DD>a list of facet comparators; empty by default</DD>
 * <DT>"FORMATTER"</DT>
 * <DD>a facet formatter; by default, an IdentityFormatter</DD>
 * <DT>"FORMATTERS"</DT>
 * <DD>a list of facet formatters; empty by default</DD>
 * <DT>"PARASITE"</DT>
 * <DD>a parasite classifier</DD>
 * <DT>"COLLECTION"</DT>
 * <DD>the name of the collection to classify</DD>
 * <DT>"COLLECTIONS"</DT>
 * <DD>the collections to classify</DD> </DL>
 * 
 * @see #inEffect()
 * @see #clone()
 * @see Classifier
 * @see SettingsHelper
 */
public abstract class ClassifierAdapter extends SettingsHelper implements Classifier, Cloneable {
  private Facet _facet;

  /**
   * Accepts only a List with at least one element; any other value, including null, is rejected.
   */
  protected static final Setting.Validator NON_EMPTY_LIST_VALIDATOR = new Setting.Validator() {
    public boolean isValid(Object o) {
      if (o instanceof List) {
        return ((List) o).size() > 0;
      }
      else {
        return false;
      }
    }
  };

  static {
    new String("$Id: ClassifierAdapter.java 42649 2012-06-18 16:26:55Z dev.user@company.example $");
  }

  /**
   * <code>public staticfinal String TAXONOMY_BUILDER_LABEL("TAXONOMY_BUILDER");</code>
   * 
   */
  public static final String TAXONOMY_BUILDER_LABEL = "TAXONOMY_BUILDER";

  /**
   * <code>public staticfinal String SORTERS_LABEL("SORTERS");</code>
   * 
   */
  public static final String SORTERS_LABEL = "SORTERS";

  /**
   * <code>public staticfinal String SORTER_LABEL("SORTER");</code>
   * 
   */
  public static final String SORTER_LABEL = "SORTER";

  /**
   * <code>public staticfinal String FORMATTERS_LABEL("FORMATTERS");</code>
   */
  public static final String FORMATTERS_LABEL = "FORMATTERS";

  /**
   * <code>public staticfinal String FORMATTER_LABEL("FORMATTER");</code>
   * 
   */
  public static final String FORMATTER_LABEL = "FORMATTER";

  /**
   * <code>public staticfinal String COLLECTIONS_LABEL("COLLECTIONS");</code>
   */
  public static final String COLLECTIONS_LABEL = "COLLECTIONS";

  /**
   * <code>public staticfinal String COLLECTION_LABEL("COLLECTION");</code>
   * 
   */
  public static final String COLLECTION_LABEL = "COLLECTION";

  /**
   * <code>public static final String PARASITE_LABEL("PARASITE");</code>
   * 
   */
  public static final String PARASITE_LABEL = "PARASITE";

  protected abstract String getID();

  public String getName() {
    // Both the name and the description are looked up as labels keyed by the subclass ID, for
    // example "SQL_CLASSIFIER" and "SQL_CLASSIFIER_DESC".
    return getLabel(getID() + "_CLASSIFIER");
  }

  public String getDescription() {
    return getLabel(getID() + "_CLASSIFIER_DESC");
  }

  public void setFacet(Facet f) {
    _facet = f;
  }

  public Facet getFacet() {
    return _facet;
  }

  /**
   * @return a copy of this classifier
   */
  public Object clone() {
    // The copy refers to the same facet object as the original.
    ClassifierAdapter c = (ClassifierAdapter) super.clone();
    c.setFacet(_facet);
    return c;
  }

  /**
   * Default implementation is a no-op. Subclasses that need to implement any
   * configuration when they become active classifiers should override this
   * method.
   */
  public void inEffect() throws NavigationException {
  }

  public boolean rangeBased() {
    return false;
  }

  public boolean isAdvanced() {
    return false;
  }

  public String toString() {
    return getName();
  }

  public static Setting getParasiteSetting() throws NavigationException {
    return getConfigSetting(PARASITE_LABEL, new IMLClassifier("\"[]\"", "ARBITRARY_SCOPE"), "parasite", false);
  }

  public static Setting getTaxonomyBuilderSetting() throws NavigationException {
    return getConfigSetting(TAXONOMY_BUILDER_LABEL, new StringTaxonomyBuilder(), "taxonomyBuilder", true);
  }

  public static Setting getSorterSetting() throws NavigationException {
    return getConfigSetting(SORTER_LABEL, new AlphaComparator(), "facetComparator", true);
  }

  public static Setting getSortersSetting() throws NavigationException {
    return getConfigSetting(SORTERS_LABEL, new ArrayList(), "facetComparator", true);
  }

  public static Setting getFormattersSetting() throws NavigationException {
    return getConfigSetting(FORMATTERS_LABEL, new ArrayList(), "facetFormatter", true);
  }

  public static Setting getFormatterSetting() throws NavigationException {
    return getConfigSetting(FORMATTER_LABEL, new IdentityFormatter(), "facetFormatter", true);
  }

  public static Setting getCollectionSetting() throws NavigationException {
    return getCollectionsSetting(false);
  }

  public static Setting getCollectionsSetting() throws NavigationException {
    return getCollectionsSetting(true);
  }

  /**
   * The choices are all searchable collections, sorted. multi selects either the COLLECTIONS list
   * setting, with an empty list as its default, or the single COLLECTION setting, with "" as its
   * default. Order is marked as irrelevant.
   */
  public static Setting getCollectionsSetting(boolean multi) throws NavigationException {
    try {
      StringSet allCollections = UnstructuredClassifierAdapter.getSearchableCollections();
      ArrayList list = new ArrayList();
      StringIterator i = allCollections.iterator();
      while (i.hasNext()) {
        String collection = i.next();
        list.add(collection);
      }
      Collections.sort(list);
      Object def = "";
      if (multi) {
        def = new ArrayList();
      }
      String label = multi ? COLLECTIONS_LABEL : COLLECTION_LABEL;
      Setting setting = createSetting(label, list, null, def);
      setting.setOrderDependent(false);
      return setting;
    }
    catch (RenreviaException e) {
      throw new NavigationException(e);
    }
  }

  /**
   * The choices come from the config key
   * serviceConfiguration[default].navigationService.<configKey>. A ConfigException is rethrown as
   * a NavigationException.
   */
  public static Setting getConfigSetting(String id, Object defaultValue, String configKey, boolean advanced)
      throws NavigationException {
    try {
      return createSetting(id, (List) Execution.context().config().get(
          new Key("serviceConfiguration[default]." + "navigationService." + configKey)), null, defaultValue, advanced);
    }
    catch (ConfigException e) {
      throw new NavigationException(e);
    }
  }

}
