package com.renrevia.workbench.gui;

import com.renrevia.util.i18n.Language;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * This class provides a panel for selecting a language and locale.
 */
public class LanguageSelectionPanel extends JPanel implements ActionListener {

    /**
     * Language combo box.
     */
    private BaseLanguageComboBox mBaseLanguageComboBox;
    /**
     * Locale combo box.
     */
    private LocaleLanguageComboBox mLocaleLanguageComboBox;

    /**
     * Label for the other label.
     */
    private String mOtherLabel = null;
    /**
     * List of language use.
     */
    private List mLanguageList = null;
    /**
     * Is the LanguageList to exclude or include
     */
    private boolean mIsExcludeList = true;

    /**
     * Base panel.
     */
    private JPanel mBasePanel = new JPanel();
    /**
     * Locale panel.
     */
    private JPanel mLocalePanel = new JPanel();

    /**
     * Title to be displayed in the border.  Defaults to "Select Language".
     */
    private String mTitle = "Select Language";
    /**
     * Color of the title.  Defaults to black.
     */
    private Color mTitleColor = Color.BLACK;
    /**
     * Blurb text to display above the combo box.  This could be useful to
     * identify if the current language is an alias, system wide language
     * versus user preference or some other language.
     */
    private String mBlurbText = null;

    /**
     * Constructor.
     * @param pOtherLabel Label of the "Other" entry.
     */
    public LanguageSelectionPanel(String pOtherLabel) {
        super();

        mOtherLabel = pOtherLabel;
        // A null list is passed to the combo boxes as the list of languages together with the
        // default exclude mode of true.
        mLanguageList = null;

        init();
    }

    /**
     * Constructor.
     * @param pOtherLabel Label of the "Other" entry.
     * @param pLanguageList List of the languages.
     * @param pIsExcludeList Control function of list:  exclude (if true)
     *   include otherwise.
     */
    public LanguageSelectionPanel(String pOtherLabel, List pLanguageList,
            boolean pIsExcludeList) {
        super();

        mOtherLabel = pOtherLabel;
        mLanguageList = pLanguageList;
        mIsExcludeList = pIsExcludeList;

        init();
    }

    /**
     * Constructor.
     * @param pOtherLabel Label of the "Other" entry.
     * @param pBlurbText Text to display before the combo box.
     * @param pLanguageList List of the languages.
     * @param pIsExcludeList Control function of list:  exclude (if true)
     *   include otherwise.
     */
    public LanguageSelectionPanel(String pOtherLabel,
            String pBlurbText,
            List pLanguageList,
            boolean pIsExcludeList) {
        super();

        mOtherLabel = pOtherLabel;
        mLanguageList = pLanguageList;
        mIsExcludeList = pIsExcludeList;
        mBlurbText = pBlurbText;

        init();
    }

    /**
     * Constructor.
     * @param pOtherLabel Label of the "Other" entry.
     * @param pLanguageList List of the languages.
     * @param pIsExcludeList Control function of list:  exclude (if true)
     *   include otherwise.
     * @param pTitle Title to be displayed in title border.
     */
    public LanguageSelectionPanel(String pOtherLabel, List pLanguageList,
            boolean pIsExcludeList, String pTitle) {
        super();

        mOtherLabel = pOtherLabel;
        mLanguageList = pLanguageList;
        mIsExcludeList = pIsExcludeList;
        mTitle = pTitle;
        // Only this constructor changes the title color from the black default, to a darkened
        // blue.
        mTitleColor = Color.BLUE.darker().darker();

        init();
    }

    /**
     * Initialize an instance.
     */
    public void init() {
        // Create titled border.
        TitledBorder border
                = BorderFactory.createTitledBorder(BorderFactory
                        .createEtchedBorder(), mTitle);
        border.setTitleColor(mTitleColor);
        setBorder(border);

        // Create Base language combo box.
        mBaseLanguageComboBox = new BaseLanguageComboBox(mOtherLabel);
        // The base combo box must be filled before the locale combo box, because the locale
        // choices are derived from its current selection.
        BaseLanguageComboBox.setLanguages(mBaseLanguageComboBox, mOtherLabel,
                mLanguageList, mIsExcludeList);
        // The panel's listener is kept last in the list (Swing notifies in reverse order), so it
        // keeps the locale combo box in step with the base selection before callers learn of the change.
        mBaseLanguageComboBox.addActionListener(this);

        // Create Locale language combo box.
        mLocaleLanguageComboBox = new LocaleLanguageComboBox();
        mLocaleLanguageComboBox.setLanguages(mBaseLanguageComboBox
                .getSelectedLanguage(), mLanguageList, mIsExcludeList);

        // Configure base language panel.
        GridBagLayout bpGridbag = new GridBagLayout();
        GridBagConstraints bpConstraints = new GridBagConstraints();

        mBasePanel.setLayout(bpGridbag);

        bpConstraints.insets = new Insets(0, 0, 0, 0);
        bpConstraints.gridwidth = 1;
        bpConstraints.gridx = 0;
        bpConstraints.gridy = 0;
        bpConstraints.weightx = 1.0;
        bpConstraints.weighty = 1.0;
        bpConstraints.anchor = GridBagConstraints.WEST;
        bpConstraints.fill = GridBagConstraints.HORIZONTAL;

        bpGridbag.setConstraints(mBaseLanguageComboBox, bpConstraints);
        mBasePanel.add(mBaseLanguageComboBox);
        mBasePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
                .createEmptyBorder(), "Base", TitledBorder.CENTER,
                TitledBorder.TOP));

        // Configure locale panel.
        GridBagLayout lpGridbag = new GridBagLayout();
        GridBagConstraints lpConstraints = new GridBagConstraints();

        mLocalePanel.setLayout(lpGridbag);

        lpConstraints.insets = new Insets(0, 0, 0, 0);
        lpConstraints.gridwidth = 1;
        lpConstraints.gridx = 0;
        lpConstraints.gridy = 0;
        lpConstraints.weightx = 1.0;
        lpConstraints.weighty = 1.0;
        lpConstraints.anchor = GridBagConstraints.WEST;
        lpConstraints.fill = GridBagConstraints.HORIZONTAL;

        lpGridbag.setConstraints(mLocaleLanguageComboBox, lpConstraints);
        mLocalePanel.add(mLocaleLanguageComboBox);
        mLocalePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
                .createEmptyBorder(), "Locale", TitledBorder.CENTER,
                TitledBorder.TOP));

        // Configure layout of entire panel.
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        setLayout(gridbag);
        // gridy starts at -1 so that the first "+= 1" puts the first row at 0 whether or not a
        // blurb row is added.
        constraints.gridy = -1;

        if (mBlurbText != null) {
            WLabel blurb = new WLabel(mBlurbText);

            constraints.insets = new Insets(0, 0, 0, 0);
            constraints.gridwidth = 2;
            constraints.gridx = 0;
            // The blurb, when present, takes row 0 across both columns and pushes the base/locale
            // row down to row 1.
            constraints.gridy += 1;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.anchor = GridBagConstraints.NORTH;
            constraints.fill = GridBagConstraints.NONE;
            gridbag.setConstraints(blurb, constraints);

            add(blurb);
        }

        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy += 1;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(mBasePanel, constraints);

        add(mBasePanel);

        constraints.insets = new Insets(0, 5, 0, 0);
        constraints.gridwidth = 1;
        // The locale panel shares the row of the base panel because gridy is not advanced here;
        // the 5 pixel left inset separates the two columns.
        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(mLocalePanel, constraints);

        add(mLocalePanel);
    }

    /**
     * Set the selected base and locale language.
     * @param pLanguage Language to be displayed.
     */
    public void setSelectedLanguage(Language pLanguage) {
        if (pLanguage == null) {
            // A null language selects the default base language and clears the locale selection.
            mBaseLanguageComboBox
                    .setSelectedLanguage(Language.DEFAULT_LANGUAGE());
            mLocaleLanguageComboBox.setSelectedLanguage(null);
        } else {
            // A base language clears the locale selection; a locale language selects its base
            // language too, so the two combo boxes stay consistent.
            if (pLanguage.isBaseLanguage()) {
                mBaseLanguageComboBox.setSelectedLanguage(pLanguage);
                mLocaleLanguageComboBox.setSelectedLanguage(null);
            } else {
                mBaseLanguageComboBox.setSelectedLanguage(pLanguage
                        .getBaseLanguage());
                mLocaleLanguageComboBox.setSelectedLanguage(pLanguage);
            }
        }
    }

    /**
     * Get the language which is currently selected.  If the locale language
     * combo box has a selection that is returned, otherwise the base language
     * combo box selection is returned.
     * @return The selected language, or the default language if none is
     *   selected.
     */
    public Language getSelectedLanguage() {
        // A locale selection takes precedence over the base selection; the result falls back to
        // the base language and then to the default, so it is never null here.
        Language selectedLanguage = mLocaleLanguageComboBox
                .getSelectedLanguage();

        if (selectedLanguage == null) {
            selectedLanguage = mBaseLanguageComboBox.getSelectedLanguage();

            if (selectedLanguage == null) {
                selectedLanguage = Language.DEFAULT_LANGUAGE();
            }
        }

        return selectedLanguage;
    }

    /**
     * Get the label of the selected language.
     * @return Label for language, or the "Other" label if none is selected.
     */
    public String getSelectedLabel() {
        // Unlike getSelectedLanguage, there is no default-language fallback: with nothing selected
        // in either combo box the "Other" label is returned.
        Language selectedLanguage = mLocaleLanguageComboBox
                .getSelectedLanguage();

        if (selectedLanguage == null) {
            selectedLanguage = mBaseLanguageComboBox.getSelectedLanguage();
        }

        return (selectedLanguage != null) ? selectedLanguage.getLabel()
                : mOtherLabel;
    }
    /**
     * Set the combo allowable item set.  List is either the language to be
     * excluded or the list of languages only to be include.
     * @param pOtherLabel Label of the "Other" entry.
     * @param pLanguageList List of the languages.
     * @param pIsExcludeList Control function of list:  exclude (if true)
     *   include otherwise.
     */
    public void setLanguages(String pOtherLabel, List pLanguageList,
            boolean pIsExcludeList) {
        mOtherLabel = pOtherLabel;
        mLanguageList = pLanguageList;
        mIsExcludeList = pIsExcludeList;

        BaseLanguageComboBox.setLanguages(mBaseLanguageComboBox, mOtherLabel,
                mLanguageList, mIsExcludeList);

        // Base first, then locale, as in init, so the locale choices match the base selection made
        // from the new list.
        mLocaleLanguageComboBox.setLanguages(mBaseLanguageComboBox
                .getSelectedLanguage(), mLanguageList, mIsExcludeList);
    }

    /**
     * Add an action listener.
     * @param pActionListener
     */
    public void addActionListener(ActionListener pActionListener) {
        // The listener is added to both combo boxes, so it is notified by a change in either one
        // and may be called twice for a single user action.
        mBaseLanguageComboBox.removeActionListener(this);
        mBaseLanguageComboBox.addActionListener(pActionListener);
        mBaseLanguageComboBox.addActionListener(this);
        mLocaleLanguageComboBox.addActionListener(pActionListener);
    }

    /**
     * Remove an action listener.
     * @param pActionListener
     */
    public void removeActionListener(ActionListener pActionListener) {
        mBaseLanguageComboBox.removeActionListener(pActionListener);
        mLocaleLanguageComboBox.removeActionListener(pActionListener);
    }

    /**
     * Enable/disable the combo boxes.
     * @param pEnabled Control state of enable.
     */
    @Override
    public void setEnabled(boolean pEnabled) {
        // Only the combo boxes change state; JPanel.setEnabled is not called, so the panel's own
        // enabled flag stays as it was.
        mBaseLanguageComboBox.setEnabled(pEnabled);
        mLocaleLanguageComboBox.setEnabled(pEnabled);
    }

    /**
     * Grab the source of the action and take appropriate actions to the panel.
     * @param pEvent Action event.
     */
    @Override
    public void actionPerformed(ActionEvent pEvent) {
        Object source = pEvent.getSource();

        // Only base combo box events matter here. Events from the locale combo box, and from any
        // listeners added through addActionListener, pass through without changing the panel.
        if (source == mBaseLanguageComboBox) {
            Language baseLanguage = mBaseLanguageComboBox.getSelectedLanguage();

            // The locale choices depend on the selected base language, so they are rebuilt from
            // the same list and exclude/include rule each time the base selection changes.
            mLocaleLanguageComboBox.setLanguages(baseLanguage, mLanguageList,
                    mIsExcludeList);

            // The locale panel's visibility follows the locale combo box, which setLanguages may
            // hide; without this the "Locale" title would remain over an empty area.
            mLocalePanel.setVisible(mLocaleLanguageComboBox.isVisible());

            Window containingWindow = GUIKit.getWindow(this);

            if ((containingWindow != null)
                    && (containingWindow instanceof Dialog)) {
                // Only dialogs are repacked, so the window resizes when the locale panel appears
                // or disappears; other window types keep their size.
                containingWindow.pack();
            }
        }
    }
}
