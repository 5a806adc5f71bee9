/*
 * Stand-in for com.adobe.acrobat.Viewer, the Acrobat Viewer JavaBean (commercial, not served):
 * the Service Browser shows a document's PDF in it. This plain replacement draws the pages with
 * the PDFBox library the project already uses (org.pdfbox), one image per page, one under the
 * other; a page PDFBox cannot draw is shown as its text.
 */
package com.adobe.acrobat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.util.PDFTextStripper;

public class Viewer extends JPanel {

	private static final long serialVersionUID = 1L;

	private byte[] document;

	private final JPanel pages = new JPanel();

	private final JLabel status = new JLabel(" ");

	public Viewer() {
		super(new BorderLayout());
		pages.setLayout(new BoxLayout(pages, BoxLayout.Y_AXIS));
		pages.setBackground(Color.gray);
		JScrollPane scroller = new JScrollPane(pages);
		scroller.getVerticalScrollBar().setUnitIncrement(24);
		add(scroller, BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);
	}

	/**
	 * Reads the PDF document to show (the stream is read to its end, not closed).
	 */
	public void setDocumentInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bytes.write(buf, 0, n);
		document = bytes.toByteArray();
	}

	/**
	 * Draws the document set last.
	 */
	public void activate() throws Exception {
		pages.removeAll();
		if (document == null) {
			status.setText("No document");
			return;
		}
		PDDocument pdf = PDDocument.load(new ByteArrayInputStream(document));
		try {
			List all = pdf.getDocumentCatalog().getAllPages();
			for (int i = 0; i < all.size(); i++) {
				PDPage page = (PDPage) all.get(i);
				JLabel label;
				try {
					BufferedImage image = page.convertToImage();
					label = new JLabel(new ImageIcon(image));
				} catch (Exception e) {
					PDFTextStripper stripper = new PDFTextStripper();
					stripper.setStartPage(i + 1);
					stripper.setEndPage(i + 1);
					JTextArea text = new JTextArea(stripper.getText(pdf));
					text.setEditable(false);
					pages.add(text);
					pages.add(Box.createVerticalStrut(8));
					continue;
				}
				label.setBorder(BorderFactory.createLineBorder(Color.darkGray));
				label.setAlignmentX(0.5f);
				pages.add(label);
				pages.add(Box.createVerticalStrut(8));
			}
			status.setText(all.size() + " page(s)");
		} finally {
			pdf.close();
		}
		revalidate();
		repaint();
	}
}
