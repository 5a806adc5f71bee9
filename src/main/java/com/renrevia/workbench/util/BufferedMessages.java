package com.renrevia.workbench.util;

/**
 *  This class contains logic to buffer Status Messages before displaying
 *  them somewhere. The reason for this being a separate class is to allow
 *  for Dynamic Parameterized Messages that require finished intermediate 
 *  product. 
 *
 */
public class BufferedMessages {
    /**
     * Once the buffer passes 50000 characters, roughly the oldest 16666 characters, up to the next
     * newline, are moved to stderr and cut. The log line reports 16666/1024 = 16k.
     */
    private static final int MAX_BUFFER_SIZE = 50000;
    public static final String REPLACE_TOKEN = "_UNKNOWN_";

    private StringBuffer mMessageBuffer = new StringBuffer();
    private StringBuffer mIncompleteMessageBuffer = new StringBuffer();

    public void addMessage(String msg) {

        synchronized (mMessageBuffer) {

            if(mMessageBuffer.length() > MAX_BUFFER_SIZE) {
                // Kill the first x characters in the buffer
                // Free x up to first \n approx.
                int freeupsize = MAX_BUFFER_SIZE / 3; 
                System.err.println("*** Freeing up "+(freeupsize/1024)+"k of status messages not displayed. ***");

                int newline = mMessageBuffer.indexOf("\n",freeupsize);
                // A newline at index 0 is not used, so only the fixed size is freed then.
                if(newline > 0) { 
                    freeupsize = newline+1;
                }

                System.err.println("The following messages were not displayed:\n"+mMessageBuffer.substring(0,freeupsize));
                mMessageBuffer.delete(0, freeupsize);
                mMessageBuffer.append(
                         "\n*** WARNING: Message Buffer Overflow -- undisplayed messages "+
                         "were written to stderr and deleted! -- Check the log.\n\n");

            }    // if message length buffer

            // Check if this msg is a dynamic parameterized message - that would be
            // denoted by a token here - see below
            if(msg.indexOf(REPLACE_TOKEN)>=0)
                // add it to temp buffer
                mIncompleteMessageBuffer.append(msg);
            else {
                // If there were messages in the temp buffer then 
                // links to a dynamic parametrized message whose value we 
                // don't have yet
                if(mIncompleteMessageBuffer.length()>0) {
                    mMessageBuffer.append(mIncompleteMessageBuffer.toString().
                                          replaceAll(REPLACE_TOKEN,"?"));
                    mIncompleteMessageBuffer.setLength(0);
                }
                mMessageBuffer.append(msg);
            }
        }  // synchronzied
    
    }  // addMessage

    /* A complete message with terminating newline. */
    public void addMessageLine(String msg) {
        addMessage(msg+"\n");
    }

    /**
     * Not synchronized on mMessageBuffer, unlike addMessage, and does nothing when no messages are
     * pending.
     */
    public void setTokenValue(String pTokenValue) {
        // If there were msgs for dynamic params, we know the value now - 
        // that is all the products are finished
        // place these messages after describing all outputs
        if(mIncompleteMessageBuffer.length() > 0) {
            String msgs = mIncompleteMessageBuffer.toString().
                                   replace(REPLACE_TOKEN, pTokenValue);
            mMessageBuffer.append(msgs);
            mIncompleteMessageBuffer.setLength(0);
        }
    }
    
    /** Reads all messages created since the last time 
     *  this method was called and deletes them.
     */ 
    public String readMessages() {

      // Returns and clears all completed messages; pending token messages stay behind.
      StringBuffer buf = mMessageBuffer;
      synchronized(buf) {
        String returnVal = buf.toString();
        buf.setLength(0);
        return returnVal;
      }
      
    }
}
