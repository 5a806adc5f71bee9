/*
 * Provides the window for the dictionary import and the fixed step numbers that both the window
 * and ImportDictionary use. Its constructor builds the step list and hands a new ImportDictionary
 * to StepProgressFrame, and it keeps the most recently built frame in a static field that
 * ImportTask looks up as the parent of its dialog.
 */
package com.renrevia.workbench.language.importdictionary;

import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.StepProgressFrame;
import com.renrevia.workbench.language.LEKSKit;

import java.io.File;

public class ImportDictionaryFrame extends StepProgressFrame {
    /**
     * The step numbers index sStepNames, so their order must match the names below and the order
     * ImportTask runs the steps.
     */
    public static final int IMPORT_DOMAINS = 0;
    public static final int IMPORT_DOMAIN_LISTS = 1;
    public static final int IMPORT_SUBJECT_MAPS = 2;
    public static final int IMPORT_ALIAS_LISTS = 3;
    public static final int IMPORT_EXCEPTION_LISTS = 4;
    public static final int IMPORT_SPELLCHECK_LISTS = 5;
    public static final int IMPORT_PROFILES = 6;
    public static final int IMPORT_INTENTS = 7;
    public static final int IMPORT_HIERARCHIES = 8;
    public static final int IMPORT_TEMPLATES = 9;
    public static final int IMPORT_RESPONSES = 10;
    public static final int IMPORT_RULES = 11;
    public static final int IMPORT_USERS = 12;

    /**
     * Resources are looked up once, when the class loads. Each name gets a two-space indent for
     * display in the step list.
     */
    public static final String[] sStepNames = {"  " + Resources.get("IMPORT_STEP_IMPORT_DOMAINS"),
        "  " + Resources.get("IMPORT_STEP_IMPORT_DOMAIN_LISTS"),
        "  " + Resources.get("IMPORT_STEP_IMPORT_SUBJECT_MAPS"),
        "  " + Resources.get("IMPORT_STEP_IMPORT_ALIAS_LISTS"),
        "  " + Resources.get("IMPORT_STEP_IMPORT_EXCEPTION_LISTS"),
        "  " + Resources.get("IMPORT_STEP_IMPORT_SPELLCHECK_LISTS"),
        "  " + Resources.get("IMPORT_STEP_IMPORT_PROFILES"), "  " + Resources.get("IMPORT_STEP_IMPORT_INTENTS"),
        "  " + Resources.get("IMPORT_STEP_IMPORT_HIERARCHIES"), "  " + Resources.get("IMPORT_STEP_IMPORT_TEMPLATES"),
        "  " + Resources.get("IMPORT_STEP_IMPORT_RESPONSES"), "  " + Resources.get("IMPORT_STEP_IMPORT_RULES"),
        "  " + Resources.get("IMPORT_STEP_IMPORT_USERS")};


    /**
     * Holds the last frame built, or null before any frame exists; getInstance returns this value.
     */
    private static ImportDictionaryFrame sImportDictionaryFrame = null;

    /**
     * The ImportDictionary is created before this frame is stored, so its constructor runs while
     * getInstance may still return an earlier frame or null.
     */
    public ImportDictionaryFrame(File pImportDir) throws Exception {
        super(Resources.get("IMPORT_DICTIONARY_FRAME_TITLE"), Resources.get("IMPORT_MESSAGES_LABEL"), sStepNames,
                new ImportDictionary(pImportDir));
        sImportDictionaryFrame = this;
    }

    public static void createFrame(File pImportDir) throws Exception {
        ImportDictionaryFrame frame = new ImportDictionaryFrame(pImportDir);
        // Fixed 800 by 550 size, set before the window is centred and shown.
        frame.setSize(800, 550);
        LEKSKit.center(frame, true);
        frame.setVisible(true);
    }

    public static ImportDictionaryFrame getInstance() {
        return sImportDictionaryFrame;
    }

}
