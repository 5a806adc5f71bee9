package com.renrevia.contentmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class LegendItem extends JPanel
{
	private static final long serialVersionUID = 1L;
	static final int LEGEND_ICON_WIDTH = 11;

	private Icon        mIcon;
	private int         mCount;
	private String      mName;
	private JLabel      mLabel;
	private JCheckBox   mCheckBox;

	public LegendItem (Icon pIcon, String pName)
	{
		this (pIcon, true, pName);
	}

	public LegendItem (Icon pIcon, boolean pShowCheckBox, String pName)
	{
		mIcon  = pIcon;
		mName  = pName;
		mCount = 0;
		
		if (pShowCheckBox)
		{
			mLabel    = new JLabel (mIcon);
			mCheckBox = new JCheckBox (mName, true);
			mCheckBox.setBorder (null);
			mCheckBox.addActionListener (new ActionListener ()
			{
				public void actionPerformed (ActionEvent pEvent)
				{
					ContentFrame.getInstance().remap(pEvent);
				}
			});
		}
		else
		{
			mLabel = new JLabel ("     " + mName, mIcon, SwingConstants.RIGHT);
			mLabel.setDisabledIcon (mIcon);
		}
		
		GridBagLayout gridBag = new GridBagLayout ();
		GridBagConstraints constraints = new GridBagConstraints();
		setLayout (gridBag);
		
		constraints.insets = new Insets (0, 0, 0, 0);
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints (mLabel, constraints);
		add (mLabel);
		
		if (mCheckBox != null)
		{
			constraints.gridx++;
			
			int iconDiff = (LEGEND_ICON_WIDTH - mIcon.getIconWidth());
			if (iconDiff > 0)
				constraints.insets = new Insets (1, iconDiff + 2, 0, 0);
			else
				constraints.insets = new Insets (1, 2, 0, 0);
			
			gridBag.setConstraints (mCheckBox, constraints);
			add (mCheckBox);
		}
	}
	
	public void setSelected (boolean pSelected)
	{
		if (mCheckBox != null)
			mCheckBox.setSelected (pSelected);
	}

	public void setCount (int pCount)
	{
		mCount = pCount;
	}

	public void setName (String pName)
	{
		mName = pName;
	}
	
	public void incrementCount ()
	{
		mCount++;
	}

	public void resetLabel ()
	{
		if (mCheckBox != null)
		{
			boolean docsFound = (mCount > 0);
			mCheckBox.setEnabled (docsFound);
			mCheckBox.setText (docsFound ?
					mName + " (" + mCount + ")" : mName);
			
			if (!docsFound)
				mCheckBox.setSelected (false);
		}
		else
		{
			boolean docsFound = (mCount > 0);
			mLabel.setEnabled (docsFound);
			mLabel.setText (docsFound ?
					"     " + mName + " (" + mCount + ")" : "     " + mName);
		}
	}
	
	public boolean isEnabled ()
	{
		return (mCheckBox != null ? mCheckBox.isEnabled () : false);
	}
	
	public boolean isSelected ()
	{
		return (mCheckBox != null ? mCheckBox.isSelected () : false);
	}

	public int getCount ()
	{
		return (mCount);
	}

	public String getName ()
	{
		return (mName);
	}

	public String getLabel ()
	{
		return (mCount > 0 ?  mName + " (" + mCount + ")" : mName);
	}
	
	public String toString ()
	{
		return mName;
	}
}
