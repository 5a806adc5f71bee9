/*
 * Shows an undecorated, fixed-size splash window whose size follows its background image. The
 * image is a bundled default unless the configuration names a file, and a file that fails to load
 * falls back to the default. A transparent SplashPanel is stacked over the image inside a desktop
 * pane, and fill passes content through to that panel.
 */
package com.renrevia.workbench;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.workbench.gui.GUIKit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class Splash extends JFrame
{
	JDesktopPane mDeskTop = new JDesktopPane();
	SplashPanel mPanel = new SplashPanel();

	public Splash()
	{
		setResizable(false);
		setUndecorated(true);

		ImageIcon bg = GUIKit.image("SPLASH_BACKGROUND");

		try
		{
			// If the resource was provided . . .
			String bg_string = (String) Execution.context().config().get(new Key("workbench.splash-bg-image"));

			// A configured path replaces the bundled image; a configuration read error is reported
			// and the default is kept.
			if (bg_string != null)
			{
				bg = new ImageIcon(bg_string);
			}
		}
		catch (ConfigException ex)
		{
			Kit.handleProgramException(ex);
		}

		// ImageIcon reports -1 for width or height when the file could not be loaded, so the
		// bundled default is used again.
		if (bg.getIconWidth() == -1 || bg.getIconHeight() == -1)
		{
			bg = GUIKit.image("SPLASH_BACKGROUND");
		}

		getLayeredPane().setPreferredSize(new Dimension(bg.getIconWidth(),
														bg.getIconHeight()));

		JLabel label = new JLabel(bg);
		label.setVerticalAlignment(JLabel.TOP);
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setOpaque(true);
		label.setBorder(BorderFactory.createLineBorder(Color.black));
		label.setBounds(0,
						0,
						bg.getIconWidth(),
						bg.getIconHeight());

		// The lowest layer keeps the background label beneath the panel added next; both get
		// explicit bounds or sizes because the desktop pane does no layout.
		mDeskTop.add(label,
					 new Integer(Integer.MIN_VALUE));

		mPanel.setOpaque(false);
		mPanel.setSize(bg.getIconWidth(), bg.getIconHeight());
		mPanel.setBorder(BorderFactory.createRaisedBevelBorder());

		mDeskTop.add(mPanel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mDeskTop, BorderLayout.CENTER);

		setSize(bg.getIconWidth(), bg.getIconHeight());
	}

	public void fill(Component pComponent)
	{
		mPanel.fill(pComponent);
	}
	
	public static void main(String[] pArgs)
	{
		Splash splash = new Splash();

		splash.setVisible(true);
	}
}
