package com.renrevia.prep.pdf.pdfbox;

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
 * Keeps paragraph and sentence state over XMLWriter so that opening a sentence or paragraph
 * implicitly closes the ones it may not nest inside.
 */
class IQXMLWriter implements ILogConstants {
	/**
	 * Only 10 bytes per encode pass; longer text is written through several overflow passes of the
	 * loop in write.
	 */
	private static final int BUFFER_SIZE = 10;

	// XML element names
	private static final String SECTION = "section";
	private static final String SUBSECTION = "subsection";
	private static final String PARAGRAPH = "p";
	private static final String SENTENCE = "s";

	// UTF-8 encoder
	private CharsetEncoder utf8Encoder;
	private ByteBuffer utf8Buffer;
	// The buffer where the UTF-8 bytes goes into
	private byte[] utf8bytes;

	private Map pageOutlines = new HashMap();

	private boolean seenIndex;

	private XMLWriter xml;

	// Nesting depth of the open XML elements
	private int level = 0;
	// Whether a paragraph is open
	private boolean inp;
	// Whether a sentence is open
	private boolean ins;
	private int page;

	protected IQXMLWriter(OutputStream dest) {
		this.xml = new XMLWriter(dest);
		this.utf8Encoder = Charset.forName("UTF-8").newEncoder();
		this.utf8Buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		this.utf8bytes = new byte[BUFFER_SIZE];
	}

	/**
	 * Begins writing an XML section tag <section> or <subsection> depending on the current level.
	 * 
	 * @throws java.io.IOException
	 */
	protected void beginSection() throws IOException {
		// Level 1 means only the outer document element is open, so the first section under it is
		// "section" and deeper ones "subsection".
		begin(level == 1 ? SECTION : SUBSECTION);
	}

	/**
	 * Begins writing an XML p tag. If any paragraph or sentence is open, they get closed before started a new paragraph.
	 * 
	 * @throws java.io.IOException
	 */
	protected void beginParagraph() throws IOException {
		// The sentence must close before the paragraph, because end() clears ins first and inp
		// only when no sentence is open.
		if (ins) {
			end();
		}
		if (inp) {
			end();
		}
		inp = true;
		begin(PARAGRAPH);
	}

	/**
	 * Begins writing an XML s tag.
	 * 
	 * @throws java.io.IOException
	 * @param key
	 */
	protected void beginSentence(Object[] key) throws IOException {
		// Open a new paragraph if none is open, otherwise close the open sentence
		if (!inp) {
			beginParagraph();
		} else {
			if (ins) {
				end();
			}
		}
		ins = true;
		begin(SENTENCE, key);
	}

	protected void begin(String name) throws IOException {
		level++;
		xml.begin(name);

	}

	protected void begin(String name, Object[] key) throws IOException {
		level++;
		xml.begin(name, key);

	}

	/**
	 * Closes a paragraph or sentence. If they are not open, it closes a section or subsection depending on the current
	 * level.
	 * 
	 * @throws java.io.IOException
	 */
	protected void end() throws IOException {
		// Only one flag is cleared per call, matching the single element it closes; with neither
		// flag set this closes a section or other element.
		if (ins) {
			ins = false;
		} else {
			if (inp) {
				inp = false;
			}

		}

		level--;
		xml.end();
	}

	protected void write(String string) throws IOException {

		// Escaping happens before encoding so that markup characters in text cannot open or close
		// elements.
		string = XMLUtil.escapeXML(string);
		// Convert to UTF-8
		// Copy the original chars to a local buffer
		CharBuffer utf16Buffer = CharBuffer.allocate(string.length());
		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			// Empty characters should not be copied
			if (ch != '\uFFFF') {
				utf16Buffer.put(ch);
			}
		}
		utf16Buffer.flip();
		utf8Buffer.clear();
		utf8Encoder.reset();
		// Enter in the loop at least one time even if the source string does not
		// contain any chars (e.g: only spaces)
		CoderResult result;
		// A malformed or unmappable result stops output for this string after logging; bytes
		// already written stay in the stream.
		do {
			result = utf8Encoder.encode(utf16Buffer, utf8Buffer, true);
			if (result.isMalformed() || result.isUnmappable()) {
				Execution.context().log()
						.event(LOG_FATAL, "DEBUG_MESSAGE", "Malformed conversion [" + string + "]");
				break;
			}

			// Get the byte buffer ready to be read
			utf8Buffer.flip();
			// Get the bytes from the buffer and move them to the byte array
			int bytesToRead = utf8Buffer.remaining();
			utf8Buffer.get(utf8bytes, 0, bytesToRead);
			xml.write(utf8bytes, 0, bytesToRead);
			// Move buffer pointer to original position
			utf8Buffer.clear();
			// Only loop again if the buffer is overflowed
		} while (result.isOverflow() && !result.isUnderflow());

	}

	protected void writeln() throws IOException {
		xml.write('\n');
	}

	/**
	 * Closes every still-open element, innermost first, so the output stays well formed even after
	 * an error.
	 */
	protected void close() throws IOException {
		while (level > 0) {
			level--;
			xml.end();
		}

	}
}
