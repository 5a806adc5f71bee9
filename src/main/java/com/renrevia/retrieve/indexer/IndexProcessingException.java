/*
 * A RenreviaException subclass with the same constructors as DocumentProcessingException except
 * the EventInstance form. Each constructor forwards its arguments unchanged to the superclass,
 * which handles message, cause and disposition.
 */
package com.renrevia.retrieve.indexer;

import com.renrevia.infra.RenreviaException;

public class IndexProcessingException extends RenreviaException
{
    /**
     * This is the same value DocumentProcessingException uses; serialization versions are checked
     * per class, so the shared number causes no clash.
     */
    private static final long serialVersionUID = 8100L;

    public IndexProcessingException(Throwable cause)
    {
        super(cause);
    }

    public IndexProcessingException(String id)
    {
        super(id);
    }

    public IndexProcessingException(String id, Object[] args)
    {
        super(id, args);
    }

    public IndexProcessingException(String id, Throwable cause)
    {
        super(id, cause);
    }

    public IndexProcessingException(String id, Object[] args, Throwable cause)
    {
        super(id, args, cause);
    }

    public IndexProcessingException(String id, Object[] args, int disposition)
    {
        super(id, args, disposition);
    }

    public IndexProcessingException(String id, Object[] args, Throwable cause, int disposition)
    {
        super(id, args, cause, disposition);
    }
}
