/*
 * Holds one language's spell-check setup (session properties, a lexicon array, an ontology flag, a
 * default threshold and a suggestion limit) and hands out PropSpellingSession objects cached per
 * thread name. Automatic and interactive sessions live in two separate maps. The get methods read
 * their map without locking. On a miss they call the synchronized init methods, which check again
 * and build a session from the shared properties and lexicon array. Lexicon slots 0 and 1 can be
 * replaced after construction, and sessions built afterwards are given the updated array.
 */
package com.renrevia.spellcheck;

import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.util.i18n.Language;
import com.wintertree.ssce.Lexicon;
import com.wintertree.ssce.MemTextLexicon;
import com.wintertree.ssce.PropSpellingSession;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class SpellCheckProperties implements ISpellCheckLogConstants
{
    static
    {
        String version = "$Id: SpellCheckProperties.java 49180 2013-04-11 19:50:06Z dev.alpha@vendor.example $";
    }

    private Language             _lang        = Language.EN_US();
    private Properties           _props;
    /**
     * Keyed by Thread.getName(), so any threads that share a name also share one session; the
     * interactive map below works the same way.
     */
    private Map<String, PropSpellingSession> autoSpellSessions;
    private Map<String, PropSpellingSession> interactiveSpellSessions;
    private PropSpellingSession interactiveSpellSession;
    /**
     * Slot order comes from the constructor list: slot 0 is read as the custom MemTextLexicon, and
     * slot 1 is overwritten by setOntologyLexicon when ontology is on.
     */
    private Lexicon[]            _lexicons;
    private boolean              _useOntology;
    private int                  _defaultThreshold;
    private int                  _maxSuggestions;
    private Log                  log;

    /**
     * The list must hold only Lexicon objects, or toArray into a Lexicon[] throws
     * ArrayStoreException; an empty list makes getCustomLexicon fail with
     * ArrayIndexOutOfBoundsException.
     */
    public SpellCheckProperties(Language lang, Properties props, List lexicons, boolean useOntology, int defaultThreshold, int maxSuggestions)
    {

        _lang = lang;
        _props = props;
        _useOntology = useOntology;
        _defaultThreshold = defaultThreshold;
        _maxSuggestions = maxSuggestions;
        _lexicons = (Lexicon[]) lexicons.toArray(new Lexicon[lexicons.size()]);

        autoSpellSessions = new ConcurrentHashMap<String, PropSpellingSession>();
        interactiveSpellSessions = new ConcurrentHashMap<String, PropSpellingSession>();
        // Both maps and all fields are set before the event passes this, so toString works if the
        // logger formats the object.
        log = Execution.context().log();
        log.event(LOG_EVENT, "CREATE_SPELLCHECK_PROPERTIES", this);
    }

    public Language getLanguage()
    {
        return _lang;
    }

    public boolean ontologyEnabled()
    {
        return _useOntology;
    }

    /**
     * On a miss this defers to initAutoSpellSession, which checks the map again under the object
     * lock, so same-named callers that race still end up with one session.
     */
    public PropSpellingSession getAutoSpellSession()
    {
        PropSpellingSession asps = null;
        String key = Thread.currentThread().getName();
        asps = autoSpellSessions.get(key);
        if (asps == null)
        {
            asps = initAutoSpellSession();
            // Re-stores the instance the init method already put (or found), so the map value does
            // not change.
            autoSpellSessions.put(key, asps);
        }
        return asps;
    }

    public PropSpellingSession getInteractiveSpellSession()
    {
        PropSpellingSession isps = null;
        String key = Thread.currentThread().getName();
        isps = interactiveSpellSessions.get(key);
        if (isps == null)
        {
            isps = initInteractiveSpellSession();
            interactiveSpellSessions.put(key, isps);
        }
        return isps;
    }

    public int getDefaultThreshold()
    {
        return _defaultThreshold;
    }

    public int getMaxSuggestions()
    {
        return _maxSuggestions;
    }

    /**
     * Synchronized on this object and shared with initInteractiveSpellSession, so creating a
     * session of either kind is serialized across all threads.
     */
    public synchronized PropSpellingSession initAutoSpellSession()
    {
        PropSpellingSession autoSpellSession = null;
        String key = Thread.currentThread().getName();
        autoSpellSession = autoSpellSessions.get(key);
        if (autoSpellSession == null)
        {
            // Each session is built from the same Properties object and lexicon array, so sessions
            // differ only in which thread name owns them.
            autoSpellSession = new PropSpellingSession(_props);
            autoSpellSession.setLexicons(_lexicons);
            autoSpellSessions.put(key, autoSpellSession);
        }

        return autoSpellSession;
    }

    public synchronized PropSpellingSession initInteractiveSpellSession()
    {
        PropSpellingSession interactiveSpellSession = null;

        String key = Thread.currentThread().getName();
        interactiveSpellSession = interactiveSpellSessions.get(key);

        if (interactiveSpellSession == null)
        {
            interactiveSpellSession = new PropSpellingSession(_props);
            interactiveSpellSession.setLexicons(_lexicons);
            interactiveSpellSessions.put(key, interactiveSpellSession);
        }

        return interactiveSpellSession;
    }

    /**
     * Precondition: slot 0 must be a MemTextLexicon, or the cast throws ClassCastException.
     */
    public MemTextLexicon getCustomLexicon()
    {
        return (MemTextLexicon) _lexicons[0];
    }

    public void setCustomLexicon(MemTextLexicon lexicon)
    {
        _lexicons[0] = lexicon;
    }

    /**
     * Ignored when ontology is off; when on, the array needs at least two entries or this throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setOntologyLexicon(Lexicon lexicon)
    {
        if (_useOntology)
        {
            _lexicons[1] = lexicon;
        }
    }

    @Override
    public String toString()
    {
        // Reports only the calling thread's sessions and never creates one, so a thread with none
        // yet prints null in those two places.
        StringBuffer buf = new StringBuffer();

        String key = Thread.currentThread().getName();

        PropSpellingSession interactiveSpellSession = interactiveSpellSessions.get(key);
        PropSpellingSession autoSpellSession = autoSpellSessions.get(key);

        buf.append(getClass().getName()).append('{');
        buf.append(_lang.getName()).append(',');
        buf.append(_props).append(',');
        buf.append(autoSpellSession).append(',');
        buf.append(interactiveSpellSession).append(',');
        buf.append(_useOntology).append(',');
        buf.append(_defaultThreshold).append(',');
        buf.append(_maxSuggestions).append('}');

        return buf.toString();
    }
}
