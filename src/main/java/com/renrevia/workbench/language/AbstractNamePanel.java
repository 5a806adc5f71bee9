/*
 * Panel for editing the name, description, notes, domain and enabled flag of an object shown in a
 * DomainDataObjectFrame. When the name field loses focus the name is checked as alphanumeric and
 * becomes the frame title. Clearing the enabled box needs confirmation. A domain change is checked
 * against objects of the same type and name in that domain. setDomain records the last accepted
 * domain in mDomain and attaches this panel as the combo's listener, so the duplicate check runs
 * only after setDomain has been called.
 */
package com.renrevia.workbench.language;

import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CutAndPasteArea;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.util.StringKit;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AbstractNamePanel extends JPanel implements INamePanel, ActionListener{
	/**
	 * Frame that owns the panel; it provides the object's type, uuid and window title.
	 */
	protected DomainDataObjectFrame mParentFrame;
	protected CutAndPasteField   mNameField;
	protected CutAndPasteArea        mDescriptionArea;
	protected CutAndPasteArea        mNotesArea;
	protected DomainComboBox mDomainComboBox;
	protected WLabel mNameLabel;
	protected WLabel mDescriptionLabel;
	protected WLabel mNotesLabel;
	protected WLabel mDomainLabel;
	protected GridBagLayout          mGridBag;
	protected GridBagConstraints     mConstraints;
	protected IconBanner mBanner;
	protected JCheckBox mEnabledCB;
	protected JPanel mBodyPanel;
	/**
	 * Last domain accepted for the object; the combo box is reset to it when a duplicate name is
	 * found.
	 */
	protected Domain mDomain;

	public AbstractNamePanel(DomainDataObjectFrame pParentFrame) throws Exception {
		this(pParentFrame, false);
	}


	/**
	 * The check box starts selected. The top layout places mBodyPanel in one column that fills
	 * horizontally, with weighty 0 so it takes no extra height.
	 */
	public AbstractNamePanel(DomainDataObjectFrame pParentFrame, boolean pConceptDomains) throws Exception {
		mParentFrame = pParentFrame;
		mBanner = new IconBanner(mParentFrame);
		mDomainComboBox = new DomainComboBox(pConceptDomains);
		mNameField = new CutAndPasteField();
		mDescriptionArea = new CutAndPasteArea();
		mDescriptionArea.setFont(Kit.PLAIN_FONT_11);
		mNotesArea = new CutAndPasteArea();
		mNotesArea.setFont(Kit.BOLD_FONT_11);
		mNotesArea.setMargin(new Insets(0, 5, 0, 5));
		mEnabledCB = new JCheckBox(Resources.get("ENABLED_LABEL"));
		mEnabledCB.setSelected(true);
		mEnabledCB.setForeground(Color.blue.darker().darker());
		// Only clearing the box asks for confirmation; any answer but Yes, including closing the
		// dialog, selects it again. Selecting it asks nothing.
		mEnabledCB.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent pEvent) {
					boolean enable = mEnabledCB.isSelected();
					if (! enable) {
						int selectedOption = JOptionPane.showConfirmDialog(mParentFrame,
						                                                   Resources.get("NP_CONFIRM_DISABLE_MSG"), Resources.get("NP_CONFIRM_DISABLE_TITLE"),
						                                                   JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if (selectedOption != JOptionPane.YES_OPTION) {
							mEnabledCB.setSelected(true);
						}
					}
				}
			}
		);
		mNameField.setFont(Kit.BOLD_FONT_12);
		// The name is checked when focus leaves the field, not on each keystroke.
		mNameField.addFocusListener(
			new FocusListener() {
				public void focusGained(FocusEvent e) {}
				public void focusLost(FocusEvent e) {
					nameChanged();
				}
			}
		);
		mNameLabel = new WLabel(Resources.get("NAMEPANEL_NAME") + ": ", SwingConstants.RIGHT);
		mDescriptionLabel = new WLabel(Resources.get("NAMEPANEL_DESCRIPTION") + ": ", SwingConstants.RIGHT);
		mNotesLabel = new WLabel(Resources.get("NAMEPANEL_NOTES") + ": ", SwingConstants.RIGHT);
		mDomainLabel = new WLabel(Resources.get("DOMAIN") + ": ", SwingConstants.RIGHT);
		mNameLabel.setLabelFor(mNameField);
		mDomainLabel.setLabelFor(mDomainComboBox);
		mDescriptionLabel.setLabelFor(mDescriptionArea);
		mNotesLabel.setLabelFor(mNotesArea);
		mGridBag = new GridBagLayout();
		mConstraints = new GridBagConstraints();
		mBodyPanel = new JPanel();
		mBodyPanel.setLayout(mGridBag);
		mBodyPanel.setBorder(null);
		setBorder(null);

		// The outer panel has its own grid bag, separate from mGridBag, which lays out mBodyPanel.
		GridBagLayout topGridBag = new GridBagLayout();
		GridBagConstraints topConstraints = new GridBagConstraints();

		setLayout(topGridBag);

		topConstraints.fill = topConstraints.BOTH;
		topConstraints.weightx = 1.0;
		topConstraints.weighty = 0;
		topConstraints.gridx = 1;
		topGridBag.setConstraints(mBodyPanel, topConstraints);
		add(mBodyPanel);
	}


	/**
	 * A blank name is ignored. A valid name becomes the frame title. An invalid one shows a
	 * warning but leaves the field text and the title as they were.
	 */
	protected void nameChanged() {
		String nameText = mNameField.getText().trim();
		if (nameText.length() > 0) {
			if (isNameValid(nameText)) {
				mParentFrame.setTitle(nameText);
			} else {
				String [] args = {
					DisplayTypes.getTitle(mParentFrame.getType())
				};
				JOptionPane.showMessageDialog(mParentFrame,
				                              Resources.get("INVALID_NAME_OPTIONPANE_MESSAGE", args),
				                              Resources.get("INVALID_NAME_OPTIONPANE_TITLE", args),
				                              JOptionPane.WARNING_MESSAGE
				                             );
			}
		}
	}


	/**
	 * Returns an empty string until mNameField has been created; otherwise the trimmed field text.
	 */
	public String getName() {
		return (mNameField != null ? mNameField.getText().trim() : "");
	}


	public boolean isNameValid(String pName) {
		return StringKit.isStringAlphanumeric(pName);
	}


	/**
	 * Shows an empty field for null; the title becomes "New " plus the type's display title when
	 * the name is null or empty. No validity check runs here.
	 */
	public void setName(String pName) {
		String name = (pName != null ? pName : "");
		String title = (pName != null && pName.length() > 0 ? pName : "New " + DisplayTypes.getTitle(mParentFrame.getType()));
		mNameField.setText(name);
		mParentFrame.setTitle(title);
	}


	/**
	 * Whitespace-only text counts as no description and yields null.
	 */
	public String getDescription() {
		String description = mDescriptionArea.getText().trim();
		return (description.length() > 0 ? description : null);
	}


	public void setDescription(String pDescription) {
		mDescriptionArea.setText((pDescription != null ? pDescription : ""));
	}


	/**
	 * Blank notes yield null, as in getDescription.
	 */
	public String getNotes() {
		String notes = mNotesArea.getText().trim();
		return (notes.length() > 0 ? notes : null);
	}


	public void setNotes(String pNotes) {
		mNotesArea.setText((pNotes != null ? pNotes : ""));
	}


	public Domain getDomain() {
		return (mDomainComboBox.getDomain());
	}


	/**
	 * Removing before adding keeps this panel registered once however often setDomain is called,
	 * and the combo change made here fires no duplicate check.
	 */
	public void setDomain(Domain pDomain) {
		mDomain = pDomain;
		mDomainComboBox.removeActionListener(this);
		mDomainComboBox.setDomain(pDomain);
		mDomainComboBox.addActionListener(this);
	}


	/**
	 * Reports the check box state, not whether the Swing component is enabled.
	 */
	public boolean isEnabled() {
		return mEnabledCB.isSelected();
	}


	/**
	 * setSelected sends no action event, so no confirmation dialog appears here.
	 */
	public void setEnabled(boolean pEnabled) {
		mEnabledCB.setSelected(pEnabled);
	}


	public void setReadOnlyName(boolean pReadOnlyName) {
		mNameField.setEnabled(!pReadOnlyName);
	}


	/**
	 * With a blank name no check runs and mDomain keeps its old value. Otherwise every stored
	 * object of this type with the same name is read. One in the chosen domain with a uuid other
	 * than this frame's is a clash: the user is warned and the combo returns to mDomain. With no
	 * clash, the selection becomes the new mDomain.
	 */
	public void actionPerformed(ActionEvent pEvent) {
		Object source = pEvent.getSource();
		if (source == mDomainComboBox) {
			Domain selectedDomain = mDomainComboBox.getDomain();
			String objName = getName();
			if ((objName != null) && (objName.length() > 0)) {
				try {
					int displayType = mParentFrame.getType();
					Iterator di = DictionaryUtilities.getDomainDataService(displayType).getAll(DisplayTypes.getTypeName(displayType), objName);
					if (di != null) {
						while (di.hasNext()) {
							DomainDataObject likeNamedObj = (DomainDataObject) di.next();
							if (likeNamedObj.getDomain().equals(selectedDomain)) {
								String uuid = mParentFrame.getUuid();
								// A match with the frame's own uuid is the object being edited, so
								// it does not count as a duplicate.
								if ( uuid != null && uuid.equals(likeNamedObj.getUuid()) ) {
									continue;
								}
								JOptionPane.showMessageDialog(mParentFrame,
										Resources.get("DOMAIN_OBJECT_EXISTS_MESSAGE", new String[]{DisplayTypes.getTitle(displayType), getName(), selectedDomain.getName()}),
										Resources.get("DOMAIN_OBJECT_EXISTS_TITLE"),
										JOptionPane.WARNING_MESSAGE);
	
								// The combo box returns to the last accepted domain; this happens
								// with this listener detached, so the event does not fire again.
								setDomain((mDomain != null ? mDomain : null));
								return;
	
							}
						}
					}
					// Reached only when no clash was found, so mDomain always holds a domain that
					// passed the check.
					mDomain = selectedDomain;
				} catch (Exception ex) {
					// When the lookup fails, mDomain is left unchanged.
					Kit.handleProgramException(ex);
				}
			}
		}
	}

}
