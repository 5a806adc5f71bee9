/*
 * Unchecked exception carrying a transaction id; its message is built as "Unresolved Reference for
 * " followed by that id.
 */
package com.renrevia.analytics;

class UnresolvedLogEntryGroupReference extends RuntimeException
{
    private static final long serialVersionUID = 8100L;

    protected String transactionUUID = null;

    public UnresolvedLogEntryGroupReference(String transId)
    {
        super();
        this.transactionUUID = transId;
    }

    @Override
    public String getMessage()
    {
        return "Unresolved Reference for " + transactionUUID;
    }

}
