/*
 * Builds the frame for managing the users of a domain, with a user panel in the center and a
 * launch panel below. Both the File menu's exit item and the window close button go through quit.
 * createFrame opens the frame only when someone is logged in, uses that user's domain, and
 * registers the frame as an open app. The static sUserFrame holds the most recently built frame
 * until quit clears it, and getInstance returns it. quit asks for confirmation unless debug is on,
 * then disposes the frame, reports the app closed and lets the launcher exit if nothing else is
 * live.
 */
package com.renrevia.workbench.user;

import com.renrevia.infra.IUser;
import com.renrevia.infra.security.RenreviaAuthenticationException;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.LaunchPanel;
import com.renrevia.workbench.Launcher;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WorkbenchHelpBroker;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.util.Debug;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Frame w/ UserPanel for managing users.
 */
public class UserFrame extends JFrame {
    /**
     * Set at the end of the constructor, so it only points to a fully built frame; quit sets it
     * back to null.
     */
    static UserFrame sUserFrame = null;

    public static UserFrame getInstance() {
        return sUserFrame;
    }

    /******************************************************** var ************************************************************/
    protected String mDomain;

    /******************************************************* methods *********************************************************/

    /**
     * UserFrame constructor.
     */
    public UserFrame(String pDomain) throws Exception {
        // set various attributes
        mDomain = pDomain;

        setTitle(Resources.get("USERS_TITLE"));

        setIconImage(GUIKit.icon("EDIT_USERS_SMALL").getImage());

        // menu bar
        JMenu fileMenu = new JMenu(Resources.get("MENU_FILE"));

        // add to menu bar
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        this.setJMenuBar(menuBar);

        /** File menu **/
        Action quit_action = new AbstractAction(Resources.get("MENU_EXIT")) {
                public void actionPerformed(ActionEvent e) {
                    quit();
                }
            };

        JMenuItem quit = fileMenu.add(quit_action);

        int alt = ActionEvent.ALT_MASK;
        int ctrl = ActionEvent.CTRL_MASK;
        quit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, alt));
        quit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ctrl));

        // help
        WorkbenchHelpBroker hb = WorkbenchHelpBroker.getInstance();

        // Help is attached only when a help broker instance exists.
        if (hb != null) {
        	hb.enableHelp(this, "O373");
        }

        // window listeners
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // Because the default close operation does nothing, the close button acts only through
        // quit, and declining the confirmation keeps the frame open.
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                	quit();
                }
            });

        //  panel
        UserPanel panel = new UserPanel(mDomain);
        // The launch panel, appOpened and appClosed all use the same USERS_PERMISSION key for this
        // app.
        LaunchPanel launchPanel = new LaunchPanel("USERS_PERMISSION");

        // Layout it
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(panel, BorderLayout.CENTER);
        contentPane.add(launchPanel, BorderLayout.SOUTH);

        this.pack();

        sUserFrame = this;
    }

    /** event handlers **/
    private void quit() {
        boolean exitApp = true;
        // In debug mode the confirmation is skipped and the frame always closes.
        if (!Debug.isOn()) {                
            exitApp = LEKSKit.confirmed(Resources.get(
                    "USERS_CONFIRM_EXIT_MSG"),
                    Resources.get("USERS_CONFIRM_EXIT_TITLE"));
        }

        if (exitApp) {

            // dispose
            this.dispose();

            // app closed
            sUserFrame = null;
            // After this, getInstance returns null instead of the disposed frame.
            LaunchPanel.appClosed("USERS_PERMISSION");

            // exit
            Launcher.exitIfNoLiveApps();
        }
    }

    /** creates frame **/
    public static void createFrame() throws Exception {
        IUser user = Kit.getUser();

        // With no logged-in user nothing is shown, and a RenreviaAuthenticationException is thrown
        // instead.
        if (user != null) {
            UserFrame userFrame = new UserFrame(user.getDomain());
            // The frame is registered with LaunchPanel before it is shown; quit later reports it
            // closed under the same key.
            LaunchPanel.appOpened("USERS_PERMISSION", userFrame);
            Kit.center(userFrame);
            userFrame.setVisible(true);
        } else
            // no one logged in
        {
            throw new RenreviaAuthenticationException("NO_AUTHENTICATED_USER");
        }
    }
}
