/*
 * Swing button whose constructor sets a tighter margin of 2 pixels above and below and 5 at the
 * sides.
 */
package com.renrevia.test.runtime;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * Custom button with modified margins
 */
class MyButton extends JButton {
    private static final long serialVersionUID = 8100L;
    MyButton(String s) {
        super(s);
        setMargin(new Insets(2,5,2,5));
    }
}
