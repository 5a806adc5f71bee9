package com.renrevia.workbench.user;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.security.impl.IManagingAuthenticator;
import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;
import com.renrevia.userdata.user.InternalUser;
import com.renrevia.userdata.user.InternalUserService;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ButtonCellEditor;
import com.renrevia.workbench.gui.ButtonCellRenderer;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.search.UserPicker;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** Panel to show the list of workbench users 
 * and provide a way to add a new one.
 */

public class UserPanel extends JPanel { 

  /**
   * Column indexes into each row array; the order must match sUserColumnNames and the rows built
   * in refreshUsers and createUserPanel.
   */
  static final int ICON_COLUMN = 0;
  static final int FULL_NAME_COLUMN = 1;
  static final int LOGIN_COLUMN = 2;
  static final int DELETE_COLUMN = 3;

  /**
   * Logins that getActionsForLogin exempts from deletion; comparison is exact and case sensitive.
   */
  static final String ADMINISTRATOR = "Administrator";
  static final String LANGUAGE_USER = "Language";
  static final String IM_SYNCH_USER = "IM_SYNCH";
  static final String DELETE_LABEL = "Delete";

  /**
   * The icon column gets a "." header; the other three headers come from Resources at class load.
   */
  final static String[] sUserColumnNames = {".",
                                            Resources.get("USERS_COLUMN_FULL_NAME"),
                                            Resources.get("USERS_COLUMN_LOGIN"),
                                           Resources.get("USERS_COLUMN_DELETE")};

  /**
   * Logins in model order, so a model row index maps to its login. Replaced as a whole on each
   * refresh.
   */
  ArrayList mUserIdList = new ArrayList();
  JPanel mUserPanel = new JPanel();

  UserTableModel mUserModel;
  TableSorter mUserSorter;
  JTable mUserTable;
  String mDomain;

  //****************************************************************
  //* ctor

  /** Create the panel to contain the user table and buttons. */

  public UserPanel(String pDomain) throws Exception {
      
    mDomain = pDomain;
    createUserPanel();
    add(mUserPanel);

  }  // ctor

  //*************************************************************
  //* setColumnSizes  */

  /** Set the min and max size for user table columns. */

  private void setColumnSizes() {

    // One shared editor and renderer serve every cell of the delete column.
    ButtonCellEditor buttonCellEditor = new ButtonCellEditor();
    ButtonCellRenderer buttonCellRenderer = new ButtonCellRenderer();

    // Rerun after each setDataVector, because resetting the column identifiers rebuilds the
    // columns and drops widths, editors and renderers.
    TableColumnModel columnModel = mUserTable.getColumnModel();
    TableColumn column = null;
    int columnCount = columnModel.getColumnCount();

    for (int i=0; i<columnCount; i++) {
      column = columnModel.getColumn(i);
      if (i == ICON_COLUMN) {
          column.setMaxWidth(20);  // compress icon
      } else if (i == DELETE_COLUMN) {
          column.setMinWidth(50);
          column.setMaxWidth(50);  // compress delete column
          column.setCellEditor(buttonCellEditor);
          column.setCellRenderer(buttonCellRenderer);
      }
    }
    
  }  // setColumnSizes

  //***********************************************************
  //* refreshUsers

  /** Reread the list of users (refresh), and update the display table. */

  public void refreshUsers() {

    // Does nothing until createUserPanel has built the model.
    if (mUserModel != null) {
      try {
        // Each entry is {login, full name}; the cast fails if the domain's authenticator is not an
        // IManagingAuthenticator.
        String[][] users = ((IManagingAuthenticator)ArchExecution.context().aas().getAuthenticator(mDomain)).listUserNames();

        Object[][] userData = new Object[users.length][sUserColumnNames.length];
        ImageIcon user_icon = GUIKit.icon("EDIT_USERS_SMALL");
        // A fresh list rather than a cleared one, so any list handed out earlier is not changed
        // under its holder.
        mUserIdList = new ArrayList();

        for (int i=0; i<users.length; i++) {

          String user_login = users[i][0];
          String user_name = users[i][1];
          String actions = getActionsForLogin(user_login);
          userData[i] = new Object[] {user_icon, user_name, user_login, actions};
          mUserIdList.add(user_login);
        }

        // Fires a structure change, after which the column setup must be redone.
        mUserModel.setDataVector(userData, sUserColumnNames);
        setColumnSizes();
        
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      }
    }
    
  }  // refreshUsers

  //***********************************************************
  //* createUserPanel

  /** Create the panel to contain the user table and buttons. */

  private void createUserPanel() throws Exception {

      mUserPanel.setBorder(Kit.getStandardBorder());

    // buttons

    JPanel button_panel = new JPanel();
    JButton add_user_button = new JButton(Resources.get("USERS_ADD_NEW_USER"));
      
    add_user_button.addActionListener(new ActionListener() {  // action listener for add user button
      public void actionPerformed(ActionEvent e) {
       try {
          // A null login opens the entry frame for a new user; this panel is passed so the frame
          // can refresh it.
          UserEntryFrame.createFrame(null, mDomain, UserPanel.this);
       } catch (Exception ex) {
         Kit.handleProgramException(ex);
       }
      }
    });
    
    button_panel.add(add_user_button);

    // table of users
    String[][] users = ((IManagingAuthenticator)ArchExecution.context().aas().getAuthenticator(mDomain)).listUserNames();
    Object[][] userData = new Object[users.length][sUserColumnNames.length];
    ImageIcon userIcon = GUIKit.icon("EDIT_USERS_SMALL");
    for (int i=0; i < users.length; i++) {
      String user_login = users[i][0];
      String user_name = users[i][1];
        String actions = getActionsForLogin(user_login);
	
      userData[i] = new Object[] {userIcon, user_name, user_login, actions};
        mUserIdList.add(user_login);
      
    }  // for (int i=0; i<users.length; i++)

    mUserModel = new UserTableModel(userData, sUserColumnNames);
    mUserSorter = new TableSorter(mUserModel);
      
    // Only the delete column is editable, so edits there serve as the delete trigger.
    mUserTable = new JTable(mUserSorter) {

      public boolean isCellEditable(int pRow, int pCol) {
        return (pCol == DELETE_COLUMN);
      }

    };  // mUserTable = new JTable(...

    // Header clicks sort the view; view rows then differ from model rows and must go through
    // getModelIndex.
    mUserSorter.addMouseListenerToHeaderInTable(mUserTable);
    
    setColumnSizes();

    JScrollPane user_scrollpane = new JScrollPane(mUserTable);

    mUserTable.addMouseListener(new MouseListener() {  // action listener for user table

	public void mouseClicked(MouseEvent pMouseEvent) {

	  try {

	    // Double click opens the selected user for editing; a click with nothing selected is
	    // ignored.
	    if ((pMouseEvent.getClickCount() == 2) && 
		(mUserTable.getSelectedRow() != -1)) {
	      int user_row_index = mUserTable.getSelectedRow();
	      // Converts the sorted view row to the model row that indexes mUserIdList.
	      int modelIndex = mUserSorter.getModelIndex(user_row_index);
	      if (modelIndex != -1) {
		// Only valid while mUserIdList is kept in the same order as the model rows.
		String sel_id = (String)mUserIdList.get(modelIndex);
		UserEntryFrame.createFrame(sel_id, mDomain, UserPanel.this);
	      }

	    }  // if double-clicked

	  }catch (Exception ex) {
	      Kit.handleProgramException(ex);
	  }
	}

	public void mouseReleased(MouseEvent pEvent) {}
      
	public void mousePressed(MouseEvent pEvent) {}

	public void mouseEntered(MouseEvent pEvent)  {}

	public void mouseExited(MouseEvent pEvent) {}

	} );  // mUserTable.addMouseListener(new MouseListener() {...

    mUserTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Any change event in the delete column is taken as a delete request for that row.
    mUserSorter.addTableModelListener(new TableModelListener() {

	/** table listener for deleting one row */
	public void tableChanged(TableModelEvent pEvent) {

	  int column = pEvent.getColumn();
	  int row = pEvent.getFirstRow();

	  if (row >= 0) {

	    if (column == DELETE_COLUMN) {
	      // The result of this call is discarded, so the event row itself indexes mUserIdList.
	      mUserSorter.getModelIndex(row);
	      String user_login = (String)mUserIdList.get(row);

	      // Protected users carry an empty label, so a change event on their row does not reach
	      // deleteUser.
	      if (user_login != null && DELETE_LABEL.equals(getActionsForLogin(user_login))) {
		try {
		  deleteUser(user_login);
		} catch (Exception ex) {
            Kit.handleProgramException(ex);
		}
	      }  // if (user_login != null)
	    }  // if column == DELETE_COLUMN
	  }  // row >= 0
	}

      });

    //******************************************************************

    // layout

    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();

    mUserPanel.setLayout(gridbag);

    // add button panel
    c.gridx = 0;
    c.gridy = 0;
    c.anchor = GridBagConstraints.NORTH;
    c.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(button_panel, c);
    mUserPanel.add(button_panel);

    // add user list
    c.gridy = 1;
    c.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(user_scrollpane, c);
    mUserPanel.add(user_scrollpane);
    
  }  // createUserPanel

  //***********************************************************
  //* getActionsForLogin

  /** Return a delete button for the user. 
   * The administrator, language and IM synch users can't be deleted. */

  private String getActionsForLogin(String pLogin) {

    if (pLogin.equals(ADMINISTRATOR) ||
	pLogin.equals(LANGUAGE_USER) ||
	pLogin.equals(IM_SYNCH_USER)) {
      return "";
    } else {
      return DELETE_LABEL;
    }

  }  // getActionsForLogin

  //***********************************************************
  //* getLoginIDs

  /** Get the list of current user IDs. */

  protected List getLoginIDs() {
    // Hands out a shallow copy, so callers cannot alter the panel's list.
    return (List)mUserIdList.clone();
  }  

  //***********************************************************
  //* deleteUser

  /** Delete this user, if no resources depend upon it. */

  private synchronized void deleteUser(String pUserLogin) throws Exception {

    DomainDataService dds = Execution.context().domainDataService();
    DomainDataService odds = Execution.context().ontologyDomainDataService();
    // One author filter serves both the domain data service and the ontology service.
    FindExpression expr = FindFactory.atom(DomainAttributes.AUTHOR, Operator.EQUALS, pUserLogin);
    StringBuffer msgBuf = new StringBuffer();
    countIterObjects("rules", dds.find("RULE", expr), msgBuf);
    countIterObjects("aliasLists", dds.find("ALIAS_LIST", expr), msgBuf);
    countIterObjects("intents", dds.find("RULE/INTENT", expr), msgBuf);
    countIterObjects("responses", dds.find("RULE/ANSWER", expr), msgBuf);
    countIterObjects("templates", dds.find("TEMPLATE", expr), msgBuf);
    countIterObjects("hierarchies", dds.find("HIERARCHY", expr), msgBuf);
    // include countings for taxonomy, too
    countIterObjects("concepts", odds.find("CONCEPT", expr), msgBuf);
    countIterObjects("synsets", odds.find("SYNSET", expr), msgBuf);
    countIterObjects("clusters", odds.find("CLUSTER", expr), msgBuf);
    String userObjects = msgBuf.toString();

    // A non-empty message means at least one dependent object was found.
    if (userObjects.length() > 0) {

      JOptionPane.showMessageDialog(UserFrame.getInstance(),
				    Resources.get("CANT_DELETE_USER_MSG",
						  new String[] { pUserLogin, userObjects }),
				    Resources.get("CANT_DELETE_USER_TITLE"),
				    JOptionPane.WARNING_MESSAGE);  // can't delete user
    } else if (pUserLogin.equals(Kit.getUser().getLoginId())) {
      JOptionPane.showMessageDialog(UserFrame.getInstance(),
				    Resources.get("CANT_DELETE_CURRENT_USER_MSG",
						  new String[] { pUserLogin }),
				    Resources.get("CANT_DELETE_USER_TITLE"),
				    JOptionPane.WARNING_MESSAGE);  // can't delete user
    } else {
      try {
          InternalUserService userService = Execution.context().internalUserService();
          InternalUser userToDelete = userService.getUser(pUserLogin);
          // A login that no longer resolves is skipped, but the table is still refreshed.
          if (userToDelete != null)
             userToDelete.remove();
          refreshUsers();
          UserPicker userPicker = UserPicker.getInstance();
          if (userPicker != null)
              userPicker.setMenu();
      } catch (Exception ex) {
          Kit.handleProgramException(ex);
      }
    }

  }  // deleteUser

  //***************************************************************
  //* countIterObjects

  /** Count the number of objects in a finder.  If positive, the user can't be deleted.
   * Add the new results to the growing message. */

  private void countIterObjects(String pObjName, Iterator pIter, StringBuffer pMsgBuf) {

    if (pIter != null) {

      if (pIter.hasNext()) {
	int count = 0;
	while (pIter.hasNext()) {
	  pIter.next();
	  count++;
	}

	if (pMsgBuf.length() > 0) {
	  pMsgBuf.append(", ");
	}
	pMsgBuf.append(pObjName + "(" + count + ") ");
      }  // if iter has next

    }  // iterator not null

  }  // countIterObjects

  //***************************************************************
  //* UserTableModel

  /** Inner subclass to set the columnClass for icon. */

  class UserTableModel extends DefaultTableModel { 

    public UserTableModel(Object[][] pData, Object[] pColumnNames) {
      super(pData, pColumnNames);
    }

    /** Use the class of the value in the first row as the column class,
     * or String if there is none. */

    public Class getColumnClass(int pColumn) {

      if (getValueAt(0, pColumn) == null) {  // table not defined yet, bail out
	return String.class;
      } else {
	return getValueAt(0, pColumn).getClass();
      }
    }

  }  // class UserTableModel 

}  // class UserPanel
