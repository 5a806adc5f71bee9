/*
 * Draws tests and steps in Swing lists and combo boxes as their name beside a success or failure
 * icon. One label instance is reused for every cell and reconfigured on each call.
 */
package com.renrevia.test.runtime;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class StepRenderer extends JLabel implements ListCellRenderer {
    private static final long serialVersionUID = 8100L;
    static final ImageIcon _successIcon;
    static final ImageIcon _failIcon; 
    static {
        _successIcon = getIcon("success.gif");
        _failIcon = getIcon("fail.jpeg");
    }
    private static ImageIcon getIcon(String name) {
        // Icons are loaded through the system class loader from this package's folder on the
        // classpath.
        return new ImageIcon(ClassLoader.getSystemResource("com/renrevia/test/runtime/" + name));
    }    
    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
     
        String s = value.toString();
        setText(s);
     
        // The cast is unchecked, so every value shown must implement Failable; RTest and Step both
        // do.
        if(((Failable) value).failed()) setIcon(_failIcon);
        else setIcon(_successIcon);

        setBackground(isSelected?Color.lightGray:Color.white);
        setEnabled(list.isEnabled());
        setFont(list.getFont());
        setOpaque(true);
        return this;
    }
}
