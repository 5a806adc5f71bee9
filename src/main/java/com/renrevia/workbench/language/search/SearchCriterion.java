package com.renrevia.workbench.language.search;

import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.Profile;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.userdata.user.InternalUser;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.CalendarWidget;
import com.renrevia.workbench.gui.ChoiceItem;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.WLabel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/**
 * One row of a search form: a label, a SearchMethod combo of match choices and a data holder whose
 * widget depends on the criterion type. The data holder stays hidden until the combo picks a
 * choice that needs a value.
 */
public class SearchCriterion implements ActionListener
{

	public static final int STRING_TYPE = 0;
	public static final int DATE_TYPE = 1;
	public static final int DOMAIN_TYPE = 2;
	public static final int USER_TYPE = 3;
	public static final int PURPOSE_TYPE = 4;
	public static final int METHOD_TYPE = 5;
	public static final int ACTION_TYPE = 6;
	public static final int STRING_CONTAINS_TYPE = 7;
	public static final int CONCEPT_SCORE_TYPE = 8;
	public static final int TEMPLATE_TYPE = 9;
	public static final int LANGUAGE_TYPE = 10;
	public static final int PROFILE_TYPE = 11;
	public static final int STRING_COLLECTION_TYPE = 12;
	public static final int ENABLED_TYPE = 13;
	public static final int YES_NO_TYPE = 14;
	public static final int STATUS_TYPE = 15;

	//-----------------------------------------------------
	// private data members
	//-----------------------------------------------------
	private WLabel mLabel;
	private String mLabelText;
	/**
	 * Stays null if the type matches no branch below, so later calls that touch it would fail for
	 * such a type.
	 */
	private JComponent mDataHolder;
	private SearchMethod mMatchComboBox;
	private UserDataAttribute mAttribute;
	private int mCriterionType;

	//-----------------------------------------------------
	// constructor
	//-----------------------------------------------------
	public SearchCriterion
	(
		String pLabelText, 
		int pCriterionType,
		UserDataAttribute pAttribute
	)
	{
		// Any exception from building a picker is passed to Kit.handleProgramException, which can
		// leave the object half built: mAttribute is then never set and isEmpty reports true.
		try
		{
			// initialize data members
			mLabelText = pLabelText;
			mLabel = new WLabel(mLabelText + ": ");
			mMatchComboBox = new SearchMethod(pCriterionType);
			mCriterionType = pCriterionType;

			// All three string kinds share one text field; they differ only in the match choices
			// SearchMethod offers.
			if ((pCriterionType == STRING_TYPE) || (pCriterionType == STRING_CONTAINS_TYPE) || (pCriterionType == STRING_COLLECTION_TYPE))
			{
				// add text field
				mDataHolder = new CutAndPasteField(20);
				mDataHolder.setFont(mDataHolder.getFont().deriveFont(Font.BOLD));
				// Every data holder starts hidden because the combo's first item is always ANY,
				// which needs no value.
				mDataHolder.setVisible(false);
				// Each branch registers this object so that changing the match choice shows or
				// hides the data holder.
				mMatchComboBox.addActionListener(this);
			}
			else if (pCriterionType == DATE_TYPE)
			{
				// add calendar
				mDataHolder = new CalendarWidget();
				mDataHolder.setVisible(false);
				mMatchComboBox.addActionListener(this);
			}
			else if (pCriterionType == DOMAIN_TYPE)
			{
				// add picker
				mDataHolder = new DomainPicker();
				mDataHolder.setVisible(false);
				mMatchComboBox.addActionListener(this);
			}
			else if (pCriterionType == CONCEPT_SCORE_TYPE)
			{
				// add picker
				mDataHolder = new LevelPicker();
				mDataHolder.setVisible(false);
				mMatchComboBox.addActionListener(this);
			}
			else if (pCriterionType == USER_TYPE)
			{
				// add picker
				mDataHolder = new UserPicker();
				mDataHolder.setVisible(false);
				mMatchComboBox.addActionListener(this);
			}
			else if (pCriterionType == PURPOSE_TYPE)
			{
				// add picker
				mDataHolder = new PurposePicker();
				mDataHolder.setVisible(false);
				mMatchComboBox.addActionListener(this);
			}
			else if (pCriterionType == METHOD_TYPE)
			{
				// add picker
				mDataHolder = new MethodPicker();
				mDataHolder.setVisible(false);
				mMatchComboBox.addActionListener(this);
			}
			else if (pCriterionType == ACTION_TYPE)
			{
				// add picker
				mDataHolder = new ActionPicker();
				mDataHolder.setVisible(false);
				mMatchComboBox.addActionListener(this);
			}
			else if (pCriterionType == TEMPLATE_TYPE)
			{
				// add picker
				mDataHolder = new TemplatePicker();
				mDataHolder.setVisible(false);
				mMatchComboBox.addActionListener(this);
			}
			else if (pCriterionType == PROFILE_TYPE)
			{
				// add picker
				mDataHolder = new ProfilePicker();
				mDataHolder.setVisible(false);
				mMatchComboBox.addActionListener(this);
			}
			else if (pCriterionType == LANGUAGE_TYPE)
			{
				mDataHolder = new LanguagePicker();
				mDataHolder.setVisible(false);
				mMatchComboBox.addActionListener(this);
			}
			else if (pCriterionType == ENABLED_TYPE)
			{
				// Adds an empty Label
				mDataHolder = new JLabel("");
				mDataHolder.setVisible(false);
				mMatchComboBox.addActionListener(this);
			}
			else if (pCriterionType == YES_NO_TYPE)
			{
				// Adds an empty Label
				mDataHolder = new JLabel("");
				mDataHolder.setVisible(false);
				mMatchComboBox.addActionListener(this);
			}
			else if (pCriterionType == STATUS_TYPE)
			{
				mDataHolder = new StatusPicker();
				mDataHolder.setVisible(false);
				mMatchComboBox.addActionListener(this);
			}

			// now save attribute object
			mAttribute = pAttribute;
		}
		catch(Exception ex)
		{
			Kit.handleProgramException(ex);
		}
	}

	public int getType()
	{
		return mCriterionType;
	}

	public WLabel getLabel()
	{
		return mLabel;
	}

	public String getLabelText()
	{
		return mLabelText;
	}

	public JComponent getDataHolder()
	{
		return mDataHolder;
	}

	public int getChoice()
	{
		// Reads the int code stored on the selected ChoiceItem, not its position in the combo, so
		// the code stays right however the items are ordered.
		return ((ChoiceItem)mMatchComboBox.getSelectedItem()).getType();
	}

	public SearchMethod getChoiceHolder()
	{
		return mMatchComboBox;
	}

	public UserDataAttribute getAttribute()
	{
		return mAttribute;
	}

	/**
	 * Builds the display text for the criterion. On ANY, or when nothing is selected, it returns
	 * an empty string rather than null.
	 */
	public String getDataText()
	{
		// what do we have to read the data from?...
		if (mDataHolder instanceof LevelPicker)
		{
			// any concepts selected?...
			if (getChoice() != SearchMethod.ANY)
			{
				// so far so good...
				LevelPicker lp = (LevelPicker) mDataHolder;
				Set levelSet = lp.getSelectedItems();
				if ((levelSet != null) && (levelSet.size() > 0))
				{
					// get level data
					ChoiceItem item = null;
					StringBuffer valueBuffer = new StringBuffer();
					Iterator i = levelSet.iterator();
					while(i.hasNext())
					{
						// append comma?...
						if (item != null) valueBuffer.append(", ");

						// get item data
						item = (ChoiceItem) i.next();
						valueBuffer.append(item.getName());
					}

					// return the concatenated string
					return valueBuffer.toString();
				}
			}
		}
		else if ((mDataHolder instanceof ActionPicker)|| (mDataHolder instanceof MethodPicker) || (mDataHolder instanceof PurposePicker))
		{
			// any groups selected?...
			if (getChoice() != SearchMethod.ANY)
			{
				// so far so good...
				GroupPicker gp = (GroupPicker) mDataHolder;
				Set selectedSet = gp.getSelectedItems();
				if (selectedSet != null)
				{
					// return copy of set
					String setString = selectedSet.toString();
					// Removes the brackets from the set's toString, so "[x, y]" becomes "x, y".
					// Unlike getData, an empty set gives "" here.
					return setString.substring(1, setString.length() - 1);	
				}
			}
		}
		else
		{
			// get data value as a look into its type
			Object data = getData();

			// any data?...
			if (data instanceof Date)
			{
				// print this out in an easy-to-read format
				SimpleDateFormat df = new SimpleDateFormat("MMM d yyyy");
				return df.format(data);
			}
			else if (data instanceof Set)
			{
				// make this checker-friendly
				String str = data.toString();
				str = str.substring(1, str.length() - 1);
				return str;
			}
			else if (data != null)
			{
				// return the object as a string
				return data.toString();
			}
		}

		// if we came out here, then we return an empty string
		return "";
	}

	/**
	 * Returns the value to search on, or null when the choice is ANY or nothing is entered. The
	 * type returned depends on the holder: a String, Date, List, Set or Boolean.
	 */
	public Object getData()
	{
		// first, we get the match type to see if we should even try getting a value
		int choice = getChoice();

		// get the item we're taking as a look into its type
		if (mDataHolder instanceof JTextComponent)
		{
			// NOT_BLANK needs no text, but it returns "" rather than null so isEmpty and callers
			// see a value.
			if (choice == SearchMethod.NOT_BLANK )
			{
				return "";
			}
			else
			{
				// we're working with a text field
				JTextComponent text_holder = (JTextComponent)mDataHolder;
				// Blank or whitespace-only text counts as no value; the text is returned trimmed.
				if (!text_holder.getText().trim().equals("")) 
				{
					return text_holder.getText().trim();
				}
			}
		}
		else if (mDataHolder instanceof CalendarWidget)
		{
			// we're working with the calendar cell renderer
			CalendarWidget calendar = (CalendarWidget)mDataHolder;
			if (choice != SearchMethod.ANY)
			{
				return calendar.getDate();
			}
		}
		else if (mDataHolder instanceof LevelPicker)
		{
			// any concepts selected?...
			if (choice != SearchMethod.ANY)
			{
				// so far so good...
				LevelPicker lp = (LevelPicker) mDataHolder;
				Set levelSet = lp.getSelectedItems();
				if ((levelSet != null) && (levelSet.size() > 0))
				{
					// get level data
					ArrayList levelList = new ArrayList();
					Iterator i = levelSet.iterator();
					while(i.hasNext())
					{
						ChoiceItem item = (ChoiceItem) i.next();
						// Concept levels are returned as a List of the items' int codes, not as
						// their names.
						levelList.add(new Integer(item.getType()));
					}

					return levelList;
				}
			}
		}
		else if (mDataHolder instanceof ActionPicker)
		{
			// any groups selected?...
			if (choice != SearchMethod.ANY)
			{
				// so far so good...
				ActionPicker ap = (ActionPicker) mDataHolder;
				Set selectedSet = ap.getSelectedItems();
				if ((selectedSet != null) && (selectedSet.size() > 0))
				{
					// map the selected items to their action names
					Set sourceSet = new HashSet();
					Iterator i = selectedSet.iterator();
					while(i.hasNext())
					{
						ChoiceItem item = (ChoiceItem) i.next();
						// The item's type code is used as an index into ACTION_TYPES, so every
						// code must be a valid index there.
						String sourceName = ActionRule.ACTION_TYPES[item.getType()];
						sourceSet.add(sourceName);
					}

					return sourceSet;
				}
			}
		}
		else if (mDataHolder instanceof MethodPicker)
		{
			// any groups selected?...
			if (choice != SearchMethod.ANY)
			{
				// so far so good...
				MethodPicker mp = (MethodPicker) mDataHolder;
				Set selectedSet = mp.getSelectedItems();
				if ((selectedSet != null) && (selectedSet.size() > 0))
				{
					// map the selected items to their source names
					Set sourceSet = new HashSet();
					Iterator i = selectedSet.iterator();
					while(i.hasNext())
					{
						ChoiceItem item = (ChoiceItem) i.next();
						// The item's type code is used as an index into SOURCE_TYPES, so every
						// code must be a valid index there.
						String sourceName = AnswerSource.SOURCE_TYPES[item.getType()];
						sourceSet.add(sourceName);
					}

					return sourceSet;
				}
			}
		}
		else if (mDataHolder instanceof PurposePicker)
		{
			// any purposes selected?...
			if (choice != SearchMethod.ANY)
			{
				// so far so good...
				PurposePicker pp = (PurposePicker) mDataHolder;
				Set selectedSet = pp.getSelectedItems();
				if ((selectedSet != null) && (selectedSet.size() > 0))
				{
					// get purpose data
					Set purposeSet = new HashSet();
					Iterator i = selectedSet.iterator();
					while(i.hasNext())
					{
						ChoiceItem item = (ChoiceItem) i.next();
						purposeSet.add(new Integer(item.getType()));
					}

					return purposeSet;
				}
			}
		}
		else if (mDataHolder instanceof UserPicker)
		{
			// any users selected?...
			if (choice != SearchMethod.ANY)
			{
				// so far so good...
				UserPicker pp = (UserPicker) mDataHolder;
				Set selectedSet = pp.getSelectedItems();
				if ((selectedSet != null) && (selectedSet.size() > 0))
				{
					// get user data
					Set userSet = new HashSet();
					Iterator i = selectedSet.iterator();
					while(i.hasNext())
					{
						InternalUser user = (InternalUser) i.next();
						String userDomain = user.getUserDomain();
						String userLogin = user.getLogin();
                        // A user with a domain is written as domain\login, and a user without one
                        // as the bare login.
                        userSet.add((userDomain != null) ? userDomain + "\\" + userLogin : userLogin);
					}

					return userSet;
				}
			}
		}
		else if (mDataHolder instanceof ProfilePicker)
		{
			// any profiles selected?...
			if (choice != SearchMethod.ANY)
			{
				// so far so good...
				ProfilePicker pp = (ProfilePicker) mDataHolder;
				Set selectedSet = pp.getSelectedItems();
				if ((selectedSet != null) && (selectedSet.size() > 0))
				{
					// get profile data
					Set profileSet = new HashSet();
					Iterator i = selectedSet.iterator();
					while(i.hasNext())
					{
						profileSet.add(((Profile) i.next()).getName());
					}

					return profileSet;
				}
			}
		}
		else if (mDataHolder instanceof DomainPicker)
		{
			// any groups selected?...
			if (choice != SearchMethod.ANY)
			{
				// so far so good...
				DomainPicker gp = (DomainPicker) mDataHolder;
				return gp.getSelectedItems();
			}
		}
		else if (mDataHolder instanceof GroupPicker)
		{
			// any groups selected?...
			if (choice != SearchMethod.ANY)
			{
				// so far so good...
				GroupPicker gp = (GroupPicker) mDataHolder;
				return gp.getSelectedItems();
			}
		}else if(mDataHolder instanceof JLabel)
		{
			if(choice==SearchMethod.YES)
			{
				return Boolean.TRUE;
			}
			else if(choice==SearchMethod.NO)
			{
				return Boolean.FALSE;	
			}
		}
		return null;
	}

	public String getChoiceText()
	{
		return mMatchComboBox.getSelectedItem().toString();
	}

	public void clear()
	{
		// check what object we can set data into
		getChoiceHolder().setSelectedIndex(0);
		if (mDataHolder instanceof JTextComponent)
		{
			// we're working with a text field
			JTextComponent textHolder = (JTextComponent) mDataHolder;
			textHolder.setText("");
		}
		else if (mDataHolder instanceof CalendarWidget)
		{
			// we're working with the calendar cell renderer
			CalendarWidget calendar = (CalendarWidget)mDataHolder;

			// reset to today
			calendar.setDate(new Date());
		}
		else if (mDataHolder instanceof DomainPicker)
		{
			// we're working with the group query picker
			DomainPicker gp = (DomainPicker)mDataHolder;
			gp.clear();
		}
		else if (mDataHolder instanceof GroupPicker)
		{
			// we're working with the group query picker
			GroupPicker gp = (GroupPicker)mDataHolder;
			gp.clear();
		}

	}

	/**
	 * A criterion without an attribute is empty, except for the status type, which is allowed to
	 * have none.
	 */
	public boolean isEmpty()
	{
		// if the attribute is null, then it's always empty
		if ((getAttribute() == null) && (getType() != STATUS_TYPE))
			return true;

		// if match type is "is not blank", it's considered not empty
		if (getChoice() == SearchMethod.NOT_BLANK)
			return false;

		// if the field is visible and has data, it's not empty
		if (getDataHolder().isVisible() && (getData() != null))
			return false;

		// if we've come this far, then the criterion is empty
		return true;
	}

	public void setVisible(boolean pVisible)
	{
		// set the visibility of the label and combo
		mLabel.setVisible(pVisible);
		mMatchComboBox.setVisible(pVisible);

		// set the visibility of the dataholder
		if (pVisible)
		{
			// Check the main query fields to see if the last two fields should show
			int choice = getChoice();
			// Shown again, the holder follows the current choice, the same rule actionPerformed
			// applies.
			mDataHolder.setVisible((choice != SearchMethod.ANY) && (choice != SearchMethod.NOT_BLANK));
		}
		else
			mDataHolder.setVisible(false);
	}

	public String toString()
	{
		// Gives, for example, "Name=foo", or "Name!=" followed by "" for NOT_BLANK.
		return mLabelText + ((getChoice() == SearchMethod.NOT_BLANK) ? "!=" : "=") + getData(); 
	}

	public void actionPerformed(ActionEvent e)
	{
		// enable or disable data field?...
		int choice = getChoice();
		// ANY and NOT_BLANK take no value, so the data field is hidden for them.
		mDataHolder.setVisible((choice != SearchMethod.ANY) && (choice != SearchMethod.NOT_BLANK));

		// we need to validate. why?... because the
		// previous action may have hidden the field
		// thus squishing the layout. we need to validate
		// to resize it to its new padding
		mDataHolder.getParent().validate();
	} 

}
