/*
 * Builds a two-level language menu from the base language labels in BaseLanguageComboBox. A base
 * language with no locale variants becomes a single check box. One with variants becomes a submenu
 * holding a check box for the base itself, followed by one per locale language. Every mapped
 * object is the label string, so getDisplayString simply casts it back.
 */
package com.renrevia.workbench.language.search;

import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.gui.BaseLanguageComboBox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

public class LanguagePicker extends GroupPicker {

    public LanguagePicker() throws Exception {
    }

    /**
     * Copies the base language label set into a list; a null set gives an empty list.
     */
    public List getObjects() throws Exception {
        List languageList = new ArrayList();
        Set langNameSet = BaseLanguageComboBox.getLangLabelSet();
        if (langNameSet != null) {
            Iterator langNameIter = langNameSet.iterator();
            while (langNameIter.hasNext()) {
                languageList.add(langNameIter.next());
            }
        }
        return languageList;
    }

    public String getDisplayString(Object pObject) {
        return (String) pObject;
    }

    /**
     * Replaces the inherited flat, sorted menu. Entries follow the label set's iteration order and
     * are not sorted here.
     */
    public void setMenu() throws Exception {
        Set baseLangNameSet = BaseLanguageComboBox.getLangLabelSet();
        if (baseLangNameSet != null && baseLangNameSet.size() > 0) {
            mMenu.removeAll();
            Iterator i = baseLangNameSet.iterator();
            while (i.hasNext()) {
                String baseLanguageLabel = (String) i.next();
                Language baseLanguage = Language.getLanguageByLabel(baseLanguageLabel);
                List<Language> localeLanguages = Language.getLocaleLanguages(baseLanguage);

                if (localeLanguages == null || localeLanguages.size() == 0) {
                    JCheckBoxMenuItem item = new JCheckBoxMenuItem(baseLanguageLabel);
                    item.addActionListener(this);
                    mMap.put(item, baseLanguageLabel);
                    mMenu.add(item);
                }
                else {
                    JMenu baseMenu = new JMenu(baseLanguageLabel);
                    mMenu.add(baseMenu);

                    // The base language gets its own check box as the first submenu entry, so it
                    // stays selectable alongside its locales.
                    JCheckBoxMenuItem item = new JCheckBoxMenuItem(baseLanguageLabel);
                    item.addActionListener(this);
                    mMap.put(item, baseLanguageLabel);
                    baseMenu.add(item);

                    Iterator li = localeLanguages.iterator();
                    while (li.hasNext()) {
                        Language localeLanguage = (Language) li.next();
                        String localeLanguageLabel = localeLanguage.getLabel();
                        item = new JCheckBoxMenuItem(localeLanguageLabel);
                        item.addActionListener(this);
                        mMap.put(item, localeLanguageLabel);
                        baseMenu.add(item);
                    }
                }

            }
            mMenu.setToolTipText("Click 'Set'; then select/unselect languages from displayed menu");
        }
        else {
            mMenu.setToolTipText("There are no languages to pick!");
        }
    }
}
