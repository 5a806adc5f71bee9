package com.renrevia.workbench.language.search;

import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.rules.bizrules.BizRuleException;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.vc.VCConflict;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.versioning.ConflictFrame;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;

/**
 * Representation of a language object that the user can interact with. 
 */
public class FoundItem implements Comparable, Serializable
{

	/**
	 * Builds an unused string once when the class loads; it has no effect on behaviour.
	 */
	static
	{
		new String("$Id: FoundItem.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
	}

	// Data object from API service
	protected Object mDataObject;

	/**
	 * Default Constructor
	 */
	public FoundItem(Object pDataObject)
	{
		mDataObject = pDataObject;
	}

	/**
	 * Writes the object.
	 */
	private void writeObject(ObjectOutputStream pOut) throws IOException
	{
		pOut.defaultWriteObject();
	}

	/**
	 * Reads the object.
	 */
	private void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException
	{
		pIn.defaultReadObject();
	}

	/**
	 * Compares this object with the specified object for order. Returns a negative integer, zero, or a positive
	 * integer as this object is less than, equal to, or greater than the specified object. The implementor must
	 * also ensure that the relation is transitive: (x.compareTo(y)>0 && y.compareTo(z)>0) implies x.compareTo(z)
	 * >0. Finally, the implementor must ensure that x.compareTo(y)==0 implies that sgn(x.compareTo(z)) ==
	 * sgn(y.compareTo(z)), for all z.
	 */
	@Override
    public int compareTo(Object pObj)
	{
		// Throws ClassCastException when compared with anything but a FoundItem.
		FoundItem f = (FoundItem) pObj;
		String myname = this.getName();
		String othername = f.getName();

		// null names sort first - keep GUI rock solid
		if (othername == null)
		{
			System.err.println("NAME = null");
			return 1;
		}
		if (myname == null)
		{
			System.err.println("NAME = null");
			return -1;
		}

		// Orders case-insensitively, so "apple" and "Apple" compare equal.
		return myname.compareToIgnoreCase(othername);
	}

	/**
	 * Opens a frame for the object, or brings an already open one to the front.
	 */
	public synchronized void createFrame()
	{
		try
		{
			LEKSKit.STATUS.set(Resources.get("STATUS_LOADING_OBJECT",
					new String[] { getName() }));

			// Get type and id of object and check to see if frame is already open
			DomainDataObject obj = (DomainDataObject) mDataObject;
			String objID = obj.getUuid();

			// Look for object frame based on ID not DataObject,
			// since we need to see if we openned the frame from anywhere in the Workbench
			// and must refresh the object so that we have the latest object from the database
			DomainDataObjectFrame ddoFrame = DomainDataObjectFrame.findObjectFrame(objID);

			if (ddoFrame != null)
			{
				DomainDataObjectFrame.frontAndCenterFrame(ddoFrame);
			}
			else
			{
				String objType = obj.getType();
				// Reloads the object by type and id so a new frame shows the stored state, not
				// this cached copy.
				obj = DictionaryUtilities.getDomainDataService(obj).get(objType, objID);
				DomainDataObjectFrame.createFrame(DisplayTypes.getTypeCode(objType), obj);
			}
		}
		catch (Exception ex)
		{
			Kit.handleProgramException(ex);
		}
		finally
		{
			// The status message is cleared even when loading fails.
			LEKSKit.STATUS.clear();
		}
	}

	/**
	 * Returns an open or new frame for a domain object or a version conflict, or null for other
	 * objects or after an error.
	 */
	public synchronized JInternalFrame getFrame()
	{
		JInternalFrame newFrame = null;

		try
		{
			LEKSKit.STATUS.set(Resources.get("STATUS_LOADING_OBJECT",
					new String[] { getName() }));

			if (mDataObject instanceof DomainDataObject)
			{
				// Look for an open object frame based on ID for DDO
				DomainDataObject ddo = (DomainDataObject) mDataObject;
				DomainDataObjectFrame ddoFrame = DomainDataObjectFrame
						.findObjectFrame(ddo.getUuid());

				if (ddoFrame != null)
				{
					newFrame = ddoFrame;
				}
				else
				{
					// Make a new frame for the object
					newFrame = DomainDataObjectFrame.makeFrame(DisplayTypes.getTypeCode(ddo
							.getType()), ddo);
				}
			}
			else if (mDataObject instanceof VCConflict)
			{
				VCConflict conflict = (VCConflict) mDataObject;
				DomainDataObject centralObj = (DomainDataObject) conflict.getLatest();
				DomainDataObject localObj = (DomainDataObject) conflict.getLocal();

				// Keys the conflict frame by the latest object's uuid, or by the local one when
				// the latest is null.
				String uuid = centralObj != null ? centralObj.getUuid() : localObj.getUuid();

				// Check if a frame is open for this conflict
				ConflictFrame conflictFrame = ConflictFrame.findConflictFrame(uuid);
				if (conflictFrame != null)
				{
					newFrame = conflictFrame;
				}
				else
				{
					// Create a new conflict frame
					newFrame = ConflictFrame.createFrame(conflict);
				}
			}

		}
		catch (Exception ex)
		{
			Kit.handleProgramException(ex);
		}
		finally
		{
			LEKSKit.STATUS.clear();
		}

		return newFrame;
	}

	/**
	 * Returns the domain name associated with the entry.
	 */
	public String getDomainString()
	{
		// Empty string, never null, when there is no domain object or no domain.
		String domainName = "";
		if (mDataObject instanceof DomainDataObject)
		{
			DomainDataObject object = (DomainDataObject) mDataObject;
			Domain domain = object.getDomain();
			domainName = domain != null ? domain.getName() : "";
		}
		return domainName;
	}

	/**
	 * Returns the name associated with the entry.
	 */
	public String getName()
	{
		if (mDataObject instanceof DomainDataObject)
		{
			return ((DomainDataObject) mDataObject).getName();
		}

		// Objects that are not domain data objects show the localized "UNKNOWN" text.
		return Resources.get("UNKNOWN");
	}

	/**
	 * Returns the data object associated with this entry.
	 */
	public Object getDataObject()
	{
		return mDataObject;
	}

	/**
	 * Sets the object.
	 */
	public void setDataObject(Object pObj)
	{
		mDataObject = pObj;
	}

	/**
	 * Returns whether or not an object is enabled
	 */
	public boolean isEnabled()
	{
		boolean enabled = true;
		if (mDataObject != null && mDataObject instanceof DomainDataObject)
		{
			enabled = ((DomainDataObject) mDataObject).isEnabled();
		}
		return enabled;
	}

	/**
	 * Returns the icon (small version) associated with this entry.
	 */
	public ImageIcon getIcon()
	{
		if (mDataObject instanceof DomainDataObject)
		{
			DomainDataObject object = (DomainDataObject) mDataObject;
			String typeName = object.getType();
			int typeCode = DisplayTypes.getTypeCode(typeName);
			// Intents and generic answers get their own icon type codes; other action rules with a
			// non-empty business condition get the business rule icon.
			if (object instanceof ActionRule)
			{
				if (object instanceof Intent)
				{
					typeCode = DisplayTypes.INTENT;
				}
				else if (object instanceof GenericAnswer)
				{
					typeCode = DisplayTypes.ANSWER;
				}
				else
				{
					// Check if rule has a business condition
					ActionRule rule = (ActionRule) object;
					try
					{
						String businessCondition = rule.getBusinessCondition();
						if (businessCondition != null && businessCondition.length() > 0)
						{
							return GUIKit.icon("BUSINESS_RULE_SMALL");
						}
					}
					catch (BizRuleException e)
					{
						Kit.handleProgramException(e);
					}
				}
			}

			return DisplayTypes.getIcon(typeCode, false);
		}
		else
		{
			// Any object that is not a domain data object shows the concept icon.
			return GUIKit.icon("CONCEPT_SMALL");
		}
	}

	/**
	 * Returns the author name.
	 */
	public String getAuthor()
	{
		String author = null;

		try
		{
			if (mDataObject instanceof DomainDataObject)
			{
				author = ((DomainDataObject) mDataObject).getAuthor();
			}
		}
		catch (Exception ex)
		{
			Kit.handleProgramException(ex);
		}

		// A non-null author gets a leading space for appending to other text; otherwise an empty
		// string.
		return author != null ? " " + author : "";
	}

	/**
	 * Returns the date associated with the entry.
	 */
	public Date getDate()
	{
		if (mDataObject instanceof DomainDataObject)
		{
			return ((DomainDataObject) mDataObject).getDate();
		}
		else
			return null;
	}

	/**
	 * Returns the type of the entry used for sorting purposes.
	 */
	public int getType()
	{
		// Objects that are not domain data objects map through the type name "unknown".
		String typeName = "unknown";

		if (mDataObject instanceof DomainDataObject)
		{
			typeName = ((DomainDataObject) mDataObject).getType();
		}

		return DisplayTypes.getTypeCode(typeName);
	}

	/**
	 * Returns the status of the entry.
	 */
	public int getStatus()
	{
		// Status 7 is kept for objects that are not UserDataObjects or when the lookup fails.
		int status = 7;

		if (mDataObject != null && mDataObject instanceof UserDataObject)
		{
			try
			{
				UserDataObject obj = (UserDataObject) mDataObject;
				status = DictionaryUtilities.getDomainDataService(obj).vcStatus(obj);
			}
			catch (Exception ex)
			{
				Kit.handleProgramException(ex);
			}
		}

		return status;
	}

	/**
	 * Delete the data object.
	 */
	public void deleteObject() throws Exception
	{
		if (mDataObject instanceof DomainDataObject)
		{
			((DomainDataObject) mDataObject).remove();
		}
	}

	/**
	 * Equals method checks the ids of the objects for equality
	 */
	@Override
    public boolean equals(Object pObj)
	{
		// Equality is by uuid only, and only when this item holds a domain data object; otherwise
		// the result is false.
		FoundItem otherItem = (FoundItem) pObj;
		if (mDataObject instanceof DomainDataObject)
		{
			if (((DomainDataObject) mDataObject).getUuid().equals(
					((DomainDataObject) otherItem.getDataObject()).getUuid()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * HashCode concatenates the type, name and id and calls String.hashCode()
	 */
	@Override
    public int hashCode()
	{
		// Type, name and uuid feed the hash, so items equal by uuid and with the same name and
		// type hash alike.
		StringBuffer sb = new StringBuffer();
		sb.append(getType());
		sb.append(getName());
		if (getDataObject() instanceof DomainDataObject)
		{
			sb.append("id=" + ((DomainDataObject) getDataObject()).getUuid());
		}
		return sb.toString().hashCode();
	}

	/**
	 * Returns a readable description of this item: type title, name and id.
	 */
	@Override
    public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(DisplayTypes.getTitle(getType()));
		sb.append(" '");
		sb.append(getName());
		sb.append("' ");
		if (getDataObject() instanceof DomainDataObject)
		{
			sb.append("id=" + ((DomainDataObject) getDataObject()).getUuid());
		}
		return sb.toString();
	}
}
