/*
 * Scroll pane whose view is a ScrollablePanel with a one-cell GridLayout, so its single child
 * fills the panel; mouse presses and clicks on the pane send focus to that child.
 */
package com.renrevia.workbench.gui;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

public class WScrollPane
    extends JScrollPane
{
    ScrollablePanel mPanel;

    public WScrollPane()
    {
        super(new ScrollablePanel());
        // The view is read back from the viewport to keep a typed reference to the panel handed to
        // super.
        mPanel = (ScrollablePanel)getViewport().getView();
        mPanel.setLayout(new GridLayout(1,1));
        getViewport().setBackground(Color.white);
    }

    public WScrollPane(final JTextComponent pComponent)
    {
        super(new ScrollablePanel());
        final JTextComponent component = pComponent;
        mPanel = (ScrollablePanel)getViewport().getView();
        mPanel.setLayout(new GridLayout(1,1));
        mPanel.add(component);
        // The viewport background follows the text component so the area around it matches.
        getViewport().setBackground(component.getBackground());
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                component.requestFocus();
            }
            public void mouseClicked(MouseEvent e)
            {
                component.requestFocus();
            }
        });
    }

    /**
     * Replaces the panel's content but adds one more mouse listener on each call; listeners from
     * earlier calls stay registered and still request focus on their own components.
     */
    public void fill(final JComponent pComponent)
    {
        final JComponent component = pComponent;
        mPanel.removeAll();
        mPanel.add(component);
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                component.requestFocus();
            }
            public void mouseClicked(MouseEvent e)
            {
                component.requestFocus();
            }
        });
    }
}
