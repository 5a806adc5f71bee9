package com.renrevia.workbench.language.rule.actions;

import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.UrlAnswerSource;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.rule.ActionFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 *  UrlSourcePanel - panel for gathering information for the getting of answers
 *  from a specified URL.
 */

public class UrlSourcePanel extends AnswerSourcePanel
{
  private CutAndPasteField mUrlField;
  private WLabel mUrlLabel;


  /**
   * Instantiates a new URL source panel.
   *
   * @param parent the action frame (unused)
   */
  public UrlSourcePanel( ActionFrame parent )
  {
    mUrlField = new CutAndPasteField();
    mUrlLabel = new WLabel( "URL: " );
    mUrlField.setFont( Kit.PLAIN_FONT_12 );

    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    setLayout( gridbag );

    // Row 1 -- the URL label and field
    constraints.gridy++;
    constraints.gridx = 0;
    constraints.weightx = 0.0;
    constraints.anchor = GridBagConstraints.NORTHEAST;
    constraints.fill = GridBagConstraints.NONE;
    gridbag.setConstraints( mUrlLabel, constraints );
    add( mUrlLabel );

    // Only the field takes extra width, so the label keeps its preferred size and the field
    // stretches.
    constraints.weightx = 1.0;
    constraints.gridx++;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints( mUrlField, constraints );
    add( mUrlField );
  }

  /**
   * Returns the url answer source instance given the text field's content.
   *
   * @return the url answer source
   */
  public AnswerSource getAnswerSource()
  {
    // Leading and trailing whitespace is removed before the URL is stored.
    return new UrlAnswerSource( mUrlField.getText().trim() );
  }

  /**
   * Sets the answer source.
   *
   * @param pAnswerSource the url answer source to display
   */
  public void setAnswerSource( AnswerSource pAnswerSource )
  {
    UrlAnswerSource ctas = ( UrlAnswerSource ) pAnswerSource;

    // A null URL leaves whatever text the field already holds.
    if ( ctas.getURL() != null )
    {
      mUrlField.setText( ctas.getURL() );
    }
  }

  /**
   * Answers if the panel is empty.
   *
   * @return true if the URL field is empty
   */
  public boolean isEmpty()
  {
    // Not trimmed, unlike isHealthy: a field with only spaces counts as non-empty here but still
    // fails the health check.
    return mUrlField.getText().equals( "" );
  }

  /**
   * Sees if the panel and its controls are all good.
   *
   * @param pMsgBuffer
   *            a text to be appended with a message element if not good.
   * @return boolean answering if all is good.
   */
  public boolean isHealthy( StringBuffer pMsgBuffer )
  {
    boolean all_good = true;


    if ( mUrlField.getText().trim().equals( "" ) )
    {
      all_good = false;
      // Appends one line per failed check, so the buffer can collect messages from several panels.
      pMsgBuffer.append( Resources.get( "URL_ANSWERSOURCE" ) + ": Please provide a URL.\n" );
    }
    return all_good;
  }
}
