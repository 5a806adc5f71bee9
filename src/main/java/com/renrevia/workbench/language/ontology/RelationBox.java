/*
 * Abstract Swing panel with a raised bevel border. It keeps its owning ConceptFrame, a bold
 * relation label that starts hidden and a brace panel for subclasses to use. Subclasses supply
 * alphabetize.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.workbench.Kit;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public abstract class RelationBox extends JPanel {

    protected JLabel mRelationLabel = new JLabel();
    protected JPanel mHorizontalBrace = new JPanel();
    protected ConceptFrame mConceptFrame;

    public RelationBox(ConceptFrame pConceptFrame) {
        mConceptFrame = pConceptFrame;
        mRelationLabel.setFont(Kit.BOLD_FONT_12);
        mRelationLabel.setVisible(false);

        // The bevel is the outer border, and the 3-pixel top and left padding sits inside it.
        Border emptyBorder = BorderFactory.createEmptyBorder(3, 3, 0, 0);
        Border bevelBorder = BorderFactory.createRaisedBevelBorder();
        Border compoundBorder = BorderFactory.createCompoundBorder(bevelBorder, emptyBorder);
        setBorder(compoundBorder);
    }

    public ConceptFrame getFrame() {
        return mConceptFrame;
    }

    public abstract void alphabetize();
}
