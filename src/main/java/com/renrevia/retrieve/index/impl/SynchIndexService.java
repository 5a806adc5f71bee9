/*
 * Packs the local index data directory into a revision bundle and restores it from one. The
 * constructor resolves that directory from the execution context, and it is the only state the
 * class keeps. createBundle zips every listed file under it into the revision manager's "index"
 * stream for the current runtime revision, naming each entry by its path relative to the
 * directory. installBundle unzips a received bundle back into the same directory. The other
 * members throw on every call, except setSynchPoint, which ignores its argument.
 */
package com.renrevia.retrieve.index.impl;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.retrieve.index.DirectQuery;
import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexFactory;
import com.renrevia.retrieve.index.IndexParameters;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.QueryEvaluator;
import com.renrevia.retrieve.index.QueryTransformer;
import com.renrevia.retrieve.index.ResultList;
import com.renrevia.retrieve.index.ScoringEvaluator;
import com.renrevia.retrieve.index.ScoringInput;
import com.renrevia.retrieve.index.SearchComponentQuery;
import com.renrevia.retrieve.index.cache.QueryCache;
import com.renrevia.retrieve.index.cache.SearchComponentCache;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.util.StringSet;
import com.renrevia.util.Zip;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.io.FileUtils;

import gnu.trove.TIntHashSet;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Index service that only supports packing the local index data into a
 * revision bundle and installing such a bundle; all other operations are not
 * implemented.
 */
public class SynchIndexService implements IndexService {

    /**
     * Path where all index data are stored.
     */
    protected File dataDir;

    public SynchIndexService() {
        // Resolved once per instance. Both createBundle and installBundle work on this path, so
        // the entry names one writes are rooted where the other extracts them.
        dataDir = Execution.context().getDataFile("data/index");
    }

    @Override
    public QueryEvaluator evaluator() {
        throw new RuntimeException("Not implemented!!!");
    }

    @Override
    public ScoringEvaluator scorer() {
        throw new RuntimeException("Not implemented!!!");
    }

    @Override
    public QueryTransformer normalizer() {
        throw new RuntimeException("Not implemented!!!");
    }

    public IndexFactory factory() {
        throw new RuntimeException("Not implemented!!!");
    }

    public void storeQueryCache() throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public IndexParameters getParams() {
        throw new RuntimeException("Not implemented!!!");
    }    

    public void storeCaches() throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    public QueryCache getQueryCache() {
        throw new RuntimeException("Not implemented!!!");
    }

    public SearchComponentCache getSearchComponentCache() {
        throw new RuntimeException("Not implemented!!!");
    }

    public void storeScoringCache() throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    public void storeFrequencyCache() throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    public StringSet getConfiguredCollections() {
        throw new RuntimeException("Not implemented!!!");
    }

    public StringSet getConfiguredUnstructuredSearchableCollections() {
        throw new RuntimeException("Not implemented!!!");
    }

    public StringSet getConfiguredAttributes() {
        throw new RuntimeException("Not implemented!!!");
    }

    public long getDiskUsage() {
        throw new RuntimeException("Not implemented!!!");
    }

    public void reload() throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    public IndexFactory getIndexFactory(File file) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    public Map getConfiguredIndexFactories() throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public void log() {
        throw new RuntimeException("Not implemented!!!");
    }

    @Override
    public DirectQuery evaluate(int maxResultsPerDoc, String expression, String collectionName, Language language) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public DirectQuery evaluate(int maxResultsPerDoc, String expression, String collectionName, Language language, Collection docAttributes, int combiner) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public DirectQuery evaluate(String expression, String collectionName, Language language, int maxResults, int maxResultsPerDoc) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public DirectQuery evaluate(String expression, String collectionName, Language language, int maxResults, int maxResultsPerDoc, String facetRestriction) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public DirectQuery evaluate(String expression, String collectionName, Language language, int maxResults, int maxResultsPerDoc, String facetRestriction, int purpose) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public DirectQuery evaluate(String expression, String collectionName, Language language, int maxResults, int maxResultsPerDoc, Collection docAttributes, int combiner) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public DirectQuery evaluate(int maxResultsPerDoc, String expression, Index index, Language language) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public DirectQuery evaluate(String expression, Index index, Language language, int maxResults, int maxResultsPerDoc) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public DirectQuery evaluate(String expression, Index index, Language language, int maxResults, int maxResultsPerDoc, String facetRestriction, int purpose) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public SearchComponentQuery evaluate(ScoringInput input) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public IMLExpression normalize(IMLExpression expr, Index index, Language language) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public IndexQueryResult evaluateUnscored(IMLExpression expr, Index index) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public IndexQueryResult evaluateUnscored(IMLExpression expr, Index index, TIntHashSet restriction) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public IndexQueryResult evaluateUnscored(String expression, String collectionName, Language language) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public IndexQueryResult evaluateUnscored(String expression, String collectionName, Language language, TIntHashSet restriction) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public IndexQueryResult evaluateUnscored(String expression, String collectionName, Language language, TIntHashSet restriction, boolean enableVars) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public IndexQueryResult evaluateUnscored(String expression, Index index, Language language) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public IndexQueryResult evaluateUnscored(String expression, Index index, Language language, TIntHashSet restriction) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public IndexQueryResult evaluateUnscored(String expression, Index index, Language language, TIntHashSet restriction, boolean enableVars) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public ResultList evaluateUnscored( SearchComponent sc, Language language) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    @Override
    public ResultList evaluateUnscored(SearchComponent sc, Index index, Language language) throws IndexException {
        throw new IndexException("Not implemented!!!");
    }

    public File getGlobalPath(int identifier) {
        throw new RuntimeException("Not implemented!!!");
    }

    public File getCollectionPath(int identifier, String collection) {
        throw new RuntimeException("Not implemented!!!");
    }

    /**
     * The argument is accepted and dropped; no field records it and no other method reads it.
     */
    public void setSynchPoint(int synchPoint) {
    }

    @Override
    public Index getIndex(String collectionName) {
        throw new RuntimeException("Not implemented!!!");
    }

    /**
     * Zips all files below the index data directory into a bundle for the
     * current runtime revision.
     *
     * @return the wrapper returned when closing the bundle output stream.
     */
    @Override
    public FileTransferWrapper createBundle(RevisionManager rm) throws RevisionException {
        // Stays null when the manager returns no output stream, because the close step is then
        // skipped and the method returns null.
        FileTransferWrapper rc = null;
        // The runtime revision picks which bundle receives the data, together with the "index"
        // name passed below.
        int rv = rm.getRuntimeRevision();

          // Create the output stream onto which the data will be written.
        OutputStream os = rm.getBundleOutputStream("index", rv);
        // Handed to closeBundleOutputStream so the manager learns whether zipping finished. It
        // stays false whenever Zip.zip or the listing throws.
        boolean success = false;

        // Write the data into the bundle.
        try {
            // The null filter is cast to FileFilter so that this overload of listFilesRecursively
            // is chosen.
            List files = FileUtils.listFilesRecursively(dataDir, (FileFilter) null);

            // Filled in the same order as files, so names.get(i) is always the entry name for
            // files.get(i).
            List names = new ArrayList(files.size());

            // The trailing "/" makes the substring below drop the separator as well. For example,
            // a data directory /srv/data/index and a file /srv/data/index/c1/seg give the entry
            // name "c1/seg".
            String dataDirName = FileUtils.normalizePath(dataDir.getAbsolutePath()) + "/";
            int dataDirNameLength = dataDirName.length();
            // Prints the file count and source directory to standard output on every bundle
            // creation.
            System.out.println("index read to bundle " + files.size() + " files from " + dataDirName);

            for (int i = 0; i < files.size(); i++) {
                // Each path is normalized the same way as the prefix, so cutting off
                // dataDirNameLength characters removes exactly the directory part.
                String fileName = FileUtils.normalizePath(((File) files.get(i)).getAbsolutePath());
                names.add(fileName.substring(dataDirNameLength));
            }

            // Names and files are passed as parallel lists, so their order must match.
            Zip.zip(os, names, files, 1);
            // Set only after the whole archive has been written to the stream.
            success = true;
        } catch (IOException ex) {
            // The wrapped exception propagates after the finally block has flushed and closed the
            // stream with success still false.
            throw new RevisionException(ex);
        }
        finally {
                // Flush and close run whether or not zipping succeeded, so the manager always
                // receives the stream back together with the outcome flag.
                try {
                    if (os != null) {
                        os.flush();
                        // The value returned here becomes this method's result.
                        rc = rm.closeBundleOutputStream(os,success);
                    }
                }
                catch (IOException ex) {
                    // A failure while closing closes the stream and fails the bundle.
                    System.out.println(ex.toString());
                    // A flush or close failure triggers one direct close of the stream before the
                    // error is rethrown.
                    try {
                        // Errors from this extra close are swallowed, so the first close failure
                        // is the one reported.
                        os.close();
                    }
                    catch (IOException ex2) {
                    }
                    // Thrown from the finally block, this exception replaces any RevisionException
                    // already propagating from the try block.
                    throw new RevisionException(ex);
                }
        }

        // Returns the manager's wrapper for the finished bundle, or null when no stream was
        // opened.
        return rc;
    }

    @Override
    public void installBundle(RevisionManager rm, int revision, FileTransferWrapper ftw) throws RevisionException {
    
        // Starts as null so the finally block closes only a stream that getInputStream actually
        // returned.
        InputStream is = null;

        try {
            is = ftw.getInputStream();
            // Entries are extracted below dataDir. The relative names written by createBundle
            // therefore recreate the same layout here.
            Zip.unzip(is, dataDir, null);
        }
        catch (TransportException ex) {
            // Transport failures while obtaining the stream surface as RevisionException, just
            // like read failures.
            throw new RevisionException(ex);
        }
        catch (IOException ex) {
            throw new RevisionException(ex);
        }
        finally {
            if (is!= null) {
                try {
                    is.close();
                }
                catch (IOException ex) {
                    // A close failure is also rethrown, and it replaces any exception already
                    // propagating from the try block.
                    throw new RevisionException(ex);
                }
            }
        }      
    }
}
