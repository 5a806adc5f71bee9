package com.renrevia.navigate.impl;

import com.renrevia.infra.Execution;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.session.SessionException;
import com.renrevia.navigate.NavigationException;
import com.renrevia.request.RequestContext;

import gnu.trove.THashMap;
import gnu.trove.TIntObjectHashMap;

import java.io.Serializable;

/**
 * Maintains the state across transactions
 */
public class NavigationHistory implements Serializable {

    private static final long serialVersionUID = 8100;
    private static final String id = "$Id: NavigationHistory.java 42649 2012-06-18 16:26:55Z dev.one@vendor.example $";
    
    /** [requestFacetCollectionID] -> [transactionID] -> NavigationState */
    THashMap data;
    
    /**
     * Returns the navigation state given the facet collection and transaction Id
     * @param requestFacetCollectionID  - the facet collection id
     * @param tranasactionID            - the transaction id
     * @return the navigation state
     */
    public NavigationState getState(String requestFacetCollectionID, 
                                    int tranasactionID) {
        
        if (data == null) {
            return null;
        }
        
        TIntObjectHashMap map = (TIntObjectHashMap)data.get(requestFacetCollectionID);
        if (map == null) {
            return null;
        }
        
        return (NavigationState)map.get(tranasactionID);
    }
    
    /**
     * Sets a newly created navigation state
     * @param requestFacetCollectionID  - the facet collection id
     * @param transactionID             - the transaction id
     * @param state                     - the navigation state
     * @throws NavigationException
     */
    public void setState(String requestFacetCollectionID, 
                         int transactionID, 
                         NavigationState state) 
        throws NavigationException {
        if (data == null) {
            data = new THashMap();
        }
        
        TIntObjectHashMap map = (TIntObjectHashMap)data.get(requestFacetCollectionID);
        if (map == null) {
            map = new TIntObjectHashMap();
            data.put(requestFacetCollectionID, map);
        }
        
        // once the history exceeds its maximum size, evict an entry before adding
        if (map.size() > Execution.context().navigation().getMaxHistory()) {
            // drop lowest transaction ID
            int[] keys = map.keys();
            
            // The smallest key is the oldest transaction, assuming IDs increase over time.
            int low = Integer.MAX_VALUE;
            for (int i=0; i < keys.length; i++) {
                low = Math.min(low, keys[i]);
            }
            
            map.remove(low);
        }
        
        // Storing an existing transaction ID replaces its state.
        map.put(transactionID, state);
    }
    
    /**
     * Roll's back the state given the transaction ID
     * @param transaction - the transaction ID
     */
    public void rollback(int transaction) {
        // Only the current request's facet collection is rolled back; other collections are
        // untouched.
        if (data == null) {
            return;
        }
        
        try {
            RequestContext rc = Execution.context().getRequestContext();
            String ID = Execution.context().navigation().getRequestFacetCollectionID(rc);
            
            TIntObjectHashMap map = (TIntObjectHashMap)data.get(ID);
            if (map == null) {
                return;
            }
            
            int[] transactions = map.keys();
            for (int i=0; i < transactions.length; i++) {
                int t = transactions[i];
                
                // States later than the given transaction are discarded; the given one is kept.
                if (t > transaction) {
                    map.remove(t);
                }
            }
        } catch (NavigationException ne) { ne.printStackTrace(); }
    }
    
    /**
     * Returns the current navigation state given the request context. If state does not
     * exist, creates new state and adds to history.
     * @param request   - the request context
     * @return the current navigation state
     * @throws NavigationException
     */
    public static NavigationState getCurrentState(RequestContext request) 
        throws NavigationException {
        try {
            String ID = Execution.context().navigation().getRequestFacetCollectionID(request);
            
            NavigationHistory history = SessionAccess.assure().getNavigationHistory();
            NavigationState state = history.getState(ID, request.getTransactionId());
            // A missing state is created and stored at once, so later calls in the same
            // transaction see the same object.
            if (state == null) {
                state = new NavigationState(request.getTransactionId());
                history.setState(ID, request.getTransactionId(), state);
            }
            
            return state;
            
        } catch (SessionException se) { throw new NavigationException(se); }
    }
    
    /**
     * Returns the previous navigation state state given the request context
     * @param request   - the request context
     * @return the previous navigation state
     * @throws NavigationException
     */
    public static NavigationState getLastState(RequestContext request) 
        throws NavigationException {
        
        try {
            String ID = Execution.context().navigation().getRequestFacetCollectionID(request);
            
            NavigationHistory history = SessionAccess.assure().getNavigationHistory();
            int transaction = getPriorTransactionID(request);
            // MIN_VALUE marks an absent prior transaction and becomes a null result.
            if (transaction == Integer.MIN_VALUE) {
                return null;
            }
            
            return history.getState(ID, transaction);
            
        } catch (SessionException se) { throw new NavigationException(se); }
    }

    private static int getPriorTransactionID(RequestContext request) {
        String tid = (String)request.get("FacetPriorTransactionId");
        // An absent or empty request value yields MIN_VALUE; a non-numeric one throws
        // NumberFormatException.
        int transactionID = Integer.MIN_VALUE;
        if (tid == null || tid.equals("")) {
            return transactionID;
        }
        
        return Integer.parseInt(tid);
    }
}
