/*
 * Standalone frame that places a BrowserDetailPanel in its centre and forwards display requests to
 * it. The panel is created in initComponents, so display must not run before the constructor has
 * finished.
 */
package com.renrevia.browser.base;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Frame to put the detail display inside of...
 * 
 */
public class BrowserDetailFrame extends JFrame {
    private static final long serialVersionUID = 8100L;
    private BrowserDetailPanel detail;
    
    /** Creates new form BrowserDetailFrame */
    public BrowserDetailFrame() {
        initComponents();
    }

    public void display(BrowserTreeNode node) {
        detail.display(node);
    }
    
    private void initComponents() {
        detail = new BrowserDetailPanel();
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });
        
        getContentPane().add(detail, BorderLayout.CENTER);
        
        // Sizes the frame to the preferred size of the panel as it was built at construction time.
        pack();
    }
    
    private void exitForm(WindowEvent evt) {
        
    }
    
}
