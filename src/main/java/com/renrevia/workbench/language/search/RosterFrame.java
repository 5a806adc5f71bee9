/*
 * Internal desktop frame that hosts a Roster built from a search's results. createFrame builds
 * one, fits its position and height to the desktop, adds it to LEKSKit.DESKTOP and selects it.
 * showExisting instead brings forward a frame already showing the same title and search
 * description. Listeners restore the frame from maximized on each activation and stop its top edge
 * from going above the desktop.
 */
package com.renrevia.workbench.language.search;

import com.renrevia.userdata.domain.DomainList;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyVetoException;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class RosterFrame extends JInternalFrame {

    /**
     * Fixed frame width in pixels. It is also used to clamp the x position and to estimate how
     * many rows the description wraps into.
     */
    static final int DEFAULT_ROSTER_WIDTH = 600;

    Roster mRoster;

    public RosterFrame(String pTitle, List pObjArray, int pSearchType, List pMatchRules, String pSearchDescription, DomainList pDomainList) {
        super(pTitle, /*resizable*/true, /*closable*/true, /*maximizable*/false, /*iconifiable*/true);

        setFrameIcon(GUIKit.icon("FIND_SMALL"));

        // The Roster receives this frame along with the search data.
        mRoster = new Roster(pTitle, pObjArray, pSearchType, pMatchRules, pSearchDescription, this, pDomainList);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mRoster, "Center");

        // Each activation sets the frame back to normal size; a vetoed change is ignored.
        addInternalFrameListener(new InternalFrameListener() {
            public void internalFrameActivated(InternalFrameEvent e) {
                try {
                    setMaximum(false);
                }
                catch (PropertyVetoException pve) {/*Ignore*/
                }
            }

            public void internalFrameDeactivated(InternalFrameEvent e) {}

            public void internalFrameClosed(InternalFrameEvent e) {}

            public void internalFrameClosing(InternalFrameEvent e) {}

            public void internalFrameDeiconified(InternalFrameEvent e) {}

            public void internalFrameIconified(InternalFrameEvent e) {}

            public void internalFrameOpened(InternalFrameEvent e) {}
        });

        // If the frame is moved above the desktop's top edge, y is snapped back to 0 so the title
        // bar stays within the desktop.
        addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent pEvent) {
                Point location = getLocation();
                if (location.y < 0) {
                    location.y = 0;
                    setLocation(location);
                }
            }
        });
    }

    public Roster getRoster() {
        return mRoster;
    }

    public String toString() {
        return getTitle();
    }

    /**
     * If a window already exists with this title, then show it and return true.
     * Otherwise, return false. Both roster title and roster description must match.
     */
    public static boolean showExisting(String pTitle, String pSearchDescription) {
        JInternalFrame frame;
        RosterFrame rf;
        JInternalFrame[] openFrames = LEKSKit.DESKTOP.getAllFrames();
        if (openFrames != null) {
            for (int i = 0; i < openFrames.length; i++) {
                frame = openFrames[i];
                if (frame instanceof RosterFrame) {
                    rf = (RosterFrame) frame;

                    if (rf.getTitle().equals(pTitle) && rf.getRoster().getSearchDescription().equals(pSearchDescription)) {
                        DomainDataObjectFrame.frontAndCenterFrame(frame);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * pLocation is changed in place, so the caller's Point ends up holding the final position.
     */
    public static void createFrame(Point pLocation, String pTitle, List pObjArray, int pSearchType, List pMatchRules, String pSearchDescription, DomainList pDomainList) throws Exception {

        RosterFrame rosterFrame = new RosterFrame(pTitle, pObjArray, pSearchType, pMatchRules, pSearchDescription, pDomainList);
        Roster roster = rosterFrame.getRoster();

        RosterTable rosterTable = roster.getTable();

        // set location so window is all visible
        LEKSKit.tile(pLocation);

        // Clamps x so the 600-wide frame fits: on a 1000-wide desktop maxX is 400, so x 550
        // becomes 400. A desktop narrower than 600 puts x at 0.
        int maxX = (int) (LEKSKit.DESKTOP.getSize().getWidth() - DEFAULT_ROSTER_WIDTH);
        if (maxX < 0) {
            pLocation.x = 0;
        }
        else if (pLocation.x > maxX) {
            pLocation.x = maxX;
        }

        rosterFrame.setLocation(pLocation);

        // The height covers the wrapped description plus every table row. A description width of
        // 1300 gives 1300/600+1 = 3 rows; with 10 table rows of height 16 the frame is
        // (3+10)*16+62 = 270, reduced to the space below y if that is smaller.
        int descRows = (roster.getDescriptionWidth() / DEFAULT_ROSTER_WIDTH) + 1;
        int frameHeight = (descRows + rosterTable.getRowCount()) * rosterTable.getRowHeight() + 62;
        int availHeight = (int) LEKSKit.DESKTOP.getSize().getHeight() - (int) pLocation.getY();
        if (frameHeight > availHeight)
            frameHeight = availHeight;

        rosterFrame.setSize(DEFAULT_ROSTER_WIDTH, frameHeight);
        rosterFrame.validate();

        // The frame is added and shown before it is selected, and adjustSize runs last, once the
        // frame is on the desktop and visible.
        LEKSKit.DESKTOP.add(rosterFrame);
        rosterFrame.setVisible(true);
        // A vetoed selection is ignored; the frame is still shown.
        try {
            rosterFrame.setSelected(true);
        }
        catch (PropertyVetoException pve) {/*Ignore*/
        }

        roster.adjustSize();
    }
}
