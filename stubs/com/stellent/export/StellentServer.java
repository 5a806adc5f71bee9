/*
 * Stand-in for the Stellent (Outside In) export server program, the outside executable that
 * com.renrevia.prep.stellent.StellentConverter starts (converter setting server.filepath-to-exe,
 * e.g. the launcher script stellentserver next to this file) and talks to over a socket. It
 * converts a PDF (with pdfbox 0.7.3) or a plain text file into the export XML that
 * com.renrevia.prep.pdf.StellentXMLProcessor / FLEXIONConverter read: doc_property, tx.font,
 * tx.char_style, one dr.drawing per page holding one dr.draw_text (x, y) per line of text.
 *
 * Server mode (what StellentConverter starts; -l socket max length, -c/-r accepted and ignored):
 * prints "SERVERPORT:<port>.KEY:<key>." then "Listening on port" and "StellentServer is ready" on
 * stdout, listens on 127.0.0.1 (or -Dstellent.host), and per connection speaks the converter's
 * protocol: key / key, __START__ / ack, length / ack, bytes + __END__, "STATUS: n", the echoed
 * status / exported file path (under oittmp), the path back / __END__. key then __SHUTDOWN__ stops
 * it; on exit it prints "StellentServer EXITED" on stderr.
 * Export mode: "-x <in.pdf|in.txt> <out.xml>" writes the export XML of one file.
 */
package com.stellent.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.pdfbox.pdfparser.PDFParser;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.util.PDFTextStripper;
import org.pdfbox.util.TextPosition;

public class StellentServer {

	private static final String START = "__START__";
	private static final String END = "__END__";
	private static final String SHUTDOWN = "__SHUTDOWN__";

	private final String key;
	private int socketMaxLength = 32768;

	StellentServer(String key) {
		this.key = key;
	}

	/** One line of text on a page: where it starts and its font size. */
	static final class Line {
		final StringBuffer text = new StringBuffer();
		final int x, y, size;
		float lastX, lastY;

		Line(float x, float y, int size) {
			this.x = Math.round(x);
			this.y = Math.round(y);
			this.size = size;
			this.lastX = x;
			this.lastY = y;
		}
	}

	/** Collects the characters of each page into lines through the PDFTextStripper callbacks. */
	static final class LineCollector extends PDFTextStripper {
		final List pages = new ArrayList(); // List<List<Line>>
		List lines;
		Line current;

		LineCollector() throws IOException {
			super();
		}

		void collect(PDDocument pdf) throws IOException {
			List all = pdf.getDocumentCatalog().getAllPages();
			for (int i = 0; i < all.size(); i++) {
				PDPage page = (PDPage) all.get(i);
				lines = new ArrayList();
				current = null;
				if (page.getContents() != null) {
					processStream(page, page.findResources(), page.getContents().getStream());
				}
				pages.add(lines);
			}
		}

		protected void showCharacter(TextPosition text) {
			String c = text.getCharacter();
			// a y scale of 1 means an unscaled font, whose height is its font size
			float height = text.getYScale() == 1.0f ? text.getFontSize() : text.getYScale();
			int size = Math.max(1, Math.round(height));
			if (current == null || Math.abs(text.getY() - current.lastY) > 0.5f
					|| text.getX() < current.lastX - 1.0f) {
				if (c.trim().length() == 0) {
					return;
				}
				current = new Line(text.getX(), text.getY(), size);
				lines.add(current);
			} else if (text.getX() - current.lastX > text.getWidthOfSpace() * 0.5f
					&& current.text.length() > 0 && c.trim().length() > 0
					&& current.text.charAt(current.text.length() - 1) != ' ') {
				// a gap wider than half a space with no space character is a word break
				current.text.append(' ');
			}
			current.text.append(c);
			current.lastX = text.getX() + text.getWidth();
		}
	}

	/** Writes the export XML of a PDF or plain text document. */
	static void export(byte[] content, OutputStream out) throws IOException {
		List pages = new ArrayList();
		String title = null;
		if (content.length >= 4 && new String(content, 0, 4, "ISO-8859-1").equals("%PDF")) {
			PDFParser parser = new PDFParser(new ByteArrayInputStream(content));
			parser.parse();
			PDDocument pdf = parser.getPDDocument();
			try {
				if (pdf.isEncrypted()) {
					pdf.decrypt("");
				}
				title = pdf.getDocumentInformation().getTitle();
				LineCollector collector = new LineCollector();
				collector.collect(pdf);
				pages = collector.pages;
			} catch (Exception e) {
				throw new IOException("PDF export failed: " + e);
			} finally {
				pdf.close();
			}
		} else {
			// plain text: one 12 point line per text line, a blank line leaves a gap
			String[] textLines = new String(content, "UTF-8").split("\r?\n");
			List lines = new ArrayList();
			for (int i = 0; i < textLines.length; i++) {
				if (textLines[i].trim().length() > 0) {
					Line l = new Line(72, 72 + 14 * i, 12);
					l.text.append(textLines[i].trim());
					lines.add(l);
				}
			}
			pages.add(lines);
		}
		Map sizes = new TreeMap();
		for (int p = 0; p < pages.size(); p++) {
			List lines = (List) pages.get(p);
			for (int i = 0; i < lines.size(); i++) {
				sizes.put(new Integer(((Line) lines.get(i)).size), "");
			}
		}
		Writer w = new OutputStreamWriter(out, "UTF-8");
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<flexiondoc>\n");
		if (title != null && title.trim().length() > 0) {
			w.write("<doc_properties><doc_property name=\"title\">" + escape(title)
					+ "</doc_property></doc_properties>\n");
		}
		for (java.util.Iterator it = sizes.keySet().iterator(); it.hasNext();) {
			Object s = it.next();
			w.write("<tx.font id=\"f" + s + "\" name=\"Helvetica\" size=\"" + s
					+ "lu\" font_style=\"normal\" font_weight=\"normal\"/>\n");
			w.write("<tx.char_style id=\"s" + s + "\" font=\"f" + s + "\" kerning=\"0in\"/>\n");
		}
		for (int p = 0; p < pages.size(); p++) {
			List lines = (List) pages.get(p);
			w.write("<dr.drawing page=\"" + (p + 1) + "\">\n");
			for (int i = 0; i < lines.size(); i++) {
				Line l = (Line) lines.get(i);
				w.write("<dr.draw_text x=\"" + l.x + "\" y=\"" + l.y + "\"><tx.r style=\"s" + l.size
						+ "\" text_offset=\"0\">" + escape(l.text.toString().trim())
						+ "</tx.r></dr.draw_text>\n");
			}
			w.write("</dr.drawing>\n");
		}
		w.write("</flexiondoc>\n");
		w.flush();
	}

	static String escape(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c == '&') {
				sb.append("&amp;");
			} else if (c == '"') {
				sb.append("&quot;");
			} else if (c >= ' ' || c == '\t') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** One message is what one read returns, as the converter's readMessage expects. */
	private static String read(InputStream in) throws IOException {
		byte[] buf = new byte[256];
		int n = in.read(buf, 0, buf.length - 1);
		return n > 0 ? new String(buf, 0, n, "UTF-8") : null;
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] buf = new byte[length];
		int off = 0;
		while (off < length) {
			int n = in.read(buf, off, length - off);
			if (n < 0) {
				throw new IOException("connection closed after " + off + " of " + length + " bytes");
			}
			off += n;
		}
		return buf;
	}

	private static void send(OutputStream out, String msg) throws IOException {
		out.write(msg.getBytes("UTF-8"));
		out.flush();
	}

	/** Serves one connection; false when the server is to stop. */
	boolean serve(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		try {
			if (!key.equals(read(in))) {
				return true; // not our client
			}
			send(out, key);
			String cmd = read(in);
			if (SHUTDOWN.equals(cmd)) {
				return false;
			}
			if (!START.equals(cmd)) {
				return true;
			}
			send(out, START);
			int length = Integer.parseInt(read(in).trim());
			send(out, "GO");
			byte[] content = readFully(in, length);
			readFully(in, END.length());
			File dir = new File("oittmp");
			dir.mkdirs();
			File exported = File.createTempFile("exp", ".xml", dir);
			int status = 0;
			OutputStream fos = new FileOutputStream(exported);
			try {
				export(content, fos);
			} catch (IOException e) {
				System.err.println("Export failed: " + e.getMessage());
				status = 9998;
			} finally {
				fos.close();
			}
			send(out, "STATUS: " + status);
			if (status != 0) {
				exported.delete();
				return false; // the converter treats a failed status as the server having exited
			}
			read(in); // the status echoed back
			send(out, exported.getAbsolutePath());
			read(in); // the path back: the converter has read the file
			exported.delete();
			send(out, END);
			return true;
		} finally {
			s.close();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && args[0].equals("-x")) {
			FileInputStream in = new FileInputStream(args[1]);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			in.close();
			OutputStream out = new FileOutputStream(args[2]);
			try {
				export(bytes.toByteArray(), out);
			} finally {
				out.close();
			}
			return;
		}
		byte[] k = new byte[8];
		new SecureRandom().nextBytes(k);
		StringBuffer key = new StringBuffer();
		for (int i = 0; i < k.length; i++) {
			key.append(Integer.toHexString((k[i] & 0xff) | 0x100).substring(1));
		}
		StellentServer server = new StellentServer(key.toString());
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("-l")) {
				server.socketMaxLength = Integer.parseInt(args[i + 1]);
			}
		}
		ServerSocket ss = new ServerSocket(0, 50,
				InetAddress.getByName(System.getProperty("stellent.host", "127.0.0.1")));
		try {
			System.out.println("SERVERPORT:" + ss.getLocalPort() + ".KEY:" + key + ".");
			System.out.println("Listening on port " + ss.getLocalPort());
			System.out.println("StellentServer is ready");
			System.out.flush();
			boolean running = true;
			while (running) {
				running = server.serve(ss.accept());
			}
		} finally {
			ss.close();
			System.err.println("StellentServer EXITED");
			System.err.flush();
		}
	}
}
