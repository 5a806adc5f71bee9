/*
 * Builds a Swing window that creates a new user or edits an existing one in one authentication
 * domain: full name, login, password with confirmation, and ten permission check boxes. The
 * constructor lays out the fields, wires the check-box and button listeners, and installs a custom
 * focus order. When a user ID is given, it then loads that user and fills the form from the stored
 * values. The save listener maps the checked boxes back to permission codes, validates the whole
 * form and then adds or updates the user through the domain's managing authenticator. After a save
 * it refreshes the optional user panel and the user picker, then closes the window.
 */
package com.renrevia.workbench.user;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.IUser;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.security.RenreviaPermission;
import com.renrevia.infra.security.StandardPermission;
import com.renrevia.infra.security.impl.IManagingAuthenticator;
import com.renrevia.infra.security.impl.PermissionBasedUser;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.search.UserPicker;
import com.renrevia.workbench.util.Debug;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

public class UserEntryFrame extends JFrame
{
    /**
     * Permission codes as they appear in the configured permission map and in stored user
     * permissions. The same strings also serve as resource keys for the check-box labels.
     */
    private static final String DICTIONARY_PERMISSION = "DICTIONARY_PERMISSION";
    private static final String TOP_LAYERS_PERMISSION = "TOP_LAYERS_PERMISSION";
    private static final String DOMAIN_GROUPS_PERMISSION = "DOMAIN_GROUPS_PERMISSION";
    private static final String DOMAINS_PERMISSION = "DOMAINS_PERMISSION";
    private static final String NAVIGATION_SETUP_PERMISSION = "NAVIGATION_SETUP_PERMISSION";
    private static final String QUALITY_MONITOR_PERMISSION = "QUALITY_MONITOR_PERMISSION";
    private static final String TESTING_PERMISSION = "TESTING_PERMISSION";
    private static final String USERS_PERMISSION = "USERS_PERMISSION";
    private static final String ADMIN_TOOL_PERMISSION = "ADMIN_TOOL_PERMISSION";
    private static final String ADMIN_TOOL_VIEW_ONLY_PERMISSION = "ADMIN_TOOL_VIEW_ONLY_PERMISSION";
    
    
    /**
     * Null means the frame is creating a new user: it switches the save button and title, enables
     * the duplicate-login check and selects addUser instead of updateUser.
     */
    private String mUserId;
    /**
     * Domain passed to the authentication service to pick the authenticator used both for loading
     * and for saving the user.
     */
    private String mDomain;
    /**
     * May be null; when present it supplies the existing login IDs for the duplicate check and is
     * refreshed after a successful save.
     */
    private UserPanel mUserPanel;
    
    /**
     * Builds the frame, centers it, shows it and asks for focus, so callers need only this one
     * call.
     */
    public static void createFrame(String pUserId, String pDomain, UserPanel pUserFrame) throws Exception
    {
        UserEntryFrame frame = new UserEntryFrame(pUserId, pDomain, pUserFrame);
        Kit.center(frame);
        frame.setVisible(true);
        frame.requestFocus();
    }

    /**
     * Falls back to the key itself when the resource bundle has no entry, so a missing label shows
     * the raw code instead of throwing. For example, an absent "TESTING_PERMISSION" entry gives a
     * box labelled TESTING_PERMISSION.
     */
    private static String getResource(String pId)
    {
      String rc = pId;
      try
      {
        rc = Resources.get(pId);
      }
      catch (MissingResourceException ex) {}
      return rc;
    }

    private CutAndPasteField mNameField = new CutAndPasteField();
    private CutAndPasteField mLoginField = new CutAndPasteField();
    private JPasswordField mPasswordField = new JPasswordField();
    private JPasswordField mConfirmPasswordField = new JPasswordField();

    /**
     * Every permission box in top-to-bottom display order; the focus policy walks this order, and
     * Select all / Clear all act on every entry.
     */
    private ArrayList mCheckBoxList = new ArrayList();
    /**
     * The three boxes that depend on the dictionary box; they are kept enabled only while that box
     * is checked.
     */
    private ArrayList mDictionaryCheckBoxList = new ArrayList();
    /**
     * Configured permissions keyed by code; only the keys are read, both to fill the boxes and to
     * decide which codes a save may grant.
     */
    private Map mPermissionMap;
    
    private JButton mSaveButton;
    private JButton mCancelButton;
    private JPanel mPermissionsPanel;
    private JCheckBox mDmCheckBox = new JCheckBox(getResource("DICTIONARY_PERMISSION"));
    private JCheckBox mTlCheckBox = new JCheckBox(getResource("TOP_LAYERS_PERMISSION"));
    private JCheckBox mDlCheckBox = new JCheckBox(getResource("DOMAIN_GROUPS_PERMISSION"));
    private JCheckBox mCdCheckBox = new JCheckBox(getResource("DOMAINS_PERMISSION"));
    private JCheckBox mNsCheckBox = new JCheckBox(getResource("NAVIGATION_SETUP_PERMISSION"));
    private JCheckBox mQmCheckBox = new JCheckBox(getResource("QUALITY_MONITOR_PERMISSION"));
    private JCheckBox mTdCheckBox = new JCheckBox(getResource("TESTING_PERMISSION"));
    private JCheckBox mUmCheckBox = new JCheckBox(getResource("USERS_PERMISSION"));
    private JCheckBox mAtCheckBox = new JCheckBox(getResource("ADMIN_TOOL_PERMISSION"));
    private JCheckBox mVoCheckBox = new JCheckBox(getResource("ADMIN_TOOL_VIEW_ONLY_PERMISSION"));

    /**
     * Builds the whole window, and if pUserId is non-null also loads that user's data into it;
     * load failures go to Kit.handleProgramException, and the frame is still built.
     */
    public UserEntryFrame(String pUserId, String pDomain, UserPanel pUserFrame)
    {
      super("Edit user entry");
      setIconImage(GUIKit.icon("EDIT_USERS_SMALL").getImage());
      
      mUserId = pUserId;
      mDomain = pDomain;
      mUserPanel = pUserFrame;
      
      mNameField.setColumns(20);
      mLoginField.setColumns(20);
      mPasswordField.setColumns(20);
      mConfirmPasswordField.setColumns(20);

      // JPasswordField turns input methods off by default; enabling them lets composed characters
      // be typed into both password fields.
      mPasswordField.enableInputMethods(true);
      mConfirmPasswordField.enableInputMethods(true);

      JButton selectAllButton = new JButton(Resources.get("BUTTON_SELECT_ALL"));
      JButton clearAllButton = new JButton(Resources.get("BUTTON_CLEAR_ALL"));

      mPermissionMap = Execution.context().getConfiguredPermissions();
      
      mCheckBoxList.add(mDmCheckBox);
      mCheckBoxList.add(mTlCheckBox);
      mCheckBoxList.add(mDlCheckBox);
      mCheckBoxList.add(mCdCheckBox);
      mCheckBoxList.add(mNsCheckBox);
      mCheckBoxList.add(mQmCheckBox);
      mCheckBoxList.add(mTdCheckBox);
      mCheckBoxList.add(mUmCheckBox);
      mCheckBoxList.add(mAtCheckBox);
      mCheckBoxList.add(mVoCheckBox);

      mDictionaryCheckBoxList.add(mTlCheckBox);
      mDictionaryCheckBoxList.add(mDlCheckBox);
      mDictionaryCheckBoxList.add(mCdCheckBox);

      // A new entry starts with the dictionary box unchecked, so its dependent boxes start
      // disabled to match.
      Iterator i = mDictionaryCheckBoxList.iterator();
      while (i.hasNext())
      {
        JCheckBox checkBox = (JCheckBox) i.next();
        checkBox.setEnabled(false);
      }
      // Checking the dictionary box enables and checks all three dependent boxes, and unchecking
      // it disables and clears them, so a dependent permission cannot stay selected without the
      // dictionary permission.
      mDmCheckBox.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          JCheckBox checkBox = (JCheckBox) e.getSource();
          boolean selected = checkBox.isSelected();
          Iterator i = mDictionaryCheckBoxList.iterator();
          while (i.hasNext())
          {
            checkBox = (JCheckBox) i.next();
            checkBox.setEnabled(selected);
            checkBox.setSelected(selected);
          }
        }
      });
      /*
       * Set the scroll pane that will hold the check box and the select all and
       * unselect all buttons
       */
      GridBagLayout ppGridBag = new GridBagLayout(); // Pp - Permissions Panel
      GridBagConstraints ppConstraints = new GridBagConstraints();

      // Column 0 with a width of 2 lets each check box span both columns used by the two buttons
      // in the last row.
      ppConstraints.gridx = 0;
      ppConstraints.gridy = 0;
      ppConstraints.weightx = 1.0d;
      ppConstraints.anchor = GridBagConstraints.WEST;

      mPermissionsPanel = new JPanel();
      mPermissionsPanel.setBorder(null);
      mPermissionsPanel.setLayout(ppGridBag);

      ppConstraints.gridwidth = 2;
      ppConstraints.insets = new Insets(0, 0, 0, 0); // set the space around
                                                       // the component
      ppGridBag.setConstraints(mDmCheckBox, ppConstraints);
      mPermissionsPanel.add(mDmCheckBox);

      // The 15-pixel left inset indents the three dependent boxes under the dictionary box to show
      // they belong to it.
      ppConstraints.insets = new Insets(0, 15, 0, 0); // set the space around
                                                        // the component
      ppConstraints.gridy++;
      ppGridBag.setConstraints(mTlCheckBox, ppConstraints);
      mPermissionsPanel.add(mTlCheckBox);

      ppConstraints.gridy++;
      ppGridBag.setConstraints(mDlCheckBox, ppConstraints);
      mPermissionsPanel.add(mDlCheckBox);

      ppConstraints.gridy++;
      ppGridBag.setConstraints(mCdCheckBox, ppConstraints);
      mPermissionsPanel.add(mCdCheckBox);

      // The inset goes back to zero so the remaining independent boxes line up with the dictionary
      // box.
      ppConstraints.insets = new Insets(0, 0, 0, 0); // set the space around
                                                       // the component
      ppConstraints.gridy++;
      ppGridBag.setConstraints(mNsCheckBox, ppConstraints);
      mPermissionsPanel.add(mNsCheckBox);

      ppConstraints.gridy++;
      ppGridBag.setConstraints(mQmCheckBox, ppConstraints);
      mPermissionsPanel.add(mQmCheckBox);

      ppConstraints.gridy++;
      ppGridBag.setConstraints(mTdCheckBox, ppConstraints);
      mPermissionsPanel.add(mTdCheckBox);

      ppConstraints.gridy++;
      ppGridBag.setConstraints(mUmCheckBox, ppConstraints);
      mPermissionsPanel.add(mUmCheckBox);

      ppConstraints.gridy++;
      ppGridBag.setConstraints(mAtCheckBox, ppConstraints);
      mPermissionsPanel.add(mAtCheckBox);

      ppConstraints.gridy++;
      ppGridBag.setConstraints(mVoCheckBox, ppConstraints);
      mPermissionsPanel.add(mVoCheckBox);

      // The two buttons take one column each in the row after the last box: Select all in column 0
      // and Clear all in column 1.
      ppConstraints.gridwidth = 1;
      ppConstraints.insets = new Insets(2, 10, 2, 2);
      ppConstraints.gridy++;
      ppGridBag.setConstraints(selectAllButton, ppConstraints);
      mPermissionsPanel.add(selectAllButton);

      ppConstraints.gridx++;
      ppConstraints.insets = new Insets(2, 10, 2, 2);
      ppGridBag.setConstraints(clearAllButton, ppConstraints);
      mPermissionsPanel.add(clearAllButton);

      // setSelected does not fire the dictionary box's ActionListener, so this handler must also
      // enable the dependent boxes itself to keep them in step with the now-checked dictionary
      // box.
      selectAllButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          Iterator i = mCheckBoxList.iterator();
          while (i.hasNext())
          {
            JCheckBox checkBox = (JCheckBox) i.next();
            checkBox.setSelected(true);
          }

          Iterator i1 = mDictionaryCheckBoxList.iterator();
          while (i1.hasNext())
          {
            JCheckBox checkBox = (JCheckBox) i1.next();
            checkBox.setEnabled(true);
          }
        }
      });

      // Mirrors Select all: it clears every box and disables the dependent ones, because the
      // dictionary box's listener is not triggered by setSelected.
      clearAllButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          Iterator i = mCheckBoxList.iterator();
          while (i.hasNext())
          {
            JCheckBox checkBox = (JCheckBox) i.next();
            checkBox.setSelected(false);
          }
          Iterator i1 = mDictionaryCheckBoxList.iterator();
          while (i1.hasNext())
          {
            JCheckBox checkBox = (JCheckBox) i1.next();
            checkBox.setEnabled(false);
          }

        }
      });

      /* Finish the Button panel */
      JPanel buttonPanel = new JPanel();

      // Edit mode keeps this label; for a new user the button is replaced by one labelled for
      // creation before any listener is attached.
      mSaveButton = new JButton("Save Changes");

      if (mUserId == null)
      {
        mSaveButton = new JButton("Save new user");
        setTitle("New user entry");
      }

      // Save collects the permissions, validates every field, collecting all problems into one
      // message, and only then writes through the authenticator.
      mSaveButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
            
          /* Collect the selected permissions */
          ArrayList permissionsList = new ArrayList();

          // Iteration runs over the configured codes, not over the boxes. A checked box whose code
          // is not in the map is never granted, and a configured code that matches no constant
          // stays unselected. For example, with keys DICTIONARY_PERMISSION and USERS_PERMISSION,
          // checking the dictionary, users and quality boxes yields just two StandardPermissions.
          Iterator itPerm = mPermissionMap.keySet().iterator();
          int i = 0;
          while(itPerm.hasNext())
          {
              String permissionCode = (String)itPerm.next();
              boolean isSelected = false;
              
              if (permissionCode.equals(DICTIONARY_PERMISSION))
              {
                   isSelected = mDmCheckBox.isSelected();
              }
              else if (permissionCode.equals(TOP_LAYERS_PERMISSION))
              {
                   isSelected = mTlCheckBox.isSelected();
              }
              else if (permissionCode.equals(DOMAIN_GROUPS_PERMISSION))
              {
                   isSelected = mDlCheckBox.isSelected();
              }
              else if (permissionCode.equals(DOMAINS_PERMISSION))
              {
                   isSelected = mCdCheckBox.isSelected();
              }
              else if (permissionCode.equals(NAVIGATION_SETUP_PERMISSION))
              {
                   isSelected = mNsCheckBox.isSelected();
              }
              else if (permissionCode.equals(QUALITY_MONITOR_PERMISSION))
              {
                   isSelected = mQmCheckBox.isSelected();
              }
              else if (permissionCode.equals(TESTING_PERMISSION))
              {
                   isSelected = mTdCheckBox.isSelected();
              }
              else if (permissionCode.equals(USERS_PERMISSION))
              {
                   isSelected = mUmCheckBox.isSelected();
              }
              else if (permissionCode.equals(ADMIN_TOOL_PERMISSION))
              {
                   isSelected = mAtCheckBox.isSelected();
              }
              else if (permissionCode.equals(ADMIN_TOOL_VIEW_ONLY_PERMISSION))
              {
                   isSelected = mVoCheckBox.isSelected();
              }

              if (isSelected) 
              {
                  permissionsList.add(new StandardPermission(permissionCode));
              }
               i++;
          }

          // Each failed check appends one line here and clears healthy, so the user sees every
          // problem in a single warning instead of one at a time.
          StringBuffer sb = new StringBuffer();
          boolean healthy = true;

          String name = mNameField.getText();
          String login = mLoginField.getText();
          
          // Name and login are trimmed before the emptiness checks, so a value of only spaces
          // counts as empty and is saved without surrounding spaces.
          if (name != null)
          {
              name = name.trim();
          }
          
          if (login != null)
          {
              login = login.trim();
          }
           
          
          if (name == null || name.equals(""))
          {
            healthy = false;
            sb.append("Please enter the full name of this user.\n");
          }

          if (login == null || login.equals(""))
          {
            healthy = false;
            sb.append("Please enter a login name for this user.\n");
          }
          else if (mUserId==null)
          { 
              // only if they are adding a new user
              if (isDuplicateLogin(login)) 
              {
                healthy = false;
                sb.append("This login name is already in use.  Please select another.\n");
              }
          }
          // Passwords are trimmed before validation and storage, so leading or trailing spaces are
          // never part of the saved password.
          String passwordString = new String(mPasswordField.getPassword());
          String confirmString = new String(mConfirmPasswordField.getPassword());
          
          if (passwordString == null)
          {
              passwordString = "";
          }
          else
          {
              passwordString = passwordString.trim();
          }
          
          if (confirmString == null)
          {
              confirmString = "";
          }
          else
          {
              confirmString = confirmString.trim();
          }
        
          
          ArrayList fieldValues = new ArrayList();
          boolean addingNewUser = (mUserId == null);
          
          // The validator gets the login, both passwords and the same message buffer. PASSWORD is
          // added to the field values only when it accepts them, which makes it the first field
          // value.
          if (ChangePasswordDialog.isValidPassword(login, passwordString, confirmString, sb))
          {
              fieldValues.add(new FieldValue("PASSWORD", passwordString));
          }
          else
          {
              healthy = false;
          }
          
          

          // An entry with no granted permission is rejected. With an empty permission map this
          // always fails, whatever boxes are checked.
          if (permissionsList.size() == 0)
          {
            healthy = false;
            sb.append("You must give this user at least one permission.\n");
          }

          if (!healthy)
          {
            JOptionPane.showMessageDialog(UserEntryFrame.this, sb.toString(), "Incomplete entry", JOptionPane.WARNING_MESSAGE);
          }
          else
          {
              
              
              // USER_ID and DISPLAY_NAME are added only after all checks pass, so the saved field
              // set is PASSWORD, USER_ID, DISPLAY_NAME in that order.
              fieldValues.add(new FieldValue("USER_ID", login));
              fieldValues.add(new FieldValue("DISPLAY_NAME", name));
              
              IUser user = null;

              try
              {
                  ArchExecution context = ArchExecution.context();
                  // The cast assumes the domain's authenticator can manage users; a
                  // ClassCastException here falls into the catch below like any other failure.
                  IManagingAuthenticator authenticator = (IManagingAuthenticator)context.aas().getAuthenticator(mDomain);
              
            	  if (addingNewUser)
                  {
                	  user = authenticator.addUser((FieldValue[]) fieldValues
                              .toArray(new FieldValue[0]), permissionsList);
                	  Debug.pl("adding new User");
                  }
                  else
                  {
                      // For an update, the current user is first looked up with the same field
                      // values, whose USER_ID is the login, and then updated with those values and
                      // the new permission list.
                      FieldValue[] fvs = (FieldValue[]) fieldValues.toArray(new FieldValue[0]);
                      user = authenticator.getUser(fvs);                      
                      user = authenticator.updateUser(user,fvs,permissionsList);
                	  Debug.pl("Updating User");
                  }
                  // The list panel and the user picker are refreshed only after a successful add
                  // or update, so they show the changed user.
                  if (mUserPanel != null)
                  {
                      mUserPanel.refreshUsers();
                  }
                  
                  
                  UserPicker userPicker = UserPicker.getInstance();
                  if (userPicker != null)
                  {
                      userPicker.setMenu();
                  }
              

                  // The window closes only on success. On an exception the handler reports it and
                  // returns, leaving the frame open with the entered data for another try.
                  dispose();
              }
              catch (Exception ex)
              {
                  Kit.handleProgramException(ex);
                  return;
              }
              
          }
        }
      });

      // Cancel just disposes the window; nothing is written.
      mCancelButton = new JButton(Resources.get("BUTTON_CANCEL"));
      mCancelButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          dispose();
        }
      });

      buttonPanel.add(mSaveButton);
      buttonPanel.add(mCancelButton);

      /* Finish the Name panel */
        JPanel panel = new JPanel();
      JLabel nameLabel = new JLabel("Full name: ");
      JLabel loginLabel = new JLabel("Login: ");
      JLabel passwordLabel = new JLabel("New password: ");
      JLabel confirmPasswordLabel = new JLabel("Confirm new password: ");
      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
            
      panel.setLayout(gridbag);
      panel.setBorder(Kit.getStandardBorder());

      constraints.insets = new Insets(2, 1, 1, 2);

      // Labels get no horizontal weight and right-align, and fields get weight 1 and fill
      // horizontally, so extra width goes to the inputs.
      constraints.weightx = 0d;
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.anchor = GridBagConstraints.NORTHEAST;
      gridbag.setConstraints(nameLabel, constraints);
      panel.add(nameLabel);

      constraints.weightx = 1.0;
      constraints.gridx = 1;
      constraints.gridy = 0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(mNameField, constraints);
      panel.add(mNameField);

      constraints.weightx = 0d;
      constraints.gridx = 0;
      constraints.gridy = 1;
      constraints.anchor = GridBagConstraints.NORTHEAST;
      constraints.fill = GridBagConstraints.NONE;
      gridbag.setConstraints(loginLabel, constraints);
      panel.add(loginLabel);

      constraints.weightx = 1.0;
      constraints.gridx = 1;
      constraints.gridy = 1;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(mLoginField, constraints);
      panel.add(mLoginField);

      constraints.weightx = 0d;
      constraints.gridx = 0;
      constraints.gridy = 2;
      constraints.anchor = GridBagConstraints.NORTHEAST;
      constraints.fill = GridBagConstraints.NONE;
      gridbag.setConstraints(passwordLabel, constraints);
      panel.add(passwordLabel);

      constraints.weightx = 1.0;
      constraints.gridx = 1;
      constraints.gridy = 2;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(mPasswordField, constraints);
      panel.add(mPasswordField);

      constraints.weightx = 0d;
      constraints.gridx = 0;
      constraints.gridy = 3;
      constraints.anchor = GridBagConstraints.NORTHEAST;
      constraints.fill = GridBagConstraints.NONE;
      gridbag.setConstraints(confirmPasswordLabel, constraints);
      panel.add(confirmPasswordLabel);

      constraints.weightx = 1.0;
      constraints.gridx = 1;
      constraints.gridy = 3;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(mConfirmPasswordField, constraints);
      panel.add(mConfirmPasswordField);

      // The permission panel is wrapped in a scroll pane so all ten boxes and the buttons stay
      // reachable when the window is smaller than their preferred height.
      JScrollPane permissionsScrollPane = new JScrollPane(mPermissionsPanel);
      permissionsScrollPane.setBorder(BorderFactory.createTitledBorder("Permissions"));

      // Weight in both directions with BOTH fill makes the permissions area take up any extra
      // space when the window is resized.
      constraints.insets = new Insets(2, 10, 1, 2);
      constraints.weightx = 1d;
      constraints.weighty = 1d;
      constraints.gridx = 2;
      constraints.gridy = 0;
      constraints.gridheight = 6;
      constraints.anchor = GridBagConstraints.NORTHEAST;
      constraints.fill = GridBagConstraints.BOTH;
      gridbag.setConstraints(permissionsScrollPane, constraints);
      panel.add(permissionsScrollPane);

      constraints.insets = new Insets(2, 1, 1, 2);
      constraints.gridx = 0;
      constraints.gridy = 7;
      constraints.weighty = 0d;
      constraints.gridwidth = 3;
      constraints.anchor = GridBagConstraints.CENTER;
      gridbag.setConstraints(buttonPanel, constraints);
      panel.add(buttonPanel);


      /*
       * Focus moves from the name, login and password fields through the
       * permission check boxes to the save and cancel buttons, then wraps
       * around to the name field.
       */
      panel.setFocusTraversalPolicy(new FocusTraversalPolicy()
      {
        // Name is both the default and the first component, so focus starts and wraps there.
        public Component getDefaultComponent(Container pFocusCycleRoot)
        {
          return mNameField;
        }

        public Component getFirstComponent(Container pFocusCycleRoot)
        {
          return mNameField;
        }

        public Component getLastComponent(Container pFocusCycleRoot)
        {
          return mPermissionsPanel;
        }

        public Component getComponentAfter(Container pFocusCycleRoot, Component pComponent)
        {
          // In edit mode the login field is disabled, so Tab from the name goes straight to the
          // password.
          if (pComponent == mNameField)
          {
            if (mLoginField.isEnabled())
              return mLoginField;
            else
                return mPasswordField;
            
          }
          else if (pComponent == mLoginField)
          {
            return mPasswordField;
          }
          else if (pComponent == mPasswordField)
          {
              return mConfirmPasswordField;
          }
          else if (pComponent == mConfirmPasswordField)
          {
            return (Component)mCheckBoxList.get(0);
          }
          else if (pComponent instanceof JCheckBox)
          {
            // Moves to the next enabled box in list order, skipping dependent boxes disabled with
            // the dictionary box. For example, from the dictionary box (index 0) with it
            // unchecked, indexes 1 to 3 are skipped and focus lands on the navigation setup box at
            // index 4. A box not in the list gives index -1 and goes straight to Save.
            int checkBoxCount = mCheckBoxList.size();
            int cbIndex = mCheckBoxList.indexOf(pComponent);

            while (cbIndex >= 0 && ++cbIndex < checkBoxCount)
            {
              Component next = (Component)mCheckBoxList.get(cbIndex);
              if (next.isEnabled())
                return next;
            }
            return mSaveButton;
          }            
          else if (pComponent == mSaveButton)
          {
            return mCancelButton;
          }
          else if (pComponent == mCancelButton)
          {
            return mNameField;
          }
          else
          { 
            return null;
          }
        }

        public Component getComponentBefore(Container pFocusCycleRoot, Component pComponent)
        {
          // Shift-Tab from the name wraps to Cancel, matching the forward wrap from Cancel to the
          // name.
          if (pComponent == mNameField)
          {
            return mCancelButton;

          }
          else if (pComponent == mLoginField)
          {
            return mNameField;
          }
          else if (pComponent == mPasswordField)
          {
              if (mLoginField.isEnabled())
                return mLoginField;
              else
                return mNameField;
          }
          else if (pComponent == mConfirmPasswordField)
          {
              return mPasswordField;
          }
            
          else if (pComponent instanceof JCheckBox)
          {
            // Walks backward to the nearest enabled box; past the first box, or for a box not in
            // the list, focus returns to the confirm-password field.
            int cbIndex = mCheckBoxList.indexOf(pComponent);

            while (--cbIndex >= 0)
            {
              Component prev = (Component)mCheckBoxList.get(cbIndex);
              if (prev.isEnabled())
                return prev;
            }
            return mConfirmPasswordField;
          }            
          else if (pComponent == mSaveButton)
          {
            // Back from Save goes to the last box in the list without checking whether it is
            // enabled.
            int checkBoxCount = mCheckBoxList.size();
            
            if (checkBoxCount > 0)
              return (Component)mCheckBoxList.get(checkBoxCount - 1);
            else
              return mConfirmPasswordField;
          }
          else if (pComponent == mCancelButton)
          {
            return mSaveButton;
          }
          else
          { 
              return null;
          }
        }
      });

      // A container's own focus traversal policy takes effect only when it is a focus cycle root,
      // so this line makes the policy above active for the panel.
      panel.setFocusCycleRoot(true);
      if(mUserId != null)
      {
      try
      {
          // Loads the stored user by USER_ID. The cast to PermissionBasedUser, like any lookup
          // failure, lands in the catch below, which leaves the form empty but still shown.
          PermissionBasedUser user = (PermissionBasedUser)((IManagingAuthenticator)ArchExecution.context().aas().getAuthenticator(mDomain)).getUser(new FieldValue[]{new FieldValue("USER_ID",mUserId)});

          // Show the user's display name in the frame title
          setTitle("Edit user entry: " + user.getDisplayName());

          
          mNameField.setText(user.getDisplayName());
          mLoginField.setText(user.getUserId());
          // The login is the lookup key for the later update, so it is shown but locked against
          // editing.
          mLoginField.setEnabled(false);
          HashSet perms = new HashSet();

          Enumeration e = user.getPermissions().elements();
          while (e.hasMoreElements())
          {
            Permission p = (Permission) e.nextElement();
            // RenreviaPermission entries are matched by their key, and all others by toString, so
            // both can be compared with the configured permission codes.
            if (p instanceof RenreviaPermission)
              perms.add(((RenreviaPermission)p).getKey());
            else
              perms.add(p.toString());
          }
          
          boolean dmSelected = false;
          // Only configured codes are shown; a stored permission whose code is not a map key, or
          // matches no constant, has no box and is not kept on save.
          Iterator itPerm = this.mPermissionMap.keySet().iterator();
          int i1 = 0;
          while(itPerm.hasNext())
          {
              String permissionCode = (String)itPerm.next();
              boolean selected = perms.contains(permissionCode);
              
              if (permissionCode.equals(DICTIONARY_PERMISSION))
              {
                  mDmCheckBox.setSelected(selected);
                  dmSelected = selected;
              }
              else if (permissionCode.equals(TOP_LAYERS_PERMISSION))
              {
                  mTlCheckBox.setSelected(selected);
              }
              else if (permissionCode.equals(DOMAIN_GROUPS_PERMISSION))
              {
                  mDlCheckBox.setSelected(selected);
              }
              else if (permissionCode.equals(DOMAINS_PERMISSION))
              {
                  mCdCheckBox.setSelected(selected);
              }
              else if (permissionCode.equals(NAVIGATION_SETUP_PERMISSION))
              {
                  mNsCheckBox.setSelected(selected);
              }
              else if (permissionCode.equals(QUALITY_MONITOR_PERMISSION))
              {
                  mQmCheckBox.setSelected(selected);
              }
              else if (permissionCode.equals(TESTING_PERMISSION))
              {
                  mTdCheckBox.setSelected(selected);
              }
              else if (permissionCode.equals(USERS_PERMISSION))
              {
                  mUmCheckBox.setSelected(selected);
              }
              else if (permissionCode.equals(ADMIN_TOOL_PERMISSION))
              {
                  mAtCheckBox.setSelected(selected);
              }
              else if (permissionCode.equals(ADMIN_TOOL_VIEW_ONLY_PERMISSION))
              {
                  mVoCheckBox.setSelected(selected);
              }
              i1++;
          }
          
          // The dependent boxes follow the stored dictionary permission. If it is absent they are
          // also cleared, so a user stored with TOP_LAYERS_PERMISSION but without
          // DICTIONARY_PERMISSION sees that box unchecked and loses it on the next save.
          mTlCheckBox.setEnabled(dmSelected);
          mDlCheckBox.setEnabled(dmSelected);
          mCdCheckBox.setEnabled(dmSelected);
          
          if (!dmSelected)
          {
            mTlCheckBox.setSelected(false);
            mDlCheckBox.setSelected(false);
            mCdCheckBox.setSelected(false);
          }
          
        }
      catch (Exception ex)
      {
        Kit.handleProgramException(ex);
      }
      }

      getContentPane().add(panel);
      // pack sizes the window to the preferred sizes of the assembled panel before it is shown by
      // the caller.
      pack();

    }

    /**
     * Checks the login against the user panel's current list with an exact, case-sensitive
     * List.contains match on the already-trimmed value; without a panel it always answers false.
     */
    private boolean isDuplicateLogin(String pLogin)
    {
        if (mUserPanel != null)
        {
            List loginIds = mUserPanel.getLoginIDs();
            if (loginIds.contains(pLogin))
            {
                return true;
            }
        }
        return false;
    }
}
