/*
 * Runs SQL-style queries against configured datasources and links them to the search index and
 * faceted navigation. Each public call resolves a table through the schema to a datasource, then
 * to that datasource's protocol, then to the retriever registered for that protocol. It also
 * fetches a per-table key map, which is loaded lazily and cached in keyMaps. Queries are narrowed
 * by facet and IML candidates, then either evaluated directly or combined with index scoring.
 * Whether the statement has ad-hoc conditions decides whether SQL or scoring runs first.
 * extractKeyMaps and saveKeyMap rebuild or store key maps and evict the cached copy.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.common.ContentStore;
import com.renrevia.content.CollectionInfo;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.Document;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.log.ILogConstants;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.response.ResultList;
import com.renrevia.response.StructuredResult;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.RelativeWeights;
import com.renrevia.retrieve.index.ScopeWeights;
import com.renrevia.retrieve.index.ScoringInput;
import com.renrevia.retrieve.index.ScoringQuery;
import com.renrevia.retrieve.index.WeightedTFIDFContributorSet;
import com.renrevia.revision.RevisionedService;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.sql.Datasource;
import com.renrevia.util.sql.parser.SQLColumn;
import com.renrevia.util.sql.parser.SQLField;
import com.renrevia.util.sql.parser.SQLStatement;

import gnu.trove.THashMap;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntDoubleHashMap;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntIntHashMap;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StructuredDataServiceImpl implements StructuredDataService, ILogConstants, RevisionedService {
  static {
    String v = "$Id: StructuredDataServiceImpl.java 42649 2012-06-18 16:26:55Z developer@vendor.example $";
  }

  private static final String DIR = "/";
  private static final String COLLECTION_SUFFIX = "-KEYMAP";
  private static final String MAX_RANKING_ANSWERS = "max-ranking-answers";
  private static final int DEFAULT_MAX_RANKING_ANSWERS = 30;
  /**
   * Passed as the scope weights of every ScoringInput built in this class, on both ranking paths.
   */
  private static ScopeWeights DOCUMENT_SCOPE_WEIGHTS = new ScopeWeights(0.0f, 1.0f);

  /**
   * Keyed by datasource protocol; each value is itself a map whose "class" entry holds the
   * StructuredDataRetriever for that protocol.
   */
  Map connections;
  Schema schema;
  Map options;
  int maxResults;
  String directory;
  String baseDirectory;
  /**
   * Cache of loaded key maps by table name; getKeyMap fills it, and rebuilding or saving a key map
   * removes that table's entry.
   */
  Map keyMaps;

  StructuredDataServiceImpl(Map connections, Schema schema, String directory, Map options) {
    this.connections = connections;
    this.schema = schema;
    this.options = options;
    baseDirectory = directory;
    this.directory = directory;
    // The working directory is the configured base plus a subdirectory named after the current
    // execution revision, e.g. base "data/structured" and revision 7 give "data/structured/7".
    this.directory += DIR + Execution.context().getRevision();
    new File(directory).mkdirs();
    // Options may be absent from configuration; an empty map lets the max-ranking-answers lookup
    // fall back to its default instead of failing.
    if (this.options == null) {
      this.options = new HashMap();
    }

    keyMaps = new THashMap();
  }

  /**
   * Unranked evaluation: facet and IML candidates restrict the SQL run by the protocol's
   * retriever. The facet container then counts matches, and the statement's ORDER BY is recorded
   * as the result's sort columns. A null retriever result is returned as is, with no counting.
   */
  public StructuredResult evaluate(int purpose, String query, String iml, Language language, String table, String facets)
      throws StructuredException {
    Execution.context().log().event(2, "STRUCTURED_BEGIN_QUERY", table, query, iml);
    Datasource ds = getDatasource(table);
    String collection = schema.getCollection(table);
    String protocol = getProtocol(ds);
    KeyMap keymap = getKeyMap(table);
    StructuredDataRetriever sdr = getStructuredDataRetriever(protocol);
    StructuredResult result;

    // parse and clean the input query
    try {
      SQLStatement statement = SQLStatement.fromString(query);
      statement.clean();
      // Candidates are computed before the retriever runs because they are passed into it; null
      // means neither facets nor IML supplied any.
      MatchLite candidates = getCandidateResults(table, iml, collection, facets, language);
      boolean hasAdHoc = statement.hasAdHocConditions();
      result = sdr.evaluate(schema, table, keymap, statement, ds, candidates, options);

      // nothing to count or sort without a result
      if (result == null) {
        return result;
      }

      // Counting uses the returned rows when there are no candidates, the statement has ad-hoc
      // conditions, or IML is non-empty; otherwise the candidates are counted and treated as
      // complete. E.g. candidates {3,8}, iml "" and no ad-hoc conditions count {3,8}. The same
      // call with ad-hoc conditions counts the returned IDs and uses the result's own completeness
      // flag.
      boolean useReturnedResults = (candidates == null || hasAdHoc || (iml != null) && !iml.equals(""));
      MatchLite countResults = (useReturnedResults) ? StructuredDataServiceHelper.createMatch(result.getIDs()) : candidates;
      boolean complete = (useReturnedResults) ? result.getComplete() : true;

      if (countResults != null) {
        FacetContainer fc = Execution.context().navigation().getFacetContainer();
        // The last argument marks the counts as partial when the counted set came from an
        // incomplete result.
        fc.count(purpose, countResults, getNavigationType(table), !complete);
      }

      result.setSortColumns(statement.get_orders());

    } catch (RenreviaException ie) {
      throw new StructuredException(ie);
    }

    return result;
  }

  /**
   * Ranked evaluation: after resolving datasource, retriever and candidates, it picks one of two
   * orders of work depending on whether the parsed statement has ad-hoc conditions. Any exception,
   * including a parse failure, surfaces as a StructuredException.
   */
  public StructuredResult evaluate(int purpose, String query, String iml, Language language, String table, Collection searchComponents,
      RelativeWeights weights, WeightedTFIDFContributorSet tfidfSet, String facets) throws StructuredException {
    Execution.context().log().event(2, "STRUCTURED_BEGIN_QUERY", table, query, iml);

    // get the datasource information for this structured table
    Datasource ds = getDatasource(table);
    String collection = schema.getCollection(table);
    String protocol = getProtocol(ds);
    KeyMap keymap = getKeyMap(table);
    StructuredDataRetriever sdr = getStructuredDataRetriever(protocol);

    //  filter restrictions are always respected if they occur in the query and/or the iml
    MatchLite candidates = getCandidateResults(table, iml, collection, facets, language);

    SQLStatement statement = null;

    // An options value under max-ranking-answers must be an Integer; without it the index is asked
    // for at most 30 ranked answers.
    int maxRankingAnswers = (options.containsKey(MAX_RANKING_ANSWERS)) ? ((Integer) options.get(MAX_RANKING_ANSWERS)).intValue()
        : DEFAULT_MAX_RANKING_ANSWERS;

    try {
      statement = SQLStatement.fromString(query);
      statement.clean();
      boolean hasAdHoc = statement.hasAdHocConditions();

      // do we have any ad-hoc conditions?
      if (!hasAdHoc) {
        // normal evaluation
        return evaluateRanking(purpose, sdr, statement, table, keymap, ds, candidates, searchComponents, weights, tfidfSet,
            maxRankingAnswers, facets, language);
      } else {
        // ad-hoc evaluation
        return evaluateRankingAdHoc(purpose, sdr, statement, table, keymap, ds, candidates, searchComponents, weights, tfidfSet,
            maxRankingAnswers, facets, language);
      }

    } catch (Exception e) {
      throw new StructuredException(e);
    }
  }

  /**
   * Ad-hoc path: runs the SQL first and scores only the document IDs it returned. It then keeps
   * the rows that scoring also returned and orders them by rank unless the statement has its own
   * ORDER BY. Returns null when the SQL yields nothing or when no returned row is among the scored
   * IDs.
   */
  private StructuredResult evaluateRankingAdHoc(int purpose, StructuredDataRetriever sdr, SQLStatement statement, String table,
      KeyMap keymap, Datasource ds, MatchLite candidates, Collection searchComponents, RelativeWeights weights,
      WeightedTFIDFContributorSet tfidfSet, int maxRankingAnswers, String facets, Language language) throws StructuredException,
      IndexException, NavigationException {

    // Do the SQL
    StructuredResult result = sdr.evaluate(schema, table, keymap, statement, ds, candidates, options);
    if (result == null) {
      return null;
    }
    TIntArrayList ids = new TIntArrayList();

    // we need to find the list of document IDs that were returned from
    // the SQL portion, so they can be passed along to the index
    // process for scoring
    ArrayList data = result.getData();
    for (int i = 0; i < data.size(); i++) {
      StructuredResult.Row row = (StructuredResult.Row) data.get(i);
      ids.add(row.id);
    }

    // The SQL rows become the only candidate set for scoring, flagged as a full-document match
    // like the other candidate sets built here.
    MatchLite dynamicCandidates = StructuredDataServiceHelper.createMatch(ids);
    dynamicCandidates.setFullDocMatch(true);

    // Go scoring and sort
    Map candidateMap = new THashMap();
    candidateMap.put(getNavigationType(table), dynamicCandidates);

    // The incomplete flag is the inverse of the SQL result's completeness, and ranked answers are
    // capped at maxRankingAnswers.
    ScoringQuery query = Execution.context().index().evaluate(
        new ScoringInput(searchComponents, weights, language, tfidfSet, maxRankingAnswers, candidateMap, !result.getComplete(), facets,
            DOCUMENT_SCOPE_WEIGHTS, null, 0, purpose));

    TIntArrayList order = getIDs(query);

    // now we need to prune the result set to just the ids which were
    // returned from scoring, and reorder appropriately
    TIntHashSet keepIDs = new TIntHashSet(order.toNativeArray());
    ArrayList newData = new ArrayList();

    for (int i = 0; i < data.size(); i++) {
      StructuredResult.Row row = (StructuredResult.Row) data.get(i);
      if (keepIDs.contains(row.id)) {
        newData.add(row);
      }
    }

    // Set up the StructuredResult
    if (newData.size() == 0) {
      // abort if no row survived scoring
      return null;
    } else {
      result.setData(newData);
    }

    // a user-specified ORDER BY overrides ranking
    if (statement.get_orders() == null) {
      sortResult(result, order);
    } else {
      result.setSortColumns(statement.get_orders());
    }

    // Scores are attached after pruning and sorting, so only surviving rows are touched.
    setScores(result, query);

    return result;
  }

  // adds the table's structured facet fields to the selected columns
  private void addExtraFields(SQLStatement statement, String table) throws RenreviaException {
    HashSet columnNames = new HashSet();
    ArrayList columns = statement.get_columns();

    for (int i = 0; i < columns.size(); i++) {
      SQLColumn col = (SQLColumn) columns.get(i);
      if (col instanceof SQLField) {
        columnNames.add(((SQLField) col).getName());
      }
    }

    FacetContainer fc = Execution.context().navigation().getFacetContainer();
    Set facetFields = fc.getStructuredFields(getNavigationType(table));
    facetFields.removeAll(columnNames);

    Iterator i = facetFields.iterator();
    while (i.hasNext()) {
      String field = (String) i.next();
      columns.add(new SQLField(field));
    }
  }

  /**
   * Non-ad-hoc path: scoring runs first over the facet and IML candidates through the query
   * service. The SQL is then restricted to the ranked IDs, so the result holds only rows that
   * scored. A null retriever result is returned unchanged, without sorting or scoring.
   */
  private StructuredResult evaluateRanking(int purpose, StructuredDataRetriever sdr, SQLStatement statement, String table,
      KeyMap keymap, Datasource ds, MatchLite candidates, Collection searchComponents, RelativeWeights weights,
      WeightedTFIDFContributorSet tfidfSet, int maxRankingAnswers, String facets, Language language) throws Exception {

    // Go scoring and sort
    Map candidateMap = new THashMap();
    candidateMap.put(getNavigationType(table), candidates);

    ScoringQuery query = ArchExecution.context().queryService().performSearchComponents(
        new ScoringInput(searchComponents, weights, language, tfidfSet, maxRankingAnswers, candidateMap, false, facets,
            DOCUMENT_SCOPE_WEIGHTS, null, 0, purpose));

    TIntArrayList order = getIDs(query);

    // hand the retriever its own copy of the ranked IDs
    candidates = StructuredDataServiceHelper.createMatch((TIntArrayList) order.clone());

    StructuredResult result = sdr.evaluate(schema, table, keymap, statement, ds, candidates, options);

    // a user-specified ORDER BY overrides ranking
    if (statement.get_orders() == null) {
      sortResult(result, order);
    } else if (result != null) {
      result.setSortColumns(statement.get_orders());
    }
    if (result != null) {
      setScores(result, query);
    }
    return result;
  }

  /**
   * Builds a SELECT over the union of the requested fields and the table's key columns, so key
   * columns are always selected, and delegates to the three-argument form. The set drops
   * duplicates, so a field that is also a key appears once, and column order follows HashSet
   * iteration.
   */
  public Object[] getFieldValues(List fields, String table) throws StructuredException {
    ArrayList keys = schema.getKeys(table);
    Set toSelect = new HashSet();
    toSelect.addAll(fields);
    toSelect.addAll(keys);

    String query = "SELECT " + SQLStatement.makeList(new ArrayList(toSelect), ",") + " FROM " + schema.getDatasourceTable(table);
    return getFieldValues(fields, table, query);
  }

  public Object[] getFieldValues(List fields, String table, String query) throws StructuredException {
    Datasource ds = getDatasource(table);
    String protocol = getProtocol(ds);
    StructuredDataRetriever sdr = getStructuredDataRetriever(protocol);
    KeyMap keymap = getKeyMap(table);

    // Unlike evaluateCondition and the evaluate methods, which pass a null key map on to the
    // retriever, this path refuses one.
    if (keymap == null) {
      throw new StructuredException("No KeyMap for: " + table);
    }
    return sdr.getFieldValues(query, fields, table, schema, ds, keymap);
  }

  public MatchLite evaluateCondition(String condition, String table) throws StructuredException {
    Datasource ds = getDatasource(table);
    String protocol = getProtocol(ds);
    StructuredDataRetriever sdr = getStructuredDataRetriever(protocol);
    KeyMap keymap = getKeyMap(table);

    return sdr.evaluateCondition(condition, table, schema, ds, keymap);
  }

  /**
   * Rebuilds and stores the key map of each named table. Tables whose datasource cannot be
   * resolved are skipped. The collection name defaults to the table name plus -KEYMAP when the
   * schema gives none.
   */
  public void extractKeyMaps(Collection tables) throws StructuredException {
    Iterator i = tables.iterator();

    while (i.hasNext()) {
      String table = (String) i.next();

      if (!schema.contains(table)) {
        Execution.context().log().event(0, "STRUCTURED_NO_SUCH_TABLE", table);
        return;
      }

      String collection = schema.getCollection(table);
      if (collection == null) {
        // default this case
        collection = table + COLLECTION_SUFFIX;
      }

      Datasource ds = null;
      try {
        ds = getDatasource(table);
      } catch (StructuredException se) {
        continue;
      }

      String protocol = getProtocol(ds);
      StructuredDataRetriever sdr = getStructuredDataRetriever(protocol);
      ArrayList keys = schema.getKeys(table);
      String query = schema.getCollectionQuery(table);
      KeyMap keyMap = null;

      // There are two sources of keys. Without a collection query, the retriever builds the map
      // from a SELECT of the key columns. With one, keys come from the external URLs of every
      // document already in the collection, added in iteration order to a SequentialKeyMap.
      if (query == null) {
        query = "SELECT " + SQLStatement.makeList(keys, ",") + " FROM " + schema.getDatasourceTable(table);
        keyMap = sdr.getKeyMap(schema, table, ds, keys, query);
      } else {
        try {
          Collection docs = Execution.context().content().getAllDocuments(collection);
          String dsTable = schema.getDatasourceTable(table);
          keyMap = new SequentialKeyMap(table, keys, sdr.getNumericKeys(keys, dsTable, ds));
          SequentialKeyMap sKeyMap = (SequentialKeyMap) keyMap;
          Iterator it = docs.iterator();

          while (it.hasNext()) {
            Document doc = (Document) it.next();
            String url = doc.getExternalURL();
            // Each URL is UTF-8 decoded and the text after the first '#' becomes the key, e.g. a
            // URL ending in "#17" yields "17". A URL without '#' gives indexOf -1, so the whole
            // URL is used.
            url = URLDecoder.decode(url, "UTF-8");
            String id = url.substring(url.indexOf("#") + 1);
            sKeyMap.addKeys(id);
          }
        } catch (RenreviaException ie) {
          throw new StructuredException(ie);
        } catch (UnsupportedEncodingException ue) {
          throw new StructuredException(ue);
        }
      }

      // keyMap can be null only on the SQL path, if the retriever returned none; nothing is saved
      // then, but the cached copy is still evicted below.
      if (keyMap != null) {
        try {
          // attach the key map to its content collection, creating it if needed
          ContentStore cs = Execution.context().content();
          CollectionInfo ci = null;
          try {
            // A ContentStoreException from the lookup leads to creating the collection; its ID is
            // stored in the key map before saving.
            ci = cs.getCollection(collection);
          } catch (ContentStoreException e) {
            ci = cs.createCollection(collection);
          }
          int collectionID = ci.getId();
          keyMap.setCollectionID(collectionID);
          KeyMap.saveKeyMap(keyMap);
        } catch (Exception e) {
          throw new StructuredException(e);
        }
      }

      // Evicting after saving makes the next getKeyMap load the freshly stored map.
      keyMaps.remove(table); // remove cached keymap from memory
    }
  }

  /**
   * Persists a caller-supplied key map and evicts the cached copy for its table, so the next
   * getKeyMap reads the saved one.
   */
  public void saveKeyMap(KeyMap keymap) throws StructuredException {
    KeyMap.saveKeyMap(keymap);
    keyMaps.remove(keymap.getTable()); // remove cached keymap from memory
  }

  /**
   * Asks the table's retriever which of the schema's key columns are numeric in the underlying
   * datasource table.
   */
  public Set getNumericKeys(String table) throws StructuredException {
    Datasource ds = getDatasource(table);
    String protocol = getProtocol(ds);
    StructuredDataRetriever sdr = getStructuredDataRetriever(protocol);

    return sdr.getNumericKeys(schema.getKeys(table), schema.getDatasourceTable(table), ds);
  }

  public Schema getSchemas() {
    return schema;
  }

  public List getStructuredCollections() {
    ArrayList structuredCollections = new ArrayList();
    Set tables = schema.getTables();

    Iterator i = tables.iterator();
    while (i.hasNext()) {
      String table = (String) i.next();
      String collection = schema.getCollection(table);
      if (collection == null) {
        // default this case
        structuredCollections.add(table + COLLECTION_SUFFIX);
      }

    }
    return structuredCollections;
  }

  /**
   * Per-table cache over KeyMap.loadKeyMap. A null load is not cached, so a table without a stored
   * key map is loaded again on each call, and callers receive null.
   */
  public KeyMap getKeyMap(String table) throws StructuredException {
    KeyMap keymap = (KeyMap) keyMaps.get(table);
    if (keymap == null) {
      keymap = KeyMap.loadKeyMap(table);
      if (keymap != null) {
        keyMaps.put(table, keymap);
      }
    }
    return keymap;
  }

  /**
   * Throws a StructuredException rather than returning null, both when the schema lacks the table
   * and when the table has no datasource.
   */
  private Datasource getDatasource(String table) throws StructuredException {
    // extract the datasource configuration information for the table
    if (!schema.contains(table)) {
      throw new StructuredException("No location information available for schema: '" + table + "'");
    }
    Datasource ds = schema.getDatasource(table);

    if (ds == null) {
      throw new StructuredException("No datasource configured for: " + table);
    }
    return ds;
  }

  /**
   * The protocol is required because it selects the retriever entry in connections.
   */
  private String getProtocol(Datasource ds) throws StructuredException {
    String protocol = ds.getProtocol();
    if (protocol == null) {
      throw new StructuredException("Invalid Protocol in datasource: " + schema);
    }
    return protocol;
  }

  /**
   * Takes the connection entry for the protocol and returns its "class" value cast to a retriever;
   * a null value raises StructuredException.
   */
  private StructuredDataRetriever getStructuredDataRetriever(String protocol) throws StructuredException {
    StructuredDataRetriever sdr = (StructuredDataRetriever) ((Map) connections.get(protocol)).get("class");

    if (sdr == null) {
      throw new StructuredException("No structured retriever for: " + schema);
    }
    return sdr;
  }

  /**
   * Uses the table's schema collection, or the table name plus -KEYMAP, e.g. table "parts" without
   * a collection gives "parts-KEYMAP". extractKeyMaps applies the same default, so facet lookups
   * and key maps name the same collection.
   */
  public String getNavigationType(String table) {
    String type = schema.getCollection(table);
    if (type == null) {
      type = table + COLLECTION_SUFFIX;
    }

    return type;
  }

  /**
   * Starts from the facet container's candidates for the table's navigation type and intersects
   * them with the unscored IML matches when IML is non-empty. If facets give none, the IML matches
   * are used alone.
   */
  private MatchLite getCandidateResults(String table, String iml, String collection, String facets, Language language)
      throws StructuredException {
    MatchLite candidates = null;
    try {

      // ask the  filters for results
      FacetContainer fc = Execution.context().navigation().getFacetContainer();
      candidates = fc.getCandidates(getNavigationType(table), facets);

      // get the IML pre-screened results
      if ((iml != null) && !iml.equals("")) {
        IndexQueryResult result = Execution.context().index().evaluateUnscored(iml, collection, language);
        MatchLite m = result.getData();

        if (candidates == null) {
          candidates = m;
        } else {
          // Both sides are flagged before intersecting; e.g. facet IDs {2,5,9} and IML IDs
          // {5,9,11} leave {5,9}.
          candidates.setFullDocMatch(true);
          m.setFullDocMatch(true);
          candidates = candidates.overlap(m);
        }
      }
    } catch (RenreviaException ie) {
      throw new StructuredException(ie);
    }

    // Any non-null candidate set leaves flagged as a full-document match, including one taken from
    // facets alone.
    if (candidates != null) {
      candidates.setFullDocMatch(true);
    }

    return candidates;
  }

  /**
   * Copies the ranked result IDs in rank order; this list drives sortResult and, on the ad-hoc
   * path, the pruning of rows.
   */
  private TIntArrayList getIDs(ScoringQuery scq) throws IndexException {
    TIntArrayList ids = new TIntArrayList();
    ResultList results = scq.getResultList();
    for (int i = 0; i < results.size(); i++) {
      ids.add(results.getID(i));
    }

    return ids;
  }

  /**
   * Builds an ID-to-score map from the ranked list and writes each row's score; a row whose ID is
   * not ranked gets the map's value for an absent key.
   */
  private void setScores(StructuredResult result, ScoringQuery scq) throws IndexException {
    TIntDoubleHashMap scores = new TIntDoubleHashMap();
    ResultList results = scq.getResultList();
    for (int i = 0; i < results.size(); i++) {
      scores.put(results.getID(i), results.getScore(i));
    }

    for (int i = 0; i < result.numRows(); i++) {
      StructuredResult.Row row = result.getRow(i);
      row.score = scores.get(row.id);
    }
  }

  /**
   * Reorders rows in place so that those whose IDs appear in order come first, in that order,
   * followed by the rest. positions tracks each row's current index, and after each swap the
   * displaced row's index is updated. E.g. row IDs [5,7,9] with order [9,5]: 9 moves to slot 0
   * giving [9,7,5], then 5 moves from slot 2 to slot 1 giving [9,5,7]. Ranked IDs with no row are
   * skipped.
   */
  private void sortResult(StructuredResult result, TIntArrayList order) {
    if (result == null) {
      return;
    }
    ArrayList data = result.getData();
    TIntIntHashMap positions = new TIntIntHashMap(data.size());
    for (int i = 0; i < data.size(); i++) {
      StructuredResult.Row row = (StructuredResult.Row) data.get(i);
      positions.put(row.id, i);
    }

    int resultPos = 0;
    for (int i = 0; i < order.size(); i++) {
      int id = order.get(i);

      if (positions.containsKey(id)) {
        int position = positions.get(id);
        Collections.swap(data, position, resultPos);
        positions.put(((StructuredResult.Row) data.get(position)).id, position);
        resultPos++;
      }
    }
  }

  /**
   * Accepts every directory but only files named KeyMap.FILE_NAME, so a walk can descend anywhere
   * and still collect only key map files.
   */
  public FileFilter getBundleFilter() {
    return new FileFilter() {
      public boolean accept(File f) {
        boolean rc = true;
        if (f.isFile()) {
          rc = f.getName().equals(KeyMap.FILE_NAME);
        }
        return rc;
      }
    };
  }
}
