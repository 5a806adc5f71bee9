/*
 * A grading editor: four radio buttons (Good, Ok, Bad, ?) and a note button. Clicking a grade
 * stores its constant in mValue and tells every registered CellEditorListener that editing
 * stopped; the note button opens an input dialog and then notifies too. setValue only selects the
 * matching button and fires no action, so callers can load a value without triggering listeners.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.workbench.gui.GUIKit;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

public class GradeField extends JPanel
{
  /**
   * Grades run from 3 (good) down to 0 (not graded); GradesTableCellRenderer colours cells by
   * these same constants.
   */
  public static final int GOOD_ANSWER = 3;
  public static final int OK_ANSWER = 2;
  public static final int BAD_ANSWER = 1;
  public static final int NOT_GRADED = 0;

  private ButtonGroup mGradeGroup;
  private JRadioButton mGoodButton = new JRadioButton("Good");
  private JRadioButton mOkButton = new JRadioButton("Ok");
  private JRadioButton mBadButton = new JRadioButton("Bad");
  private JRadioButton mUnsetButton = new JRadioButton("?");
  /**
   * Created on the first addCellEditorListener call; while it is null, notifyListeners does
   * nothing.
   */
  private ArrayList mListenerList;
  private JButton mNoteButton;
  private int mValue;
  private String mNote;

  public GradeField()
  {
    // The group keeps at most one grade selected at a time.
    mGradeGroup = new ButtonGroup();
    mGradeGroup.add(mGoodButton);
    mGradeGroup.add(mOkButton);
    mGradeGroup.add(mBadButton);
    mGradeGroup.add(mUnsetButton);
    
    // Centres each label above its icon.
    mGoodButton.setHorizontalTextPosition(SwingConstants.CENTER);
    mGoodButton.setVerticalTextPosition(SwingConstants.TOP);
    mOkButton.setHorizontalTextPosition(SwingConstants.CENTER);
    mOkButton.setVerticalTextPosition(SwingConstants.TOP);
    mBadButton.setHorizontalTextPosition(SwingConstants.CENTER);
    mBadButton.setVerticalTextPosition(SwingConstants.TOP);
    mUnsetButton.setHorizontalTextPosition(SwingConstants.CENTER);
    mUnsetButton.setVerticalTextPosition(SwingConstants.TOP);
    
    mGoodButton.setIcon(GUIKit.icon("WHITE_RADIO_OFF"));
    mOkButton.setIcon(GUIKit.icon("WHITE_RADIO_OFF"));
    mBadButton.setIcon(GUIKit.icon("WHITE_RADIO_OFF"));
    mUnsetButton.setIcon(GUIKit.icon("WHITE_RADIO_OFF"));

    // Each grade shows its own coloured icon when selected, over a shared white "off" icon.
    mGoodButton.setSelectedIcon(GUIKit.icon("GREEN_RADIO_ON"));
    mOkButton.setSelectedIcon(GUIKit.icon("YELLOW_RADIO_ON"));
    mBadButton.setSelectedIcon(GUIKit.icon("RED_RADIO_ON"));
    mUnsetButton.setSelectedIcon(GUIKit.icon("BLUE_RADIO_ON"));

    mGoodButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        mValue = GradeField.GOOD_ANSWER;
        notifyListeners();
      }
    });
    
    mOkButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        mValue = GradeField.OK_ANSWER;
        notifyListeners();
      }
    });
    
    mBadButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        mValue = GradeField.BAD_ANSWER;
        notifyListeners();
      }
    });

      mUnsetButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          mValue = GradeField.NOT_GRADED;
          notifyListeners();
        }
      });
    
    mNoteButton = new JButton(GUIKit.icon("NEW_POSTIT"));
    mNoteButton.setMargin(new Insets(0,0,0,0));
    mNoteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        // The prompt depends on whether a note exists, and any existing note is offered as the
        // starting text.
        String msg = (mNote==null || mNote.length()<=0) ? "Enter a note" : "Edit the note";
        String note = JOptionPane.showInputDialog(mNoteButton, msg, mNote);
        // Cancelling returns null and keeps the old note, but listeners are still notified below.
        if (note!=null)
          setNote(note);
        notifyListeners();
      }
    });
    
    setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    add(mGoodButton);
    add(mOkButton);
    add(mBadButton);
    add(mUnsetButton);
    add(mNoteButton);
  }

  /**
   * Any value other than 1, 2 or 3, such as 0 or -1, selects "?" while mValue keeps the raw
   * number.
   */
  public void setValue(int pValue)
  {
    mValue = pValue;
    switch(pValue)
    {
      case BAD_ANSWER  : mBadButton.setSelected(true); break;
      case OK_ANSWER   : mOkButton.setSelected(true); break;
      case GOOD_ANSWER : mGoodButton.setSelected(true); break;
      default          : mUnsetButton.setSelected(true); break;
    }
  }

  public int getValue()
  {
    return mValue;
  }
  
  public void setNote(String pNote){
    mNote = pNote;
    // The note button's icon shows whether a non-empty note is set.
    mNoteButton.setIcon(GUIKit.icon((pNote != null && pNote.length()>0)? "USED_POSTIT" : "NEW_POSTIT"));
  }
  
  public String getNote(){
    return mNote;
  }

  public void addCellEditorListener(CellEditorListener pListener)
  {
    if(mListenerList == null)
      mListenerList = new ArrayList();

    mListenerList.add(pListener);
  }

  public void removeCellEditorListener(CellEditorListener pListener)
  {
    if(mListenerList != null)
      mListenerList.remove(pListener);
  }

  private void notifyListeners()
  {
    if(mListenerList != null)
    {
      // Works on a snapshot, so a listener that removes itself while being notified does not
      // disturb the loop.
      Object[] listeners = mListenerList.toArray();

      for(int i = 0; i < listeners.length; i++)
      {
        CellEditorListener listener = (CellEditorListener) listeners[i];
        listener.editingStopped(new ChangeEvent(this));
      }
    }
  }
}
