/*
 * Copies whole files between a local directory and a file server reached only through IFTServer,
 * whose operations name an open stream by an integer id. get wraps the server side in
 * FTInputStream and writes the bytes to a local file, and put does the reverse through
 * FTOutputStream. Each of those adapters opens its stream in its constructor and forwards every
 * later call with the id it got back. FTServer is a local IFTServer that resolves names against
 * its own root and keeps open streams in a map under counter-issued ids; FTController builds one
 * from a config map's "root" entry. The one transfer buffer is shared by every get and put on an
 * instance.
 */
package com.renrevia.util;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to transfer files between a local root and an {@link IFTServer}.
 */
public class FileTransfer implements ILogConstants, Serializable {
    private static final long serialVersionUID = 8100L;

    /**
     * 512 KiB (524288 bytes), used as the buffer size of the wrapping buffered streams; the copy
     * buffer is 16 times larger.
     */
    private static final int BUFFER_SIZE = 1024 * 512;

    private IFTServer server = null;
    private String root = null;
    /**
     * Allocated once in the constructor as 16 * BUFFER_SIZE = 8388608 bytes and reused by every
     * copy loop in get and put.
     */
    private byte[] buffer = null;

    public FileTransfer(IFTServer server, String root) {
        buffer = new byte[BUFFER_SIZE * 16];
        this.root = root;
        this.server = server;
    }

    /**
     * Absolute names are kept as given, relative names get root and the platform separator in
     * front when root is non-empty, then separators are normalized. Example with root "data" on a
     * "\" platform: "a/b.txt" becomes "data\a\b.txt".
     */
    private String fix(String filename) {
        String tempFile = null;
        File check = new File(filename);

        if (check.isAbsolute()) {
            Execution.context().log().event(4, "FILETRANSFER_ABSOLUTEPATH", filename);
            tempFile = filename;
        } else if (root != null && root.length() > 0) {
            Execution.context().log().event(4, "FILETRANSFER_APPEND_ROOT", root, filename);
            tempFile = root + File.separator + filename;
        } else {
            Execution.context().log().event(4, "FILETRANSFER_NO_ROOT", filename);
            tempFile = filename;
        }

        // Only "/" and "\" platforms are normalized; any other separator leaves the joined path
        // untouched.
        if (!File.separator.equals("/") && !File.separator.equals("\\")) {
            Execution.context().log().event(4, "FILETRANSFER_FIXFILE", filename, tempFile);
            return tempFile;
        } else {
            char newsep = File.separator.charAt(0);
            // The foreign separator is whichever of the two the platform does not use, so every
            // one of them is swapped for the native one.
            char oldsep = (newsep == '/') ? '\\' : '/';
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < tempFile.length(); i++) {
                if (tempFile.charAt(i) == oldsep) {
                    buf.append(newsep);
                } else {
                    buf.append(tempFile.charAt(i));
                }
            }
            Execution.context().log().event(4, "FILETRANSFER_FIXFILE", filename, buf.toString());
            return buf.toString();
        }
    }

    /**
     * A missing remote file only logs an event and returns without error, leaving the local file
     * untouched.
     */
    public void get(String filename) throws IOException {
        if (server.exists(filename)) {

            InputStream s = openInputStream(filename);
            Execution.context().log().event(4, "DEBUG_MESSAGE", "Calling fix(" + filename + ")");
            // The local path is resolved with this object's root, while the server resolves the
            // same name with its own root.
            File file = new File(fix(filename));
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Any existing local file is removed before it is rewritten.
            if (file.exists()) {
                file.delete();
            }
            OutputStream f = new BufferedOutputStream(new FileOutputStream(file));

            // If the file disappears between the two exists checks, s is null, the copy is skipped
            // and the local file is left empty.
            if (s != null) {
                int count = s.read(buffer);
                // read returns -1 only at end of stream, and each pass writes exactly the count
                // bytes just read.
                while (count >= 0) {
                    f.write(buffer, 0, count);
                    count = s.read(buffer);
                }
                s.close();
            }
            f.flush();
            f.close();
        } else {
            Execution.context().log().event(4, "FILETRANSFER_FILE_DOES_NOT_EXIST", filename);
        }
    }

    /**
     * The local side uses the resolved path, but the server receives the name unresolved and
     * applies its own root; a missing local file throws before anything is opened on the server.
     */
    public void put(String filename) throws IOException {
        Execution.context().log().event(4, "DEBUG_MESSAGE", "Calling fix(" + filename + ")");
        InputStream f = new BufferedInputStream(new FileInputStream(fix(filename)));
        OutputStream s = null;

        try {
            s = openOutputStream(filename);
            if (s != null) {
                int count = f.read(buffer);
                while (count >= 0) {
                    s.write(buffer, 0, count);
                    count = f.read(buffer);
                }
                s.flush();
            }
        } finally {
            // The nested finally closes the local stream even when closing the server stream
            // throws.
            try {
                if (s != null) {
                    s.close();
                }
            } finally {
                f.close();
            }
        }
    }

    /**
     * Returns null rather than throwing when the server reports the file missing; otherwise
     * FTInputStream opens the server stream right away.
     */
    public InputStream openInputStream(String filename) throws FileNotFoundException {
        InputStream s = null;

        if (server.exists(filename)) {
            s = new BufferedInputStream(new FTInputStream(server, filename), BUFFER_SIZE);
        }

        return s;
    }

    /**
     * Always opens a server stream; for FTServer that creates or truncates the target file.
     */
    public OutputStream openOutputStream(String filename) throws FileNotFoundException {
        return new BufferedOutputStream(new FTOutputStream(server, filename), BUFFER_SIZE);
    }

    public static class FTServer implements IFTServer, Serializable {
        private static final long serialVersionUID = 8100L;
        /**
         * Starts at -1 so the first open returns id 0; ids are not reused after close.
         */
        private int streamId = -1;
        private String root = null;

        /**
         * Maps each Integer id to a buffered input or output stream; entries stay until close(id)
         * removes them.
         */
        private Map streams = new HashMap();

        public FTServer(String root) {
            setRoot(root);
        }
        
        public FTServer(Map map) {
            setRoot((String)map.get("root"));
        }
        
        private Object getStream(int id) {
            return streams.get(new Integer(id));
        }

        private InputStream getInput(int id) {
            return (InputStream) getStream(id);
        }

        private OutputStream getOutput(int id) {
            return (OutputStream) getStream(id);
        }

        /**
         * Same resolution and separator rules as FileTransfer.fix, but against this server's root.
         */
        private String fix(String filename) {
            String tempFile = null;
            File check = new File(filename);

            if (check.isAbsolute()) {
                Execution.context().log().event(4, "FILETRANSFER_ABSOLUTEPATH", filename);
                tempFile = filename;
            } else if (root != null && root.length() > 0) {
                Execution.context().log().event(4, "FILETRANSFER_APPEND_ROOT", root, filename);
                tempFile = root + File.separator + filename;
            } else {
                Execution.context().log().event(4, "FILETRANSFER_NO_ROOT", filename);
                tempFile = filename;
            }

            if (!File.separator.equals("/") && !File.separator.equals("\\")) {
                Execution.context().log().event(4, "FILETRANSFER_FIXFILE", filename, tempFile);
                return tempFile;
            } else {
                char newsep = File.separator.charAt(0);
                char oldsep = (newsep == '/') ? '\\' : '/';
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < tempFile.length(); i++) {
                    if (tempFile.charAt(i) == oldsep) {
                        buf.append(newsep);
                    } else {
                        buf.append(tempFile.charAt(i));
                    }
                }
                Execution.context().log().event(4, "FILETRANSFER_FIXFILE", filename, buf.toString());
                return buf.toString();
            }
        }

        private void setRoot(String root) {
            this.root = FileUtils.ensureFullPath(root);
        }

        public boolean exists(String filename) {
            return (new File(fix(filename))).exists();
        }

        /**
         * The id is taken before the file is opened, so a failing open consumes a number that is
         * never stored in the map.
         */
        public synchronized int open(String filename, boolean write) throws FileNotFoundException {
            Object s = null;
            streamId++;

            Integer newStreamId = new Integer(streamId);

            Execution.context().log().event(4, "DEBUG_MESSAGE", "Calling fix(" + filename + ")");
            String newFileName = fix(filename);

            if (write) {
                s = new BufferedOutputStream(new FileOutputStream(newFileName));
            } else {
                s = new BufferedInputStream(new FileInputStream(newFileName));
            }

            Execution.context().log().event(4, "FILETRANSFER_SERVER_OPEN", newStreamId,
                    newFileName, s.getClass().getName());

            streams.put(newStreamId, s);
            return streamId;
        }

        public int available(int id) throws IOException {
            return getInput(id).available();
        }

        public void mark(int id, int m) {
            getInput(id).mark(m);
        }

        public boolean markSupported(int id) {
            return getInput(id).markSupported();
        }

        public int read(int id) throws IOException {
            return getInput(id).read();
        }

        /**
         * Returns a new array holding only the bytes actually read, or null at end of stream.
         * Example: len 100 with 40 bytes available yields a 40-byte array copied from
         * b[off..off+39].
         */
        public byte[] read(int id, byte[] b, int off, int len) throws IOException {
            int i = getInput(id).read(b, off, len);
            if (i == -1) {
                return null;
            } else {
                byte[] results = new byte[i];
                System.arraycopy(b, off, results, 0, i);

                return results;
            }
        }

        public void reset(int id) throws IOException {
            getInput(id).reset();
        }

        public long skip(int id, long n) throws IOException {
            return getInput(id).skip(n);
        }

        public void flush(int id) throws IOException {
            getOutput(id).flush();
        }

        public void write(int id, byte[] b, int off, int len) throws IOException {
            getOutput(id).write(b, off, len);
        }

        public void write(int id, int b) throws IOException {
            getOutput(id).write(b);
        }

        /**
         * The cast to InputStream throws for an output stream, which falls through to closing it
         * as output. For an unknown id both attempts fail on null and are swallowed. The map entry
         * is removed in every case.
         */
        public void close(int id) throws IOException {
            try {
                getInput(id).close();
            } catch (Exception a) {
                // not an input stream; close it as an output stream
                try {
                    getOutput(id).close();
                } catch (Exception b) {

                }
            }

            streams.remove(new Integer(id));
        }
    }

    /**
     * A non-static inner class: the constructor opens through its server parameter, but every
     * later call goes through the enclosing FileTransfer's server field, and the two are the same
     * object when it is created by openInputStream.
     */
    private class FTInputStream extends InputStream {
        private int id = -1;

        public FTInputStream(FileTransfer.IFTServer server, String filename) throws FileNotFoundException {
            super();
            id = server.open(filename, false);
        }

        public int available() throws IOException {
            return server.available(id);
        }

        public void close() throws IOException {
            server.close(id);
        }

        public void mark(int m) {
            server.mark(id, m);
        }

        public boolean markSupported() {
            return server.markSupported(id);
        }

        public int read() throws IOException {
            return server.read(id);
        }

        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        /**
         * Any failure from the server, checked or not, is rethrown as an IOException that carries
         * only its message. The returned bytes are copied back into b starting at off.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            byte[] results = null;

            try {
                results = server.read(id, b, off, len);
            } catch (Throwable t) {
                throw new IOException(t.getMessage());
            }

            if (results == null) {
                return -1;
            } else {
                System.arraycopy(results, 0, b, off, results.length);
                return results.length;
            }
        }

        public void reset() throws IOException {
            server.reset(id);
        }

        public long skip(long n) throws IOException {
            return server.skip(id, n);
        }
    }

    /**
     * Does no buffering of its own; openOutputStream wraps it in a BufferedOutputStream of
     * BUFFER_SIZE, so the server sees writes in chunks.
     */
    private class FTOutputStream extends OutputStream {
        private int id = -1;

        public FTOutputStream(FileTransfer.IFTServer server, String filename) throws FileNotFoundException {
            super();
            id = server.open(filename, true);
        }

        public void close() throws IOException {
            server.close(id);
        }

        public void flush() throws IOException {
            server.flush(id);
        }

        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            server.write(id, b, off, len);
        }

        public void write(int b) throws IOException {
            server.write(id, b);
        }
    }

    /**
     * Any failure while building the server, such as a config value that is not a Map, is wrapped
     * in a ConfigControllerException with the original value.
     */
    public static class FTController implements Controller {
        public Object get(Object value) throws ConfigControllerException {
            try {
                return new FTServer((Map)value);
            } catch (Exception e) {
                throw new ConfigControllerException(value, e);
            }
        }
    }

    /**
     * open returns the id that every other stream call takes until close(id). read with an array
     * returns the bytes read, or null at end of stream, instead of filling b.
     */
    public static interface IFTServer extends Serializable {
        public boolean exists(String filename);

        public int open(String filename, boolean write) throws FileNotFoundException;

        public int available(int id) throws IOException;

        public void mark(int id, int readLimit);

        public boolean markSupported(int id);

        public int read(int id) throws IOException;

        public byte[] read(int id, byte[] b, int off, int len) throws IOException;

        public void reset(int id) throws IOException;

        public long skip(int id, long n) throws IOException;

        public void flush(int id) throws IOException;

        public void write(int id, int b) throws IOException;

        public void write(int id, byte[] b, int off, int len) throws IOException;

        public void close(int id) throws IOException;
    }
}
