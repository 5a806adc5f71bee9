/*
 * Lays out a transparent overlay for the splash window, with the build version pinned to its
 * lower-right corner and one replaceable content component above it. A single GridBagConstraints
 * object is reused for both, because setConstraints copies the values it is given.
 */
package com.renrevia.workbench;

import com.renrevia.workbench.util.Version;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SplashPanel extends JPanel
{
	private GridBagConstraints mConstraints = new GridBagConstraints();
	private GridBagLayout mGridbag = new GridBagLayout();
	protected Component mContentComponent = null;
	
	public SplashPanel()
	{
		setOpaque(false);
		
		JLabel versionLabel = new JLabel(Version.getVersion().toString());

		versionLabel.setFont(Kit.PLAIN_FONT_18);
		versionLabel.setForeground(Color.black);

		setLayout(mGridbag);
		setBackground(Color.white);

		mConstraints.gridwidth = 1;
		// Row 1 with no fill and no weight keeps the version label at its natural size in the
		// southeast corner.
		mConstraints.insets = new Insets(0, 11, 21, 21);
		mConstraints.gridx = 0;
		mConstraints.gridy = 1;
		mConstraints.anchor = GridBagConstraints.SOUTHEAST;
		mConstraints.fill = GridBagConstraints.NONE;
		mGridbag.setConstraints(versionLabel, mConstraints);

		add(versionLabel);
	}

	public void fill(Component pComp)
	{
		// Only one content component is kept; calling fill again swaps the previous one out.
		if (mContentComponent != null)
		{
			remove(mContentComponent);
		}
		
		mContentComponent = pComp;
		
		// Weights of 1 with BOTH fill make the content take all leftover space in row 0, below a
		// 60-pixel top inset.
		mConstraints.insets = new Insets(60, 11, 11, 11);
		mConstraints.gridx = 0;
		mConstraints.gridy = 0;
		mConstraints.weightx = 1;
		mConstraints.weighty = 1;
		mConstraints.anchor = GridBagConstraints.NORTHWEST;
		mConstraints.fill = GridBagConstraints.BOTH;
		mGridbag.setConstraints(pComp, mConstraints);

		add(pComp);
	}
}
