/*
 * Shows a Swing login window, collects the login values, and on success starts the chosen
 * workbench component. main builds initial values from command-line flags and saved preferences,
 * then constructs Launcher on the event thread. The constructor asks the authentication service
 * for field descriptions, turns them into widgets with buildLoginFields, and lays them out with
 * positionFields, which also shows the window. LoginListener reads every widget back into
 * FieldValue pairs and calls login. On failure it rebuilds or refreshes the form from the fields
 * the exception carries; on success it saves preferences, checks the app permission and runs
 * StartApp. mFields, the two name-to-widget maps and mAllWidgets must stay in step, because
 * placement, reading and removal all look widgets up through them.
 */
package com.renrevia.workbench;

import com.renrevia.config.Config;
import com.renrevia.config.Key;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.IUser;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.Instance;
import com.renrevia.infra.security.ConstantField;
import com.renrevia.infra.security.DisplayField;
import com.renrevia.infra.security.Field;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.security.InputField;
import com.renrevia.infra.security.RenreviaAuthenticationException;
import com.renrevia.infra.security.RenreviaAuthenticationResponseException;
import com.renrevia.infra.security.StandardPermission;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.user.InternalUser;
import com.renrevia.userdata.user.InternalUserService;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.user.ChangePasswordDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * A window that controls login and conditional startup of workbench components.
 */

public class Launcher extends Splash {

    // Application Code.
    protected String mAppCode;

    // Initial login values.
    protected Properties mLoginValues;

    // Auto-login switch.
    protected boolean mAutoLogin;

    // Instance
    static Launcher sInstance;

    // HashMap field names to widget names.
    protected HashMap mLabelName2WidgetMap;

    // HashMap field names to widget names.
    protected HashMap mFieldName2WidgetMap;

    // Array of fields describing the login screen;
    protected Field[] mFields;

    // Used to determine the current complete list of widgets
    protected ArrayList mAllWidgets;

    // user preferences
    static final Preferences sPrefs = Preferences.userNodeForPackage(Launcher.class);

    /**
     * When set, a failed auto-login prints a stack trace instead of the one-line full exception
     * string.
     */
    protected static boolean sDebug = false;

    /**
     * Every login widget sits on this panel under mGridbag; a redraw removes the widgets listed in
     * mAllWidgets from it and adds new ones.
     */
    protected final JPanel mContentPanel;
    /**
     * Empty while the form is in use; after a successful login it shows the initializing message,
     * and restoreLoginPanel clears it.
     */
    protected final JLabel mStatusMsg;
    /**
     * Holds this frame, so the inner listener can parent its dialogs on the login window.
     */
    protected final JFrame mWindow;

    /**
     * Lists the workbench components; the code of its selected item is both the permission that is
     * checked and the component that is started, even while the box is hidden.
     */
    protected final JComboBox mAppComboBox;
    protected final LoginLabel mAppLabel;
    /**
     * Pressed by hand, by Enter in a text field, or by doClick when auto-login is on; all three
     * run the same LoginListener.
     */
    protected final JButton mLoginButton;
    protected final JButton mCancelButton;

    /**
     * One constraints object is reused for every widget, so each placement sets all the fields it
     * depends on, or it inherits the values left by the previous placement.
     */
    protected final GridBagConstraints mConstraints;
    protected final GridBagLayout mGridbag;

    /**
     * Each flag that takes a value reads it with pArgs[++i], so the loop skips that value on its
     * next pass. The whole setup runs on the event thread.
     */
    public static void main(String[] pArgs) {

        Instance.getInstance();

        // Since Java 9 the event thread no longer inherits the booting thread's context, and it ends
        // when idle without a window: it takes the boot context and builds the login window in one runnable.
        final ArchExecution bootContext = ArchExecution.context();
        // The boot context is restored before anything else, so the ArchExecution.context() calls
        // made in the constructor see the same context as the booting thread.
        javax.swing.SwingUtilities.invokeLater(new Runnable() { public void run() { ArchExecution.setContext(bootContext);
        try {
            String system_lf_classname = UIManager.getSystemLookAndFeelClassName();
            // A Motif system look and feel is replaced by the cross-platform one; any other system
            // look and feel is used as it is.
            if (system_lf_classname.equals("com.sun.java.swing.plaf.motif.MotifLookAndFeel")) {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } else {
                UIManager.setLookAndFeel(system_lf_classname);
            }

            // Initialize login values.
            String userName = null;
            String domain = null;
            String password = null;
            String appCode = null;
            // Keys match login field names (USER_ID, PASSWORD, DOMAIN, or any name given with -o),
            // so buildLoginFields can pre-fill the widget of the field with the same name.
            Properties loginValues = new Properties();
            boolean autoLogin = false;

            // Parse command line arguments.
            for (int i = 0; i < pArgs.length; i++) {
                if (pArgs[i].equalsIgnoreCase("-u")) {
                    userName = pArgs[++i];
                    loginValues.setProperty("USER_ID", userName);
                } else if (pArgs[i].equalsIgnoreCase("-p")) {
                    password = pArgs[++i];
                    loginValues.setProperty("PASSWORD", password);
                } else if (pArgs[i].equalsIgnoreCase("-d")) {
                    domain = pArgs[++i];
                    loginValues.setProperty("DOMAIN", domain);
                } else if (pArgs[i].equalsIgnoreCase("-a")) {
                    appCode = pArgs[++i];
                } else if (pArgs[i].equalsIgnoreCase("-o")) {
                    String optionName = pArgs[++i];
                    String optionValue = pArgs[++i];
                    loginValues.setProperty(optionName, optionValue);
                } else if (pArgs[i].equalsIgnoreCase("-l")) {
                    autoLogin = true;
                } else if (pArgs[i].equalsIgnoreCase("-d")) {
                    sDebug = true;
                }
            }
            
            // With no -d flag, the domain falls back to the one saved after the last successful
            // login. If none was saved, DOMAIN stays unset.
            if (domain == null) {
            	domain = sPrefs.get("user_domain", null);
            	if(domain != null)
            		loginValues.setProperty("DOMAIN", domain);
            }

            // Initial values override defaults.
            if (userName == null) {
                // The saved name, or "Administrator" when none is saved, becomes USER_ID. Because
                // the default is not null, USER_ID is set on this path either way.
                userName = sPrefs.get("user_name", "Administrator");
                if(userName != null)
                	loginValues.setProperty("USER_ID", userName);
            }            
            
           
            // Create dialog.
            new Launcher(appCode,
                    loginValues,
                    autoLogin);
        }
        catch (Exception ex) {
            // A failure while building the window ends the process with status 1, since there
            // would be no login window to keep it running.
            Kit.handleProgramException(ex);
            System.exit(1);
        }
        } });
    }

    /**
     * Return the current application instance
     */
    public static Launcher getInstance() {
        // Holds the last Launcher whose constructor got past layout. It is null while the first
        // constructor is still running.
        return (sInstance);
    }

    /*
     * If there are no live apps run before login, then exit
     */
    public static void exitIfNoLiveApps() {
        // Ends the process with status 0 unless LaunchPanel reports at least one open app.
        if (LaunchPanel.anyOpenApps() != true) {
            System.exit(0);
        }
    }

    /**
     * Sets config properties to the values used by the workbench.
     */
    public static void setConfig() {
        // Merges "false" into three ui.* keys of the current execution's config and then validates
        // it. Failures are reported through Kit rather than thrown.
        Config config;
        try {
            Execution context = Execution.context();

            config = context.config();
            config.merge(new Key("ui.performClickThruTracking"), "false");
            config.merge(new Key("ui.performHTMLHighlighting"), "false");
            config.merge(new Key("ui.performPDFHighlighting"), "false");
            config.validate();
        }
        catch (Exception ex) {
            Kit.handleProgramException(ex);
        }
    }

    /**
     * Returns the current field array. A failed login replaces it with the fields that the
     * exception carries.
     */
    protected Field[] getLoginFields() {
        return (mFields);
    }

    /**
     * Constructor.
     */
    public Launcher(String pAppCode,
                    Properties pLoginValues,
                    boolean pAutoLogin) throws Exception {

        // The maps stay null until buildLoginFields creates them, and positionFields reads them,
        // so buildLoginFields must run first.
        this.mAllWidgets = new ArrayList();
        this.mFields = null;
        this.mLabelName2WidgetMap = null;
        this.mFieldName2WidgetMap = null;

        this.mStatusMsg = new LoginLabel("");
        // A null argument becomes an empty Properties object, so later getProperty and remove
        // calls need no null check.
        this.mLoginValues = (pLoginValues != null) ? pLoginValues : new Properties();
        this.mAppCode = pAppCode;
        this.mAutoLogin = pAutoLogin;
        this.mWindow = this;

        setTitle("Workbench login");
        setConfig();
        // The execution mode is set before the login fields are requested from the authentication
        // service below.
        ArchExecution.context().setExecutionMode(ExecutionMode.LANGUAGE_DEVELOPMENT);

        Image image = GUIKit.icon("COMPANY_SMALL").getImage();
        setIconImage(image);

        // Create pick list of components available.
        mAppComboBox = new JComboBox();
        // A fixed app code hides the picker, but the picker is still filled and selected, because
        // the listener reads its selected item after login.
        if (mAppCode != null) {
            mAppComboBox.setVisible(false);
        }

        // One item is added per entry of LaunchPanel.WORKBENCH_APPS, pairing the code with its
        // component name; adding the first item also selects it.
        for (int i = 0; i < LaunchPanel.WORKBENCH_APPS.length; i++) {
            String appCode = LaunchPanel.WORKBENCH_APPS[i];
            WBCompItem appName = new WBCompItem(appCode,
                    LaunchPanel.getComponentName(appCode));
            mAppComboBox.addItem(appName);
        }

        // Try to use the app that they were last running
        // If there is an app specified on the command line, then use the one they specified
        String lastAppCode = (mAppCode != null) ? mAppCode : sPrefs.get("starter_wb_app", LaunchPanel.WORKBENCH_APPS[0]);
        // The item whose code equals lastAppCode is selected. If no code matches, the first item,
        // selected when it was added, stays selected, so that app is the one started.
        ComboBoxModel appModel = mAppComboBox.getModel();
        int appCount = appModel.getSize();
        for (int j = 0; j < appCount; j++) {
            WBCompItem item = (WBCompItem) appModel.getElementAt(j);
            if (lastAppCode.equals(item.getCode())) {
                mAppComboBox.setSelectedItem(item);
            }
        }

        // Populate the list of fields needed for this login
        buildLoginFields(ArchExecution.context().aas().getLoginFields());

        // The trailing colon and two spaces separate the label text from the picker in column 1.
        mAppLabel = new LoginLabel(Resources.get("LAUNCHER_APP") + ":" + "  ");
        if (mAppCode != null) {
            mAppLabel.setVisible(false);
        }

        mLoginButton = new JButton(Resources.get("LAUNCHER_LOG_IN"));
        mCancelButton = new JButton(Resources.get("BUTTON_CANCEL"));
        // A single listener instance serves the button and every text field, so its failed-attempt
        // counter and audit writer are shared by all of them.
        ActionListener loginListener = new LoginListener();

        mLoginButton.addActionListener(loginListener);

        // Close the app if the close button is selected.
        addWindowListener(
                new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Closing the window ends the process with status 0, as Cancel does.
                        System.exit(0);
                    }
                });

        mCancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });

        mContentPanel = new JPanel();
        mContentPanel.setOpaque(false);

        // Centering uses the frame size as it stands now, before positionFields adds the widgets.
        // For example, a 1920x1080 screen and a 400x300 frame give x = 960 - 200 = 760 and y = 540
        // - 150 - 25 = 365.
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

        // Positioning Calculations for Center of Screen
        int half_width = (int) d.getWidth() / 2;
        int half_height = (int) d.getHeight() / 2;
        int x_pos = half_width - this.getWidth() / 2;
        int y_pos = half_height - this.getHeight() / 2 - 25;  // offset to make up for shortened footer

        this.setLocation(x_pos, y_pos);

        mConstraints = new GridBagConstraints();
        mGridbag = new GridBagLayout();

        mContentPanel.setLayout(mGridbag);

        // positionFields also requests focus and shows the window, so the frame becomes visible
        // here.
        positionFields(loginListener);

        // sInstance is set only after layout, so StartApp's getInstance call returns this login
        // window.
        sInstance = this;

        if (mAutoLogin) {
            // doClick runs LoginListener at once, so a full login attempt happens inside the
            // constructor.
            mLoginButton.doClick();
        }
    }

    /**
     * Reposition all of the fields on the panel.
     */
    protected void positionFields(ActionListener pLoginListener) {

        // This stays null when the app picker is hidden; input widgets then keep their own
        // preferred size instead of matching the picker's width.
        Dimension dPreferredSize = null;

        // startRows[i] is the grid row of field i; the label and the component of a field share
        // that row.
        int[] startRows = new int[mFields.length];
        // This starting value only matters when the picker is hidden. For example, 4 fields give
        // startRow 7, so the buttons go on row 8 and the status on row 9, below field rows 0 to 3.
        int startRow = 3 + mFields.length; // Leave room for display fields.

        // With the picker shown, rows go in this order: the leading display fields, then every
        // later input field, then the app row, then the later display fields. Later constant
        // fields get no row here and keep the array default of 0.
        if (mAppCode == null) {
            int i = 0, idx = 0;

            // i stops at the first field that is not a display field, so only the leading run of
            // display fields goes above the inputs.
            for (; i < mFields.length && (mFields[i] instanceof DisplayField); ++i) {
                startRows[i] = idx++;
            }

            for (int k = i; k < mFields.length; ++k) {
                if (mFields[k] instanceof InputField) {
                    startRows[k] = idx++;
                }
            }
            // The app row follows the last input row. For example, [Display, Input, Input,
            // Display] gives rows 0, 1, 2, the app row 3, and the last display field row 4.
            startRow = idx++;

            for (int k = i; k < mFields.length; ++k) {
                if (mFields[k] instanceof DisplayField) {
                    startRows[k] = idx++;
                }
            }

            // App name
            //
            mConstraints.insets = new Insets(0, 20, 5, 2);
            // In row n, col 0
            mConstraints.gridx = 0;
            mConstraints.gridy = startRow;
            mConstraints.weightx = 0.0;
            // Span one column, one row
            mConstraints.gridwidth = 1;
            mConstraints.gridheight = 1;
            mConstraints.anchor = GridBagConstraints.EAST;

            // The app label goes right-aligned in column 0 with no extra width, matching the field
            // labels below it.
            mGridbag.setConstraints(mAppLabel, mConstraints);
            mContentPanel.add(mAppLabel);
            mAllWidgets.add(mAppLabel);

            mConstraints.insets = new Insets(0, 0, 5, 20);
            // In row n, col 1
            mConstraints.gridx = 1;
            mConstraints.gridy = startRow;
            mConstraints.weightx = 1.0;
            // Span two columns, one row
            mConstraints.gridwidth = 2;
            mConstraints.gridheight = 1;
            mConstraints.fill = GridBagConstraints.HORIZONTAL;
            mConstraints.anchor = GridBagConstraints.WEST;

            mGridbag.setConstraints(mAppComboBox, mConstraints);
            mContentPanel.add(mAppComboBox);
            mAllWidgets.add(mAppComboBox);
            // The picker's preferred size is kept so the input widgets placed later can take the
            // same width.
            dPreferredSize = mAppComboBox.getPreferredSize();

            // startRow becomes the next free row; with the example above idx is 5, so after the
            // increment below the buttons land on row 6 and the status on row 7.
            startRow = idx;

        } else {
            // With the picker hidden, field i simply takes row i.
            for (int i = 0; i < mFields.length; ++i) {
                startRows[i] = i;
            }
        }

        // The buttons go on the row after startRow; the status message goes one further down.
        ++startRow;

        // Login action
        //
        mConstraints.gridwidth = 1;
        mConstraints.gridheight = 1;
        mConstraints.fill = GridBagConstraints.NONE;
        mConstraints.anchor = GridBagConstraints.WEST;

        mConstraints.gridx = 1;
        mConstraints.gridy = startRow;
        mConstraints.weightx = 1;
        mConstraints.insets = new Insets(11, 11, 11, 11);
        mGridbag.setConstraints(mLoginButton, mConstraints);
        mContentPanel.add(mLoginButton);
        mAllWidgets.add(mLoginButton);

        mConstraints.insets = new Insets(11, 11, 11, 11);
        mConstraints.gridx = 2;
        mGridbag.setConstraints(mCancelButton, mConstraints);
        mContentPanel.add(mCancelButton);
        mAllWidgets.add(mCancelButton);


        // Status message, must be the last on the screen.
        //
        ++startRow;
        // The status label spans all three columns, so a long initializing message is not clipped
        // to one column.
        mConstraints.gridwidth = 3; // spans entire dialog
        mConstraints.gridheight = 1;
        mConstraints.fill = GridBagConstraints.NONE;
        mConstraints.anchor = GridBagConstraints.WEST;

        mConstraints.gridx = 0;
        mConstraints.gridy = startRow;
        mConstraints.weightx = 1;
        mConstraints.insets = new Insets(0, 20, 5, 2);
        mGridbag.setConstraints(mStatusMsg, mConstraints);
        mContentPanel.add(mStatusMsg);
        mAllWidgets.add(mStatusMsg);

        // Position login fields on contentPanel
        //
        startRow = 3;
        // The row of each field comes from startRows. Fields without a label or a component in the
        // maps are skipped for that part.
        for (int i = 0; i < mFields.length; ++i, ++startRow) {
            Field f = mFields[i];

            LoginLabel label = (LoginLabel) mLabelName2WidgetMap.get(f.getName());
            if (label != null) {
                mConstraints.gridx = 0;
                mConstraints.gridy = startRows[i];
                mConstraints.gridwidth = 1;
                mConstraints.gridheight = 1;
                mConstraints.weightx = 0;
                mConstraints.weighty = 0;
                mConstraints.ipadx = 0;
                mConstraints.ipady = 0;
                mConstraints.insets = new Insets(0, 20, 5, 10);
                mConstraints.fill = GridBagConstraints.NONE;

                // Labels of constant and input fields are right-aligned in column 0 next to their
                // widget. A display field label instead spans all three columns, left-aligned,
                // because it has no visible widget.
                if (f instanceof ConstantField) {
                    mConstraints.anchor = GridBagConstraints.EAST;
                } else if (f instanceof DisplayField) {
                    mConstraints.gridwidth = 3;
                    mConstraints.anchor = GridBagConstraints.WEST;
                } else {
                    mConstraints.anchor = GridBagConstraints.EAST;
                }

                mGridbag.setConstraints(label, mConstraints);
                mContentPanel.add(label);
                mAllWidgets.add(label);
            }

            // Display fields may have a hidden text field in the map, but it matches neither
            // branch below and is never added to the panel; the listener still reads and sends its
            // value.
            JComponent comp = (JComponent) mFieldName2WidgetMap.get(f.getName());
            if (comp != null) {
                mConstraints.gridx = 1;
                mConstraints.gridy = startRows[i];
                mConstraints.gridwidth = 2;
                mConstraints.gridheight = 1;

                mConstraints.weightx = 1;
                mConstraints.weighty = 0;
                mConstraints.ipadx = 0;
                mConstraints.ipady = 0;
                mConstraints.insets = new Insets(0, 0, 5, 20);
                mConstraints.fill = GridBagConstraints.HORIZONTAL;
                mConstraints.anchor = GridBagConstraints.WEST;

                // Input widgets span columns 1 and 2 and fill horizontally. Text and password
                // fields also get the login listener, so pressing Enter in them submits the form.
                if (f instanceof InputField) {
                    mConstraints.gridwidth = 2;
                    mGridbag.setConstraints(comp, mConstraints);
                    mContentPanel.add(comp);
                    mAllWidgets.add(comp);
                    comp.setVisible(true);
                    if (dPreferredSize != null) {
                        comp.setPreferredSize(dPreferredSize);
                    }
                    if (comp instanceof JTextField) {
                        ((JTextField) comp).addActionListener(pLoginListener);
                    }
                } else if (f instanceof ConstantField) {
                    // A constant value takes only column 1, with a small left inset next to its
                    // label.
                    mConstraints.gridwidth = 1;
                    mConstraints.insets = new Insets(0, 5, 5, 10);
                    mGridbag.setConstraints(comp, mConstraints);
                    mContentPanel.add(comp);
                    mAllWidgets.add(comp);
                    comp.setVisible(true);
                }
            }
        }

        // The filled panel is handed to the inherited fill method.
        fill(mContentPanel);

        // Focus goes to the first visible empty text field in field order. For example, when
        // USER_ID is pre-filled and PASSWORD is empty, the password field gets focus.
        boolean requestedFocus = false;
        for (int k = 0; k < mFields.length; ++k) {
            JComponent comp = (JComponent) mFieldName2WidgetMap.get(mFields[k].getName());
            if (comp instanceof JTextField) {
                JTextField textField = (JTextField) comp;
                if (textField != null && textField.isVisible()
                        && (textField.getText() == null || textField.getText().length() == 0)) {
                    textField.requestFocusInWindow();
                    requestedFocus = true;
                    break;
                }
            }
        }

        // If we haven't assigned focus yet.
        // Request focus in the first text field we find.
        if (!requestedFocus) {
            // Fallback: the first visible text field or combo box takes focus; if there is none,
            // the Login button does.
            for (int k = 0; k < mFields.length; ++k) {
                JComponent comp = (JComponent) mFieldName2WidgetMap.get(mFields[k].getName());
                if (comp instanceof JTextField) {
                    JTextField textField = (JTextField) comp;
                    if (textField != null && textField.isVisible()) {
                        textField.requestFocusInWindow();
                        requestedFocus = true;
                        break;
                    }
                } else if (comp instanceof JComboBox) {
                    JComboBox comboBox = (JComboBox) comp;
                    if (comboBox != null && comboBox.isVisible()) {
                        comboBox.requestFocusInWindow();
                        requestedFocus = true;
                        break;
                    }
                }
            }

            // If we still didnt find anything to request focus in.
            // Then just put it in the Login button.
            if (!requestedFocus) {
                mLoginButton.requestFocusInWindow();
            }
        }

        // Every call shows the frame, including the calls made when a failed login redraws the
        // form.
        show();
    }

    /**
     * Prints each GridBagConstraints setting on its own line to standard output, for checking a
     * placement by hand.
     */
    protected static void dumpConstraints(GridBagConstraints pConstraints) {
        System.out.println("insets: " + pConstraints.insets);
        System.out.println("gridx: " + pConstraints.gridx);
        System.out.println("gridy: " + pConstraints.gridy);
        System.out.println("ipadx: " + pConstraints.ipadx);
        System.out.println("ipady: " + pConstraints.ipady);
        System.out.println("weightx: " + pConstraints.weightx);
        System.out.println("weighty: " + pConstraints.weighty);
        System.out.println("gridwidth: " + pConstraints.gridwidth);
        System.out.println("gridheight: " + pConstraints.gridheight);
        System.out.println("fill: " + pConstraints.fill);
        System.out.println("anchor: " + pConstraints.anchor);
    }

    /**
     * Create UI elements for a set of logon fields, and map the UI
     * elements to the business objects for field update and display.
     */
    @SuppressWarnings("unchecked")
	protected void buildLoginFields(Field[] pFields) throws Exception {
        // Save the fields.
        mFields = pFields;

        // Initialize the widget maps.
        mFieldName2WidgetMap = new LinkedHashMap();
        // The widget map is a LinkedHashMap, so the listener builds its FieldValue array in field
        // order; values[0] is therefore the first field that has a widget, which the audit log
        // records as the user.
        mLabelName2WidgetMap = new HashMap();

        // For each field, create a user interface element.
        for (int i = 0; i < mFields.length; ++i) {
            Field f = mFields[i];

            // Create input field.
            //
            if (f instanceof InputField) {
                InputField ef = (InputField) f;
                LoginLabel label = new LoginLabel(getResource(ef.getName()));
                mLabelName2WidgetMap.put(ef.getName(), label);

                JComponent component = null;

                // A non-secure input field becomes a text field when it has no choices and a combo
                // box when it has; a secure input field becomes a password field.
                if (!ef.isSecure()) {
                    if (ef.getChoices() == null) {
                        JTextField field = new JTextField();
                        // The field's own value wins over a command-line value. A command-line
                        // value that is used is removed from mLoginValues, so a later rebuild
                        // after a failed login cannot apply it again.
                        if (ef.getValue() != null) {
                            field.setText(ef.getValue());
                        } else if (mLoginValues.getProperty(ef.getName()) != null) {
                            field.setText((String) mLoginValues.remove(ef.getName()));
                        }
                        component = field;
                    } else {
                        String selected = ef.getValue();
                        // For DOMAIN the command-line or saved value beats the field's own value;
                        // for other names it is used only when the field has no value.
                        if ((selected == null || ef.getName().equals("DOMAIN")) && mLoginValues.getProperty(ef.getName()) != null) {
                            selected = (String) mLoginValues.remove(ef.getName());
                        }

                        JComboBox box = new JComboBox();

                        List choices = ef.getChoices();

                        for (int k = 0; k < choices.size(); ++k) {
                            // Each choice is a two-element array: the code, which is sent at
                            // login, and the name shown in the box.
                            String[] choice = (String[]) choices.get(k);
                            WBCompItem item = new WBCompItem(choice[0], choice[1]);
                            box.addItem(item);
                            // If selected matches no choice code, the box keeps the first choice,
                            // which adding it selected.
                            if (selected != null && selected.equals(choice[0])) {
                                box.setSelectedItem(item);
                            }
                        }

                        component = box;
                    }
                } else {
                    JTextField field = new JPasswordField();
                    // Input methods are switched on for the password field so text from them can
                    // be typed into it.
                    field.enableInputMethods(true);
                    component = field;

                    // A password given with -p pre-fills this field once and is then removed from
                    // the initial values.
                    if (mLoginValues.getProperty(ef.getName()) != null) {
                        field.setText((String) mLoginValues.remove(ef.getName()));
                    }
                }
                mFieldName2WidgetMap.put(f.getName(), component);
            } // Create constant field.
            else if (f instanceof ConstantField) {
                // A constant field shows its value as a label. The listener reads the label text
                // back and sends it with the login.
                ConstantField cf = (ConstantField) f;
                LoginLabel label = new LoginLabel(getResource(cf.getName()));
                mLabelName2WidgetMap.put(cf.getName(), label);

                // Create a field to show a constant value.
                LoginLabel field = new LoginLabel(cf.getValue());
                mFieldName2WidgetMap.put(cf.getName(), field);
            } // Remaining fields are display fields, no changes allowed.
            else {
                // A display field's label reads the resolved name followed by the resolved value.
                // For example, name NOTICE with value EXPIRED joins the texts of LAUNCHER_NOTICE
                // and LAUNCHER_EXPIRED, or of the bare keys when those are missing.
                String text = getResource(f.getName());

                if (f.getValue() != null) {
                    text += (" " + getResource(f.getValue()));
                    // The raw value is kept in a text field that is never placed on the panel, so
                    // the listener still sends it as a FieldValue.
                    JTextField hidden = new JTextField();
                    hidden.setText(f.getValue());
                    mFieldName2WidgetMap.put(f.getName(), hidden);
                }

                LoginLabel label = new LoginLabel(text);
                mLabelName2WidgetMap.put(f.getName(), label);
            }
        }
    }

    /**
     * Called when StartApp fails to start the component; it clears the status text and shows the
     * picker, when no app code was fixed, and both buttons again.
     */
    public void restoreLoginPanel() {
        mStatusMsg.setText("");
        if (mAppCode == null) {
            mAppLabel.setVisible(true);
            mAppComboBox.setVisible(true);
        }

        mLoginButton.setVisible(true);
        mCancelButton.setVisible(true);
        mLoginButton.setEnabled(true);

        // Invalidate, validate and repaint in turn make the layout pick up the visibility changes
        // before the next paint.
        mContentPanel.invalidate();
        mContentPanel.validate();
        mContentPanel.repaint();
    }

    /**
     * Handles each login attempt. On failure it logs the attempt, counts it, and rebuilds or
     * refreshes the form; on success it goes on to start the chosen component.
     */
    class LoginListener implements ActionListener {

        /**
         * Failed attempts are counted across presses and never reset; the tenth failure ends the
         * process with status -9.
         */
        int loginAttempts = 0;
        /**
         * The audit log path is INSTALL_DIR/renrevia/logs/wbAudit.log, built from the INSTALL_DIR
         * environment variable when the listener is created.
         */
        File loginAuditLog = new File(System.getenv("INSTALL_DIR") 
        							  + File.separator + "renrevia" + File.separator
        							  + "logs" + File.separator + "wbAudit.log");
        /**
         * Each failed attempt opens a new append writer here, and the finally block closes it.
         */
        FileWriter fw = null;

        public void actionPerformed(ActionEvent e) {

            try {
                // Events whose source is a combo box end here without any login.
                if (e.getSource() instanceof JComboBox) {
                    return;
                }

                // The button is disabled while the attempt runs, so a second press cannot start a
                // parallel login. It is enabled again before a failed attempt returns and at the
                // end of the method.
                mLoginButton.setEnabled(false);

                // Every widget in the map is a text field, password field, combo box or label, so
                // each slot of the array is filled. A password field is a JTextField, so its text
                // is read by getText.
                FieldValue[] values = new FieldValue[mFieldName2WidgetMap.size()];
                int i = 0;
                for (Iterator it = mFieldName2WidgetMap.keySet().iterator(); it.hasNext();) {
                    String name = (String) it.next();
                    JComponent comp = (JComponent) mFieldName2WidgetMap.get(name);

                    if (comp instanceof JTextField) {
                        JTextField field = (JTextField) comp;
                        String value = field.getText();
                        values[i++] = new FieldValue(name, value);
                    } else if (comp instanceof JComboBox) {
                        JComboBox box = (JComboBox) comp;
                        WBCompItem item = (WBCompItem) box.getSelectedItem();
                        // A combo box sends the code of its selected item, not the display name.
                        values[i++] = new FieldValue(name, item.getCode());
                    } else if (comp instanceof JLabel) {
                        JLabel field = (JLabel) comp;
                        String value = field.getText();
                        values[i++] = new FieldValue(name, value);
                    }
                }

                IUser user = null;

                // This generic message is shown unless the extra display fields of an unchanged
                // form supply their own text below.
                String errMsg =
                        Resources.get("LAUNCHER_BAD_LOGIN_MESSAGE");

                ArchExecution context = ArchExecution.context();
                try {
                    // A successful login returns the user. A failed one throws, and its exception
                    // carries the login fields for the next attempt.
                    user = context.aas().login(values);
                } catch (RenreviaAuthenticationException ex) {
                    String exMessage = ex.getMessage();

                    // The stored password uses the old MD5 format: let the
                    // default administrator change the password, otherwise
                    // re-save the entered password and retry the login
                    if (exMessage != null && exMessage.contains("OLD_MD5_PASSWORD")) {
                        String password = null;
                        String userID = null;
                        FieldValue field = null;

                        for (int ii = 0; ii < values.length; ii++) {
                            field = values[ii];

                            if (field.getName().equals("USER_ID")) {
                                userID = field.getValue();
                            }

                            if (field.getName().equals("PASSWORD")) {
                                password = field.getValue();
                            }
                        }

                        if (userID != null) {
                            String domainName = "internal";
                            // The default administrator using the default password must pick a new
                            // password in a modal dialog; cancelling it or a failed save ends the
                            // process with status -1.
                            if (userID.equals("Administrator") && password.equals("Administrator")) {
                                ChangePasswordDialog dialog = new ChangePasswordDialog(userID, domainName,
                                        Resources.get("LAUNCHER_CHANGE_DEFAULT_PWD_MSG"));
                                Kit.center(dialog);
                                dialog.setModal(true);
                                dialog.setVisible(true);
                                user = dialog.getUpdatedUser();

                                if (user == null) {
                                    // save has failed or is cancelled
                                    System.exit(-1);
                                }
                            } else if (password != null) {
                                // Any other user with a password has the entered password saved
                                // through the internal user service, committed with a message
                                // naming the user, and login is tried once more. If that retry
                                // fails, user stays null and the failure handling below runs.
                                InternalUserService ius = context.internalUserService();
                                InternalUser iUser = ius.getUser(userID);
                                if (iUser != null) {
                                    iUser.setPassword(password);
                                    ius.saveUser(iUser);
                                    ius.vcCommit("Changed password for " + userID);
                                    try {
                                    	user = context.aas().login(values);
                                    } catch( RenreviaAuthenticationException ex2 ) {
                                    	// ignore this exception silently
                                    }
                                }
                            }
                        }
                    }

                    // Check whether we have a valid user to login
                    // If not then display the error message
                    // otherwise, set mLoginFields, Keep Track of privileges, go to next app.
                    if (user == null) {

                        // Log the failed login attempt.
                        try {
                            // fw is reset at the start of each failure, so the finally block only
                            // closes the writer opened for this attempt.
                            fw = null;
                            try {
                            // The log file is created if it is missing. If it cannot be opened or
                            // written, the attempt is still counted, and the rest of the failure
                            // handling runs.
                            if (!loginAuditLog.exists()) {
                                loginAuditLog.createNewFile();
                            }
                            fw = new FileWriter(loginAuditLog, true);
                            // Each line records the time and the value of the first field sent,
                            // normally the user ID.
                            fw.write(new Date() + " user '" + values[0].getValue() + "' login failed\n");                    

                            } catch (IOException auditEx) {
                                // the audit log is unavailable; carry on without it
                            }
                            // Too many failed login attempts: don't await retries, just exit
                            if (++loginAttempts >= 10) {
                                // The tenth failure writes a last log line, when the writer is
                                // open, before the process exits.
                                if (fw != null) {
                                    try {
                                        fw.write(new Date() + " exited after 10 consecutive failed login attempts!\n");
                                        fw.flush();
                                        fw.close();
                                    } catch (IOException auditEx) {
                                        // the audit log is unavailable; exit anyway
                                    }
                                }
                                System.exit(-9);
                            }

                            // redraw decides between rebuilding every widget and refreshing the
                            // existing widgets in place.
                            boolean redraw = false;

                            // Get the new fields.
                            Field[] newFields = ex.getLoginFields();

                            // A response exception always rebuilds the form and shows no dialog;
                            // its new fields are the next step of the login.
                            if (ex instanceof RenreviaAuthenticationResponseException) {
                                redraw = true;
                            } else {
                                // With auto-login on there is no one to answer a dialog, so any
                                // other failure prints the exception to standard error and exits
                                // with status 1.
                                if (mAutoLogin) {
                                    System.err.println("******************************************************************************");
                                    if (sDebug) {
                                        ex.printStackTrace();
                                    } else {
                                        System.err.println(RenreviaException.toFullString(ex));
                                    }
                                    System.err.println("******************************************************************************");
                                    System.exit(1);
                                }

                                // Determine if the number of fields, the field names and the field types are exactly the same.
                                // If they are exactly the same we do not have to redraw the form.
                                if (mFields.length <= newFields.length) {
                                    // Fields are compared by position: a different name, a
                                    // different class, or an input switching between text and
                                    // choices sets redraw. If the new list is shorter, this
                                    // comparison is skipped.
                                    for (i = 0; i < mFields.length; i++) {
                                        if (!(mFields[i].getName().equals(newFields[i].getName()))) {
                                            redraw = true;
                                        } else if (!(mFields[i].getClass().equals(newFields[i].getClass()))) {
                                            redraw = true;
                                        } else if (mFields[i] instanceof InputField) {
                                            // The XOR is true when exactly one of the two input
                                            // fields has choices, meaning its widget would change
                                            // between text field and combo box.
                                            if (((InputField) mFields[i]).getChoices() != null ^
                                                    ((InputField) newFields[i]).getChoices() != null) {
                                                redraw = true;
                                            } else {
                                                continue;
                                            }
                                        } else {
                                            continue;
                                        }
                                        // break stops at the first mismatch; matching positions
                                        // reach continue and never get to it.
                                        break;
                                    }
                                }

                                if (!redraw) {
                                    boolean hasErrMsg = false;

                                    // Any new field past the old count must be a display field, or
                                    // the form is rebuilt. Their texts, joined by CRLF, replace
                                    // the generic error message. For example, one extra field
                                    // LOCKED becomes the whole dialog text.
                                    for (i = mFields.length; i < newFields.length; i++) {
                                        if (!(newFields[i] instanceof DisplayField)) {
                                            redraw = true;
                                            break;
                                        }

                                        String fieldMsg = getResource(newFields[i].getName());
                                        if (newFields[i].getValue() != null) {
                                            fieldMsg += (" " + getResource(newFields[i].getValue()));
                                        }
                                        if (!hasErrMsg) {
                                            hasErrMsg = true;
                                            errMsg = fieldMsg;
                                        } else {
                                            errMsg += ("\r\n" + fieldMsg);
                                        }
                                    }
                                }

                                // On a non-response failure the dialog is shown on both paths,
                                // rebuild or not.
                                JOptionPane.showMessageDialog(mWindow,
                                        errMsg,
                                        Resources.get("LAUNCHER_BAD_LOGIN_TITLE"),
                                        JOptionPane.INFORMATION_MESSAGE);
                            }

                            // The change we received require a redraw.
                            if (redraw) {
                                // Remove existing components.
                                for (int k = 0; k < mAllWidgets.size(); ++k) {
                                    // Every widget tracked in mAllWidgets is removed before the
                                    // rebuild, and the list is replaced, because positionFields
                                    // adds the new widgets to it.
                                    mContentPanel.remove((Component) mAllWidgets.get(k));
                                }
                                mAllWidgets = new ArrayList();

                                // Save new fields.
                                mFields = newFields;

                                // Create new fields.
                                buildLoginFields(mFields);

                                // Position fields on contentPanel.
                                positionFields(this);

                                // The panel is relaid out after the rebuild, even though
                                // positionFields has already shown the frame again.
                                mContentPanel.invalidate();
                                mContentPanel.validate();
                                mContentPanel.repaint();
                            } // No redraw required, just clear the field values.
                            else {
                                // Save new fields.
                                mFields = newFields;

                                // For each new field.
                                for (i = 0; i < mFields.length; ++i) {
                                    // The refresh looks each new field up by name, which works
                                    // because the names and classes matched the old fields.
                                    // Password fields are cleared.
                                    JComponent comp = (JComponent) mFieldName2WidgetMap.get(mFields[i].getName());
                                    if (comp != null) {
                                        // Clear the password fields.
                                        if (comp instanceof JPasswordField) {
                                            ((JPasswordField) comp).setText("");
                                        } // Clear/set text fields.
                                        else if (comp instanceof JTextField) {
                                            // Plain text fields take the new field's value, or
                                            // become blank when it has none.
                                            JTextField f = (JTextField) comp;
                                            if (newFields[i].getValue() != null) {
                                                f.setText(newFields[i].getValue());
                                            } else {
                                                f.setText("");
                                            }
                                        } // Clear combo boxes.
                                        else if (comp instanceof JComboBox && (mFields[i] instanceof InputField)) {
                                            JComboBox box = (JComboBox) comp;
                                            InputField ef = (InputField) mFields[i];
                                            String selected = ef.getValue();
                                            List choices = ef.getChoices();

                                            // The box is emptied and filled from the new choices;
                                            // the first item added is selected, then the item
                                            // whose code matches the field's value, if any.
                                            box.removeAllItems();

                                            for (int k = 0; k < choices.size(); ++k) {
                                                String[] choice = (String[]) choices.get(k);
                                                WBCompItem item = new WBCompItem(choice[0], choice[1]);
                                                box.addItem(item);
                                            }

                                            for (int k = 0; k < box.getItemCount(); ++k) {
                                                WBCompItem item = (WBCompItem) box.getItemAt(k);
                                                if (selected != null && selected.equals(item.getCode())) {
                                                    box.setSelectedItem(item);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // The button is enabled again for the next attempt; the finally block
                            // still closes the audit writer after this return.
                            mLoginButton.setEnabled(true);
                            return;

                        } finally {
                            // safely close open log files
                            if (fw != null) {
                                try {
                                    // This runs on the return above and on any exception thrown
                                    // after the writer opened, so the appended line is flushed.
                                    fw.flush();
                                    fw.close();
                                } catch (IOException e2) {
                                    // ignore
                                }
                            }
                        }
                    }
                }

                // user is not null here: a failure either returned above or ended the process.
                int daysTillPasswordExpires = user.getDaysTillPasswordExpires();

                // Only values from 0 to Integer.MAX_VALUE - 1 give a warning; negative values and
                // Integer.MAX_VALUE give none. For example, 5 shows the warning with "5".
                if (!((daysTillPasswordExpires < 0) || (daysTillPasswordExpires == Integer.MAX_VALUE))) {
                    String warningMsg;

                    // Users with access to USERS_PERMISSION get the administrator wording; all
                    // others get the user wording.
                    if (context.aas().hasAccess(user, "USERS_PERMISSION")) {
                        warningMsg =
                                Resources.get("LAUNCHER_ADMIN_EXPIRY_WARNING",
                                new String[]{daysTillPasswordExpires + ""});
                    } else {
                        warningMsg =
                                Resources.get("LAUNCHER_USER_EXPIRY_WARNING",
                                new String[]{daysTillPasswordExpires + ""});
                    }

                    JOptionPane.showMessageDialog(
                            mWindow,
                            warningMsg,
                            Resources.get("LAUNCHER_EXPIRATION_WARNING_TITLE"),
                            JOptionPane.INFORMATION_MESSAGE);

                    mContentPanel.invalidate();
                    mContentPanel.validate();
                    mContentPanel.repaint();
                }

                // Save the default user name.
                Launcher.sPrefs.put("user_name", user.getUserId());
                
                // The user name is saved every time and the domain only when it is not null; main
                // reads both back on the next start.
                String domainName = user.getDomain();
                if(domainName != null)
                	Launcher.sPrefs.put("user_domain", domainName);

                // Get which app was chosen to run
                WBCompItem chosen_item =
                        (WBCompItem) mAppComboBox.getSelectedItem();

                // The selected item's code names the permission to check and the component to
                // start; its name is shown in the status text.
                String selected_app_code = chosen_item.getCode();
                String selected_app_name = chosen_item.toString();

                StandardPermission p = new StandardPermission(selected_app_code);

                // Check if the user have access to the app selected
                if (ArchExecution.context().aas().hasAccess(user, p)) {
                    // Store the user in kit for later use.
                    Kit.setUser(user);

                    // The status text names the app being started.
                    mStatusMsg.setText(
                            Resources.get("LAUNCHER_INITIALIZING_APPX_MSG",
                            new String[]{selected_app_name}));

                    mContentPanel.invalidate();
                    mContentPanel.validate();
                    mContentPanel.repaint();
                    // Both the panel and the frame are relaid out so the status text appears
                    // before the slower steps that follow.
                    invalidate();
                    validate();
                    repaint();

                    DomainDataService dds =
                            Execution.context().domainDataService();
                    // With no DOMAIN entries the application cannot run, so a warning is shown and
                    // the process exits with status 1.
                    Iterator di = dds.getAll("DOMAIN");
                    if (di == null || !di.hasNext()) {
                        // this means that there are no domains defined in IOS
                        // the correct domain schema does not exist for this
                        // model
                        JOptionPane.showMessageDialog(mWindow,
                                Resources.get("LAUNCHER_BAD_SETUP_MSG"),
                                Resources.get("LAUNCHER_BAD_SETUP_TITLE"),
                                JOptionPane.WARNING_MESSAGE);
                        System.exit(1);
                    }

                    // Load the domain finder before the app starts.
                    dds.getFastFinder();

                    // Done. Hide the fields.
                    for (Iterator it = mFieldName2WidgetMap.values().iterator(); it.hasNext();) {
                        // Every field widget and label is hidden, leaving only the status message
                        // on the panel while the app starts.
                        JComponent c = (JComponent) it.next();
                        c.setVisible(false);
                    }

                    for (Iterator it = mLabelName2WidgetMap.values().iterator(); it.hasNext();) {
                        JComponent c = (JComponent) it.next();
                        c.setVisible(false);
                    }

                    mAppLabel.setVisible(false);
                    mAppComboBox.setVisible(false);
                    mLoginButton.setVisible(false);
                    mCancelButton.setVisible(false);

                    mContentPanel.invalidate();
                    mContentPanel.validate();
                    mContentPanel.repaint();

                    try {
                        // StartApp starts the component and then either disposes this frame or
                        // calls restoreLoginPanel.
                        StartApp task = new StartApp(selected_app_code,
                                mWindow, mContentPanel);
                        task.go();

                    } catch (Exception ex) {
                        Kit.handleProgramException(ex);
                    }
                } // The user, valid or not, does not have access to the selected app
                else {
                    // Without the permission the user stays on the login form; the button is
                    // enabled again after this branch.
                    JOptionPane.showMessageDialog(mWindow,
                            Resources.get("LAUNCHER_ACCESS_DENIED_MSG"),
                            Resources.get("LAUNCHER_ACCESS_DENIED_TITLE"),
                            JOptionPane.WARNING_MESSAGE);
                }

            } catch (Exception ex) {
            	// An unexpected exception is printed and reported through Kit, and the login
            	// button is still enabled again afterwards.
            	ex.printStackTrace();
                Kit.handleProgramException(ex);
            }

            // Enable the OK button.
            mLoginButton.setEnabled(true);
        }
    }

    /**
     * Pairs a code with the name shown in a combo box. toString returns the name, so the box shows
     * names while callers read codes.
     */
    public class WBCompItem {

        String mWBCode;
        String mName;

        public WBCompItem(String pWBCode, String pName) {
            mWBCode = pWBCode;
            mName = pName;
        }

        public String toString() {
            return (mName);
        }

        public String getCode() {
            return (mWBCode);
        }

        /**
         * Equality uses only the code, so items with the same code but different names count as
         * equal. JComboBox.setSelectedItem compares items with equals when it selects one.
         */
        public boolean equals(Object pObject) {
            if (pObject == null) {
                return (false);
            }

            WBCompItem other_item = (WBCompItem) pObject;

            String otherCode = other_item.getCode();

            // A null code is equal only to another null code.
            if (mWBCode == null) {
                if (otherCode == null) {
                    return (true);
                } else {
                    return (false);
                }
            } else {
                return (mWBCode.equals(otherCode));
            }
        }
    }

    /**
     * Label for use on login panels
     */
    public class LoginLabel extends JLabel {

        /**
         * Every login label is drawn black in Kit's 13-point bold font.
         */
        public LoginLabel(String pLabel) {
            super(pLabel);

            Color color = Color.BLACK;

            setFont(Kit.BOLD_FONT_13);
            setForeground(color);
        }
    }

    /**
     * Runs the start of the chosen component as a StatusTask; the listener calls go on it after
     * the login widgets are hidden.
     */
    class StartApp extends StatusTask {

        String mAppName;
        JFrame mFrame;
        JPanel mPanel;

        public StartApp(String pAppName, JFrame pFrame, JPanel pPanel) {
            super(null, false);
            mAppName = pAppName;
            mFrame = pFrame;
            mPanel = pPanel;
        }

        /**
         * The panel shows a wait cursor while the component starts. On success the app code is
         * saved as the next default and the login frame is disposed; on failure the login panel is
         * shown again.
         */
        public void task() {
            // set window to busy
            mPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            boolean success = LaunchPanel.startWBComponent(mAppName);

            mPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            if (success) {
                // Store the default app name.
                Launcher.sPrefs.put("starter_wb_app", mAppName);
                mFrame.dispose();
            } else {
                Launcher.getInstance().restoreLoginPanel();
            }
        }
    }

    /**
     * get translatable text
     * @param id id of text to translate
     * @return translated text 
     */
    private static String getResource(String id) {

        // The id is looked up as LAUNCHER_ plus the id first, then as the bare id. If both are
        // missing the id itself is returned; for example, an unknown key FOO is shown as FOO.
        String rc = id;
        String key;
        try {
            key = "LAUNCHER_" + id;
            rc = Resources.get(key);
        } catch (MissingResourceException ex) {
            try {
                rc = Resources.get(id);
            } catch (MissingResourceException ex1) {
            }
        }
        return rc;
    }
}
