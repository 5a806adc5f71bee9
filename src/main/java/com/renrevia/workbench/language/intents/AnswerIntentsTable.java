package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ButtonCellEditor;
import com.renrevia.workbench.gui.ButtonCellRenderer;
import com.renrevia.workbench.gui.DNDTable;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.IHighlightRowsTable;
import com.renrevia.workbench.gui.IMixedCellEditorDelegate;
import com.renrevia.workbench.gui.MixedCellEditor;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.TransferSet;
import com.renrevia.workbench.language.ontology.ConceptDoubleTreeFrame;
import com.renrevia.workbench.language.ontology.NodeInfo;
import com.renrevia.workbench.language.ontology.OntologyKit;
import com.renrevia.workbench.language.search.FoundItem;

import gnu.trove.TIntHashSet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Generic Answer - Intents table
 *
 * Displays an Answer's linked Intent(s).
 *
 */
public class AnswerIntentsTable extends DNDTable
	implements IHighlightRowsTable, IMixedCellEditorDelegate, MouseListener {

	private static final long serialVersionUID = 8100L;

	static final int INTENT_COLUMN         = 0;    // Intent name
	static final int DISPLAY_NAME_COLUMN   = 1;    // Intent display name
	static final int PARAMETER_COLUMN      = 2;    // Parameter name
	static final int ROOT_CONCEPT_COLUMN   = 3;    // Parameter root concept
	static final int ANSWER_CONCEPTS_COLUMN = 4;    // User entered answer concepts
	static final int ACTIONS_COLUMN        = 5;    // Actions [Delete]
	static final int COLUMN_COUNT          = 6;

	static final String DELETE_LABEL = "Delete";    // Column label text

	private static final Language sDefaultLanguage = Kit.DEFAULT_LANG;

	//--- Column names
	private static final Vector sColumnNameVector;
	private static final Vector sEditableColumnNameVector;
	static {
		sColumnNameVector = new Vector();
		sColumnNameVector.add("Intent Name");
		sColumnNameVector.add("Display Name");
		sColumnNameVector.add("Parameter Name");
		sColumnNameVector.add("Root Concept");
		sColumnNameVector.add("Response Concept");

		sEditableColumnNameVector = new Vector();
		sEditableColumnNameVector.add("Intent Name");
		sEditableColumnNameVector.add("Display Name");
		sEditableColumnNameVector.add("Parameter Name");
		sEditableColumnNameVector.add("Root Concept");
		sEditableColumnNameVector.add("Response Concept");
		sEditableColumnNameVector.add("Actions");
	}

	private GenericAnswer       mAnswer;           // Answer
	private List                mIntentsList;      // Sorted list of names of Intents assigned to this Answer
	private GenericAnswerFrame  mParentFrame;      // Frame where I live
	private boolean             mIsEditable;
	private TIntHashSet         mHighlightIndices; // Row indices to highlight for search results
	private List                mUsableIntentsList;// List of Intents which can be assigned to this Answer

	/**
	 * Constructor - Create the table
	 */
	public AnswerIntentsTable (GenericAnswerFrame pAnswerFrame) {
		super ();

		mParentFrame = pAnswerFrame;
		mIsEditable  = true;

		//--- Use 'light gray' as the grid color
		setGridColor (Color.lightGray);

		//--- Register as a mouse listener
		addMouseListener (this);

		//--- Don't allow column reordering
		getTableHeader ().setReorderingAllowed (false);
	}  // End CONSTRUCTOR

	/**
	 * Get the table's preferred size within a scroll pane
	 *
	 * @return Table preferred size
	 */
	public Dimension getPreferredScrollableViewportSize () {
		return super.getPreferredSize ();
	}  // End getPreferredScrollableViewportSize

	/**
	 * Set the editable mode
	 *
	 * @param pIsEditable [T,F]- Editable mode?
	 */
	public void setIsEditable (boolean pIsEditable) {
		mIsEditable = pIsEditable;
	}  // End setIsEditable

	/**
	 * Answer table cell editability test
	 *
	 * @param  pRow [0..n]- Row number
	 * @param  pCol [0..n]- Column number
	 * @return T/F (true,false)- Cell is/isn't editable?
	 */
	public boolean isCellEditable (int pRow, int pCol) {
		try {
			Set intentSet = mAnswer.getIntents ();
			int intentCount = (intentSet != null) ? intentSet.size () : 0;
			// The row count includes the optional trailing row that holds the intent combo box;
			// that row is present only when usable intents exist.
			int rowCount = getRowCount ();	// Includes optional generic intent combo box row
			// lastRow is the index of that trailing row when it exists, otherwise one past the
			// final row, so comparisons against it never match a real row. With 4 rows and usable
			// intents it is 3; without usable intents it is 4.
			int lastRow  = (mUsableIntentsList != null) ? rowCount - 1 : rowCount;
			Object intentObj = getValueAt (pRow, INTENT_COLUMN);
			boolean intentRow = (intentObj instanceof Intent);
			Object paramObj = getValueAt (pRow, PARAMETER_COLUMN);
			boolean parameterRow = (paramObj instanceof Intent.Parameter);
	
			if (!mIsEditable ||
			    ((pCol != INTENT_COLUMN) && (pCol != ANSWER_CONCEPTS_COLUMN) && (pCol != ACTIONS_COLUMN)) ||
			    ((pCol == INTENT_COLUMN) && intentRow) ||
			    ((pCol == INTENT_COLUMN) && parameterRow) ||
			    ((pCol == ANSWER_CONCEPTS_COLUMN) && ((! parameterRow) || (intentCount > 1))) ||
			    ((pCol == ACTIONS_COLUMN) && (! intentRow))
			   )
				return false;
	
			return true;
		} catch (Exception ex) {}

		return false;
	}  // End isCellEditable

	/**
	 * Set the Answer
	 *
	 * @param pAnswer Generic Answer
	 */
	public void setAnswer (GenericAnswer pAnswer) {
		mAnswer = pAnswer;

		//--- Remove any parameter values that are unused
		removeUnusedParameterValues ();

		//--- Always invoke GUI updates from the event dispatching thread
		SwingUtilities.isEventDispatchThread ();
		// The model and column setup are deferred to the event dispatch thread. getRowCount right
		// after setAnswer therefore still reflects the old model, and refreshAfterUpdatingRow
		// depends on that ordering.
		SwingUtilities.invokeLater (new Runnable () {
			public void run () {
				//--- Re-create the table
				setModel (createModel ());

				//--- Set the column widths
				setColumnSizes ();
			}
		});
	}  // End setAnswer

	/**
	 * Get the Answer
	 *
	 * @return Generic Answer
	 */
	public GenericAnswer getAnswer () {
		return mAnswer;
	}  // End getAnswer

	/**
	 * Create the table model
	 *
	 * @return Table model
	 */
	public TableModel createModel () {
		// Each element is one row vector. An intent with N parameters yields N rows; an intent
		// with no parameters yields one row.
		Vector dataVector = new Vector (20);

		if (mAnswer != null) {
			boolean hasParameterValues = false;

			//--- Clear the saved intent list
			mIntentsList = null;

			//--- Get the intents list which are assigned to this Answer
			try {
				Set intentSet = mAnswer.getIntents ();
				if (intentSet != null)
					mIntentsList = new ArrayList (intentSet);
			} catch (Exception ex) {
				Kit.handleProgramException (ex);
			}

			//--- Sort the intents list alphabetically ascending by intent name (uuid)
			if ((mIntentsList != null) && (mIntentsList.size () > 0)) {
				// Sorts the intent names, which are UUID strings, so rows follow UUID order and
				// not display order.
				Collections.sort (mIntentsList);

				//--- Iterate over the list of intent names assigned to this Answer
				int row = 0;
				Map parameterValues = mAnswer.getParameterValues ();
				hasParameterValues = ((parameterValues != null) && (parameterValues.size () > 0));

				for (Iterator ai = mIntentsList.iterator (); ai.hasNext (); ) {
					String intentName = (String) ai.next ();	// Get intent name (UUID)
					boolean firstLine = true;
					//--- Create the vector for the row
					Vector rowVector = new Vector ((mIsEditable) ? COLUMN_COUNT : COLUMN_COUNT-1);
					List parametersList = null;
					Intent intent = null;

					//--- Get the Intent label and parameters items from the dictionary by name 
					try {
						intent = (Intent) DictionaryUtilities.getObjectByName ("RULE/INTENT", intentName);
						if (intent != null)
							parametersList = intent.getParameters ();
					} catch (Exception ex) {
						Kit.handleProgramException (ex);
						// An intent whose lookup throws produces no rows at all; an intent that is
						// not found also adds none, because of the null check below.
						continue;
					}

					//--- Add the intent label and display name when the intent was found by name in the dictionary
					if (intent != null) {
						// The same Intent object fills both name columns. The renderer shows the
						// name in one and the language-specific display name in the other.
						rowVector.add (intent);  // Intent name field
						rowVector.add (intent);  // Intent Display Name field

						//--- Iterate over list of parameters for the intent (if any)
						if ((parametersList != null) && (parametersList.size () > 0)) {
							for (Iterator pi = parametersList.iterator (); pi.hasNext (); ) {
								Intent.Parameter parameter = (Intent.Parameter) pi.next ();
								String conceptNames = "";

								//--- Get the list of concepts for this parameter
								if (parameterValues != null) {
									// Values are keyed by parameter ID and hold a list of concept
									// name strings.
									List conceptList = (List) parameterValues.get (parameter.getID ());

									//--- Create a comma separated list of concepts
									if (conceptList != null) {
										StringBuffer valueBuffer = new StringBuffer ();
										boolean first = true;

										for (Iterator i = conceptList.iterator (); i.hasNext (); ) {
											if (! first)
												valueBuffer.append (",  ");
											else
												first = false;

											valueBuffer.append ((String) i.next ());
										}  // End FOR each concept name

										conceptNames = valueBuffer.toString ();
									}  // End IF list of concepts exists for this information request parameter
								}

								rowVector.add (parameter);               // Parameter name
								rowVector.add (parameter.getRootConcept ());  // Parameter root concept
								rowVector.add (conceptNames);            // Answer concepts

								//--- Actions [Delete] (first row)
								if (firstLine && mIsEditable)
									rowVector.add (DELETE_LABEL);
								else
									rowVector.add ("");

								dataVector.add (rowVector);

								//--- Create a 2nd vector for the row
								rowVector = new Vector ((mIsEditable) ? COLUMN_COUNT : COLUMN_COUNT-1);

								//--- Empty intent name and display name fields (multiple parameter line entries)
								rowVector.add ("");  // Intent name field
								rowVector.add ("");  // Intent Display Name field

								firstLine = false;
							}  // ENDFOR each parameter
						} else {  // There are no parameters for the intent
							rowVector.add ("");  // Parameter name
							rowVector.add ("");  // Parameter root concept
							rowVector.add ("");  // Answer concepts
							if (mIsEditable)
								rowVector.add (DELETE_LABEL);
							dataVector.add (rowVector);
						}  // End IF parameters exist for the intent
					}  // End IF the intent was found by name in the dictionary
					row++;  // Next table row
				}  // End FOR each intent
			}  // End IF intents exist for the Answer
			//--- Create an addition row to allow the user to pick a new 'intent from those available'
			if (mIsEditable) {
				mUsableIntentsList = getUsableIntents ();
				// The add-intent row appears only while the answer has no parameter values. Once
				// any concept is entered for a parameter, the row is not added, although
				// mUsableIntentsList may still be set.
				if ((mUsableIntentsList != null) && (! hasParameterValues)) {
					// All six cells are blank. The intent column editor later puts an IntentItem
					// chosen from the combo box into the first cell.
					Vector rowVector = new Vector (COLUMN_COUNT);
					rowVector.add ("");
					rowVector.add ("");
					rowVector.add ("");
					rowVector.add ("");
					rowVector.add ("");
					rowVector.add ("");
					dataVector.add (rowVector);
				}
			}
		}  // End IF we have an answer

		//--- Create and initialize the table model
		Vector columnNameVector = (mIsEditable) ? sEditableColumnNameVector : sColumnNameVector;
		return new AnswerIntentsTableModel (dataVector, columnNameVector);
	}  // End createModel

	/**
	 * Set the table's column widths and editors
	 *
	 */
	private void setColumnSizes () {
		//--- Create special "multiline" renderers for headers
		int headerRows = MultilineHeaderCellRenderer.getLineCountForHeaders (sColumnNameVector);
		MultilineHeaderCellRenderer headerCellRenderer = new MultilineHeaderCellRenderer (headerRows);
		TableCellRenderer defaultCellRenderer = new IntentsTableCellRenderer ();

		//--- Create the special button cell editor and renderer for the "Actions [delete]" column
		ButtonCellEditor  buttonCellEditor = new ButtonCellEditor ();
		ButtonCellRenderer buttonCellRenderer = new ButtonCellRenderer ();

		//--- Iterate over columns
		TableColumnModel columnModel = getColumnModel ();
		int columnCount = columnModel.getColumnCount ();
		TableColumn column = null;

		for (int i = 0; i < columnCount; i++) {
			column = columnModel.getColumn (i);
			column.setCellRenderer (defaultCellRenderer);
			// Applied to every column before the per-column branch, so Actions narrows this
			// minimum to a fixed 45.
			column.setMinWidth (40);

			//--- Set column widths
			if (i == INTENT_COLUMN) {
				column.setPreferredWidth (200);
				// The intent column editor asks this table, as delegate, for a component per cell;
				// getComponentForCell returns a fresh combo box of usable intents.
				column.setCellEditor (new MixedCellEditor (this));
			}  else if (i == DISPLAY_NAME_COLUMN) {
				column.setPreferredWidth (150);
			}  else if (i == PARAMETER_COLUMN) {
				column.setPreferredWidth (100);
			}  else if (i == ROOT_CONCEPT_COLUMN) {
				column.setPreferredWidth (150);
			}  else if (i == ANSWER_CONCEPTS_COLUMN) {
				column.setPreferredWidth (150);
			}  else if (i == ACTIONS_COLUMN) {
				column.setMinWidth   (45);
				column.setMaxWidth   (45);
				// One button editor and renderer instance is shared by the Actions cells. Its
				// value is the Delete label, or an empty string on later parameter rows.
				column.setCellEditor (buttonCellEditor);
				column.setCellRenderer (buttonCellRenderer);
			}

			column.setHeaderRenderer (headerCellRenderer);

		}  // End FOR each column
	}  // End setColumnSizes

	/**
	 * Get the table cell tool tip text
	 *
	 * @return Tool tip text string (html)
	 */
	public String getToolTipText (MouseEvent pMouseEvent) {
		String toolTip = null;
		Point mouseLocation = pMouseEvent.getPoint ();
		int rowCount = getRowCount ();	// Includes optional generic intent combo box row
		int lastRow  = (mUsableIntentsList != null) ? rowCount-1 : rowCount;
		int column = columnAtPoint (mouseLocation);
		int row = rowAtPoint (mouseLocation);

		// rowAtPoint and columnAtPoint return -1 outside the cells; getValueAt is then called with
		// that index.
		Object cellValue = getValueAt (row, column);
		String stringValue = null;

		//--- Fetch the tool tip text according to the column
		//---- Intent name
		if (column == INTENT_COLUMN) {
			//---- When the last row, use the generic intent combo box message for a tooltip
			if (row == lastRow)
				stringValue = "Click here to assign a new intent to this response";
			else
				if (cellValue != null)
					stringValue = cellValue.toString ();
			//---- Other columns
		} else if ((cellValue != null) && (row < lastRow)) {
			if (cellValue instanceof String) {
				stringValue = (String) cellValue;
				if (stringValue.trim ().length () > 0) {
					//---- Actions [Delete]
					if ((column == ACTIONS_COLUMN) && stringValue.equals (DELETE_LABEL))
						stringValue = "Click to remove this intent assignment";
				} else {  // Empty cells
					if (column == INTENT_COLUMN)
						stringValue = "Click here to select an intent to assign this response to";
					else if (column == ANSWER_CONCEPTS_COLUMN)
						stringValue = "This response will only be displayed if the user's question includes this concept." +
		                              "<br>&nbsp;The concept entered must be equal to or a child of the Root Concept."; 
				}
			} else if (cellValue instanceof Intent.Parameter)
				stringValue = getParameterLanguageName ((Intent.Parameter) cellValue);
			else
				stringValue = cellValue.toString ();
		}

		//--- Create the html string
		toolTip = GUIKit.getHtmlToolTip (stringValue);

		return toolTip;
	}   // End getToolTipText

	private boolean mInTableChanged = false;

	/**
	 * Fire a Table Updated event
	 *
	 */
	public void tableChanged (TableModelEvent pEvent) {
		//--- Ignore reentrant condition
		if (mInTableChanged)
			return;

		// The guard flag is set only after the superclass has processed the event, so the base
		// table state is current before the handler reads cell values. The handlers below rebuild
		// the model through refreshAfterUpdatingRow, and the flag makes any table events raised
		// while that runs return at once.
		super.tableChanged (pEvent);
		mInTableChanged = true;

		//--- Get the row/column for the update
		int rowCount = getRowCount ();       // Includes optional generic intent combo box row
		int lastRow  = (mUsableIntentsList != null) ? rowCount-1 : rowCount;
		int column = pEvent.getColumn ();
		int row    = pEvent.getFirstRow ();

		// getColumn is negative for whole-row or structure events, and getFirstRow is negative for
		// header changes; only single-cell edits pass this check.
		if ((row >= 0) && (column >= 0)) {
			boolean tableChanged = false;

			//--- Actions [Delete]?
			if (column == ACTIONS_COLUMN) {
				// The Actions cells always hold strings. The button editor writes back the label,
				// and that is the signal to delete.
				String actionName = (String) getValueAt (row, column);

				if ((actionName != null) && actionName.equals (DELETE_LABEL)) {
					//--- Remove the intent from the answer and refresh the table
					Object cellValue = getValueAt (row, INTENT_COLUMN);

					if (cellValue instanceof Intent) {
						Intent intent = (Intent) cellValue;

						try {
							// The link is removed on the Intent side. The frame keeps the UUID so
							// that intent can be saved later.
							intent.removeAnswer (mAnswer);
							mParentFrame.addToIntentUpdateList (intent.getUuid ());
							tableChanged = true;
						} catch (Exception ex) {
							Kit.handleProgramException (ex);
						}
					}
				}
			//--- Did the user enter a new intent in the last row?
			} else if (row == lastRow) {  // Add a new intent to the answer
				//--- Did they select an intent from the combo box?
				if (column == INTENT_COLUMN) {
					// The combo box editor stores the IntentItem wrapper, not the Intent.
					IntentItem intentItem = (IntentItem) getValueAt (row, INTENT_COLUMN);

					//--- Add the intent
					if (intentItem != null) {
						try {
							Intent intent = intentItem.getIntent ();
							intent.addAnswer (mAnswer);
							mParentFrame.addToIntentUpdateList (intent.getUuid ());
							tableChanged = true;
						} catch (Exception ex) {
							Kit.handleProgramException (ex);
						}
					}
				}
			//--- A normal update of the table (parameter name-value pairs) ?
			} else {
				Object parameterObj = getValueAt (row, PARAMETER_COLUMN);
				boolean parameterRow = (parameterObj instanceof Intent.Parameter);

				//--- Update the parameter value for the answer ?
				if (mIntentsList != null) {
					if (parameterRow && (column == ANSWER_CONCEPTS_COLUMN)) {
						// Get the intent name in the current row or a previous one
						Intent intent = null;
						int    nextRow = row;

						//--- Position to the row for the intent name
						do {
							// Walks upward from the edited row because only an intent's first row
							// holds the Intent object; its later parameter rows carry empty
							// strings in the intent column. The post-decrement reads the current
							// row first, then moves up, and the loop stops once row 0 has been
							// checked.
							Object cellValue = getValueAt (nextRow--, INTENT_COLUMN);
							if (cellValue instanceof Intent)
								intent = (Intent) cellValue;
						} while ((intent == null) && (nextRow >= 0));

						//--- Did we find an intent value for the current row (or a previous row)?
						if (intent != null) {
							//--- Get the list of entered parameter values
							Object valueObj = getValueAt (row, ANSWER_CONCEPTS_COLUMN);

							//--- Possible cell is empty?
							if (valueObj instanceof String) {
								Intent.Parameter okParameter = null;
								Intent.Parameter parameter = null;
								Map valuesMap = mAnswer.getParameterValues ();
								// Trimmed, so a cell of only whitespace counts as clearing the
								// parameter's values.
								String value = ((String) valueObj).trim ();

								//--- Create/update the parameter's value for the answer
								if (value.length () > 0) {
									List conceptList = null;

									//--- Create a list of Concept Data items
									StringTokenizer tokenizer = new StringTokenizer (value, ",\t\n\r\f");

									while (tokenizer.hasMoreTokens ()) {
										String conceptName = tokenizer.nextToken ().trim ();
										// Each name that is not a concept, or is not under this
										// row's root concept, shows its own warning dialog and is
										// dropped. The remaining names are still saved.
										if ((parameter = getParameterForConcept (row, conceptName)) != null) {
											if (conceptList == null)
												conceptList = new ArrayList ();

											conceptList.add (conceptName);
											okParameter = parameter;
										}  // End ConceptName analysis
									}  // End FOR each concept name

									//--- Did we find at least one valid concept name for a parameter?
									if ((okParameter != null) && (conceptList != null)) {
										if (valuesMap == null)
											valuesMap = new HashMap ();

										//--- Add the concept list values to the map
										valuesMap.put (okParameter.getID (), conceptList);
										mAnswer.setParameterValues (valuesMap);
										tableChanged = true;
									}
								} else {  // Remove the parameter entry
									if (valuesMap != null) {
										parameter = (Intent.Parameter) parameterObj;
										// Removes the key from the live map without calling
										// setParameterValues. The refresh afterwards reads the
										// same map back.
										valuesMap.remove (parameter.getID ());
										tableChanged = true;
									}
								}
							}  // End IF empty cell
						}  // End IF intent name value exists
					}  // End IF parameter row and updating answer parameter values
				}  // End IF the intents list exists for this answer
			}  // End IF updating a normal table row

			//--- Refresh the table
			if (tableChanged)
				refreshAfterUpdatingRow (row);
		}  // End IF there is a row and column specified for the table update

		// Cleared on every path that gets past the guard. An exception escaping the handler above
		// would leave it set, and every later model event would then be ignored.
		mInTableChanged = false;
	}  // End tableChanged

	/**
	 * Refresh the intents table after updating the backing data store
	 *
	 * @param pRow [0..n]- Row in the table to select after refresh
	 */
	private void refreshAfterUpdatingRow (int pRow) {
		int rowCount;

		//--- Re-create the table from the updated backing data store
		setAnswer (mAnswer);

		//--- Re-select the act row (or highlight the [add intent] row)
		rowCount = getRowCount ();
		if (rowCount > 0) {
			if (pRow >= rowCount)
				pRow = rowCount-1;
			setRowSelectionInterval (pRow, pRow);
		} else
			clearSelection ();

		//--- Make our parent frame appropriate size
		if (! mParentFrame.isMaximum ())
			mParentFrame.pack (); 

	}  // End refreshAfterUpdatingRow

	/**
	 * Remove any unused parameter values for the Answer
	 *      No parameter is associated with the assigned intents
	 *      This might happen if an intent changes what parameters it has, e.g.
	 *
	 */
	private void removeUnusedParameterValues () {
		//--- Get the list of existing parameter values for the answer
		Map parameterValues = mAnswer.getParameterValues ();

		if ((parameterValues != null) && (parameterValues.size () > 0)) {
			try {
				// Collects every parameter ID declared by the answer's current intents. A value
				// whose key is not in this set is dropped.
				Set parameterSet = new TreeSet ();
				Set intentSet = mAnswer.getIntents ();
				if (intentSet != null) {
					DomainDataService dds = Execution.context ().domainDataService ();
					for (Iterator i = intentSet.iterator (); i.hasNext (); ) {
						String intentName = (String) i.next ();

						//--- Get the list of parameters for the intent
						for (Iterator ii = dds.getAll ("RULE/INTENT", intentName); (ii != null) && ii.hasNext (); ) {
							Intent intent = (Intent) ii.next ();
							List   parameters = intent.getParameters ();
							if (parameters != null) {
								for (Iterator pi = parameters.iterator (); pi.hasNext (); ) {
									Intent.Parameter parameter = (Intent.Parameter) pi.next ();
									String parameterID = parameter.getID ();
									if (parameterID != null)
										parameterSet.add (parameterID);
								}
							}
						}
					}
				}

				//--- Remove parameters not referenced by any intent (from the answer)
				if (parameterSet.size () == 0)
					mAnswer.setParameterValues (null);
				else {
					boolean variableDeleted = false;
					for (Iterator i = parameterValues.keySet ().iterator (); i.hasNext (); ) {
						String parameterID = (String) i.next ();

						if (! parameterSet.contains (parameterID)) {
							// Removes from the map while iterating through its key set's iterator,
							// which writes through to the map and avoids a concurrent modification
							// error.
							i.remove ();
							variableDeleted = true;
						}
					}
					if (variableDeleted)
						mAnswer.setParameterValues (parameterValues);
				}
			} catch (Exception ex) {
				Kit.handleProgramException (ex);
			}
		}  // End IF we have some existing parameter values
	}  // End removeUnusedParameterValues

	/**
	 * Get the list of usable intents
	 * 
	 * @return List of usable intents
	 */
	private List    getUsableIntents () {
		List usableIntentsList = null;

		if (mAnswer != null) {
			//--- New intents are offered only if the answer has no assigned intents
			//---      or has no parameter values
			Map parameterValuesMap = mAnswer.getParameterValues ();
			// New intents are offered when the answer has no intents or no parameter values.
			// Otherwise null is returned, so the add row is skipped and lastRow points past the
			// table.
			if ((mIntentsList == null) || (mIntentsList.size () == 0) ||
			    (parameterValuesMap == null) || (parameterValuesMap.size () == 0)
			   ) {
				try {
					Iterator ii = Execution.context ().intents ().getIntents ();
					if (ii != null) {
						while (ii.hasNext ()) {
							Intent intent = (Intent) ii.next ();

							//--- Add the Intent if its not already assigned to the answer
							if (! isAnswerAssignedToIntent (intent)) {
								//--- Create the usable intents list if it doesn't exist
								if (usableIntentsList == null)
									usableIntentsList = new ArrayList ();

								// A copy is put into the list; intent.addAnswer is later called on
								// that copy when the user picks it.
								usableIntentsList.add (intent.copy ());
							}
						}
					}
				} catch (Exception ex) {
					Kit.handleProgramException (ex);
				}
			}
		}

		//--- Sort Intent objects alphabetically by name
		if (usableIntentsList != null) {
			Collections.sort (usableIntentsList, new Comparator () {
				public int compare (Object a, Object b) {
					// The usable list is ordered by name, unlike the assigned rows, which are
					// ordered by stored name.
					return ((Intent) a).getName ().compareTo (((Intent) b).getName ());
				}
			});
		}

		return usableIntentsList;
	}  // End getUsableIntents

	/**
	 * Get the combo box containing the available intents
	 *
	 * @return Intents combo box
	 */
	private JComboBox getIntentsComboBox () {
		// Built fresh on every edit from the current usable list; an empty list gives an empty
		// combo box.
		JComboBox intentsComboBox = new JComboBox ();

		if (mUsableIntentsList != null) {
			for (Iterator i = mUsableIntentsList.iterator (); i.hasNext (); )
				intentsComboBox.addItem (new IntentItem ((Intent) i.next ()));
		}

		return intentsComboBox;
	}  // End getIntentsComboBox

	/**
	 * Is the answer already assigned to the intent?
	 *
	 * @param pIntent Intent to check for existing answer assignment
	 * @return T/F (true,false)- Answer is already assigned to this intent?
	 */
	private boolean isAnswerAssignedToIntent (Intent pIntent) {
		boolean isUsed = false;

		if ((mAnswer != null) && (pIntent != null) && (mIntentsList != null)) {
			//--- Loop thru all the intents assigned to this answer and check for name equality
			String intentName = pIntent.getName ();

			for (Iterator i = mIntentsList.iterator (); i.hasNext (); ) {
				String assignedIntentName = (String) i.next ();
				if (intentName.equals (assignedIntentName)) {
					isUsed = true;
					break;
				}
			}
		}

		return isUsed;
	}  // End isAnswerAssignedToIntent
	
	/**
	 * Test a concept name for use with an intent's parameter
	 *
	 * @param pRow [0..n]- Row number
	 * @param pConceptName Concept name
	 * @return Found Parameter object | null (can't use the answer concept)
	 */
	private Intent.Parameter getParameterForConcept (int pRow, String pConceptName) {
		// Returns the parameter of the row only when the name passes both checks; otherwise it
		// shows a warning dialog and returns null. This runs once for each token, so several bad
		// names give several dialogs.
		Intent.Parameter parameter = null;
		boolean isConceptName = false;

		//--- Is the string a valid concept name?
		try {
			// A failed lookup is reported and then treated as not a concept, which shows the
			// warning below.
			isConceptName = OntologyKit.isConceptName (pConceptName);
		} catch (Exception ex) {
			Kit.handleProgramException (ex);
		}

		if (isConceptName) {
			//--- Can the concept be used in the table cell item?
			Object parameterObj = getValueAt (pRow, PARAMETER_COLUMN);
			if (parameterObj instanceof Intent.Parameter) {
				Intent.Parameter targetParameter = (Intent.Parameter) parameterObj;
				String rootConceptName = targetParameter.getRootConcept ();
				// The concept must be the root concept or lie under it in the ontology.
				if (OntologyKit.isConceptTypeOfRoot (pConceptName, rootConceptName))
					parameter = targetParameter;
				else
					JOptionPane.showMessageDialog (mParentFrame,
							                       Resources.get ("ANS_INVALID_CONCEPT_MSG",
													              new String[] {pConceptName, rootConceptName}),
							                       Resources.get ("ANS_INVALID_CONCEPT_TITLE"),
							                       JOptionPane.WARNING_MESSAGE);
			}
		} else
			JOptionPane.showMessageDialog (mParentFrame,
						                   Resources.get ("NOT_A_CONCEPT_NAME_MSG", new String[] {pConceptName}),
						                   Resources.get ("CONCEPT_NOT_FOUND_TITLE"),
						                   JOptionPane.WARNING_MESSAGE);

		return parameter;
	}  // End getParameterForConcept

	/**
	 * Drag enter (no action)
	 * 
	 * @param pEvent Drag event
	 */

	public void dragEnter (DropTargetDragEvent pEvent) {
	}

	/**
	 * Accept a drag over a cell which can take the dragged object
	 *
	 * @param pEvent Drag event
	 */
	public void dragOver (DropTargetDragEvent pEvent) {
		// Drops are accepted only in editable mode and only while a drag context exists.
		// Everything else shows the no-drop cursor.
		if (mIsEditable && (LEKSKit.context != null)) {
			Point dragPoint = pEvent.getLocation ();
			int column = columnAtPoint (dragPoint);
			Object droppableObject = null;
			Transferable transferable = LEKSKit.context.getTransferable ();

			//--- Dragging a concept to the parameter concepts column?
			if (column == ANSWER_CONCEPTS_COLUMN)
				droppableObject = getDroppableConcept (dragPoint, transferable);
			//--- A intent item to drop?
			else if (column == INTENT_COLUMN)
				droppableObject = getDroppableIntent (dragPoint, transferable);

			//--- Draggable object exists?
			if (droppableObject != null) {
				// The drag is accepted as a move, but the cursor is set to the copy cursor.
				pEvent.acceptDrag (DnDConstants.ACTION_MOVE);
				LEKSKit.setCursorCopy ();
				return;
			}
		}

		LEKSKit.setCursorNoDrop ();
	}  // End dragOver

	/**
	 * When the user drags out of the table, make sure the cursor is the "plain old" one.
	 * 
	 * @param pEvent Drop target event
	 */
	public void dragExit (DropTargetEvent pEvent) {
		LEKSKit.setCursorNoDrop ();
	}

	/**
	 * Process a drop of an intent onto the intent column or of a concept
	 *      onto an Answer's intent parameter cell
	 * 
	 * @param pEvent Drop event
	 */
	public void drop (DropTargetDropEvent pEvent) {
		Transferable transferable = pEvent.getTransferable ();

		if (mIsEditable && transferable.isDataFlavorSupported (getDataFlavor ())) {
			Point dropPoint = pEvent.getLocation ();
			int column = columnAtPoint (dropPoint);
			int row = rowAtPoint (dropPoint);

			//--- DROP INTO THE INTENT COLUMN?
			if (column == INTENT_COLUMN) {
				// The drop is accepted before the payload is checked, so dropComplete must follow
				// on every path. The rejection below returns without it.
				pEvent.acceptDrop (DnDConstants.ACTION_MOVE);
				Intent droppableIntent = getDroppableIntent (dropPoint, transferable);

				//--- Add the intent to the answer
				if (droppableIntent != null) {
					//--- Does this answer have any intents with parameter(s)?
					List parameters = droppableIntent.getParameters ();
					boolean droppedIntentHasParameters = ((parameters != null) && (parameters.size () > 0));

					//--- When the answer has intent(s) with parameters
					//---      and the intent has parameter(s),
					//---      reject the intent
					if (droppedIntentHasParameters && answerHasIntentWithParameters ()) {
						JOptionPane.showMessageDialog (mParentFrame,
								                       Resources.get ("ANS_HAS_INTENT_WITH_PARAMS_MSG"),
								                       Resources.get ("ANS_INTENT_CANT_BE_ASSIGNED_TITLE"),
								                       JOptionPane.WARNING_MESSAGE);
						return ;
					}

					//--- Add this answer the droppped intent
					try {
						droppableIntent.addAnswer (mAnswer);
						// As on the combo box path, this adds the UUID to the frame's
						// intent update list.
						mParentFrame.addToIntentUpdateList (droppableIntent.getUuid ());
						refreshAfterUpdatingRow (rowAtPoint (dropPoint));
					} catch (Exception ex) {
						Kit.handleProgramException (ex);
					}
				}

				// Only the intent column path reports completion; the concepts column path returns
				// without calling dropComplete.
				pEvent.getDropTargetContext ().dropComplete (true);
				return;
			//--- DROP INTO THE PARAMETER CONCEPTS COLUMN?
			} else if (column == ANSWER_CONCEPTS_COLUMN) {
				pEvent.acceptDrop (DnDConstants.ACTION_MOVE);
				ConceptData droppableConcept = getDroppableConcept (dropPoint, transferable);

				if (droppableConcept != null) {	
					//--- Get the parameter name associated with the concept
					String conceptName = droppableConcept.getName ();
					// Uses the row under the drop point, so the parameter and its root concept
					// come from that row.
					Intent.Parameter parameter = getParameterForConcept (row, conceptName);

					if (parameter != null) {
						String parameterID = parameter.getID ();
						Map valuesMap = mAnswer.getParameterValues ();
						List conceptList = null;

						//--- Create or update the parameter's concept list for the answer
						if (valuesMap == null)
							valuesMap = new HashMap ();
						else {
							//--- Get the list of concepts for the parameter
							conceptList = (List) valuesMap.get (parameterID);
						}

						//--- Concept in parameter list?
						if (conceptList != null) {
							// A concept that is already in the list ends the drop with no change
							// and no refresh.
							if (conceptList.contains (conceptName))
								return;
						} else
							conceptList = new ArrayList ();

						//--- Add the concept name to the list of values
						conceptList.add (conceptName);

						//--- Add the concept list values to the map
						valuesMap.put (parameterID, conceptList);
						mAnswer.setParameterValues (valuesMap);
						refreshAfterUpdatingRow (row);
					}
				}
			} else
				pEvent.rejectDrop ();
		} else
			pEvent.rejectDrop ();
	}  // End drop

	/**
	 * Test the answer to see if it has any intents with parameter(s)
	 *
	 * @return T/F (true,false)- Answer has any intent(s) with a parameter?
	 */
	private boolean answerHasIntentWithParameters () {
		// Stops at the first assigned intent that has one or more parameters. On lookup failure it
		// returns false, which lets the drop go ahead.
		boolean foundIntentWithParameters = false;

		try {
			Set intentSet = mAnswer.getIntents ();
			if (intentSet != null) {
				DomainDataService dds = Execution.context ().domainDataService ();
				for (Iterator i = intentSet.iterator (); i.hasNext () && (! foundIntentWithParameters); ) {
					String intentName = (String) i.next ();

					//--- Test the intent for parameter(s)
					Iterator ii = dds.getAll ("RULE/INTENT", intentName);
					if (ii != null) {
						while (ii.hasNext ()) {
							Intent intent = (Intent) ii.next ();
							List   parametersList = intent.getParameters ();
							if ((parametersList != null) && (parametersList.size () > 0)) {
								foundIntentWithParameters = true;
								break;
							}
						}  // ENDWHILE more intents
					}  // End IF intents exist
				}  // End FOR each assigned intent
			}  // End IF intents exist for the answer
		} catch (Exception ex) {
			Kit.handleProgramException (ex);
		}

		return foundIntentWithParameters;
	}  // End answerHasIntentWithParameters

	/**
	 * Test to see if there is a draggable concept in the transferable given
	 *
	 * @param pMouseLocation Mouse location Point at the start of a drag/drop operation
	 * @param pTransferable Transferable to be examined
	 * @return Concept | null (no droppable concept)
	 */
	private ConceptData getDroppableConcept (Point pMouseLocation, Transferable pTransferable) {
		ConceptData droppableConcept = null;
		int column = columnAtPoint (pMouseLocation);
		int row = rowAtPoint (pMouseLocation);
		Object parameterObj = getValueAt (row, PARAMETER_COLUMN);
		boolean parameterRow = (parameterObj instanceof Intent.Parameter);

		// A concept can be dropped only on a parameter row; blank rows and intent-only rows are
		// skipped.
		if ((column == ANSWER_CONCEPTS_COLUMN) && parameterRow) {
			try {
				TransferSet transferset = (TransferSet) pTransferable.getTransferData (getDataFlavor ());
				// No break, so when several items are dragged the last matching concept in
				// iteration order wins.
				for (Iterator i = transferset.iterator (); i.hasNext (); ) {
					Object dropCandidate = i.next ();

					// An item from the search result?
					if (dropCandidate instanceof FoundItem) {
						FoundItem draggedItem = (FoundItem) dropCandidate;
						Object itemObject = draggedItem.getDataObject ();
						if (itemObject instanceof ConceptData)
							droppableConcept = (ConceptData) itemObject;
					// An item from the ontology hierarchies tree?
					} else if (dropCandidate instanceof NodeInfo) {
						NodeInfo node = (NodeInfo) dropCandidate;
						droppableConcept = node.getConcept ();
					}
				}
			} catch (Exception exception) {
	            System.err.println ("Exception" + exception.getMessage ());
	            exception.printStackTrace ();
			}
		}

		return droppableConcept;
	}  // End getDroppableConcept

	/**
	 * Test to see if there is a draggable intent in the transferable given
	 *
	 * @param pMouseLocation Mouse location Point at the start of a drag/drop operation
	 * @param pTransferable Transferable to be examined
	 * @return Intent | null (no droppable intent)
	 */
	private Intent getDroppableIntent (Point pMouseLocation, Transferable pTransferable) {
		Intent droppableIntent = null;
		int column = columnAtPoint (pMouseLocation);
		int row = rowAtPoint (pMouseLocation);

		if ((column == INTENT_COLUMN) && (row >= 0)) {
			int rowCount = getRowCount ();	// Includes optional generic intent combo box row
			int lastRow  = (mUsableIntentsList != null) ? rowCount-1 : rowCount;

			//--- Dropping into the last row (of intents) ?
			if (row == lastRow) {
				try {
					TransferSet transferset = (TransferSet) pTransferable.getTransferData (getDataFlavor ());
					for (Iterator i = transferset.iterator (); i.hasNext (); ) {
						Object dropCandidate = i.next ();
	
						//---  Is it an item from the search result?
						if (dropCandidate instanceof FoundItem) {
							FoundItem droppedItem = (FoundItem) dropCandidate;
							Object itemObject = droppedItem.getDataObject ();
							if (itemObject instanceof Intent) {
								droppableIntent = (Intent) itemObject;
								// Stops at the first Intent found among the dragged search
								// results. Ontology nodes are never taken as intents.
								break;
							}
						}
					}
				} catch (Exception exception) {
		            System.err.println ("Exception" + exception.getMessage ());
		            exception.printStackTrace ();
				}
			}  // End IF the last row was hit by the drop
		}  // End IF the intent column was hit

		return droppableIntent;
	}  // End getDroppableIntent

	/**
	 * Get the data flavor to use for a drag and drop operation for this panel.
	 *
	 * @return TransferSet.TRANSFERSET_FLAVOR
	 */

	public DataFlavor getDataFlavor () {
		return TransferSet.TRANSFERSET_FLAVOR;
	}  // End getDataFlavor

	/**
	 * Unused method stubs
	 *
	 */

	public Object getSelectedValue () {
		return null; 
	}

	/**
	 * Remove the selected element
	 *
	 */
	public void removeElement () {
		return;
	}

	public void addElement (Object pObj) {
		return;
	}

	/**
	 * Set the table rows to highlight
	 *
	 * @param pRowIndices Row indices to highlight
	 */
	public void setHighlightRows (TIntHashSet pRowIndices) {
		mHighlightIndices = pRowIndices;
	}

	/**
	 * Should highlight this row in the table?
	 *
	 * @param pRow [0..n]- Row number
	 * @return T/F (true,false)- Row should be highlighted?
	 */
	public boolean shouldHighlightRow (int pRow) {
		return ((mHighlightIndices != null) && mHighlightIndices.contains (pRow));
	}

	/**
	 * Mixed cell editor delegate - Get the cell editor component to use
	 *
	 * @param row [0..n]- Row number
	 * @param column [0..n]- Column number
	 * @return Editor component
	 */
	public Component getComponentForCell (int row, int column) {
		Component editorComponent = null;

		if (column == INTENT_COLUMN)
			editorComponent = getIntentsComboBox ();

		return editorComponent;
	}

	// ****************************************************************
	// Implementation of MouseListener Interface
	// ****************************************************************

	public void mouseClicked (MouseEvent pMouseEvent) {
		try {
			//--- Jump to the intent?
			if (pMouseEvent.getClickCount () == 2) {
				Point mouseLocation = pMouseEvent.getPoint ();
				int column = columnAtPoint (mouseLocation);
				int row = rowAtPoint (mouseLocation);

				//--- Pop up the intent selected?
				if ((column == INTENT_COLUMN) && (row >= 0)) {
					Object intentValue = getValueAt (row, INTENT_COLUMN);

					// Only the first row of an intent holds the Intent; blank continuation rows do
					// nothing.
					if ((intentValue != null) && (intentValue instanceof Intent)) {
						FoundItem foundItem = new FoundItem (intentValue);
						foundItem.createFrame ();
					}
				//--- Jump to the root concept?
				} else if ((column == ROOT_CONCEPT_COLUMN) && (row >= 0)) {	
					Object conceptValue = getValueAt (row, ROOT_CONCEPT_COLUMN);
					if ((conceptValue != null) && (conceptValue instanceof String)) {
						String conceptName = (String) conceptValue;
						ConceptDoubleTreeFrame.createFrame (conceptName);
					}
				}
			}
		} catch (Exception ex) {
			Kit.handleProgramException (ex);
		}
	}  // End mouseClicked

	public void mouseReleased (MouseEvent pMouseEvent) {}
	public void mousePressed  (MouseEvent pMouseEvent) {}
	public void mouseEntered  (MouseEvent pMouseEvent) {}
	public void mouseExited   (MouseEvent pMouseEvent) {}

	// ****************************************************************
	// Inner class definitions
	// ****************************************************************

	/**
	 * Table model for the Answer's intents with parameters table
	 *
	 */
	class AnswerIntentsTableModel extends DefaultTableModel {
		private static final long serialVersionUID = 8100L;

		/**
		 * Constructor - Create the table model
		 *
		 * @param pDataVector The data vector for the intents table
		 * @param pColumnVector The column names vector for the intents table
		 */
		public AnswerIntentsTableModel (Vector pDataVector, Vector pColumnVector) {
			super (pDataVector, pColumnVector);
		}  // End CONSTRUCTOR

		/**
		 * Set the data type for the column
		 *
		 * @param pColumn Column number
		 * @return String.class  (always)
		 */
		public Class getColumnClass (int pColumn) {
			// Every column reports String, so the table never picks a type-specific renderer or
			// editor; setColumnSizes sets them.
			return String.class;
		}
	}  // End AnswerIntentsTableModel

	/**
	 * Intent item dummy class
	 * 
	 */
	class IntentItem {
		Intent mIntent;

		/**
		 * Constructor - Create the Intent which can be assigned to this Answer
		 * 
		 */
		protected IntentItem (Intent pIntent) {
			this.mIntent = pIntent;
		}

		/**
		 * Get the Intent id
		 * 
		 * @return Intent id
		 */
		public String getUuid () {
			return mIntent.getUuid ();
		}

		/**
		 * Get the Intent
		 * 
		 * @return Intent
		 */
		public Intent getIntent () {
			return mIntent;
		}

		/**
		 * Get a string representation of the Intent
		 * 
		 * @return [String] Intent name
		 */
		public String toString () {
			return mIntent.getName ();
		}

		/**
		 * Are two Intent items equivalent?
		 * 
		 * @param pObject Assigned Intent item
		 * @return T/F (true,false)- Are two Intent items equivalent?
		 */
		public boolean equals (Object pObject) {
			boolean isEqual = false;

			// Equality uses the UUID, so two wrappers of copies of the same intent count as equal;
			// hashCode is inherited unchanged.
			if (pObject instanceof IntentItem)
				isEqual = this.getUuid ().equals (((IntentItem) pObject).getUuid ());

			return isEqual;
		}  // End equals
	}

	/**
	 * Table cell renderer for IntentsTable
	 *
	 */
	class IntentsTableCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 8100L;

		private Color mReadOnlyColor = new Color (220, 220, 220);	// lightest gray

		/**
		 * Get the component to render
		 *
		 * @param pTable Table
		 * @param pValue Cell string value
		 * @param pIsSelected True if cell is selected
		 * @param pHasFocus True if cell has focus
		 * @param pRow Cell row number
		 * @param pColumn Cell column number
		 * @return Table cell renderer component
		 */
		public Component getTableCellRendererComponent (JTable pTable, Object pValue,
	                                                    boolean pIsSelected, boolean pHasFocus,
	                                                    int pRow, int pColumn) {
			boolean validValue = true;

			//--- Initialize the background as needed
			Component renderer = super.getTableCellRendererComponent (pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn);
			// Cells hold strings, Intents or parameters, so the right alignment for Integers does
			// not come into play here.
			setHorizontalAlignment (((pValue instanceof Integer) ? SwingConstants.RIGHT : SwingConstants.LEFT));

			if (! pIsSelected) {
				// Search highlighting takes priority over the editable or read-only shading, but
				// only on rows that are not selected.
				if (shouldHighlightRow (pRow))
					setBackground (Color.yellow);
				else {
					// Editable cells show white and read-only cells light gray. The checks are the
					// same ones the editor uses.
					boolean cellIsEditable = isCellEditable (pRow, pColumn);
					setBackground ((cellIsEditable) ? Color.white : mReadOnlyColor);
				}
			}

			//--- Setup the label for the column
			//---- Answer Concepts column?
			if (pColumn == ANSWER_CONCEPTS_COLUMN) {
				if ((pValue != null) && (pValue instanceof String)) {
					String rootConceptName = (String) getValueAt (pRow, ROOT_CONCEPT_COLUMN);
					String answerConcepts = ((String) pValue).trim ();
					if (answerConcepts.length () > 0) {
						StringTokenizer tokenizer = new StringTokenizer (answerConcepts, ",\t\n\r\f");
						String conceptName;
						while (tokenizer.hasMoreTokens ()) {
							conceptName = tokenizer.nextToken ().trim ();
							// Any stored name outside the root concept turns the whole cell red.
							if (! OntologyKit.isConceptTypeOfRoot (conceptName, rootConceptName)) {
								validValue = false;
								break;
							}
						}
					}
				}

			//---- Intent name column? (when not on the last row containing the generic intents combo box)
			} else if (pColumn == INTENT_COLUMN) {
				if ((pValue != null) && (pValue instanceof Intent)) {
					Intent intent = (Intent) pValue;
					String cellText = intent.getName ();
					if (cellText == null)
						validValue = false;
					if (renderer instanceof JLabel)
						((JLabel) renderer).setText (cellText);
				}

			//---- Display name column?
			} else if (pColumn == DISPLAY_NAME_COLUMN) {
				if ((pValue != null) && (pValue instanceof Intent)) {
					Intent intent    = (Intent) pValue;
					Language answerLanguage = mAnswer.getLanguage ();
					if (answerLanguage == null)
						answerLanguage = sDefaultLanguage;
					String cellText = intent.getDisplayName (answerLanguage);
					// Falls back from the answer language to its base language and then to the
					// default language. A star prefix marks any fallback past the answer language,
					// and the cell is shown in red.
					if (cellText == null) {
						//---- No intent display name for ANSWER language
						//---- Try base language of answer
						if (! answerLanguage.isBaseLanguage ())
							cellText = intent.getDisplayName (answerLanguage.getBaseLanguage ());

						//---- No intent display name for others too
						//---- Try the default language
						if (cellText == null) {
							cellText = intent.getDisplayName (sDefaultLanguage);

							if (cellText == null)
								cellText = "* <no name>";
							else
								cellText = "* " + cellText;
						}
	
						validValue = false;
					}

					if (renderer instanceof JLabel)
						((JLabel) renderer).setText (cellText);
				}

			//---- Parameter name column?
			} else if (pColumn == PARAMETER_COLUMN) {
				if ((pValue != null) && (pValue instanceof Intent.Parameter)) {
					String cellText = getParameterLanguageName ((Intent.Parameter) pValue);
					// The star prefix is the marker getParameterLanguageName adds when it had to
					// fall back, so the prefix alone decides the red text.
					if (cellText.startsWith ("* "))
						validValue = false;

					if (renderer instanceof JLabel)
						((JLabel) renderer).setText (cellText);
				}
			}

			//--- Adjust font color according to data cell value
			setForeground ((validValue) ?
					           ((pIsSelected) ? pTable.getSelectionForeground () : pTable.getForeground ()) :
					           Color.red);

			return renderer;
		}  // End getTableCellRendererComponent
	}  // End IntentsTableCellRenderer

	/**
	 * Get the parameter name in an appropriate language
	 *
	 * @param pParameter Intent parameter
	 * @return Parameter name (text)
	 */
	private String getParameterLanguageName (Intent.Parameter pParameter) {
		// Uses the same fallback order as the display name column. Example: a parameter named only
		// in the default language shows as "* " followed by that name.
		Language answerLanguage = mAnswer.getLanguage ();
		if (answerLanguage == null)
			answerLanguage = sDefaultLanguage;
		String parameterName = pParameter.getName (answerLanguage);

		if (parameterName == null) {
			//---- No parameter name for ANSWER language
			//---- Try base language of answer
			if (! answerLanguage.isBaseLanguage ())
				parameterName = pParameter.getName (answerLanguage.getBaseLanguage ());

			//---- No parameter name for others too
			//---- Try the default language
			if (parameterName == null) {
				parameterName = pParameter.getName (sDefaultLanguage);

				// Never returns null, so callers may call startsWith on the result.
				if (parameterName == null)
					parameterName = "* <no name>";
				else
					parameterName = "* " + parameterName;
			}
		}

		return parameterName;
	}  // End getParameterLanguageName
}  // End AnswerIntentsTable
