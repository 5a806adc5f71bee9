package com.renrevia.preference.provider;

import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.session.SessionException;
import com.renrevia.preference.AbstractProvider;
import com.renrevia.preference.Preference;
import com.renrevia.preference.PreferenceValue;

import java.io.Serializable;
import java.util.Map;

/**
 * Keeps preference values in the current Session under a prefixed key. Subclasses add persistence
 * by overriding retrieveSession.
 */
public class SessionProvider extends AbstractProvider {
	private static final long serialVersionUID = 8100L;
	private static final String type = "Memory Only Session Preference Provider";

	protected SessionProvider() {
		super();
	}

	public SessionProvider(Map configValue) {
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	protected PreferenceValue get(Preference p, String key) {
		PreferenceValue prefValue = null;
		try {
			Session s = getSession();
			// Every SessionException is turned into an unchecked runtime exception.
			prefValue = (PreferenceValue) s.getValue(formatKey(key));
			return prefValue;
		} catch (SessionException ex) {
			// session based retrieval failed
			throw new RenreviaRuntimeException(ex);
		}
	}

	@Override
	protected boolean set(String key, PreferenceValue value) {
		try {
			Session s = getSession();
			s.setValue(formatKey(key), value);
			return true;
		} catch (SessionException ex) {
			// session based storage failed
			throw new RenreviaRuntimeException(ex);
		}
	}

	protected String formatKey(String key) {
		// The prefix keeps preference entries apart from other session values, e.g. "color" is
		// stored as "pref:/color".
		return "pref" + ":" + "/" + key;
	}

	protected Session getSession() {
		Session rc = SessionAccess.get();
		// A missing session is reported with a stack trace, then a new one is created and
		// registered, so later calls in the same context reuse it.
		if (rc == null) {
			// NOTE: we encountered a preference request with no Session.
			// Create an empty session and register it to handle the next access.
			new RenreviaRuntimeException("where").printStackTrace();
			try {
				rc = Session.createSession();
				SessionAccess.set(rc);
			} catch (SessionException ex) {
				// session creation failed
				throw new RenreviaRuntimeException("UNABLE_TO_CREATE_SESSION", ex);
			}
		}
		Serializable key = rc.getSessionId();
		if (key != null) {
			// Only an uninitialized session is reloaded, so subclasses can restore its stored
			// state.
			if (!rc.isInitialized()) {
				rc = retrieveSession(key);
			}
			if (rc == null) {
				// no session data could be retrieved for this id
				throw new RenreviaRuntimeException("NO_SESSION_WITH_ID", new Object[] { key });
			}
			return rc;
		} else {
			// session has no key - this points to some problem or flaw in Session handling
			throw new RenreviaRuntimeException("NO_SESSION_WITH_NULL_ID");
		}
	}

	/**
	 * By default this returns the current registered session; subclasses return null when nothing
	 * is stored.
	 */
	protected Session retrieveSession(Serializable key) {
		return SessionAccess.get();
	}

	@Override
	public void rundown() {
	}
}
