/*
 * Each setter stores its value and calls refresh, which revalidates and repaints. paintComponent
 * then rebuilds three rows from the current concept and mode: the parents, the concept itself, and
 * its children. It measures them with naturalSize, shrinks the drawing when size to fit is on, and
 * lays the boxes out row by row, centred. The boxes and the objects behind them go into two
 * parallel lists. The mouse listener hit-tests those lists in unscaled coordinates, so a click on
 * a parent or child box calls setConcept. getPreferredSize reports the measured size only when
 * size to fit is off, so a surrounding scroll pane can scroll the whole drawing.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.ontology.userdata.SynsetData;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.workbench.Kit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JPanel;

/**
 * Draws a concept of the ontology with its parents above it and its children below it, for one
 * relation at a time (view mode 0: type of / has types, 1: part of / has parts), with the
 * concept's synonyms in a chosen language. A click on a parent or child shows that concept.
 */
public class ConceptGraphPanel extends JPanel
{
    /**
     * Values for setViewMode; relation maps PART_VIEW to the PART relation and any other value to
     * ISA.
     */
    public static final int TYPE_VIEW = 0;
    public static final int PART_VIEW = 1;

    /**
     * Space between boxes in a row; each box's measured width also includes one gap, so a row's
     * measured width carries one trailing gap.
     */
    private static final int BOX_GAP = 16;
    /**
     * Vertical space between the rows, where the connecting lines run.
     */
    private static final int ROW_GAP = 60;
    private static final int MARGIN = 20;

    private ConceptData mConcept;
    private int mViewMode = TYPE_VIEW;
    private boolean mSizeToFit = true;
    private String mSynonymLanguage = "English";

    /** the boxes drawn last, with the concept each stands for */
    private List mBoxes = new ArrayList();
    /**
     * Parallel to mBoxes: entry i is the object drawn in box i. It is a ConceptData or, for a
     * parent whose concept could not be found, that parent's name as a String.
     */
    private List mBoxConcepts = new ArrayList();
    /**
     * Scale of the last paint, at most 1.0; the click handler divides mouse coordinates by it to
     * get back to layout coordinates.
     */
    private double mScale = 1.0;

    public ConceptGraphPanel()
    {
        setBackground(Color.white);
        addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // Boxes are stored in layout coordinates while the mouse reports scaled ones; e.g.
                // with scale 0.5 a click at (100, 40) tests the point (200, 80).
                int x = (int) (e.getX() / mScale);
                int y = (int) (e.getY() / mScale);
                for (int i = 0; i < mBoxes.size(); i++)
                {
                    Object concept = mBoxConcepts.get(i);
                    // Unresolved parent names and the shown concept's own box are not clickable;
                    // the first matching box wins.
                    if (((Rectangle) mBoxes.get(i)).contains(x, y) && concept instanceof ConceptData && concept != mConcept)
                    {
                        setConcept((ConceptData) concept);
                        return;
                    }
                }
            }
        });
    }

    public ConceptData getConcept()
    {
        return mConcept;
    }

    public void setConcept(ConceptData pConcept)
    {
        mConcept = pConcept;
        // Only schedules a repaint; boxes and click targets are rebuilt at the next
        // paintComponent.
        refresh();
    }

    /**
     * @param pMode TYPE_VIEW or PART_VIEW
     */
    public void setViewMode(int pMode)
    {
        mViewMode = pMode;
        refresh();
    }

    public int getViewMode()
    {
        return mViewMode;
    }

    /**
     * Whether the drawing shrinks to the panel's size instead of scrolling.
     */
    public void setSizeToFit(boolean pSizeToFit)
    {
        // Also changes what getPreferredSize reports, which is why refresh revalidates as well as
        // repaints.
        mSizeToFit = pSizeToFit;
        refresh();
    }

    /**
     * The language (its label, e.g. "English") whose synonyms are shown.
     */
    public void setSynonymLanguage(String pLanguage)
    {
        mSynonymLanguage = pLanguage;
        refresh();
    }

    private void refresh()
    {
        revalidate();
        repaint();
    }

    private static OntologyRelation relation(int pMode)
    {
        return pMode == PART_VIEW ? OntologyRelation.PART : OntologyRelation.ISA;
    }

    /**
     * The concepts the concept is a type (mode 0) or part (mode 1) of; empty when there are
     * none or they cannot be read.
     */
    public Collection getParentsForConcept(ConceptData pConcept, int pMode)
    {
        if (pConcept == null)
            return Collections.EMPTY_LIST;
        List parents = new ArrayList();
        // The relation is chosen by mode, so the type view reads ISA names and the part view reads
        // PART names.
        Set names = pConcept.getRelations(relation(pMode));
        if (names != null)
        {
            // Copying into a TreeSet sorts the names and drops duplicates, so parents are drawn in
            // name order.
            for (Iterator i = new TreeSet(names).iterator(); i.hasNext();)
            {
                String name = (String) i.next();
                try
                {
                    ConceptData concept = OntologyKit.getConceptByName(name);
                    // A name without a concept, or whose lookup throws, is kept as its String so
                    // it is still drawn; the click handler ignores it.
                    parents.add(concept != null ? (Object) concept : name);
                }
                catch (Exception ex)
                {
                    parents.add(name);
                }
            }
        }
        return parents;
    }

    /**
     * The concepts that are types (mode 0) or parts (mode 1) of the concept.
     */
    public Collection getChildrenForConcept(ConceptData pConcept, int pMode)
    {
        if (pConcept == null)
            return Collections.EMPTY_LIST;
        try
        {
            // Children come straight from the concept, with no name lookup; a failure is reported
            // and yields an empty row.
            Collection children = pMode == PART_VIEW ? pConcept.getHasParts() : pConcept.getHasTypes();
            return children != null ? children : Collections.EMPTY_LIST;
        }
        catch (Exception ex)
        {
            Kit.handleProgramException(ex);
            return Collections.EMPTY_LIST;
        }
    }

    private String synonyms(ConceptData pConcept)
    {
        Set synonyms = new TreeSet();
        try
        {
            for (Iterator i = pConcept.getSynsets(); i.hasNext();)
            {
                SynsetData synset = (SynsetData) i.next();
                // The language is the text after the last dot of the synset's domain name. A
                // missing domain, or a name with no dot past its first character, counts as
                // English; e.g. a domain named "ontology.French" gives "French".
                String domain = synset.getDomain() != null ? synset.getDomain().getName() : "";
                int dot = domain.lastIndexOf('.');
                String language = dot > 0 ? domain.substring(dot + 1) : "English";
                if (language.equalsIgnoreCase(mSynonymLanguage) && synset.getSynonyms() != null)
                    synonyms.addAll(synset.getSynonyms());
            }
        }
        catch (Exception ex)
        {
            // shown without synonyms
        }
        StringBuffer sb = new StringBuffer();
        // The 60-character limit is checked before each append, so the last synonym can carry the
        // text past 60.
        for (Iterator i = synonyms.iterator(); i.hasNext() && sb.length() < 60;)
        {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(i.next());
        }
        return sb.toString();
    }

    private static String label(Object pConcept)
    {
        // Domain objects show their name; anything else, such as an unresolved parent name, shows
        // its string form.
        return pConcept instanceof DomainDataObject ? ((DomainDataObject) pConcept).getName() : String.valueOf(pConcept);
    }

    /** the rows drawn: parents, the concept, children */
    private List[] rows()
    {
        // Three rows always exist, all empty when no concept is set, so callers index 0 to 2
        // without checks.
        List[] rows = new List[] { new ArrayList(), new ArrayList(), new ArrayList() };
        if (mConcept != null)
        {
            rows[0].addAll(getParentsForConcept(mConcept, mViewMode));
            rows[1].add(mConcept);
            rows[2].addAll(getChildrenForConcept(mConcept, mViewMode));
        }
        return rows;
    }

    private Dimension naturalSize(FontMetrics fm, List[] rows)
    {
        int width = 0;
        for (int r = 0; r < rows.length; r++)
        {
            int w = 0;
            for (Iterator i = rows[r].iterator(); i.hasNext();)
                w += fm.stringWidth(label(i.next())) + 16 + BOX_GAP;
            width = Math.max(width, w);
        }
        if (mConcept != null)
            width = Math.max(width, fm.stringWidth(synonyms(mConcept)) + 16);
        // Three box rows of font height plus 10, two row gaps, both margins and one text line for
        // the synonyms; e.g. font height 15 gives 75 + 120 + 40 + 15 = 250.
        return new Dimension(width + 2 * MARGIN, 3 * (fm.getHeight() + 10) + 2 * ROW_GAP + 2 * MARGIN + fm.getHeight());
    }

    public Dimension getPreferredSize()
    {
        // Before the panel has a Graphics, and always in size-to-fit mode, a fixed 300 by 200 is
        // reported instead of the measured size.
        if (mSizeToFit || getGraphics() == null)
            return new Dimension(300, 200);
        return naturalSize(getFontMetrics(getFont()), rows());
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // Clearing first means a panel with no concept leaves nothing clickable from an earlier
        // paint.
        mBoxes.clear();
        mBoxConcepts.clear();
        if (mConcept == null)
            return;
        // Drawing on a copy keeps the scale and stroke from reaching the caller's Graphics; the
        // copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        FontMetrics fm = g2.getFontMetrics(getFont());
        List[] rows = rows();
        Dimension natural = naturalSize(fm, rows);
        mScale = 1.0;
        if (mSizeToFit && getWidth() > 0 && getHeight() > 0)
            mScale = Math.min(1.0, Math.min((double) getWidth() / natural.width, (double) getHeight() / natural.height));
        g2.scale(mScale, mScale);
        // The layout width is the panel width in unscaled units but never less than the natural
        // width, so rows centre in the visible area.
        int width = (int) (Math.max(getWidth() / mScale, natural.width));
        int boxHeight = fm.getHeight() + 10;

        Rectangle center = null;
        List[] boxRows = new List[3];
        for (int r = 0; r < 3; r++)
        {
            boxRows[r] = new ArrayList();
            int rowWidth = 0;
            for (Iterator i = rows[r].iterator(); i.hasNext();)
                rowWidth += fm.stringWidth(label(i.next())) + 16 + BOX_GAP;
            // Adding back the trailing gap before halving centres the boxes themselves. E.g. with
            // width 400 and two 80-pixel boxes, rowWidth is 192 and x = (400 - 192 + 16) / 2 =
            // 112, so the boxes span 112 to 288 around 200.
            int x = (width - rowWidth + BOX_GAP) / 2;
            int y = MARGIN + r * (boxHeight + ROW_GAP);
            for (Iterator i = rows[r].iterator(); i.hasNext();)
            {
                Object concept = i.next();
                int w = fm.stringWidth(label(concept)) + 16;
                Rectangle box = new Rectangle(x, y, w, boxHeight);
                boxRows[r].add(box);
                mBoxes.add(box);
                mBoxConcepts.add(concept);
                // Row 1 holds only the concept, so center is set whenever painting gets this far.
                if (r == 1)
                    center = box;
                x += w + BOX_GAP;
            }
        }
        // lines from the concept to its parents and children
        g2.setColor(Color.gray);
        g2.setStroke(new BasicStroke(1.2f));
        // r takes 0 then 2: parents join the concept's top edge from their bottom edges, and
        // children join its bottom edge from their tops.
        for (int r = 0; r < 3; r += 2)
        {
            for (Iterator i = boxRows[r].iterator(); i.hasNext();)
            {
                Rectangle box = (Rectangle) i.next();
                int y1 = r == 0 ? box.y + box.height : box.y;
                int y2 = r == 0 ? center.y : center.y + center.height;
                g2.drawLine(box.x + box.width / 2, y1, center.x + center.width / 2, y2);
            }
        }
        // Boxes are drawn after the lines so they cover the line ends.
        for (int i = 0; i < mBoxes.size(); i++)
        {
            Rectangle box = (Rectangle) mBoxes.get(i);
            boolean isCenter = box == center;
            g2.setColor(isCenter ? new Color(0xFF, 0xF0, 0xB0) : new Color(0xE0, 0xEC, 0xFF));
            g2.fillRoundRect(box.x, box.y, box.width, box.height, 10, 10);
            g2.setColor(Color.darkGray);
            g2.drawRoundRect(box.x, box.y, box.width, box.height, 10, 10);
            g2.setColor(Color.black);
            // The baseline sits 5 pixels plus the ascent below the top, inside the 10 extra pixels
            // of box height.
            g2.drawString(label(mBoxConcepts.get(i)), box.x + 8, box.y + 5 + fm.getAscent());
        }
        String synonyms = synonyms(mConcept);
        if (synonyms.length() > 0)
        {
            g2.setColor(Color.darkGray);
            // Centred just under the concept's box, in the extra text line counted by naturalSize.
            g2.drawString(synonyms, center.x + center.width / 2 - fm.stringWidth(synonyms) / 2,
                    center.y + center.height + fm.getAscent() + 2);
        }
        g2.dispose();
    }
}
