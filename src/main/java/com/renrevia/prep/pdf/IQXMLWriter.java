package com.renrevia.prep.pdf;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.xml.XMLUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages Sections/Sentences/Paragraphs hierarchy and ends/caps sections and sentences
 * based off of document order.
 */
class IQXMLWriter implements ILogConstants {

    /**
     * Text is encoded in chunks of 10 bytes; the loop in write drains each chunk before encoding
     * the next.
     */
    private static final int BUFFER_SIZE = 10;
    private static final String SECTION = "section";
    private static final String SUBSECTION = "subsection";
    private static final String PARAGRAPH = "p";
    private static final String SENTENCE = "s";

    private CharsetEncoder utf8Encoder;
    private ByteBuffer utf8Buffer;
    private byte[] utf8bytes;
    private Map pageOutlines = new HashMap();
    private boolean seenIndex;

    private XMLWriter xml;
    private int level = 0;
    private boolean inp;
    private boolean ins;
    private int page;
    
    protected IQXMLWriter( OutputStream dest ) {
        this.xml = new XMLWriter( dest );
        this.utf8Encoder = Charset.forName( "UTF-8" ).newEncoder();
        this.utf8Buffer = ByteBuffer.allocateDirect( BUFFER_SIZE );
        this.utf8bytes = new byte[BUFFER_SIZE];
    }

    protected void beginSection() throws IOException {
        // Emits a section only at depth 1 and a subsection at any other depth, so the result
        // depends on how many tags are already open.
        begin( level == 1 ? SECTION : SUBSECTION );
    }

    protected void beginParagraph() throws IOException {
        
        // A sentence is closed before its paragraph, keeping the end tags in the right nesting
        // order.
        if (ins) end();
        if (inp) end();
        inp = true;
        begin(PARAGRAPH);
    }
    
    /**
     * Start a new sentence.
     * @param values key-value-pairs of object to associate with this sentence
     * @throws IOException
     */
    protected void beginSentence( Object[] values ) throws IOException {
        
        if (!inp) {
            beginParagraph();
        } else if (ins) {
            end();
        }
        ins = true;
        begin(SENTENCE, values);
    }

    /**
     * Begin start tag
     * @param name tag name
     */
    protected void begin( String name ) throws IOException {
        level++;
        xml.begin( name );
    }

    /**
     * Begin start tag
     * @param name tag name
     * @param values tag attr/value pairs
     */
    protected void begin( String name, Object[] values ) throws IOException {
        level++;
        xml.begin( name, values );
    }

    /**
     * End tag
     */
    protected void end() throws IOException {
        // Clears only the innermost open flag, sentence before paragraph, matching the order in
        // which the tags were nested.
        if (ins) {
            ins = false;
        } else if (inp) {
            inp = false;
        }
        // Every begin raises level, so close can end exactly the tags still open.
        level--;
        xml.end();
    }

    /**
     * Write char data
     * @param string
     */
    protected void write( String string ) throws IOException {

        // escape XML markup
        string = XMLUtil.escapeXML( string );
        
        // Strip out U+FFFF noncharacters
        CharBuffer utf16Buffer = CharBuffer.allocate(string.length());
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            // U+FFFF cannot appear in XML text, so it is dropped before encoding.
            if (ch != (char) 0xffff) {
                utf16Buffer.put(ch);
            }
        }
        
        // encode to utf-8 in chunks of the buffer size
        utf16Buffer.flip();
        utf8Buffer.clear();
        utf8Encoder.reset();
        CoderResult result;
        do {
            result = utf8Encoder.encode( utf16Buffer, utf8Buffer, true );
            if ( result.isMalformed() || result.isUnmappable() ) {
                Execution.context().log().event( LOG_FATAL, "DEBUG_MESSAGE",
                    "Malformed conversion [" + string + "]" );
                // Malformed input is logged and whatever chunks were already written stay in the
                // output; the rest of the string is dropped.
                return;
            }
            utf8Buffer.flip();
            int bytesToRead = utf8Buffer.remaining();
            utf8Buffer.get(utf8bytes, 0, bytesToRead);
            xml.write( utf8bytes, 0, bytesToRead );
            utf8Buffer.clear();
        } while ( result.isOverflow() && !result.isUnderflow() );
        
    }

    /**
     * Write a newline
     */
    protected void writeln() throws IOException {
        xml.write('\n');
    }

    /**
     * Finish document by closing all open tags
     * @throws IOException
     */
    protected void close() throws IOException {
        while( level > 0 ) {
            level--;
            xml.end();
        }
    }
}
