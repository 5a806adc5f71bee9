package com.renrevia.query;

import com.renrevia.infra.RenreviaException;

/**
 * The QueryWorkerException is thrown by a query worker instance when
 * a performance exception has occurred, such as an indexing error, etc.
 *
 */
public class QueryWorkerException extends RenreviaException {

    /**
     * Shared value across the result and exception classes; change it only with serialized form
     * changes.
     */
    private static final long serialVersionUID = 8100L;

    /**
     * Constructor with a cause but no defined behavior.
     * It is possible that the cause may be a behavioral exception!
     */
    public QueryWorkerException( Throwable cause ){
        super( cause );
    }

    /**
     * Constructor with a name but no defined behavior.
     * It is possible that the name may be a behavioral exception!
     */
    public QueryWorkerException( java.lang.String name ){
        super( name );
    }

    public QueryWorkerException( String id, Object [] parameters )
    {
        super( id, parameters );
    }

    public QueryWorkerException( String id, Throwable cause )
    {
        super( id, cause );
    }

    public QueryWorkerException( String id, Object parameters[], Throwable cause )
    {
        super( id, parameters, cause );
    }

    /**
     * The int behavior is passed unchanged to RenreviaException, which gives it meaning.
     */
    public QueryWorkerException( String id, Object parameters[], int behavior )
    {
        super( id, parameters, behavior );
    }

    public QueryWorkerException( String id, Object parameters[], Throwable cause, int behavior )
    {
        super( id, parameters, cause, behavior );
    }
}
