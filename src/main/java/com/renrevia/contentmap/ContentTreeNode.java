/*
 * A Swing tree node that carries a document count and a color besides its user object, and renders
 * that color as a #rrggbb hex string.
 */
package com.renrevia.contentmap;

import java.awt.Color;
import java.io.Serializable;

import javax.swing.tree.DefaultMutableTreeNode;

public class ContentTreeNode extends DefaultMutableTreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private int mDocCount = 0;
    /**
     * Red until setColor replaces it.
     */
    private Color mColor = Color.red;
    
    public ContentTreeNode(Object pUserObject) {
        super(pUserObject);
    }
    
    public void add(ContentTreeNode pNode){
        super.add(pNode);
    }
    
    public int getDocCount() {
        return mDocCount;
    }
    
    public void incrementDocCount(){
        mDocCount++;
    }
    
    public void setDocCount(int pDocCount){
        mDocCount = pDocCount;
    }
    
    public void setColor(Color pColor){
        mColor = pColor;
    }
    
    public Color getColor(){
        return mColor;
    }
    
    /**
     * Each component is 0 to 255, so toHexString gives one or two lowercase digits and one-digit
     * values get a leading zero: Color(255, 8, 0) gives ff, 08, 00 and so "#ff0800".
     */
    public String getRGBString(){
        String red = Integer.toHexString(mColor.getRed());
        String green = Integer.toHexString(mColor.getGreen());
        String blue = Integer.toHexString(mColor.getBlue());
        
        if (red.length() == 1){
            red = "0" + red;
        }
        
        if (green.length() == 1){
            green = "0" + green;
        }
        
        if (blue.length() == 1){
            blue = "0" + blue;
        }
        
        return "#" + red + green + blue;
    }
}
