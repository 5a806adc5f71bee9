package com.renrevia.util.nlp;

import com.renrevia.infra.Execution;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.spellcheck.SpellCheckException;
import com.renrevia.util.i18n.Language;

/**
 * Container for an entry in the gold standard to which the IntentChecker's algorithm is applied.
 *
 */
public class GoldStandardEntry {
    /**
     * Status codes are compared ignoring case, so "o" counts as an overmatch too.
     */
    public final static String NOT_SET = "Not Set";
    public final static String UNDERMATCH = "U";
    public final static String OVERMATCH = "O";
    public final static String IMPROVEMENT = "I";
    private String _OriginalQuery;
    private String _SpellcheckedQuery;
    private String _Intent;
    private String _Status = NOT_SET;
    private String _Issue = null;
    private String _Notes = null;
    private String _Translation = null;
    private boolean _ChangedStatus = false;
    
    /**
     * Entries built this way are flagged as changed, so they always reach the comparison output.
     */
    GoldStandardEntry(String originalQuery, String spellcheckedQuery, String intent, String status,
                      String issue, String notes, String translation) {
        _OriginalQuery = originalQuery;
        _SpellcheckedQuery = spellcheckedQuery;
        _Intent = intent;
        _Status = status;
        _Issue = issue;
        _Notes = notes;
        _Translation = translation;
        _ChangedStatus = true;
    } //Constructor()
    
    /**
     * A copy starts unchanged; only a later setStatus to a different value marks it changed.
     */
    GoldStandardEntry(GoldStandardEntry gse) {
        this(gse.getOriginalQuery(), gse.getSpellcheckedQuery(), gse.getIntent(), gse.getStatus(),
             gse.getIssue(), gse.getNotes(), gse.getTranslation());
        _ChangedStatus = false;
    } //Constructor()
    
    /**
     * Fields in order: query, intent, then optional status, issue, notes and translation; missing
     * optional fields keep their defaults.
     */
    GoldStandardEntry(String[] goldStandardLine, LanguageAnalysis LLLA, Language language,
                      int spellcheckThreshold) {
        if (goldStandardLine.length < 2){
            System.err.println("A line of this golden standard does not contain the minimal allowed number of fields!  Please check the file and try again.");
            // Exits the whole JVM with status 0 even though this is an error.
            System.exit(0);
        }else{
            _OriginalQuery = goldStandardLine[0];
            _Intent = goldStandardLine[1];
            if (goldStandardLine.length > 2) _Status = goldStandardLine[2];
            if (goldStandardLine.length > 3) _Issue = goldStandardLine[3];
            if (goldStandardLine.length > 4) _Notes = goldStandardLine[4];
            if (goldStandardLine.length > 5) _Translation = goldStandardLine[5];
            try {
                Sentence misspelledSentence = LLLA.newSentence(_OriginalQuery, language);
                String correctedQuery = DiscoveryUtilities.spellCorrect(misspelledSentence, Execution.context().spellcheck(), language, spellcheckThreshold);
                // A null correction or one differing only in case keeps the original query.
                if (correctedQuery == null || correctedQuery.equalsIgnoreCase(_OriginalQuery)){
                    _SpellcheckedQuery = _OriginalQuery;
                }else{
                    _SpellcheckedQuery = correctedQuery;
                }
            } catch (SentenceException e) {
                e.printStackTrace();
            } catch (SpellCheckException e) {
                e.printStackTrace();
            }
        }
        _ChangedStatus = false;
    } //Constructor()
    
    /**
     * Returns the unspellchecked query string in the gold standard entry.
     * @return
     */
    public String getOriginalQuery() {
        return _OriginalQuery;
    } //getOriginalQuery()
    
    /**
     * Returns the spellchecked query string in the gold standard entry.
     * @return
     */
    public String getSpellcheckedQuery() {
        return _SpellcheckedQuery;
    } //getSpellcheckedQuery()
    
    /**
     * Returns the intent that is in the gold standard data for that query.
     * @return
     */
    public String getIntent() {
        return _Intent;
    } //getIntent()
    
    /**
     * Returns the status of the query's line in the current gold standard.
     * This may be "U", "I", "O", or the original status.
     * @return
     */
    public String getStatus() {
        return _Status;
    } //getStatus()
    
    /**
     * Returns the issue of the query's line in the current gold standard.
     * @return
     */
    public String getIssue() {
        return _Issue;
    } //getIssue()
    
    /**
     * Returns the notes of the query's line in the current gold standard.
     * @return
     */
    public String getNotes() {
        return _Notes;
    } //getNotes()
    
    /**
     * Returns the translation of the query's line in the current gold standard.
     * @return
     */
    public String getTranslation() {
        return _Translation;
    } //getTranslation()
    
    /**
     * Returns true if and only if the status of this gold standard entry is overmatch.
     * @return
     */
    public boolean isOvermatch()
    {
        // Throws NullPointerException if the status was passed as null to the field constructor.
        return _Status.equalsIgnoreCase(OVERMATCH);
    } //isOvermatch()
    
    /**
     * Returns true if and only if this gold standard entry was an undermatch.
     * @return
     */
    public boolean isUnderMatch()
    {
        return _Status.equalsIgnoreCase(UNDERMATCH);
    } //isUnderMatch()

    /**
     * Returns true if and only if the status of this gold standard entry was changed
     * or the entry was newly created.
     * @return
     */
    public boolean changedStatus()
    {
        return _ChangedStatus;
    } //changedStatus()

    /**
     * Changes the status of this gold standard entry, e.g. to "I", "O", or "U",
     * and records whether the status differs from the previous one.
     * 
     * @param newStatus
     */
    public void setStatus(String newStatus) {
    	// The change flag is only ever set, never cleared, so a change followed by a change back
    	// still counts as changed.
    	if (!newStatus.equalsIgnoreCase(_Status))
    		_ChangedStatus = true;
    	_Status = newStatus;
    } //setStatus()
    
    /**
     * Returns the gold standard data of this object in the form of a string array suitable
     * for writing out to a file.
     * @return
     */
    public String[] getWriteable()
    {
        // The spellchecked query is not written; the original query fills the first column.
        return new String[] {_OriginalQuery, _Intent, _Status, _Issue, _Notes, _Translation};
    } //getWriteable()
    
}
