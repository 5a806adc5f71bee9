/*
 * Bridges UserDataObject's Reader, Writer and stream methods to two abstract methods taking
 * BufferedReader and PrintWriter, so subclasses only implement those and a three-way merge. Stream
 * variants decode and encode UTF-8. getMerger creates a fresh object from the store at the first
 * object's path, lets that object merge the three versions into itself, and turns a MergeException
 * into a null result, which callers read as a conflict.
 */
package com.renrevia.userdata.impl;

import com.renrevia.userdata.Merger;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * The simple implementation of UserDataObject.  SimpleUserDataObject defines abstract load
 * and save methods that take the simple Reader and Writer interfaces (instead of
 * the more complicated InputStream/OutputStream)
 */
public abstract class SimpleUserDataObject implements UserDataObject {

    /**
     * Load this from the input reader.
     */
    public abstract void load(BufferedReader reader, UserDataStore dataStore) throws UserDataException;

    /**
     * Save this to the output writer.
     */
    public abstract void save(PrintWriter writer, UserDataStore dataStore) throws UserDataException;

    /**
     * Merge this object.
     */
    protected abstract void merge(SimpleUserDataObject local, SimpleUserDataObject latest, SimpleUserDataObject base) throws MergeException;

    public void load(Reader r, UserDataStore dataStore) throws UserDataException {
        BufferedReader reader = new BufferedReader(r);
        load(reader, dataStore);
    }

    /**
     * Closing the PrintWriter also closes w, so the caller cannot write more to it after save
     * returns.
     */
    public void save(Writer w, UserDataStore dataStore) throws UserDataException {
        PrintWriter writer = new PrintWriter(w);
        save(writer, dataStore);
        writer.flush();
        writer.close();
    }

    public void loadTransient(InputStream in, UserDataStore dataStore) throws UserDataException {
        try {
            // Bytes from the stream are decoded as UTF-8 before the subclass parser sees them.
            load(new InputStreamReader(in, "UTF-8"), dataStore);
        }
        catch ( Exception e) {
            throw new UserDataException(e);
        }
    }

    public void saveTransient(OutputStream out, UserDataStore dataStore) throws UserDataException {
        try {
            // The BufferedWriter is closed by save(Writer), which closes out as well.
            save(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), dataStore);
        }
        catch (Exception e) {
            // Only the message of the failure is kept, unlike loadTransient, which keeps the whole
            // exception.
            throw new UserDataException(e.getMessage());
        }
    }

    public Merger getMerger() {
        return new Merger() {
            public UserDataObject merge(UserDataStore dataStore, UserDataObject userobj1, UserDataObject userobj2, UserDataObject userobj3 ) throws UserDataException {
                // The result is a new object created for the same path as the first input, so it
                // gets that path's type; the inputs are not modified by this step.
                SimpleUserDataObject result = (SimpleUserDataObject) dataStore.create( dataStore.getPath(userobj1));
                SimpleUserDataObject obj1 = (SimpleUserDataObject) userobj1;
                SimpleUserDataObject obj2 = (SimpleUserDataObject) userobj2;
                SimpleUserDataObject obj3 = (SimpleUserDataObject) userobj3;
                try {
                    result.merge(obj1, obj2, obj3);
                    return result;
                }
                catch (MergeException e) {
                    // A merge conflict is reported by returning null, not by throwing.
                    return null;
                }
            }
        };
    }

}
