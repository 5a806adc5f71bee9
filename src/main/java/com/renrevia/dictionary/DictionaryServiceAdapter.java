package com.renrevia.dictionary;

import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataServiceClient;

import java.util.Iterator;
import java.util.Map;

/**Base class for the "client-side" of various services.  This class will use the 
 * client which is given in the constructor.
 */
public abstract class DictionaryServiceAdapter extends DomainListServiceAdapter {

	/**
	 * Every lookup goes through this client, and the constructor does not check it for null.
	 */
	protected DomainDataServiceClient _client;

	/**
	 * Passed unchanged on every client call to control local caching.
	 */
	private boolean _cache;

	/**
	 * Constructor.
	 * @param client required, must be not null
	 * @param domainLists optional, can be null, but typically has the domain
	 * list values provided at the start.
	 * @param cache whether to cache the domain data objects down on the local
	 * machine or not.
	 */
	public DictionaryServiceAdapter(DomainDataServiceClient client,
			Map domainLists, boolean cache) {
		super(domainLists);
		this._client = client;
		this._cache = cache;
	}

	/**
	 * Gets all of the domain data objects.  This method will use the domain list
	 * which is obtained from the request context.
	 * @param type
	 * @return
	 * @throws DictionaryException
	 */
	protected Iterator getAll(String type) throws DictionaryException {
		// If the request holds no domain list, this passes null, and the overload below then looks
		// the request up again.
		return getAll(type, getDomainListFromRequest());
	}

	/**
	 * Gets all of the domain data objects. This method overrides the domain list
	 * which exists in the request context based on the given parameter.
	 * @param type
	 * @param domainListKey optional, a null value falls back to the request context.
	 * @return
	 * @throws DictionaryException
	 */
	protected Iterator getAll(String type, String domainListKey)
			throws DictionaryException {
		try {
			if (domainListKey == null) {
				domainListKey = getDomainListFromRequest();
			}
			// The key is resolved to a domain list name first; getDomainList may fall back to the
			// request or to a default when the key is unknown.
			return _client.getAll(type, getDomainList(domainListKey), _cache);
		} catch (UserDataException e) {
			// Client failures are rewrapped with the TRANSACTION disposition, so callers see them
			// as retryable.
			throw new DictionaryException(e);
		}
	}

	/**
	 * Gets the data object based on an ID.
	 * @param type required, cannot be null.
	 * @param id required, must be not null
	 * @return
	 * @throws DictionaryException
	 */
	protected DomainDataObject getByID(String type, String id)
			throws DictionaryException {
		try {
			// Lookup by ID involves no domain list, so the request's list has no effect here.
			return _client.getByID(type, id, _cache);
		} catch (UserDataException e) {
			throw new DictionaryException(e);
		}
	}

	/**
	 * Gets the data object based on a name.  The domain list is obtained from
	 * the request context.
	 * @param type required, must be not null
	 * @param name required, must be not null
	 * @return
	 * @throws DictionaryException
	 */
	protected DomainDataObject getByName(String type, String name)
			throws DictionaryException {
		return getByName(type, name, getDomainListFromRequest());
	}

	/**
	 * Gets the data object based on a name.  You can use this method which will
	 * override the domain list from the request context with the one which is
	 * passed into this method.
	 * @param type required, must be not null
	 * @param name required, must be not null
	 * @param domainListKey optional, you can use a null value as well.
	 * @return
	 * @throws DictionaryException
	 */
	protected DomainDataObject getByName(String type, String name,
			String domainListKey) throws DictionaryException {
		try {
			if (domainListKey == null) {
				domainListKey = getDomainListFromRequest();
			}
			// Same resolution as getAll: a null key falls back to the request, and an unknown key
			// falls back through getDomainList.
			return _client.getByName(type, name, getDomainList(domainListKey),
					_cache);
		} catch (UserDataException e) {
			throw new DictionaryException(e);
		}
	}
}
