/*
 * A RenreviaException subclass whose constructors each pass their arguments unchanged to the
 * matching superclass constructor, so message ids, arguments, causes, the disposition value and
 * the EventInstance form are all handled there. The class adds only a distinct type that callers
 * can catch on its own.
 */
package com.renrevia.retrieve.indexer;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.RenreviaException;

public class DocumentProcessingException extends RenreviaException
{
    /**
     * A fixed serialization version; keeping it unchanged keeps previously serialized instances
     * readable.
     */
    private static final long serialVersionUID = 8100L;

    public DocumentProcessingException(Throwable cause)
    {
        super(cause);
    }

    public DocumentProcessingException(String id)
    {
        super(id);
    }

    public DocumentProcessingException(String id, Object[] args)
    {
        super(id, args);
    }

    public DocumentProcessingException(String id, Throwable cause)
    {
        super(id, cause);
    }

    public DocumentProcessingException(String id, Object[] args, Throwable cause)
    {
        super(id, args, cause);
    }

    public DocumentProcessingException(String id, Object[] args, int disposition)
    {
        super(id, args, disposition);
    }

    public DocumentProcessingException(String id, Object[] args, Throwable cause, int disposition)
    {
        super(id, args, cause, disposition);
    }

    public DocumentProcessingException(EventInstance eventInstance, Throwable cause)
    {
        super(eventInstance, cause);
    }
}
