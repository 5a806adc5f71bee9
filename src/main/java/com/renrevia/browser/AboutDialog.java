/*
 * A dialog that shows the instance name, the Java runtime, the operating system and the memory in
 * use. The constructor builds the banner, a read-only text area and an OK button. go fills in the
 * text, so the area stays empty until go is called.
 */
package com.renrevia.browser;

import com.renrevia.infra.Instance;
import com.renrevia.swingx.BannerPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The Help/About dialog of the Service Browser: the instance the browser looks at and the Java
 * runtime it runs in.
 */
public class AboutDialog extends JDialog {

	private static final long serialVersionUID = 8100L;

	private JTextArea text = new JTextArea(8, 40);

	public AboutDialog(Frame owner, boolean modal) {
		super(owner, "About the Service Browser", modal);
		BannerPanel banner = new BannerPanel();
		banner.setTitle("Renrevia Service Browser");
		banner.setDescription("Browses the services, runtime and system of an instance.");
		text.setEditable(false);
		text.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		getContentPane().add(banner, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter clicks OK, which hides and disposes the dialog.
		getRootPane().setDefaultButton(ok);
	}

	/**
	 * Fills in the dialog's text.
	 */
	public void go() {
		StringBuffer sb = new StringBuffer();
		// If the instance cannot be reached, the exception's text is shown in its place instead of
		// stopping the dialog.
		try {
			sb.append("Instance: ").append(Instance.getInstance().getRawName()).append('\n');
		} catch (Exception e) {
			sb.append("Instance: ").append(e.toString()).append('\n');
		}
		sb.append("Java: ").append(System.getProperty("java.version")).append(" (")
				.append(System.getProperty("java.vendor")).append(")\n");
		sb.append("Operating system: ").append(System.getProperty("os.name")).append(' ')
				.append(System.getProperty("os.version")).append('\n');
		Runtime rt = Runtime.getRuntime();
		// Megabytes by integer division: with 256 MB total and 100.5 MB free, 163053568 bytes are
		// in use, which shows as 155.
		sb.append("Memory: ").append((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)).append(" MB used of ")
				.append(rt.maxMemory() / (1024 * 1024)).append(" MB\n");
		text.setText(sb.toString());
		// Moves the caret to the start so the scroll pane shows the first line.
		text.setCaretPosition(0);
	}
}
