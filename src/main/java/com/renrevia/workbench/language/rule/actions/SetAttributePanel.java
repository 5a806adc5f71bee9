package com.renrevia.workbench.language.rule.actions;

import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.PreferenceAnswerSource;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.rule.ActionFrame;
import com.renrevia.workbench.language.rule.conditions.Criterion;
import com.renrevia.workbench.language.rule.conditions.bus.BForm;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The "set attribute" action panel.
 */
public class SetAttributePanel extends JPanel
{
  private ActionFrame mRuleFrame;

  /** The business object form used to create and save the set attribute action. */
  private BForm mBusConditionForm;
  /** The preference name attached to the set attribute action. */
  private String mPreferenceName;

  /**
   * Ctor.
   *
   * @param pRuleFrame the rule frame.
   */
  public SetAttributePanel( ActionFrame pRuleFrame )
  {
    mRuleFrame = pRuleFrame;

    Action delete_action = new AbstractAction( "", GUIKit.icon( "REMOVE_ELEMENT" ) )
    {
      @Override
       public void actionPerformed( ActionEvent e )
      {
        // expects confirm
        if ( LEKSKit.confirmed( mRuleFrame, Resources.get( "RULE_DELETE_ACTION_TAB_MSG", new String[]{getName()} ),
                                Resources.get( "CONFIRM_DELETE_TITLE" ), GUIKit.icon( "DELETE_BIG" ) ) )
        {
          // The action is removed before the remaining actions are readjusted, so adjustActions
          // sees the list without this panel.
          mRuleFrame.removeAction( SetAttributePanel.this );
          mRuleFrame.adjustActions();
        }
      }
    };

    JButton delete_button = new JButton( delete_action );
    delete_button.setToolTipText( Resources.get( "RULE_TOOLTIP_DELETE_SET_ATTRIBUTE" ) );
    delete_button.setBorder( null );

    try
    {
      // A failure here is reported but not rethrown, so the panel is still built and later methods
      // must cope with a null form.
      mBusConditionForm = new BForm( true );

      // Rename the action tab whenever the selected criterion changes.
      mBusConditionForm.addCriterionActionListener( new ActionListener()
      {
        public void actionPerformed( ActionEvent e )
        {
          try
          {
            // The tab is renamed only after the user check passes; a failure is reported and
            // leaves the old tab name in place.
            Kit.assureUser();
            mRuleFrame.renameActionTab( SetAttributePanel.this, getName() );
          }
          catch ( Exception ex )
          {
            Kit.handleProgramException( ex );
          }
        }
      } );
    }
    catch ( Exception ex )
    {
      Kit.handleProgramException( ex );
    }

    GridBagConstraints constraints = new GridBagConstraints();
    GridBagLayout gridBag = new GridBagLayout();

    setLayout( gridBag );

    constraints.anchor = GridBagConstraints.NORTH;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.insets = new Insets( 10, 10, 10, 10 );

    gridBag.setConstraints( mBusConditionForm, constraints );
    add( mBusConditionForm );

    constraints.insets = new Insets( 0, 0, 10, 0 );
    constraints.anchor = GridBagConstraints.NORTHEAST;
    // The delete button sits in column 1, to the right of the form in column 0.
    constraints.gridx = 1;

    gridBag.setConstraints( delete_button, constraints );
    add( delete_button );

    // The filler takes every spare pixel in both directions, which keeps the form and the delete
    // button pinned to the top.
    JPanel filler = new JPanel();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.gridx = 0;

    gridBag.setConstraints( filler, constraints );
    add( filler );
  }

  /**
   * Return the name of the tab containing this panel.
   *
   * @return the name of the tab containing this panel.
   */
  public String getName()
  {
    String attr_name;

    // If we have a business object, use the name of the selected attribute.
    if ( mBusConditionForm != null && mBusConditionForm.isVisible() )
    {
      // Only reached while the form is visible; getCriterion is dereferenced without a null check,
      // so a visible form with no selected criterion would throw here.
      attr_name = ": " + mBusConditionForm.getCriterion().getName();
    }

    // Otherwise we can just use the name assocaited with the attribute we got from the rule xml.
    else
    {
      // Holds null until setAnswerSource has run, which gives a tab name ending in ": null".
      attr_name = ": " + mPreferenceName;
    }

    return Resources.get( "SET_ATTRIBUTE" ) + attr_name;
  }

  /**
   * Return the answer source associated with this action.
   *
   * @return the answer source - or null if one could not be created from the set attribute.
   */
  public AnswerSource getAnswerSource()
  {
    // Null if we don't have the business object yet.
    AnswerSource answer_source = null;

    // The form stays null if its constructor threw, and then no answer source is produced.
    if ( mBusConditionForm != null )
    {
      // Make sure we have the criterion the user has selected, the value if they selectect one.
      Criterion criterion = mBusConditionForm.getCriterion();

      if ( criterion != null )
      {
        String criterion_str = criterion.getName();
        String value_str = mBusConditionForm.getValueAsString();
       // The value string is passed through as returned by the form, with no trimming or empty
       // check.
       answer_source = new PreferenceAnswerSource( criterion_str, value_str );
      }
    }

    return answer_source;
  }

  /**
   * Set the information to display in this panel.
   *
   * @param pAnswerSource the answer source describing this action.
   */
  public void setAnswerSource( AnswerSource pAnswerSource )
  {
    // Only preference answer sources are expected here; any other AnswerSource type fails this
    // cast with a ClassCastException.
    PreferenceAnswerSource pas = ( PreferenceAnswerSource ) pAnswerSource;

    mPreferenceName = pas.getPreferenceName();

    // selectCriterion reports whether the stored preference name is still a known attribute; the
    // result is checked only after the value has been restored, so the form is first made visible
    // and then hidden again if the name was not found.
    boolean found = mBusConditionForm.selectCriterion( mPreferenceName );


    // Set the value the attribute previously had.
    try
    {
      mBusConditionForm.setValueFromString( pas.getPreferenceValue() );
      mBusConditionForm.setVisible( true );
    }
    catch ( Exception ex )
    {
      Kit.handleProgramException( ex );
    }

    if ( !found )
    {
      // then that attribute is no longer defined in the config file
      JOptionPane.showMessageDialog( mRuleFrame,
                                     "The attribute named '" + mPreferenceName + "' is not defined in the Acme" +
                                     " configuration!\n\nClose rule window without saving and fix configuration!",
                                     "Set Attribute Error", JOptionPane.ERROR_MESSAGE );

      // Hiding the form makes getName fall back to mPreferenceName, so the tab keeps showing the
      // name read from the rule even though it is no longer a selectable attribute.
      mBusConditionForm.setVisible( false );
    }
  }

  /**
   * Return true if this panel contains no values.
   *
   * @return true if this panel contains no values.
   */
  public boolean isEmpty()
  {
    // Always reports non-empty content as false-empty regardless of the form's state.
    return true;
  }

  /**
   * Return true if the user has entered a proper set attribute action.
   *
   * @param pMsgBuffer the message buffer for any errors.
   * @return true if the user has entered a proper set attribute action.
   */
  public boolean isHealthy( StringBuffer pMsgBuffer )
  {
    // nothing for now
    return true;
  }
}
