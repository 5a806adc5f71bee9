package com.renrevia.workbench.dialog;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.infra.Execution;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.util.BrowserControl;
import com.renrevia.workbench.wizard.DBKit;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * A step in the wizards navigation paths that contains Field objects associated
 * together and a reference to any transitions out of this Step into other
 * Steps.
 * 
 */
public class Step implements Comparable
{
	/**
	 * Shared header for the preview message, passed through DBKit.resetBaseURL before use; the
	 * step XML, the language constraint and the tail are added after it.
	 */
	private static String sHeadGIML = DBKit
			.resetBaseURL("<message type=\"response\"><params><param name=\"baseURL\">file:///C:/dev/renrevia_jasper/renrevia/webapps/</param></params>");

	private static String sLanguageGIML = "<constraint><language>";

	private static String sTailGIML = "</language></constraint></message>";

	/**
	 * Preview the HTML page for the step.
	 */
	protected static void previewStep(ProcessWizard pWizard, Step pStep)
	{
		String stepHTML = Step.getStepHTML(pWizard, pStep);
		if (stepHTML != null)
		{
			Step.displayStep(stepHTML);
		}
	}

	/**
	 * Get the GIML specified for a step.
	 */
	protected static String getStepGIML(ProcessWizard pWizard, Step pStep)
	{
		String stepGIML = null;
		if (pStep != null)
		{
			try
			{
				// The step is written to a byte stream as UTF-8 and decoded with the same charset,
				// so non-ASCII labels come through unchanged.
				String charsetName = CharacterEncoding.UTF_8().getName();
				ByteArrayOutputStream stepXMLStream = new ByteArrayOutputStream();
				OutputStreamWriter out = new OutputStreamWriter(
						stepXMLStream, charsetName);
				String tab = "";
				ProcessWizard.writeStep(pStep, pWizard, out, tab, true, null);
				out.flush();
				// Flushed and closed before toByteArray, so buffered characters are not lost.
				out.close();

				String stepXML = new String(stepXMLStream.toByteArray(),
						charsetName);
				Locale locale = Resources.getLocale();
				stepGIML = sHeadGIML + stepXML + sLanguageGIML
						+ locale.toString().replace('_', '-') + sTailGIML;
			}
			catch (Exception e)
			{
				// On failure the error is reported and null is returned, so previewStep shows
				// nothing.
				Kit.handleProgramException(e);
			}
		} // end if pStep != null
		return stepGIML;
	}// end method

	/**
	 * Get the HTML specified for a step.
	 */
	protected static String getStepHTML(ProcessWizard pWizard, Step pStep)
	{
		String stepHTML = null;
		if ((pWizard != null) && (pStep != null))
		{
			String stepGIML = getStepGIML(pWizard, pStep);
			if (stepGIML != null)
			{
				try
				{
					StringWriter answerWriter = new StringWriter();
					HTMLOutput.transform(stepGIML,
							new PrintWriter(answerWriter));
					stepHTML = answerWriter.toString();
				}
				catch (Exception e)
				{
					Kit.handleProgramException(e);
				}
			} // end if stepGIML != null
		} // end if pWizard != null and pStep != null
		return stepHTML;
	} // end method

	/**
	 * Display the step page html in the default system browser
	 */
	private static void displayStep(String pStepHTML)
	{
		BrowserControl.displayHTML(pStepHTML);
	}// end method

	private String mId;

	private String mUuid;

	private String mLabel;

	private List mFieldsList;

	private List mTransitionsList;

	private Set mFromStepsList;

	private int mLevel;

	private Rectangle mGeometry;

	// Empty constructor
	public Step()
	{
		mId = null;
		// New steps get a fresh UUID but no id; the id must be set before equals, compareTo or
		// storage in a TreeSet, which call getId().
		mUuid = Execution.context().uuids().getUUID().toString();
		mLabel = "";
		mFieldsList = new ArrayList();
		mTransitionsList = null;
		mLevel = -1;
		mGeometry = null;
	}

	// Constructor that requires all values
	public Step(String pId, String pUuid, String pLabel, List pFieldsList, List pTransitionsList)
	{
		mId = pId;
		mUuid = pUuid;
		mLabel = (pLabel != null) ? pLabel : "";
		// A null field list is replaced with an empty one; a null transitions list is kept and
		// later means a leaf.
		mFieldsList = (pFieldsList != null) ? pFieldsList : new ArrayList();
		mTransitionsList = pTransitionsList;
		mLevel = -1;
		mGeometry = null;
	}

	// Getters //
	public String getId()
	{
		return mId;
	}

	public String getUuid()
	{
		return mUuid;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public List getFieldsList()
	{
		return mFieldsList;
	}

	public List getTransitionsList()
	{
		return mTransitionsList;
	}

	public Set getFromStepsList()
	{
		return mFromStepsList;
	}

	public int getLevel()
	{
		return mLevel;
	}

	public Rectangle getGeometry()
	{
		return mGeometry;
	}

	// Other methods
	public String toString()
	{
		return mId + " (" + mLabel + ")";
	}

	public boolean isLeaf()
	{
		return (mTransitionsList == null || mTransitionsList.size() == 0) ? true
				: false;
	}

	// Setters //
	public void setStepId(String pId)
	{
		mId = pId;
	}

	public void setStepUuid(String pUuid)
	{
		mUuid = pUuid;
	}

	public void setLabel(String pLabel)
	{
		mLabel = pLabel;
	}

	public void setFieldsList(List pFieldsList)
	{
		mFieldsList = pFieldsList;
	}

	public void setTransitionsList(List pTransitionsList)
	{
		mTransitionsList = pTransitionsList;
	}

	public void setFromStepsList(Set pFromStepsList)
	{
		mFromStepsList = pFromStepsList;
	}

	public void setLevel(int pLevel)
	{
		mLevel = pLevel;
	}

	public void setGeometry(Rectangle pGeometry)
	{
		mGeometry = pGeometry;
	}

	/**
	 * Returns whether or not the step is a search step, which means it has no
	 * transitions and contains a search text field
	 * 
	 * @return true if this is a leaf step with a search field
	 */
	public boolean isSearchLeaf()
	{
		boolean isSearchLeaf = false;
		if (isLeaf() && mFieldsList != null)
		{
			Iterator fi = mFieldsList.iterator();
			Field field = null;
			while (fi.hasNext())
			{
				field = (Field) fi.next();
				// Searches only direct fields; the first field of type "search" makes a leaf step
				// a search leaf.
				if (field.getType().equals("search"))
				{
					isSearchLeaf = true;
					break;
				}
			}
		}
		return isSearchLeaf;
	}

	/**
	 * Gets the field with the pFieldId matching its ID from its fields list
	 * 
	 * @param pFieldId
	 *            of the field that you want
	 * @return null or the relevant Field
	 */
	public Field getField(String pFieldId)
	{
		Field field = null;
		if (mFieldsList != null)
		{
			Iterator i = mFieldsList.iterator();
			Field listField;
			String fieldId;
			while (i.hasNext())
			{
				listField = (Field) i.next();
				fieldId = listField.getId();
				if (fieldId != null && fieldId.equals(pFieldId))
				{
					field = listField;
					break;
				}// end if fieldId.equals(pFieldId)
			}// end while i.hasNext()
		}// end if mFieldsList != null
		return field;
	} // end getField

	/**
	 * Add a Transition to a list of transitions.
	 */
	public void addTransition(Transition pTransition)
	{
		if (pTransition != null)
		{
			if (mTransitionsList == null)
			{
				mTransitionsList = new ArrayList();
			}// end if mTransitionsList == null

			mTransitionsList.add(pTransition);
		}//end if pTransition != null
	}//end method addTransition

	/**
	 * Add a step that leads into this step.
	 */
	public void addFromStep(Step pFromStep)
	{
		if (pFromStep != null)
		{
			if (mFromStepsList == null)
			{
				// A TreeSet orders the steps by compareTo, so two steps with the same id count as
				// one, and each step added must have a non-null id.
				mFromStepsList = new TreeSet();
			}// end if mFromStepsList == null

			mFromStepsList.add(pFromStep);
		}//end if pFromStep != null
	}//end method addFromStep

	/**
	 * Walks the incoming steps recursively, each step once, so a cycle in the from-steps ends.
	 */
	public boolean isDescendentOf(Step pStep)
	{
		return isDescendentOf(pStep, new HashSet());
	}

	private boolean isDescendentOf(Step pStep, Set pVisited)
	{
		boolean isDescendent = false;
		if (pStep != null && mFromStepsList != null && pVisited.add(this))
		{
			Iterator i = mFromStepsList.iterator();
			Step fromStep;
			while (i.hasNext())
			{
				fromStep = (Step) i.next();
				if (fromStep.equals(pStep) || fromStep.isDescendentOf(pStep, pVisited))
				{
					isDescendent = true;
					break;
				}
			}//end while i.hasNext
		}//end if pStep != null && mFromStepsList != null

		return isDescendent;
	}//end method isDescendentOf

	/** Let the equals method be based only on the step id. */
	public boolean equals(Object pObject)
	{
		if (pObject instanceof Step)
		{
			Step step = (Step) pObject;
			return step.getId().equals(getId());
		}
		return false;
	}// end method

	public int compareTo(Object pStep)
	{
		// The argument is compared with this step, not the other way round, so sorted collections
		// hold steps in descending id order, e.g. "b" before "a".
		return ((Step) pStep).getId().compareTo(getId());
	}
} // end class Step
