package com.renrevia.browser;

import com.renrevia.workbench.language.highlight.IMLEditorKit;

import javax.swing.JEditorPane;

/**
 * A small editor pane that shows IML text using the IML editor kit.
 */
public class IMLEditorPane extends JEditorPane {
    
    /**
     * Fixed serial version so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 8100L;

    static {
        // Registering in a static block ensures the "text/iml" content type is mapped before any
        // instance calls setContentType.
        JEditorPane
                .registerEditorKitForContentType("text/iml", IMLEditorKit.class
                        .getName(), IMLEditorKit.class.getClassLoader());
    }

    /**
     * Initialize the text pane
     */
    public IMLEditorPane() {
        init();
    }

    /**
     * Initialize the text pane
     */
    private void init() {
        setContentType("text/iml");
        // Sets the kit directly as well, so the pane uses a fresh IML kit even if the registry
        // lookup yields a different one.
        setEditorKit(new IMLEditorKit());
    }

}
