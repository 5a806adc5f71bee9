/*
 * A read-only, sortable Swing table that lists the Roster's FoundItem entries and supports
 * dragging selected items out and dropping rule items in. Selection and tooltips both turn view
 * rows into roster list positions through the TableSorter that also serves as the table model.
 * Drops are handled only when the roster's parent frame is an ActionFrame, and only RULE items
 * whose rule the domain data service still returns are added. Drag state is shared through the
 * static LEKSKit.context, which is set when a drag started here enters and is read by the
 * drop-side dragEnter to check the payload for rules.
 */
package com.renrevia.workbench.language.search;

import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.Execution;
import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.DNDTable;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.TransferSet;
import com.renrevia.workbench.language.rule.ActionFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 Table to show roster items.
*/
public class RosterTable extends DNDTable
{
	// Indexes to table columns
	protected static final int DISABLED_COLUMN = 0;
	protected static final int STATUS_COLUMN = 1;
	protected static final int ICON_COLUMN = 2;
	protected static final int NAME_COLUMN = 3;
	protected static final int AUTHOR_COLUMN = 4;
	protected static final int DATE_COLUMN = 5;
	protected static final int DOMAIN_COLUMN = 6;
	/**
	 * Equals the number of column indexes above, one past DOMAIN_COLUMN.
	 */
	protected static final int COLUMN_COUNT = 7;

	// Roster data
	Roster mRoster;

	// Table sorter
	TableSorter mSorter;

	/**
	 Constructs RosterTable.
	 @param pSorter
	 @param pRoster
	*/
	public RosterTable(TableSorter pSorter, Roster pRoster)
	{
		// Call parent
		super(pSorter);

		// Store data
		mRoster = pRoster;
		// The sorter is the same object handed to the superclass as the model, and is kept so view
		// rows can be mapped to roster list indexes.
		mSorter = pSorter;

		// Set default grid color
		setGridColor(Color.lightGray);

		// Set column sizes
		setColumnSizes();
	}

	/**
	 * Uses the table's full preferred size, so an enclosing scroll pane asks for room for every
	 * row instead of the JTable default viewport.
	 */
	public Dimension getPreferredScrollableViewportSize()
	{
		return super.getPreferredSize();
	}

	/**
	 No cell editable.
	 @see javax.swing.JTable#isCellEditable(int,int)
	*/
	public boolean isCellEditable(int pRow, int pCol)
	{
		// Returning false for every cell means no editor ever starts; rows can only be selected
		// and dragged.
		return false;
	}

	/**
	 Sets column sizes.
	*/
	private void setColumnSizes()
	{
		TableColumn column;
		TableColumnModel columnModel = getColumnModel();
		int columnCount = columnModel.getColumnCount();
		// Widths are matched by position in the column model against the index constants;
		// AUTHOR_COLUMN gets no limits, the name and domain columns only a minimum, and the narrow
		// marker columns a fixed width.
		for (int i = 0; i < columnCount; ++i)
		{
			column = columnModel.getColumn(i);
			if (i == DISABLED_COLUMN)
			{
				column.setMinWidth(23);
				column.setMaxWidth(23);
			}
			else if (i == STATUS_COLUMN)
			{
				column.setMinWidth(18);
				column.setMaxWidth(18);
			}
			else if (i == ICON_COLUMN)
			{
				column.setMinWidth(18);
				column.setMaxWidth(18);
			}
			else if (i == NAME_COLUMN)
			{
				column.setMinWidth(80);
			}
			else if (i == DATE_COLUMN)
			{
				column.setMinWidth(100);
				column.setMaxWidth(200);
			}
			else if (i == DOMAIN_COLUMN)
			{
				column.setMinWidth(80);
			}
		}

	}

	/**
	 Add an element to the table.
	 @param pElement object to be added
	*/
	public void addElement(Object pElement)
	{
		try
		{
			// A non-TransferSet argument throws ClassCastException, which ends up in the catch
			// below.
			TransferSet selectedItems = (TransferSet)pElement;
			Iterator i = selectedItems.iterator();
			while (i.hasNext())
			{
				Object object = i.next();
				if (object instanceof FoundItem)
				{
					FoundItem item = (FoundItem)object;
					// Items of any other type are skipped without notice.
					if (item.getType() == DisplayTypes.RULE)
					{
						String ruleID = ((ActionRule)item.getDataObject()).getUuid();
						// The rule is looked up again by its uuid under "RULE"; when the service
						// returns null the item is not added.
						DomainDataObject ddObject = Execution.context().domainDataService().get("RULE", ruleID);
						
						if (ddObject != null)
						{
							ActionRule rule = (ActionRule) ddObject;
							// freeBusinessCondition is called on the object returned by the
							// service, not on the item's own data object, before the item joins
							// the roster.
							rule.freeBusinessCondition();
							mRoster.addItem(item);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// An exception stops the loop, but items already added stay in the roster.
			Kit.handleProgramException(ex);
		}
	}

	public void removeElement()
	{

	}

	/**
	 Get the selected value.
	 @return selected item from the table
	*/
	public Object getSelectedValue()
	{
		// The result is empty when nothing is selected or the roster has no list.
		TransferSet selectedItems = new TransferSet();
		int[] rowIndexes = getSelectedRows();
		List rosterList = mRoster.getItemList();
		if (rosterList != null)
		{
			for (int i = 0; i < rowIndexes.length; ++i)
			{
				int rowIndex = rowIndexes[i];
				// Selected rows are view positions; for example, if the sort shows roster entry 4
				// in view row 0, selecting row 0 yields rosterList.get(4). A result of -1 is
				// skipped.
				int modelIndex = mSorter.getModelIndex(rowIndex);
				if (modelIndex != -1)
				{
					FoundItem foundItem = (FoundItem)rosterList.get(modelIndex);
					selectedItems.add(foundItem);
				}
			}
		}
		return selectedItems;
	}

	/**
	  Get tooltip for the current cell.
	 @param pMouseEvent mouse event
	 returns tooltip string
	 */
	public String getToolTipText(MouseEvent pMouseEvent)
	{
		// Get mouse location
		Point mouseLocation = pMouseEvent.getPoint();

		// Get column at current point
		int column = columnAtPoint(mouseLocation);

		// Get row at current point
		int row = rowAtPoint(mouseLocation);

		// Get value of the cell
		Object cellValue = getValueAt(row, column);

		// Result string
		String stringValue = "";

		if (cellValue != null)
		{
			// The marker columns hold strings with a leading space, so " *" means disabled and any
			// other value means enabled.
			if (column == DISABLED_COLUMN)
			{
				// * - object deactivated
				// otherwise - object activated
				if (((String)cellValue).equals(" *"))
				{
					stringValue = Resources.get("ROSTER_DISABLED_OBJECT");
				}
				else
				{
					stringValue = Resources.get("ROSTER_ENABLED_OBJECT");
				}
			}
			else if (column == STATUS_COLUMN)
			{
				// + - new object
				// - - removed
				// ~ - changed
				// ? - conflicts
				String status = (String)cellValue;
				// The status codes each map to their own text; a value matching none of them is
				// reported as unchanged.
				if (status.equals(" +"))
				{
					stringValue = Resources.get("ROSTER_NEW_OBJECT");
				}
				else if (status.equals(" ~"))
				{
					stringValue = Resources.get("ROSTER_CHANGED_OBJECT");
				}
				else if (status.equals(" -"))
				{
					stringValue = Resources.get("ROSTER_DELETED_OBJECT");
				}
				else if (status.equals(" ?"))
				{
					stringValue = Resources.get("ROSTER_CONFLICT_OBJECT");
				}
				else
				{
					stringValue = Resources.get("ROSTER_UNCHANGED_OBJECT");
				}
			}
			else if (cellValue instanceof JLabel)
			{
				// Label cells use their text, which for the icon column is later matched against
				// icon resource names below.
				stringValue = ((JLabel)cellValue).getText();
			}
			else if (cellValue instanceof String)
			{
				stringValue = (String)cellValue;
			}
			else
			{
				stringValue = cellValue.toString();
			}

			// The extended modifier mask is used, so the Shift test checks SHIFT_DOWN_MASK rather
			// than the older SHIFT_MASK.
			int modifiers = pMouseEvent.getModifiersEx();

			// Show the rule's question patterns only while Shift is held
			if (((modifiers & InputEvent.SHIFT_DOWN_MASK) > 0) &&
				(row >= 0) &&
				(column == NAME_COLUMN))
			{
				// Same view-to-model mapping as getSelectedValue, so the patterns shown belong to
				// the hovered row even after sorting.
				List rosterList = mRoster.getItemList();
				if (rosterList != null)
				{
					int model_index = mSorter.getModelIndex(row);
					if (model_index != -1)
					{
						FoundItem rosterItem = (FoundItem)rosterList.get(model_index);
						if (rosterItem != null)
						{
							Object dataObject = rosterItem.getDataObject();
							if ((dataObject != null) && (dataObject instanceof ActionRule))
							{
								ActionRule rule = (ActionRule)dataObject;
								
								String imlText = rule.getSentenceCondition();
								// Angle brackets are turned into entity text so the condition
								// shows literally inside the HTML tooltip instead of being read as
								// tags.
								imlText = imlText.replaceAll("<", "&LT;");
								imlText = imlText.replaceAll(">", "&GT;");
								// If rule is too long, make it readable
								if (imlText.length() > 50)
								{
									// Put each pattern on separate line
									imlText = imlText.replaceAll("\\)\\s*\\(", ")<BR>&NBSP;&NBSP;&NBSP;&NBSP;(");
									// Each replacement starts the next pattern on a new line
									// indented by four spaces; for example "(a), (b)" becomes
									// "(a),<BR>&NBSP;&NBSP;&NBSP;&NBSP;(b)". Conditions of 50
									// characters or fewer stay on one line.
									imlText = imlText.replaceAll("\\),\\s*\\(", "),<BR>&NBSP;&NBSP;&NBSP;&NBSP;(");
									imlText = imlText.replaceAll("OR\\s*\\(", "OR<BR>&NBSP;&NBSP;&NBSP;&NBSP;(");
									imlText = imlText.replaceAll("OR\\s*BEGIN", "OR<BR>&NBSP;&NBSP;&NBSP;&NBSP;BEGIN");
									imlText = imlText.replaceAll("OR\\s*DOC", "OR<BR>&NBSP;&NBSP;&NBSP;&NBSP;DOC");
									imlText = imlText.replaceAll("OR\\s*SIMILAR", "OR<BR>&NBSP;&NBSP;&NBSP;&NBSP;SIMILAR");
								}
								// The heading line is centred and holds the cell text, a separator
								// and the localized label, with the formatted conditions below it.
								stringValue = "<CENTER>" + stringValue + " -- " + Resources.get("RULE_QUESTION_PATTERNS") + "</CENTER><BR>" + imlText;
							}
						}
					}
				}
			}
		}

		// Show icon name instead of small icon
		if ((column == ICON_COLUMN) && (stringValue.length() > 0))
		{
			// Icon-column text is matched by its ending against each icon resource name; the first
			// match wins, so check order decides the result when two names share an ending, and no
			// match gives the UNKNOWN text.
			if (stringValue.endsWith(Resources.get("ICON_BUSINESS_RULE_SMALL")))
			{
				stringValue = Resources.get("ROSTER_BUSINESS_RULE");
			}
			else if (stringValue.endsWith(Resources.get("ICON_RULE_SMALL")))
			{
				stringValue = Resources.get("RULE");
			}
			else if (stringValue.endsWith(Resources.get("ICON_ALIASLIST_SMALL")))
			{
				stringValue = Resources.get("ALIASLIST");
			}
			else if (stringValue.endsWith(Resources.get("ICON_EXCEPTION_LIST_SMALL")))
			{
				stringValue = Resources.get("EXCEPTION_LIST");
			}
			else if (stringValue.endsWith(Resources.get("ICON_SPELLCHECK_LIST_SMALL")))
			{
				stringValue = Resources.get("SPELLCHECK_LIST");
			}
			else if (stringValue.endsWith(Resources.get("ICON_DOMAIN_SMALL")))
			{
				stringValue = Resources.get("DOMAIN");
			}
			else if (stringValue.endsWith(Resources.get("ICON_EDIT_USERS_SMALL")))
			{
				stringValue = Resources.get("USER");
			}
			else if (stringValue.endsWith(Resources.get("ICON_CONCEPT_SMALL")))
			{
				stringValue = Resources.get("CONCEPT");
			}
			else if (stringValue.endsWith(Resources.get("ICON_CLUSTER_SMALL")))
			{
				stringValue = Resources.get("CLUSTER");
			}
			else if (stringValue.endsWith(Resources.get("ICON_HIERARCHY_SMALL")))
			{
				stringValue = Resources.get("HIERARCHY");
			}
			else if (stringValue.endsWith(Resources.get("ICON_INTENT_SMALL")))
			{
				stringValue = Resources.get("INTENT");
			}
			else if (stringValue.endsWith(Resources.get("ICON_ANSWER_SMALL")))
			{
				stringValue = Resources.get("ANSWER");
			}
			else if (stringValue.endsWith(Resources.get("ICON_TEMPLATE_SMALL")))
			{
				stringValue = Resources.get("TEMPLATE");
			}
			else if (stringValue.endsWith(Resources.get("ICON_PROFILE_SMALL")))
			{
				stringValue = Resources.get("PROFILE");
			}
			else
			{
				stringValue = Resources.get("UNKNOWN");
			}
		}
		// Every tooltip, plain text or not, goes through the HTML wrapper, which is what lets the
		// BR and CENTER markup above take effect.
		return GUIKit.getHtmlToolTip(stringValue);
	}

	/**
	 Drop into the table.
	 @see java.awt.dnd.DropTargetListener#drop(DropTargetDropEvent)
	*/
	public void drop(DropTargetDropEvent pEvent)
	{
		// Check if roster is part of the rule editor
		if (mRoster.getParentFrame() instanceof ActionFrame)
		{
			try
			{
				Transferable transferable = pEvent.getTransferable();

				// flavor not supported? reject it
				if (!transferable.isDataFlavorSupported(TransferSet.TRANSFERSET_FLAVOR))
				{
					pEvent.rejectDrop();
				}
				else
				{
					// Accept it!
					pEvent.acceptDrop(DnDConstants.ACTION_MOVE);
					// Reading the data here still raises IOException or UnsupportedFlavorException
					// before anything is added, although the items added come from the shared set
					// below.
					TransferSet transferredSet =
						(TransferSet)transferable.getTransferData(TransferSet.TRANSFERSET_FLAVOR);

					// Add the items of the global transfer set
					TransferSet set = TransferSet.set;
					addElement(set);
					// addElement handles its own exceptions, so the drop is reported complete even
					// if no item was added.
					pEvent.getDropTargetContext().dropComplete(true);
				}
			}
			catch (IOException pEx)
			{
				pEx.printStackTrace();
			}
			catch (UnsupportedFlavorException pEx)
			{
				pEx.printStackTrace();
				pEvent.rejectDrop();
			}
		}
	}

	/**
	 Initiates drag
	 @see DragGestureListener#dragGestureRecognized(DragGestureEvent)
	*/
	public void dragGestureRecognized(DragGestureEvent pEvent)
	{
		// getSelectedValue never returns null, so the size check is what decides whether a drag
		// starts.
		TransferSet selected = (TransferSet)getSelectedValue();
		if ((selected != null) && (selected.size() > 0))
		{
			// Start drag
			mDragSource.startDrag(pEvent, DragSource.DefaultMoveDrop, selected, this);
		}
		else
		{
			System.out.println("nothing was selected");
		}
	}

	/**
	 @see java.awt.dnd.DragSourceListener#dragEnter(java.awt.dnd.DragSourceDragEvent)
	*/
	public void dragEnter(DragSourceDragEvent pEvent)
	{
		// Storing the source context statically lets any drop-side dragEnter look at the dragged
		// data before the drop happens.
		LEKSKit.context = pEvent.getDragSourceContext();
	}

	/**
	 @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	*/
	public void dragEnter(DropTargetDragEvent pEvent)
	{
		// Check if roster is part of an ActionFrame
		if (mRoster.getParentFrame() instanceof ActionFrame)
		{
			boolean droppable = false;
			try
			{
				// With no stored context nothing counts as droppable, and the no-drop cursor is
				// shown.
				if (LEKSKit.context != null)
				{
					Transferable tr = LEKSKit.context.getTransferable();
					TransferSet transferset =
						(TransferSet)tr.getTransferData(TransferSet.TRANSFERSET_FLAVOR);
					//check for rules
					Iterator i = transferset.iterator();
					// One RULE item is enough to allow the drop; other items in the set are
					// checked again in addElement.
					while (i.hasNext())
					{
						Object object = i.next();
						if (object instanceof FoundItem)
						{
							FoundItem fi = (FoundItem)object;
							if (fi.getType() == DisplayTypes.RULE)
							{
								droppable = true;
								break;
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				// A failure while reading the payload leaves droppable false, so the no-drop
				// cursor is shown.
				Kit.handleProgramException(ex);
			}

			if (droppable)
			{
				// The drag is accepted as a move, which matches the ACTION_MOVE used when the drop
				// is accepted.
				pEvent.acceptDrag(DnDConstants.ACTION_MOVE);
				LEKSKit.setCursorCopy();
			}
			else
			{
				LEKSKit.setCursorNoDrop();
			}
		}
		else
		{
			LEKSKit.setCursorNoDrop();
		}
	}

	/**
	 @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
	*/
	public void dragExit(DropTargetEvent pEvent)
	{
		// Leaving the table always resets the cursor to no-drop, whatever cursor dragEnter set.
		LEKSKit.setCursorNoDrop();
	}
}
