/*
 * Writes XML directly to a byte stream and keeps a stack of open elements so that end() knows what
 * to close. Each begin pushes the element name and a flag marking its start tag as still
 * unterminated. Any later output first finishes that tag with '>', and end() writes '/>' if
 * nothing was written inside. Calls to begin and end must balance.
 */
package com.renrevia.prep.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * Convenience class to write XML.
 */
public class XMLWriter {

    /**
     * Holds entries in pairs, flag above name, so index 0 is always the innermost element's flag.
     */
    List stack = new ArrayList();

    java.io.OutputStream os;

    public XMLWriter(java.io.OutputStream os) {
        this.os = os;
    }

    public void begin(String type) throws IOException {
        begin(type, new Object[] {});
    }

    void trail() throws IOException {
        if (stack.size() != 0)
            if (((Boolean) stack.get(0)).booleanValue()) {
                stack.set(0, Boolean.FALSE);
                os.write('>');
                os.write('\n');
            }
    }

    public void begin(String type, Object[] pairs) throws IOException {
        trail();
        os.write('<');
        os.write(type.getBytes());
        // pairs alternates names and values, so {"type","pdf"} writes type="pdf".
        for (int i = 0; i < pairs.length;) {
            os.write(' ');
            os.write(pairs[i++].toString().getBytes());
            os.write('=');
            os.write('"');
            os.write(pairs[i++].toString().getBytes());
            os.write('"');
        }
        stack.add(0, type);
        stack.add(0, Boolean.TRUE);
    }

    public void write(int c) throws IOException {
        trail();
        os.write(c);
    }

    public void write(Object text) throws IOException {
        trail();
        os.write(text.toString().getBytes());
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        trail();
        os.write(data, offset, length);
    }
    
    public void writeln() throws IOException {
        trail();
        os.write('\n');
    }

    public void end() throws IOException {
        Boolean empty = (Boolean) stack.remove(0);
        String type = (String) stack.remove(0);
        if (empty.booleanValue()) {
            os.write('/');
            os.write('>');
            os.write('\n');
        } else {
            os.write('\n');
            os.write('<');
            os.write('/');
            os.write(type.getBytes());
            os.write('>');
            os.write('\n');
        }
    }
}
