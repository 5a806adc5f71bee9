/*
 * A panel that edits a custom-text answer source made of a title, a URL and body text, laid out as
 * two label/field rows above a text area that takes the remaining space. getAnswerSource builds a
 * CustomTextAnswerSource from the trimmed fields, and setAnswerSource fills the fields from one.
 * isEmpty and isHealthy check the fields before the source is used.
 */
package com.renrevia.workbench.language.rule.actions;

import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.CustomTextAnswerSource;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.ExpandoPane;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.gui.WScrollPane;
import com.renrevia.workbench.language.rule.ActionFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class CustomTextSourcePanel extends AnswerSourcePanel {

  private ExpandoPane mTextField = new ExpandoPane(true);
  private CutAndPasteField mTitleField = new CutAndPasteField();
  private CutAndPasteField mUrlField = new CutAndPasteField();
  private WLabel mTextLabel = new WLabel(Resources.get(
      "CUSTOM_TEXT_ANSWERSOURCE") + " (HTML or plain text):");
  private WLabel mTitleLable = new WLabel("Title: ");
  private WLabel mUrlLabel = new WLabel("URL: ");
  
  public CustomTextSourcePanel(ActionFrame parent){
    super();
    
    mTextField.setContentType("text/vil");// set with mime type
    mTextField.setFont(Kit.PLAIN_FONT_12);
    mTitleField.setFont(Kit.PLAIN_FONT_12);
    mUrlField.setFont(Kit.PLAIN_FONT_12);
    WScrollPane scrollpane = new WScrollPane(mTextField);
    
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    setLayout(gridbag);
    
    //TITLE
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 0;
    constraints.gridwidth = 1;
    constraints.anchor = GridBagConstraints.NORTHEAST;
    gridbag.setConstraints(mTitleLable, constraints);
    add(mTitleLable);
    
    constraints.weightx = 1;
    constraints.gridx++;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(mTitleField, constraints);
    add(mTitleField);
    
    //URL
    constraints.gridy++;
    constraints.gridx = 0;
    constraints.weightx = 0;
    constraints.anchor = GridBagConstraints.NORTHEAST;
    constraints.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(mUrlLabel, constraints);
    add(mUrlLabel);
    
    constraints.weightx = 1;
    constraints.gridx++;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(mUrlField, constraints);
    add(mUrlField);
    
    //TEXT
    constraints.weightx = 0;
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.gridwidth = 2;
    constraints.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(mTextLabel, constraints);
    add(mTextLabel);
    
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.gridy++;
    constraints.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(scrollpane, constraints);
    add(scrollpane);
  }
  
  /**
   * The constructor arguments go in the order title, URL, text, each trimmed.
   */
  public AnswerSource getAnswerSource(){
    return (AnswerSource) new CustomTextAnswerSource(
        mTitleField.getText().trim(),
        mUrlField.getText().trim(),
        mTextField.getText().trim());
  }

  public String getText(){
    return mTextField.getText().trim();
  }
  
  /**
   * The cast means the argument must be a CustomTextAnswerSource. A null title, URL or text leaves
   * that field's current contents unchanged.
   */
  public void setAnswerSource(AnswerSource pAnswerSource){
    CustomTextAnswerSource ctas = (CustomTextAnswerSource)pAnswerSource;
    if (ctas.getText() != null)mTextField.setText(ctas.getText());
    if (ctas.getURL() != null)mUrlField.setText(ctas.getURL());
    if (ctas.getTitle() != null)mTitleField.setText(ctas.getTitle());
  }
  
  /**
   * Compares the untrimmed text, so a field holding only spaces counts as non-empty here, while
   * isHealthy trims and would reject it.
   */
  public boolean isEmpty(){
    return mTextField.getText().equals("") && 
      mTitleField.getText().equals("") &&
      mUrlField.getText().equals("");
  }
  
  /**
   * Requires non-blank text or a non-blank URL; a title alone is not enough. The message ends with
   * a newline so that several messages can be added to the same buffer.
   */
  public boolean isHealthy(StringBuffer pMsgBuffer){
    if ( mTextField.getText().trim().equals("") && 
        mUrlField.getText().trim().equals("")){
      pMsgBuffer.append(
          Resources.get("CUSTOM_TEXT_ANSWERSOURCE")
          + ": Please provide either a URL or custom content text.\n");
      return false;
    }
    return true;
  }
  
}
