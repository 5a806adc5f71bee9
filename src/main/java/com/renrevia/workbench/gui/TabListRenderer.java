/*
 * Draws list entries as tabs: one shared label is restyled for each cell with bold text and one of
 * two bevel borders. A selected entry gets darker text and a border with a narrow left inset and
 * no right edge, while an unselected one is shifted right and closed on its right side.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class TabListRenderer extends JLabel implements ListCellRenderer {
    private Border            mSelectedBorder   = new TabBorder(true);
    private Border            mUnselectedBorder = new TabBorder(false);
    
    public TabListRenderer() {
    }
    
    /**
     * Returns this same label for each cell, so every property must be set on each call; pValue
     * must be non-null because toString is called on it.
     */
    public Component getListCellRendererComponent(JList pList,Object pValue,int pIndex,boolean pSelected,boolean pHasFocus) {
        setText(pValue.toString());
        setFont(Kit.BOLD_FONT_14);
        setOpaque(false);
        if (pSelected) {
            setBorder(mSelectedBorder);
            setForeground(Color.black);
        } else {
            setBorder(mUnselectedBorder);
            setForeground(Color.darkGray);
        }
        return this;
    }
    
    /**
     * Bevel border with fixed insets, 4 pixels on the left when selected and 10 when not, so
     * unselected text sits further right inside its shifted outline.
     */
    class TabBorder extends BevelBorder {
        private boolean           mSelected;
        private Insets            mUnselectedInsets = new Insets(5, 10, 5, 5);
        private Insets            mSelectedInsets   = new Insets(5, 4, 5, 5);
        
        public TabBorder(boolean pSelected) {
            super(BevelBorder.RAISED);
            mSelected = pSelected;
        }
        
        public Insets getBorderInsets(Component pComp) {
            if (mSelected) {
                return mSelectedInsets;
            } else {
                return mUnselectedInsets;
            }
        }
        
        public Insets getBorderInsets() {
            if (mSelected) {
                return mSelectedInsets;
            } else {
                return mUnselectedInsets;
            }
        }
        
        /**
         * All three inset methods return the same shared Insets objects and leave pInsets
         * unchanged, so callers must not modify the result.
         */
        public Insets getBorderInsets(Component pComp,Insets pInsets) {
            // Does not do anything with the Insets object, since we have a
            // default we can re-use.
            if (mSelected) {
                return mSelectedInsets;
            } else {
                return mUnselectedInsets;
            }
        }
        
        /**
         * pX and pWidth are local copies; moving an unselected tab 6 pixels right makes the
         * selected one stick out to the left. Two-pixel lines draw a light top and left edge and a
         * dark bottom edge.
         */
        public void paintBorder(Component pComponent,Graphics pG,int pX,int pY,int pWidth,int pHeight) {
            if (!mSelected) {
                pX += 6;
                pWidth -= 6;
            }
            pG.setColor(SystemColor.controlHighlight);
            pG.drawLine(pX + 2, pY, pX + pWidth, pY);
            pG.setColor(SystemColor.controlLtHighlight);
            pG.drawLine(pX + 1, pY + 1, pX + pWidth, pY + 1);
            pG.setColor(SystemColor.controlHighlight);
            pG.drawLine(pX, pY + 2, pX, pY + pHeight - 2);
            pG.setColor(SystemColor.controlLtHighlight);
            pG.drawLine(pX + 1, pY + 1, pX + 1, pY + pHeight - 1);
            pG.setColor(SystemColor.controlDkShadow);
            pG.drawLine(pX + 2, pY + pHeight - 1, pX + pWidth, pY + pHeight - 1);
            pG.setColor(SystemColor.controlShadow);
            pG.drawLine(pX + 1, pY + pHeight - 2, pX + pWidth, pY + pHeight - 2);
            
            // Only unselected tabs get a right edge, so the selected tab stays open on that side.
            if (!mSelected) {
                pG.setColor(SystemColor.controlDkShadow);
                pG.drawLine(pX + pWidth, pY, pX + pWidth, pY + pHeight);
                pG.setColor(SystemColor.controlShadow);
                pG.drawLine(pX + pWidth - 1, pY, pX + pWidth - 1, pY + pHeight);
            }
        }
    }
}
