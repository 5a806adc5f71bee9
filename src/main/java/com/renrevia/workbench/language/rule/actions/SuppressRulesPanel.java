package com.renrevia.workbench.language.rule.actions;

import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.rule.ActionFrame;
import com.renrevia.workbench.language.search.FoundItem;
import com.renrevia.workbench.language.search.Roster;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The suppress rules results panel.
 */
public class SuppressRulesPanel extends JPanel
{
  private WLabel mBlurb = new WLabel( Resources.get( "SUPPR_BLURB" ) + ":" );
  private JCheckBox mStopHere = new JCheckBox( Resources.get( "SUPPR_STOP_LOOKING_LABEL" ) );
  private JLabel mSuppressLabel = new JLabel( Resources.get( "SUPPR_IGNORE_FOLLOWING_RULES_LABEL" ) + ":" );
  private JTextArea mSuppressInstructions = new JTextArea();
  private Roster mRoster;
  /**
   * Placeholder row of five cells, matching the roster's column count; only the second cell holds
   * a component.
   */
  private Object[] mBlankRow = { null, new JLabel(), null, null, null };
  private boolean mBlankRowPresent = false;
  private ActionFrame mRuleFrame;

  /**
   * Ctor.
   *
   * @param pRuleFrame the rule frame we're in.
   */
  public SuppressRulesPanel( ActionFrame pRuleFrame )
  {

    mRuleFrame = pRuleFrame;

    Action delete_action = new AbstractAction( "", GUIKit.icon( "REMOVE_ELEMENT" ) )
    {

      @Override
       public void actionPerformed( ActionEvent e )
      {
        try
        {
          // The user check runs before the confirmation dialog, so a failed check never asks the
          // user.
          Kit.assureUser();

          // expects confirm
          if ( LEKSKit.confirmed( mRuleFrame, Resources.get( "RULE_DELETE_ACTION_TAB_MSG", new String[]{getName()} ),
                                  Resources.get( "CONFIRM_DELETE_TITLE" ), GUIKit.icon( "DELETE_BIG" ) ) )
          {
            mRuleFrame.removeActionTab( SuppressRulesPanel.this );
          }
        }
        catch ( Exception ex )
        {
          Kit.handleProgramException( ex );
        }
      }
    };

    JButton delete_button = new JButton( delete_action );
    delete_button.setToolTipText( Resources.get( "RULE_TOOLTIP_DELETE_SUPPRESS_RULES" ) );
    delete_button.setBorder( null );

    mSuppressInstructions.setText( Resources.get( "SUPPR_ADD_REMOVE_INSTRUCTIONS_MSG" ) );

    // uneditable
    mSuppressInstructions.setEditable( false );
    mSuppressInstructions.setOpaque( false );
    mSuppressInstructions.setFont( Kit.PLAIN_FONT_11 );
    mSuppressInstructions.setForeground( Color.blue.darker() );
    mSuppressInstructions.setLineWrap( true );
    mSuppressInstructions.setWrapStyleWord( true );

    mRoster = new Roster( Resources.get( "SUPPR_SUPPRESS_RULES_ROSTER_TITLE" ), new ArrayList(), 1, null,
                          "", pRuleFrame, null );

    showBlankRow( true );

    // now do layout
    GridBagConstraints constraints = new GridBagConstraints();
    GridBagLayout gridBag = new GridBagLayout();

    setLayout( gridBag );

    // row 1

    constraints.insets = new Insets( 5, 5, 0, 5 );
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;

    gridBag.setConstraints( mBlurb, constraints );
    add( mBlurb );

    constraints.insets = new Insets( 0, 0, 10, 0 );
    constraints.anchor = GridBagConstraints.NORTHEAST;
    // Moves the delete button to column 1 on the same row as the blurb.
    constraints.gridx++;

    gridBag.setConstraints( delete_button, constraints );
    add( delete_button );

    // row 2

    constraints.gridwidth = 2;
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.anchor = GridBagConstraints.NORTHWEST;

    gridBag.setConstraints( mStopHere, constraints );
    add( mStopHere );

    // row 3

    constraints.gridy++;

    gridBag.setConstraints( mSuppressLabel, constraints );
    add( mSuppressLabel );

    // row 4

    constraints.gridy++;
    constraints.fill = GridBagConstraints.BOTH;

    gridBag.setConstraints( mSuppressInstructions, constraints );
    add( mSuppressInstructions );

    // row 5

    constraints.insets = new Insets( 0, 5, 5, 5 );
    // Only the roster row takes extra vertical space, so rows 1 to 4 keep their preferred heights.
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridy++;

    gridBag.setConstraints( mRoster, constraints );
    add( mRoster );

    // Width is the shared frame width plus 30 pixels; the height is fixed at 220.
    setSize( ( int ) LEKSKit.FRAME_SIZE.getWidth() + 30, 220 );
  }

  /**
   * Return the rule frame we're in.
   *
   * @return the rule frame we're in.
   */
  public ActionFrame getActionFrame()
  {
    return mRuleFrame;
  }

  /**
   * Return the roster we're using.
   *
   * @return the roster we're using.
   */
  public Roster getRoster()
  {
    return mRoster;
  }


  /**
   * Return the stop here checkbox setting.
   *
   * @return the stop here checkbox setting.
   */
  public boolean getStopHere()
  {
    return mStopHere.isSelected();
  }

  /**
   * Set the stop here checkbox.
   *
   * @param b the setting.
   */
  public void setStopHere( boolean b )
  {
    mStopHere.setSelected( b );
  }

  /**
   * Return a set of all of the IDs suppressed in the Roster.
   *
   * @return a set of all of the IDs suppressed in the Roster.
   */
  public Set getSuppressedIDs()
  {
    HashSet suppressed_ids = new HashSet();
    List roster_list = mRoster.getItemList();

    if ( roster_list != null )
    {
      for ( Iterator i = roster_list.iterator(); i.hasNext(); )
      {
        FoundItem item = ( FoundItem ) i.next();
        // Every roster item is assumed to wrap a DomainDataObject; any other data object fails
        // this cast.
        final DomainDataObject obj = ( DomainDataObject ) item.getDataObject();

        // Collecting into a set drops duplicate UUIDs when the same rule appears in the roster
        // more than once.
        suppressed_ids.add( obj.getUuid() );
      }
    }

    return suppressed_ids;
  }

  /**
   * Set all of the IDs in the Roster.
   *
   * @param pIds the IDs.
   * @exception Exception thrown on error.
   */
  public void setSuppressedIDs( Set pIds ) throws Exception
  {
    // A null set leaves the roster unchanged; existing items are never cleared, so repeated calls
    // accumulate.
    if ( pIds != null )
    {
      for ( Iterator i = pIds.iterator(); i.hasNext(); )
      {
        // get Rule from DB
        String rule_id = ( String ) i.next();
        // Each ID costs one lookup against the domain data service; IDs with no matching rule are
        // skipped silently.
        ActionRule rule = ( ActionRule ) Execution.context().domainDataService().get( "RULE", rule_id );

        if ( rule != null )
        {
          // create Found Item
          FoundItem founditem = new FoundItem( rule );

          // and, of course, add item to roster
          mRoster.addItem( founditem );
        }
      }
    }
  }

  /**
   * Show the blank row.
   *
   * @param pShow true to show it...false otherwise.
   */
  public void showBlankRow( boolean pShow )
  {
    // The grid is hidden while the placeholder row is shown so the empty table does not display
    // cell lines.
    mRoster.getTable().setShowGrid( !pShow ); // hide the grid while the blank row is shown

    if ( pShow )
    {
      // The blank row is appended at the end of the model, yet removal always takes index 0; the
      // two only match while the blank row is the single or first row.
      mRoster.getModel().addRow( mBlankRow );
      mBlankRowPresent = true;
    }
    else if ( mBlankRowPresent )
    {
      // Removes whatever row is at index 0; callers must hide the blank row before items are added
      // ahead of it.
      mRoster.getModel().removeRow( 0 ); // remove blank row at index 0
      mBlankRowPresent = false;
    }
  }

  /**
   * Return the name of the action frame tab which displays this panel.
   *
   * @return the name of the action frame tab which displays this panel.
   */
  public String getName()
  {
    return Resources.get( "RULE_SUPPRESS_RULES_TAB_LABEL" );
  }
}
