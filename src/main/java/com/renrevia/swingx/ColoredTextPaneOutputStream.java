package com.renrevia.swingx;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * An output stream that appends what is written to it to a text pane, in one colour; used to
 * show System.out and System.err in a console window. Text is added on the event thread, a line
 * (or a flush) at a time.
 */
public class ColoredTextPaneOutputStream extends OutputStream {

	private final JTextPane textPane;

	private final SimpleAttributeSet attributes = new SimpleAttributeSet();

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public ColoredTextPaneOutputStream(JTextPane textPane, Color color) {
		this.textPane = textPane;
		StyleConstants.setForeground(attributes, color);
	}

	public synchronized void write(int b) {
		buffer.write(b);
		// Bytes stay buffered until a newline, so a line reaches the pane in one piece.
		if (b == '\n')
			flush();
	}

	public synchronized void write(byte[] b, int off, int len) {
		buffer.write(b, off, len);
		// One flush per call is enough, because flush sends everything buffered, including any
		// text after the newline.
		for (int i = off; i < off + len; i++) {
			if (b[i] == '\n') {
				flush();
				break;
			}
		}
	}

	public synchronized void flush() {
		if (buffer.size() == 0)
			return;
		// Converted with the platform default charset. The text is captured before the reset, so
		// later writes cannot change what this append inserts.
		final String text = buffer.toString();
		buffer.reset();
		Runnable append = new Runnable() {
			public void run() {
				Document doc = textPane.getDocument();
				try {
					doc.insertString(doc.getLength(), text, attributes);
					// Moving the caret to the end keeps the newest output in view.
					textPane.setCaretPosition(doc.getLength());
				} catch (BadLocationException e) {
					// the offset is the document's own length
				}
			}
		};
		// Appends at once on the event thread; any other thread queues it, and queued appends run
		// in the order they were flushed.
		if (SwingUtilities.isEventDispatchThread())
			append.run();
		else
			SwingUtilities.invokeLater(append);
	}
}
