package com.renrevia.navigate;

import com.renrevia.log.ILogConstants;
import com.renrevia.match.Range;
import com.renrevia.nlp.Sentence;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.newIndex.DynamicReverseIndex;
import com.renrevia.util.Progress;
import com.renrevia.util.RuleSet;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * FacetContainer holds all of the facets that are available for a given domain. It also holds the set of facets that
 * are currently displayed as well as the current state of the taxonomy (i.e. the state after the currently displayed
 * facets have been "clicked upon.")
 */
abstract public interface FacetContainer extends ILogConstants, Serializable {

  /**
   * Returns the name of this FacetContainer.
   */
  public String getName();

  /**
   * Returns the number of Facets in this FacetContainer.
   */
  public int size();

  /**
   * Assign a name to this FacetContainer.
   */
  public void setName(String name);

  /**
   * Clean up the container by removing all facets, IDs, trees, and categories.
   */
  public void clear(boolean rundown) throws NavigationException;

  /**
   * Sets the progress monitor used to report progress.
   */
  public void setProgressMonitor(Progress progress);

  /**
   * Adds a new top level Facet to this FacetContainer.
   */
  public void addFacet(Facet facet);

  /**
   * Removes a top level Facet from this FacetContainer.
   */
  public void removeFacet(Facet facet);

  /**
   * Gets all the top level facets that belong to this FacetContainer.
   */
  public Collection getTopLevelFacets();

  /**
   * Copies the FacetContainer, everything in it, including the taxonomy.
   */
  public FacetContainer copy() throws NavigationException;

  /**
   * Copies the FacetContainer and everything in it, not including the taxonomy.
   */
  public FacetContainer shallowCopy() throws NavigationException;

  /**
   * Classifies the documents in the ReverseIndex into the categories in this FacetContainer.
   */
  public void classify(String domain, DynamicReverseIndex index) throws NavigationException;

  // REGION: Category

  /**
   * Mark a category as being in (or no longer in) effect.
   */
  public void inEffect(String category, boolean bool) throws NavigationException;

  /**
   * Returns whether a category is in effect.
   */
  public boolean inEffect(String category);

  /**
   * Returns a list of the categories that are in effect.
   */
  public Collection getInEffect();

  // REGION: Facet

  /**
   * Changes a facet. This one allows you to pass in an instruction string for the facet that will be selected by the
   * operation. Instructions can look like this: AND URL_DOCUEMENT == somePage.html
   */
  public void toggleFacet(int operation, String instructions) throws NavigationException;

  /**
   * Resets the facets.
   */
  public void resetFacets() throws NavigationException;

  /**
   * Sets ALL facets to be selected.
   */
  public void showAll(String domain) throws NavigationException;

  /**
   * Gets the current set of candidates. Returns all candidates when there are no facets selected.
   */
  public MatchLite getCandidates(String domain) throws NavigationException;

  /**
   * Gets the current set of candidates. Returns all candidates when there are no facets selected. Restricts the
   * candidates to the indexes passed in by "indexCats".
   */
  public MatchLite getCandidates(String domain, String indexCats) throws NavigationException;

  /**
   * Gets the current set of candidates. Assumes there are no facets selected and restricts the candidates to the
   * indexes passed in by "indexCats". In addition, puts a limit on the number of matches that can be returned.
   */
  public MatchLite getCandidates(String domain, String indexCats, int limit) throws NavigationException;

  /**
   * Sets the count for a given facet. Different FacetContainer children can have different notions of what count means.
   */
  public void setCount(Facet root, int count) throws NavigationException;

  /**
   * Return an array representing the values of the count. The format of the array depends on the children.
   */
  public Object[] getCounts() throws NavigationException;

  /**
   * Add the counts to the previous counts.
   */
  public void addCounts(Object[] counts) throws NavigationException;

  /**
   * Count the number of documents that match each classification.
   */
  public void count() throws NavigationException;

  /**
   * Do a partial count. Do a count using the specified set of parent nodes. Do not reset the count for all the set of
   * nodes appropriately. Do not expand the node by popping up the childs. Do not switch expando off even if there is
   * just one child node.
   */
  public void count(int purpose, MatchLite ad_hoc, String domain) throws NavigationException;

  /**
   * Do a partial count. Do a count using the specified set of parent nodes. Do not reset the count for all the set of
   * nodes appropriately. Do not expand the node by popping up the childs.
   */
  public void count(int operation, MatchLite candidates, String root, boolean includeFuture)
      throws NavigationException;

  // REGION: Domain

  /**
   * Gets the number of documents in this domain.
   */
  public int getResultCount(String domain);

  /**
   * Gets the GIML representation of the Facets that are currently displayed
   */
  public String toGIML(Language lang) throws NavigationException;

  /**
   * Gets the GIML representation of the Facets that are currently displayed
   */
  public Node toGIMLNode(Language lang) throws NavigationException;

  /**
   * An XML representation of this FacetContainer.
   */
  public String toXml();

  // Structured Data

  /**
   * Returns the values that are possible for a structured data field. The values field has to exist in the facet
   * hierarchy and will return all the 'processed' values for the field. Note: Will return an EMPTY set if the field is
   * not found within the facet hierarchy.
   */
  public Set getStructuredFields(String field) throws NavigationException;

  // REGION: Serialization

  /**
   * Calls getMostSpecificFacets but returns the result as an Element.
   */
  public Node getMostSpecificFacetsAsElement(int docid, Range range, Language lang) throws NavigationException;

  /**
   * Returns all the currently Selected Facets. The argument is the set of candidates we care about. The language
   * specifies which LANGUAGE you want the results in.
   */
  public String getMostSpecificFacets(int docid, Range range, Language lang) throws NavigationException;

  // REGION: Navigation State

  public void browseMode(boolean enforceBrowseMode);

  /**
   * Return the facet trappings that are stored in this object.
   */
  public Object getNavigationState();

  /**
   * Place a Navigation state back into the container.
   */
  public void setNavigationState(Object state) throws NavigationException;

  /**
   * Variant of setNavigationState whose name says the state carries counts as well. The parameter
   * is an untyped Object, so which state objects it accepts is left to each implementation, and a
   * rejected state is reported through NavigationException.
   */
  public void setNavigationStateWithCounts(Object state) throws NavigationException;

  // REGION: Expansion Navigation State

  /**
   * Returns The Expanding Set of Results for the "attribute".
   */
  public Range getExpandingRange(String attribute, Sentence sentence) throws NavigationException;

  // REGION: Expanded Search

  /**
   * Return a map containing the variables found in the "name" Facet, who have one of the following types: * 1.
   * RANGE_BASED * 2. TABULAR_RANGE * 3. INTEGER * 4. FLOAT * 5. DATE
   */
  public Map getExpansionVariables(Map domainMap, String name) throws NavigationException;

  /**
   * Get the Facet with the given name.
   *
   * @return This method returns a Facet if it is found, or NULL otherwise.
   */
  public Facet getFacet(String fcName) throws NavigationException;

  /**
   * Asks whether this FacetContainer has a Facet with the given name.
   *
   * @return This method returns true if a Facet with the given name is found, or false otherwise.
   */
  public boolean hasFacet(String fcName) throws NavigationException;

  /**
   * Checks to see a particular facet in this FacetContainer is a RANGE_BASED facet.
   *
   * @param fcName The name of the facet to be checked.
   * @return true if it is range based, false otherwise.
   */
  public boolean rangeBased(String fcName);

  /**
   * @return RuleSet The set of IDs that are implied by the Facet trappings
   */
  public RuleSet getSelectedRuleIDs() throws NavigationException;

  /**
   * Expand the "attribute" Facet on the basis of the matches.
   */
  public void addExpandedFacet(String attribute) throws NavigationException;

  /**
   * Merges a source FacetContainer into this container, asserting some domain rules.
   */
  public void merge(FacetContainer source, boolean mergeTaxonomy, boolean assertDomainRules);

  /**
   * A GIML representation of the facets that are currently in effect.
   */
  @Override
  public String toString();

  /**
   * Return the facets that are being displayed without any trappings for selected or expanded facets.
   */
  public List getDisplayedFacets();

  /**
   * Rundown the entire Facet Container
   */
  public void rundown();

  /**
   * Revision number kept by the container. This interface sets no range, start value or increment
   * rule for it; those are up to each implementation.
   */
  public int getRevisionNum();

  /**
   * Pairs with getRevisionNum. Nothing here checks the value, so negative or repeated numbers are
   * accepted unless an implementation rejects them.
   */
  public void setRevisionNum(int num);

  /**
   * Find immediate children of selected facets and change their status to INEFFECTIVE (locked). Keep the original count
   * for the facet so that we can see the deselected counts.
   */
  public void skipIMFacets();

  /**
   * Returns a collection of the top level category facets.
   */
  public List getCategoryFacets();

}
