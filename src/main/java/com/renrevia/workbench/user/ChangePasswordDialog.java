/*
 * Shows a modal dialog where a user enters a new password and confirms it, checks the pair
 * locally, and sends it to the managing authenticator for a domain. The constructor builds the
 * layout. When a user ID is given, it also looks up the PermissionBasedUser, adds USER_ID and
 * DISPLAY_NAME to mFieldValues, and keeps the user's permission list. The Change Password handler
 * then appends PASSWORD and passes the field values, the user and the permissions to updateUser.
 * After that it commits through the internal user service if the service knows the ID, and
 * disposes the dialog. Validation failures are collected in a StringBuffer and shown in a warning
 * box.
 */
package com.renrevia.workbench.user;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.IUser;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.security.impl.IManagingAuthenticator;
import com.renrevia.infra.security.impl.PermissionBasedUser;
import com.renrevia.userdata.user.InternalUser;
import com.renrevia.userdata.user.InternalUserService;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

/**
 * Dialog for entering a new password for a user.
 */
public class ChangePasswordDialog extends JDialog {
    /**
     * Login of the user being edited; it is also the login for the equality check, the lookup key
     * and part of the commit message.
     */
    private String mUserID;
    private String mDomain;

    /**
     * Builds the dialog with no blurb, centers it and shows it modally. Since setVisible on a
     * modal dialog blocks until the dialog closes, requestFocus runs only after that.
     */
    public static void createDialog(String pUserId, String pDomain)
            throws Exception {
        ChangePasswordDialog dialog = new ChangePasswordDialog(pUserId, pDomain,
                null);
        Kit.center(dialog);
        dialog.setModal(true);
        dialog.setVisible(true);
        dialog.requestFocus();
    }

    /**
     * pPassword cannot be null.
     * pConfirmPassword cannot be null.
     * pLogin cannot be null.
     */
    protected static boolean isValidPassword(String pLogin, String pPassword,
            String pConfirmPassword, StringBuffer pMB) {
        // Checks run in order and stop at the first failure, so at most one message is appended:
        // length under 8, then a missing digit or letter, then a mismatch with the confirmation,
        // then equality with the login. For example "abc" fails on length alone, while "abcdefgh"
        // passes the length test but fails the digit-and-letter test.
        boolean isValid = true;

        int passwordLength = pPassword.length();
        pConfirmPassword.length();

        //Password verification
        if (passwordLength < 8) {
            isValid = false;
            pMB.append(
                    "Please enter a password of at least 8 characters.\n");
        } else if (passwordLength > 0) {
            // The password needs at least one character for which Character.isDigit is true and
            // one for which Character.isLetter is true, so "12345678" fails and "pass1234" passes;
            // the mismatch and login checks are reached only after this.
            if (passwordHasADigit(pPassword) && passwordHasALetter(pPassword)) {
                // Comparison is exact and case-sensitive on the strings as given, which the Save
                // handler has already trimmed.
                if (!pPassword.equals(pConfirmPassword)) {
                    isValid = false;
                    pMB.append(
                            "The entry in the Password field does not match the one in the Confirm Password field.\n");
                } else if (pPassword.equals(pLogin)) {
                    // Only an exact, case-sensitive match with the login is rejected, so
                    // "Admin123" is accepted for the login "admin123".
                    isValid = false;

                    //password is the same as login
                    pMB.append(
                            "The entry in the Password field cannot be the same as the entry in the Login field.\n");
                }
            } else {
                //password did not have at least 1 digit and 1 letter.
                isValid = false;
                pMB.append(
                        "The entry in the Password field doesn't contain at least 1 digit and 1 letter.\n");
            }
        }

        // pMB is only appended to, never cleared, so a caller passing a fresh buffer sees just
        // this call's message.
        return isValid;
    }

    /**
     * pPassword should have no leading/trailing blank chars.
     */
    private static boolean passwordHasADigit(String pPassword) {
        // Scans left to right and stops at the first digit; a null or empty password yields false.
        // Character.isDigit also accepts non-ASCII Unicode digits.
        boolean hasADigit = false;

        if (pPassword != null) {
            int length = pPassword.length();

            for (int i = 0; i < length; i++) {

                if (Character.isDigit(pPassword.charAt(i))) {
                    hasADigit = true;

                    break;
                }
            }
        }

        return hasADigit;
    }

    /**
     * pPassword should have no leading/trailing blank chars.
     */
    private static boolean passwordHasALetter(String pPassword) {
        // Same scan as passwordHasADigit but with Character.isLetter, which accepts letters from
        // any script, so an accented or non-Latin letter counts.
        boolean hasALetter = false;

        if (pPassword != null) {
            int length = pPassword.length();

            for (int i = 0; i < length; i++) {

                if (Character.isLetter(pPassword.charAt(i))) {
                    hasALetter = true;

                    break;
                }
            }
        }

        return hasALetter;
    }

    // instance fields
    private JPasswordField mPasswordField = new JPasswordField();
    private JPasswordField mConfirmPasswordField = new JPasswordField();
    private JButton mSaveButton;
    private JButton mCancelButton;
    /**
     * Replaced in the constructor by the looked-up user's permission list and passed as is to
     * updateUser together with the field values.
     */
    private List mPermissionsList = new ArrayList();
    /**
     * Field values handed to updateUser: USER_ID and DISPLAY_NAME from the constructor, then a
     * PASSWORD entry appended on each Save click that passes validation.
     */
    private List mFieldValues = new ArrayList();
    /**
     * Filled lazily by getAuthenticator, which only the constructor calls, and only when a user ID
     * is given.
     */
    private IManagingAuthenticator mAuthenticator = null;
    private PermissionBasedUser mUser = null;
    /**
     * Result of updateUser; stays null until a save succeeds, and getUpdatedUser returns it to
     * callers.
     */
    private IUser mUpdatedUser = null;

    /**
     * A non-empty pMessage is shown as a wrapped, read-only blurb above the fields; null or empty
     * leaves it out. A failed user lookup is passed to Kit.handleProgramException and construction
     * continues with mUser left null.
     */
    public ChangePasswordDialog(String pUserId, String pDomain,
            String pMessage) {
        mUserID = pUserId;
        mDomain = pDomain;

        mPasswordField.setColumns(20);
        mConfirmPasswordField.setColumns(20);

        mPasswordField.enableInputMethods(true);
        mConfirmPasswordField.enableInputMethods(true);

        // blurb
        JTextArea blurb = null;

        if ((pMessage != null) && (pMessage.length() > 0)) {
            blurb = new JTextArea(pMessage);
            blurb.setOpaque(false);
            blurb.setLineWrap(true);
            blurb.setWrapStyleWord(true);
            blurb.setFont(Kit.PLAIN_FONT_11);
            blurb.setEditable(false);
            blurb.setForeground(Color.blue.darker());
        }

        // buttons
        JPanel buttonPanel = new JPanel();
        mSaveButton = new JButton("Change Password");

        mSaveButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // A new buffer on each click, so warnings from earlier attempts are not shown
                    // again.
                    StringBuffer sb = new StringBuffer();
                    boolean healthy = true;

                    String passwordString = new String(mPasswordField
                            .getPassword());
                    String confirmString = new String(mConfirmPasswordField
                            .getPassword());

                    if (passwordString == null) {
                        passwordString = "";
                    } else {
                        // Leading and trailing blanks are stripped before validation, so "
                        // pass1234 " is checked and saved as "pass1234".
                        passwordString = passwordString.trim();
                    }

                    if (confirmString == null) {
                        confirmString = "";
                    } else {
                        confirmString = confirmString.trim();
                    }

                    // mUserID serves as the login that the password must not equal.
                    if (isValidPassword(mUserID, passwordString,
                                confirmString, sb)) {
                        mFieldValues.add(new FieldValue("PASSWORD",
                                passwordString));
                    } else {
                        healthy = false;
                    }

                    if (!healthy) {
                        JOptionPane.showMessageDialog(ChangePasswordDialog.this,
                            sb.toString(), "Invalid Password",
                            JOptionPane.WARNING_MESSAGE);
                    } else {
                        try {
                            // The list is raw, so this cast depends on every element being a
                            // FieldValue, which holds for every add in this class.
                            FieldValue[] fvs = (FieldValue[]) mFieldValues
                                .toArray(new FieldValue[0]);
                            // mUser and mPermissionsList come from the constructor lookup. Any
                            // exception here or in the commit goes to Kit.handleProgramException
                            // and leaves the dialog open.
                            mUpdatedUser = mAuthenticator.updateUser(mUser,
                                    fvs, mPermissionsList);

                            //Commit
                            InternalUserService ius = ArchExecution.context()
                                                                   .internalUserService();
                            InternalUser newUser = ius.getUser(mUserID);

                            // The version-control commit runs only when the internal user service
                            // has a user with this ID; otherwise only the authenticator update is
                            // made.
                            if (newUser != null) {
                                ius.vcCommit("Changed password for " +
                                    mUserID);
                            }

                            // Reached only when the update and commit finished without an
                            // exception.
                            dispose();
                        } catch (Exception ex) {
                            Kit.handleProgramException(ex);
                        }
                    }
                }
            });

        // Cancel disposes without any update, so getUpdatedUser stays null.
        mCancelButton = new JButton(Resources.get("BUTTON_CANCEL"));
        mCancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            });

        buttonPanel.add(mSaveButton);
        buttonPanel.add(mCancelButton);

        //Build it
        JPanel panel = new JPanel();
        JLabel passwordLabel = new JLabel("New password: ");
        JLabel confirmPasswordLabel = new JLabel("Confirm new password: ");

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        panel.setLayout(gridbag);
        panel.setBorder(Kit.getStandardBorder());
        constraints.insets = new Insets(2, 1, 1, 2);
        // gridy starts at -1 so the first increment puts the blurb in row 0, or the password row
        // when there is no blurb.
        constraints.gridy = -1;

        //   blurb
        if (blurb != null) {
            // The blurb spans both columns and takes extra width so its text wraps to the dialog's
            // width.
            constraints.weightx = 1.0;
            constraints.gridwidth = 2;
            constraints.gridx = 0;
            constraints.gridy++;

            constraints.anchor = GridBagConstraints.NORTH;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            gridbag.setConstraints(blurb, constraints);
            panel.add(blurb);
        }

        // pass, conf pass
        constraints.weightx = 0.0;
        // Labels sit in column 0 without stretching and anchored to the right edge, next to the
        // fields, which take all extra width in column 1.
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy++;

        constraints.anchor = GridBagConstraints.NORTHEAST;
        constraints.fill = GridBagConstraints.NONE;
        gridbag.setConstraints(passwordLabel, constraints);
        panel.add(passwordLabel);

        constraints.weightx = 1.0;
        constraints.gridx = 1;

        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(mPasswordField, constraints);
        panel.add(mPasswordField);

        constraints.weightx = 0.0;
        constraints.gridx = 0;
        constraints.gridy++;

        constraints.anchor = GridBagConstraints.NORTHEAST;
        constraints.fill = GridBagConstraints.NONE;
        gridbag.setConstraints(confirmPasswordLabel, constraints);
        panel.add(confirmPasswordLabel);

        constraints.weightx = 1.0;
        constraints.gridx = 1;

        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(mConfirmPasswordField, constraints);
        panel.add(mConfirmPasswordField);

        // buttons
        constraints.insets = new Insets(2, 1, 1, 2);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weighty = 0.0;
        // The button row spans the columns above it. fill is still HORIZONTAL from the last field,
        // so the button panel stretches, and its default FlowLayout centers the buttons.
        constraints.gridwidth = 3;
        constraints.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(buttonPanel, constraints);
        panel.add(buttonPanel);

        //  policy
        panel.setFocusTraversalPolicy(new FocusTraversalPolicy() {
                // Tab order is a fixed cycle: password, confirm, Change Password, Cancel, and back
                // to password.
                public Component getDefaultComponent(Container pFocusCycleRoot) {
                    return mPasswordField;
                }

                public Component getFirstComponent(Container pFocusCycleRoot) {
                    return mPasswordField;
                }

                public Component getLastComponent(Container pFocusCycleRoot) {
                    return mCancelButton;
                }

                public Component getComponentAfter(Container pFocusCycleRoot,
                    Component pComponent) {
                    if (pComponent == mPasswordField) {
                        return mConfirmPasswordField;
                    } else if (pComponent == mConfirmPasswordField) {
                        return mSaveButton;
                    } else if (pComponent == mSaveButton) {
                        return mCancelButton;
                    } else if (pComponent == mCancelButton) {
                        return mPasswordField;
                    }

                    // Any component outside the four known ones gets no successor.
                    return null;
                }

                public Component getComponentBefore(Container pFocusCycleRoot,
                    Component pComponent) {
                    if (pComponent == mPasswordField) {
                        return mCancelButton;
                    } else if (pComponent == mConfirmPasswordField) {
                        return mPasswordField;
                    } else if (pComponent == mSaveButton) {
                        return mConfirmPasswordField;
                    } else if (pComponent == mCancelButton) {
                        return mSaveButton;
                    }

                    return null;
                }
            });
        // Only a focus cycle root uses its own traversal policy, so this line is what makes the
        // custom order above take effect.
        panel.setFocusCycleRoot(true);

        // for edit mode retrieve user's data
        if (mUserID != null) {
            try {
                // Looks the user up by USER_ID in the authenticator for mDomain; the cast expects
                // that authenticator to return a PermissionBasedUser.
                mUser = (PermissionBasedUser) getAuthenticator().getUser(new FieldValue[] {
                            new FieldValue("USER_ID", mUserID)
                        });
                setTitle("Change Password for " + mUserID);
                // USER_ID and DISPLAY_NAME are queued here so the later updateUser call receives
                // them alongside the new password.
                mFieldValues.add(new FieldValue("USER_ID", mUserID));
                mFieldValues.add(new FieldValue("DISPLAY_NAME",
                        mUser.getDisplayName()));
                mPermissionsList = mUser.getPermissionsList();
            } catch (Exception ex) {
                Kit.handleProgramException(ex);
            }
        }

        getContentPane().add(panel);
        // pack sizes the dialog before createDialog centers it.
        pack();
    }

    public IUser getUpdatedUser() {
        return mUpdatedUser;
    }

    private IManagingAuthenticator getAuthenticator(){

        // Looked up once per dialog for mDomain and cast to IManagingAuthenticator, the type that
        // provides updateUser.
        if (mAuthenticator == null){

            mAuthenticator =
                        (IManagingAuthenticator) ArchExecution.context().aas().getAuthenticator(mDomain);
        }

        return mAuthenticator;

    }
}
