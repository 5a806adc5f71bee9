package com.renrevia.workbench.language.importconcepts;

import au.com.bytecode.opencsv.CSVReader;

import com.renrevia.workbench.gui.CancelImportException;
import com.renrevia.workbench.util.BufferedMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.ListModel;

/**
 * Imports the concept files of a folder, as the Dictionary Manager's export writes them
 * (Roster): concepts.csv, synsets.csv and clusters.csv, UTF-8 CSV with a header line each (see
 * ConceptImportEntry for the columns). The files are read first (importFiles), then every line
 * is validated (validateConcepts, validateSynsets, validateClusters: an existing object may be
 * ignored, replaced, merged or renamed, as chosen in a dialog or by setObjExistsAction), then
 * the lines found valid are added to the dictionary (addConcepts, addSynsets, addClusters).
 */
public class ImportConceptFile
{
    public static final String CONCEPTS_FILE = "concepts.csv";
    public static final String SYNSETS_FILE = "synsets.csv";
    public static final String CLUSTERS_FILE = "clusters.csv";
    /** where saveUpdatedSldToMldConceptNameMap writes the concept renames of the import */
    public static final String CONCEPT_NAME_MAP_FILE = "concept-name-map.properties";

    /**
     * The spaces belong to the separator: "Old ==> New" maps "Old" to "New".
     */
    private static final String DOMAIN_MAPPING_SEPARATOR = " ==> ";

    private final BufferedMessages mMessages;
    private final boolean mValidateOnly;
    private File mDirectory;

    private final List mConceptLines = new ArrayList();
    private final List mSynsetLines = new ArrayList();
    private final List mClusterLines = new ArrayList();
    private int[] mConceptStatus = new int[0];
    private int[] mSynsetStatus = new int[0];
    private int[] mClusterStatus = new int[0];

    private final Set mConceptsInFile = new HashSet();
    private final Set mDomainConceptsInFile = new HashSet();
    private final Set mSynsetsInFile = new HashSet();
    private final Set mClustersInFile = new HashSet();

    /** old domain name -> new domain name, applied to the domain column of concepts and clusters */
    private final Map mDomainMap = new HashMap();
    private final Set mMissingConcepts = new TreeSet();
    private final Map mRenamedConcepts = new TreeMap();

    /**
     * Volatile so that cancelImport and the progress getters see these values from a thread other
     * than the one validating or adding.
     */
    private volatile boolean mCancelled;
    private volatile int mConceptsValidated, mSynsetsValidated, mClustersValidated;
    private volatile int mConceptsAdded, mSynsetsAdded, mClustersAdded;

    public ImportConceptFile(BufferedMessages pMessages)
    {
        this(pMessages, false);
    }

    /**
     * Starts an import; the choices of an earlier one (renames, "for all" answers) are
     * forgotten.
     */
    public ImportConceptFile(BufferedMessages pMessages, boolean pValidateOnly)
    {
        mMessages = pMessages;
        mValidateOnly = pValidateOnly;
        // These calls are static, so they set the options of every ConceptImportEntry in the
        // process, not only this import's.
        ConceptImportEntry.resetOptions();
        ConceptImportEntry.setValidateOnly(pValidateOnly);
    }

    /**
     * What to do with objects that exist already: 2 ignore, 7 replace, 9 merge them all; any
     * other value asks for each.
     */
    public void setObjExistsAction(int pObjExistsAction)
    {
        ConceptImportEntry.setObjExistsAction(pObjExistsAction);
    }

    /**
     * Domain renames, as the mapping dialog lists them ("old ==> new").
     */
    public void setSldToMldDomainMap(ListModel pMappings)
    {
        mDomainMap.clear();
        for (int i = 0; i < pMappings.getSize(); i++)
        {
            String mapping = String.valueOf(pMappings.getElementAt(i));
            // A mapping without the separator, or with nothing before it, is skipped. The old name
            // is stored untrimmed, while mapDomain looks it up trimmed.
            int at = mapping.indexOf(DOMAIN_MAPPING_SEPARATOR);
            if (at > 0)
                mDomainMap.put(mapping.substring(0, at), mapping.substring(at + DOMAIN_MAPPING_SEPARATOR.length()));
        }
    }

    /**
     * The concept domains the mapping dialog offers; those not in the dictionary yet are made
     * when the first concept in them is added, so nothing is kept here but a message.
     */
    public void setNewConceptDomainComboBox(JComboBox pDomains)
    {
        for (int i = 0; i < pDomains.getItemCount(); i++)
        {
            String name = String.valueOf(pDomains.getItemAt(i));
            if (ConceptImportEntry.getDomainByName(name) == null)
                mMessages.addMessageLine("Concept domain '" + name + "' will be created.");
        }
    }

    /**
     * Stops the validation or import at the next line.
     */
    public void cancelImport()
    {
        mCancelled = true;
    }

    private void checkCancelled() throws CancelImportException
    {
        if (mCancelled)
            throw new CancelImportException("User Cancelled Import");
    }

    /**
     * Reads the three files of the folder (a missing one is skipped).
     *
     * @return true when the folder has none of them or a file or line cannot be read
     */
    public boolean importFiles(File pDirectory) throws IOException
    {
        mDirectory = pDirectory;
        boolean bad = false;
        boolean any = false;
        mConceptLines.clear();
        mSynsetLines.clear();
        mClusterLines.clear();
        File concepts = new File(pDirectory, CONCEPTS_FILE);
        File synsets = new File(pDirectory, SYNSETS_FILE);
        File clusters = new File(pDirectory, CLUSTERS_FILE);
        if (concepts.exists())
        {
            any = true;
            // The minimum numbers of values per line: 11 for concepts, 6 for synsets and clusters.
            bad |= read(concepts, "ConceptName", 11, mConceptLines);
        }
        if (synsets.exists())
        {
            any = true;
            bad |= read(synsets, "ConceptName", 6, mSynsetLines);
        }
        if (clusters.exists())
        {
            any = true;
            bad |= read(clusters, "ClusterName", 6, mClusterLines);
        }
        if (!any)
        {
            mMessages.addMessageLine("ERROR: The folder " + pDirectory + " has none of " + CONCEPTS_FILE + ", "
                    + SYNSETS_FILE + ", " + CLUSTERS_FILE);
            return true;
        }
        // The domain is mapped in place, so validation and the add step see the new domain. Keys
        // are "name:domain", trimmed.
        for (Iterator i = mConceptLines.iterator(); i.hasNext();)
        {
            String[] values = (String[]) i.next();
            values[1] = mapDomain(values[1]);
            mConceptsInFile.add(values[0].trim());
            mDomainConceptsInFile.add(values[0].trim() + ':' + values[1].trim());
        }
        for (Iterator i = mSynsetLines.iterator(); i.hasNext();)
        {
            String[] values = (String[]) i.next();
            // Synset keys join the first two values, trimmed, with ':'.
            mSynsetsInFile.add(values[0].trim() + ':' + values[1].trim());
        }
        for (Iterator i = mClusterLines.iterator(); i.hasNext();)
        {
            String[] values = (String[]) i.next();
            values[1] = mapDomain(values[1]);
            mClustersInFile.add(values[0].trim() + ':' + values[1].trim());
        }
        // add only takes lines that validate marked VALID, so validation has to follow each
        // importFiles before adding.
        mConceptStatus = new int[mConceptLines.size()];
        mSynsetStatus = new int[mSynsetLines.size()];
        mClusterStatus = new int[mClusterLines.size()];
        mMessages.addMessageLine("Read " + mConceptLines.size() + " concepts, " + mSynsetLines.size() + " synsets, "
                + mClusterLines.size() + " clusters from " + pDirectory);
        return bad;
    }

    private String mapDomain(String pDomain)
    {
        String mapped = (String) mDomainMap.get(pDomain == null ? null : pDomain.trim());
        // An unmapped domain comes back untrimmed; only the keys built from it are trimmed.
        return mapped != null ? mapped : pDomain;
    }

    /**
     * Reads the lines of a file, skipping the header and blank lines; a line with fewer than
     * pMinValues values is reported and left out.
     *
     * @return true when a line was left out
     */
    private boolean read(File pFile, String pHeader, int pMinValues, List pLines) throws IOException
    {
        boolean bad = false;
        Reader reader = new InputStreamReader(new FileInputStream(pFile), "UTF-8");
        try
        {
            CSVReader csv = new CSVReader(reader);
            String[] values;
            int lineNo = 0;
            while ((values = csv.readNext()) != null)
            {
                // lineNo counts CSV records, blank ones included. A quoted value spanning lines
                // makes it differ from the file's line numbers.
                lineNo++;
                if (values.length == 0 || (values.length == 1 && values[0].trim().length() == 0))
                    continue;
                // a byte order mark may start the file
                if (values[0].length() > 0 && values[0].charAt(0) == '\uFEFF')
                    values[0] = values[0].substring(1);
                // The byte order mark is stripped before this check, so a header that starts with
                // one is still skipped. A header after a leading blank record is read as data.
                if (lineNo == 1 && values[0].trim().equalsIgnoreCase(pHeader))
                    continue;
                // A short line makes the result true, but reading goes on, so every short line is
                // reported.
                if (values.length < pMinValues)
                {
                    mMessages.addMessageLine("ERROR: " + pFile.getName() + " line " + lineNo + " has " + values.length
                            + " values, " + pMinValues + " needed");
                    bad = true;
                    continue;
                }
                pLines.add(values);
            }
        }
        finally
        {
            reader.close();
        }
        return bad;
    }

    /**
     * Every entry sees the names of all three files, so a line may refer to an object defined
     * later or in another file.
     */
    private ConceptImportEntry newEntry()
    {
        ConceptImportEntry entry = new ConceptImportEntry(mMessages);
        entry.setConceptsInFile(mConceptsInFile);
        entry.setDomainConceptsInFile(mDomainConceptsInFile);
        entry.setSynsetsInFile(mSynsetsInFile);
        entry.setClustersInFile(mClustersInFile);
        return entry;
    }

    /** the kinds of lines */
    private static final int CONCEPTS = 0, SYNSETS = 1, CLUSTERS = 2;

    private int interpret(ConceptImportEntry pEntry, int pKind, String[] pValues, boolean pErrorMessages,
            boolean pAddStep) throws Exception
    {
        switch (pKind)
        {
            case CONCEPTS:
                return pEntry.interpretConceptValues(pValues, pErrorMessages, true, pAddStep);
            case SYNSETS:
                return pEntry.interpretSynsetValues(pValues, pErrorMessages, true, pAddStep);
            default:
                return pEntry.interpretClusterValues(pValues, pErrorMessages, true, pAddStep);
        }
    }

    /**
     * Validates every line of a kind, remembering each line's status for the add step.
     *
     * @return true when a line is invalid
     */
    private boolean validate(int pKind, List pLines, int[] pStatus, boolean pErrorMessages) throws Exception
    {
        boolean bad = false;
        // One entry serves all the lines of a kind.
        ConceptImportEntry entry = newEntry();
        for (int i = 0; i < pLines.size(); i++)
        {
            // A cancel throws here and leaves the status of the remaining lines as it was.
            checkCancelled();
            pStatus[i] = interpret(entry, pKind, (String[]) pLines.get(i), pErrorMessages, false);
            if (pStatus[i] == ConceptImportEntry.INVALID)
                bad = true;
            setValidated(pKind, i + 1);
        }
        // Missing concepts gather across kinds and calls; renames come only from the concept
        // lines.
        mMissingConcepts.addAll(entry.getMissingConcepts());
        if (pKind == CONCEPTS)
            mRenamedConcepts.putAll(entry.getRenamedConcepts());
        return bad;
    }

    public boolean validateConcepts(boolean pErrorMessages) throws Exception
    {
        return validate(CONCEPTS, mConceptLines, mConceptStatus, pErrorMessages);
    }

    public boolean validateSynsets(boolean pErrorMessages) throws Exception
    {
        return validate(SYNSETS, mSynsetLines, mSynsetStatus, pErrorMessages);
    }

    public boolean validateClusters(boolean pErrorMessages) throws Exception
    {
        return validate(CLUSTERS, mClusterLines, mClusterStatus, pErrorMessages);
    }

    /**
     * Adds the lines of a kind found valid.
     *
     * @return the number added; negative (at least -1) when some valid lines could not be added
     */
    private int add(int pKind, List pLines, int[] pStatus) throws Exception
    {
        // Nothing is added, and the added progress is left alone.
        if (mValidateOnly)
            return 0;
        int added = 0;
        int failed = 0;
        ConceptImportEntry entry = newEntry();
        for (int i = 0; i < pLines.size(); i++)
        {
            checkCancelled();
            // A line is interpreted again for the add step. A line that was valid at validation
            // but is not valid now is skipped without counting as failed.
            if (pStatus[i] == ConceptImportEntry.VALID
                    && interpret(entry, pKind, (String[]) pLines.get(i), false, true) == ConceptImportEntry.VALID)
            {
                boolean ok;
                switch (pKind)
                {
                    case CONCEPTS:
                        ok = entry.addConceptToOntology();
                        break;
                    case SYNSETS:
                        ok = entry.addSynsetToOntology();
                        break;
                    default:
                        ok = entry.addClusterToOntology();
                }
                if (ok)
                    added++;
                else
                    failed++;
            }
            // Progress counts every line, whether it was added or not.
            setAdded(pKind, i + 1);
        }
        // For example, 5 added and 2 failed give -5, and 0 added and 3 failed give -1. A negative
        // value therefore always means a failure, and 0 means nothing was added and nothing
        // failed.
        return failed == 0 ? added : -Math.max(added, 1);
    }

    public int addConcepts() throws Exception
    {
        return add(CONCEPTS, mConceptLines, mConceptStatus);
    }

    public int addSynsets() throws Exception
    {
        return add(SYNSETS, mSynsetLines, mSynsetStatus);
    }

    public int addClusters() throws Exception
    {
        return add(CLUSTERS, mClusterLines, mClusterStatus);
    }

    private void setValidated(int pKind, int pCount)
    {
        if (pKind == CONCEPTS)
            mConceptsValidated = pCount;
        else if (pKind == SYNSETS)
            mSynsetsValidated = pCount;
        else
            mClustersValidated = pCount;
    }

    private void setAdded(int pKind, int pCount)
    {
        if (pKind == CONCEPTS)
            mConceptsAdded = pCount;
        else if (pKind == SYNSETS)
            mSynsetsAdded = pCount;
        else
            mClustersAdded = pCount;
    }

    private static int percent(int pDone, int pTotal)
    {
        // An empty file counts as done. The long product keeps 100 * pDone from overflowing int; 3
        // of 8 gives 37.
        return pTotal == 0 ? 100 : (int) (100L * pDone / pTotal);
    }

    public int getPercentConceptsValidated()
    {
        return percent(mConceptsValidated, mConceptLines.size());
    }

    public int getPercentSynsetsValidated()
    {
        return percent(mSynsetsValidated, mSynsetLines.size());
    }

    public int getPercentClustersValidated()
    {
        return percent(mClustersValidated, mClusterLines.size());
    }

    public int getPercentConceptsAdded()
    {
        return percent(mConceptsAdded, mConceptLines.size());
    }

    public int getPercentSynsetsAdded()
    {
        return percent(mSynsetsAdded, mSynsetLines.size());
    }

    public int getPercentClustersAdded()
    {
        return percent(mClustersAdded, mClusterLines.size());
    }

    /**
     * The concepts the files refer to (as parents, clustermates or synset owners) that neither
     * the files nor the dictionary have.
     */
    public Set getMissingConcepts()
    {
        return new TreeSet(mMissingConcepts);
    }

    /**
     * The missing concepts that the dictionary has as deleted ones.
     */
    public Set getDeprecatedConcepts()
    {
        Set deprecated = new TreeSet();
        for (Iterator i = mMissingConcepts.iterator(); i.hasNext();)
        {
            String name = (String) i.next();
            if (ConceptImportEntry.getDeletedConceptByName(name) != null)
                deprecated.add(name);
        }
        return deprecated;
    }

    /**
     * Keeps the concept renames chosen during the import (old name = new name) for dictionary
     * imports (ImportUtil renames the old names in their IML), and writes them to
     * concept-name-map.properties in the imported folder; nothing is done when there are none.
     */
    public void saveUpdatedSldToMldConceptNameMap() throws IOException
    {
        if (mRenamedConcepts.isEmpty())
            return;
        // The renames are kept in the preferences even when no folder was imported.
        ImportUtil.putConceptNames(mRenamedConcepts);
        if (mDirectory == null)
            return;
        Writer out = new OutputStreamWriter(new FileOutputStream(new File(mDirectory, CONCEPT_NAME_MAP_FILE)), "UTF-8");
        try
        {
            for (Iterator i = mRenamedConcepts.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry e = (Map.Entry) i.next();
                // Lines end with '\n' whatever the platform.
                out.write(escape(String.valueOf(e.getKey())) + "=" + escape(String.valueOf(e.getValue())) + "\n");
            }
        }
        finally
        {
            out.close();
        }
    }

    private static String escape(String s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Separators, the escape character, spaces and comment starts are escaped: "a b=c"
            // becomes "a\ b\=c".
            if (c == '=' || c == ':' || c == '\\' || c == ' ' || c == '#' || c == '!')
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }
}
