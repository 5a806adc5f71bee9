package com.renrevia.retrieve.index.cache;

import com.renrevia.retrieve.index.IndexException;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 *  The <code>CacheBase</code> abstract class implements some of the
 * <code>Cache</code> interfaces features. This provides a base implementation
 * for all the cache implementations.
 */
public abstract class CacheBase implements java.io.Serializable, Cache {
    
    /**
     * Transient, so a deserialized cache always starts clean and is never seen as dirty just
     * because it was loaded.
     */
    transient boolean isDirty = false;
    
    static{
        String id = new String("$Id: CacheBase.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $");
    }
    
    
    
    public boolean isDirty() {
        return isDirty;
    }
    
    protected void setDirty( boolean value ){
        isDirty = value;
    }
    
    public void store(File file) throws IndexException {
        try {
            // The flag is cleared only after the write succeeds; on an IOException the cache stays
            // dirty.
            FileUtils.writeObject(this, file);
            setDirty(false);
        } catch (IOException e) {
            throw new IndexException(e);
        }
    }

    
    /**
     * Opens the file, then hands the stream to the subclass's dump(OutputStream); the stream is
     * closed here even if writing fails.
     */
    public void dump(File cacheFile) throws IndexException {
        OutputStream os = null;
        try {
            os = new FileOutputStream(cacheFile);
            dump( os );
        }
        catch( IOException e ){
            throw new IndexException(e);
        }
        finally {
            if( os != null ){
                try {
                    // A failure on close is ignored so it cannot hide an IOException already
                    // thrown from the write.
                    os.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Dumps the cache into the given stream 
     * 
     * @param out the stream where the cache will be written to
     * @throws IOException any exception thrown by the stream while writing
     */
    protected void dump( OutputStream out ) throws IOException {
    }
    
}
