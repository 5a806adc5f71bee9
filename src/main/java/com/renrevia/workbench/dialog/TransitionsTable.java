package com.renrevia.workbench.dialog;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ButtonCellEditor;
import com.renrevia.workbench.gui.ButtonCellRenderer;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.IMixedCellEditorDelegate;
import com.renrevia.workbench.gui.MixedCellEditor;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class TransitionsTable extends JTable implements IMixedCellEditorDelegate {

	static final int SELECT_COLUMN = 0;
	static final int STEP_COLUMN = 1;
	static final int ACTIONS_COLUMN = 2;

	static final String DELETE_LABEL = Resources.get("TRANSITIONS_TABLE_DELETE_LABEL");
	static final String NEW_STEP_LABEL = Resources.get("TRANSITIONS_TABLE_NEW_STEP_LABEL");

	static final Vector sColumnNameVector;

	private Step mStep;
	private StepInspector mStepInspector;
	private JComboBox mGoToStepsComboBox;
	private List mTransitionsList;
	private boolean mInSetStep = false;

	static {
		// Create vector object which contains the table's column names.
		sColumnNameVector = new Vector();
		sColumnNameVector.add(Resources.get("TRANSITIONS_TABLE_COLUMN_SELECT"));
		sColumnNameVector.add(Resources.get("TRANSITIONS_TABLE_COLUMN_STEP"));
		sColumnNameVector.add(Resources.get("TRANSITIONS_TABLE_COLUMN_ACTIONS"));
	} // end static initializer

	/**
	 * Constructor. Initializes table header.
	 */
	public TransitionsTable() {
		super();
		setGridColor(Color.lightGray);

		// Hook up table header to allow tool tips to be displayed.
		ToolTipTableHeader header = new ToolTipTableHeader(getColumnModel());
		header.setToolTipStrings(sColumnNameVector);
		setTableHeader(header);
		setDragEnabled(true);
		setTransferHandler(new TransitionTransferHandler());

	} // end constructor

	public void setStepInspector(StepInspector pStepInspector) {
		this.mStepInspector = pStepInspector;
	} // end setStepInspector method

	public Dimension getPreferredScrollableViewportSize() {
		return super.getPreferredSize();
	} // end getPreferredScrollableViewportSize

	/**
	 * The select column is used only as a drag handle and tooltip area, so it is never editable.
	 */
	public boolean isCellEditable(int pRow, int pCol) {
		if (pCol == SELECT_COLUMN) {
			return false;
		}
		else {
			return true;
		} // end if/else block
	} // end isCellEditable method

	public void addElement(Object pObj) {
	} // end addElement method

	public void removeElement() {
	} // end removeElement method

	/**
	 * The selected row is kept only when the same step (by id) is loaded again, for example after
	 * a refresh. mInSetStep is true while the model is rebuilt, so tableChanged ignores the events
	 * that setModel fires.
	 */
	public void setStep(Step pStep) {
		int row = getSelectedRow();
		boolean keepSelection = false;
		if (mStep != null && pStep != null && mStep.getId().equals(pStep.getId())) {
			keepSelection = true;
		} // end if block

		mInSetStep = true;
		mStep = pStep;
		// The table keeps the step's own list object, so edits, deletes and moves change the step
		// directly.
		mTransitionsList = (mStep != null) ? mStep.getTransitionsList() : null;
		// This clears the cached combo box so it is rebuilt for the new step, whose excluded
		// targets differ.
		mGoToStepsComboBox = null;

		setModel(createModel());
		setColumnSizes();

		if (keepSelection) {
			if (row >= 0 && row < getRowCount()) {
				setRowSelectionInterval(row, row);
			} // end if block
		} // end if block
		mInSetStep = false;
	} // end setStep method

	/**
	 * There is one row per transition, in list order, so row index n always maps to
	 * mTransitionsList.get(n). When no field resolves to type "search", one extra row with an
	 * empty step cell and the new-step action follows the transitions.
	 */
	public TableModel createModel() {
		Vector dataVector = new Vector<Vector>(20);
		Vector vector = null;
		Field field = null;
		String fieldType = null;
		boolean hasSearchField = false;
		ProcessWizard wizard = null;
		Step step = null;
		String stepId = null;
		String stepLabel = null;
		int row = 0;
		int transitionCount = 0;
		Iterator i = null;

		if (mStep != null) {
			wizard = ProcessWizardEditor.getInstance().getSelectedWizard();
			if (mTransitionsList != null && mTransitionsList.size() > 0) {
				// Add existing transitions to the table model.
				transitionCount = mTransitionsList.size();
				row = 0;

				i = mTransitionsList.iterator();
				while (i.hasNext()) {
					Transition transition = (Transition) i.next();
					stepId = transition.getStepId();
					// This assumes a wizard is selected while a step is shown. An unknown step id
					// still gets a row, with an empty label.
					step = wizard.getStep(stepId);
					if (step != null) {
						stepLabel = step.getLabel();
					}
					else {
						stepLabel = "";
					} // end if/else block
					vector = new Vector(2);
					vector.add("");
					// The step cell text is "id (label)". tableChanged depends on this format and
					// takes the id as the text before " (".
					vector.add(stepId + " (" + stepLabel + ")");
					vector.add(DELETE_LABEL);
					dataVector.add(vector);
					row++;
				} // end while block
			} // end if block

			// Determine if there are any fields that return search functions.
			// If not, add 1 row to the table in order to allow a new step to
			// be created.
			List fieldsList = mStep.getFieldsList();

			if (fieldsList != null && fieldsList.size() > 0) {
				i = fieldsList.iterator();
				while (i.hasNext()) {
					field = (Field) i.next();
					fieldType = field.getType();
					// Shared fields are resolved to their underlying definition first, so a shared
					// search field also suppresses the new-step row. If the lookup fails, the
					// shared type name is tested as it is.
					if (field.isSharedType()) {
						try {
							SharedField sharedField = SharedField.getField(fieldType);
							if (sharedField != null) {
								field = sharedField.getField();
								fieldType = field.getType();
							} // end if block
						} // end try block
						catch (Exception ex) {
							Kit.handleProgramException(ex);
						} // end catch block
					} // end if block
					if (fieldType.equals("search")) {
						hasSearchField = true;
						break;
					} // end if block
				} // end while block
			} // end if block
			if (!hasSearchField) {
				vector = new Vector(2);
				vector.add("");
				vector.add("");
				vector.add(NEW_STEP_LABEL);
				dataVector.add(vector);
			} // end if block
		} // end if block

		return new TransitionsTableModel(dataVector, sColumnNameVector);
	} // end createModel method

	private void setColumnSizes() {
		TableColumn column = null;
		TableColumnModel columnModel = getColumnModel();
		ButtonCellEditor buttonCellEditor = new ButtonCellEditor();
		ButtonCellRenderer buttonCellRenderer = new ButtonCellRenderer();
		int i = 0;
		int columnCount = columnModel.getColumnCount();

		// Determine how many lines the table header
		// may have.
		int headerRows = MultilineHeaderCellRenderer.getLineCountForHeaders(sColumnNameVector);

		MultilineHeaderCellRenderer headerCellRenderer = new MultilineHeaderCellRenderer(headerRows);

		// The select and actions columns are fixed at 40 and 50 pixels. Only the step column is
		// sized by preference.
		for (i = 0; i < columnCount; i++) {
			column = columnModel.getColumn(i);
			if (i == SELECT_COLUMN) {
				column.setMinWidth(40);
				column.setMaxWidth(40);
			}
			else if (i == STEP_COLUMN) {
				column.setPreferredWidth(300);

				// A MixedCellEditor asks getComponentForCell for its editor, which here is the
				// go-to-steps combo box.
				column.setCellEditor(new MixedCellEditor(this));
			}
			else if (i == ACTIONS_COLUMN) {
				column.setMinWidth(50);
				column.setMaxWidth(50);
				column.setCellEditor(buttonCellEditor);
				column.setCellRenderer(buttonCellRenderer);
			} // end if/else block
			column.setHeaderRenderer(headerCellRenderer);
		} // end for loop

	} // end setColumnSizes method

	public String getToolTipText(MouseEvent pMouseEvent) {

		Point mouseLocation = pMouseEvent.getPoint();
		int column = columnAtPoint(mouseLocation);
		int row = rowAtPoint(mouseLocation);
		Object cellValue = getValueAt(row, column);
		String stringValue = null;

		if (column == SELECT_COLUMN) {
			// The last row gets no select tooltip, since it is taken to be the new-step row. When
			// a search field removes that row, the last transition also gets no tooltip.
			if (row < getRowCount() - 1) {
				stringValue = Resources.get("TRANSITIONS_TABLE_COLUMN_SELECT_TOOLTIP");
			} // end if block
		}
		else {
			if (cellValue != null && cellValue instanceof String) {
				stringValue = (String) cellValue;
				if (stringValue.trim().length() > 0) {
					if (column == STEP_COLUMN) {
						stringValue = Resources.get("TRANSITIONS_TABLE_COLUMN_STEP_TOOLTIP1", new String[] { stringValue });
					}
					else if (column == ACTIONS_COLUMN) {
						if (stringValue.equals(DELETE_LABEL)) {
							stringValue = Resources.get("TRANSITIONS_TABLE_COLUMN_ACTIONS_TOOLTIP1");
						}
						else if (stringValue.equals(NEW_STEP_LABEL)) {
							stringValue = Resources.get("TRANSITIONS_TABLE_COLUMN_ACTIONS_TOOLTIP2");
						} // end if/else block
					} // end if/else block
				} // end if block
				else {
					if (column == STEP_COLUMN) {
						stringValue = Resources.get("TRANSITIONS_TABLE_COLUMN_STEP_TOOLTIP2");
					} // end if block
				} // end if/else block
			} // end if block
		} // end if/else block

		return GUIKit.getHtmlToolTip(stringValue);
	} // end getToolTipText method

	/**
	 * Events fired while setStep rebuilds the model are ignored. Otherwise a user edit updates the
	 * step's transitions and marks the selected wizard dirty.
	 */
	public void tableChanged(TableModelEvent pEvent) {
		super.tableChanged(pEvent);
		List transitionsList = null;
		String newStepId = null;
		Transition transition = null;
		String actionName = null;
		String value = null;
		Step newStep = null;
		WizardInspector wizardInspector = null;
		ProcessWizard wizard = null;
		ProcessWizardEditor wizardEditor = null;
		int row = 0;
		int column = 0;
		int parenIndex = 0;
		int transitionCount = 0;

		if (!mInSetStep && mStep != null) {

			transitionsList = mStep.getTransitionsList();
			column = pEvent.getColumn();
			row = pEvent.getFirstRow();

			if (row >= 0 && column == STEP_COLUMN) {
				Object objValue = getValueAt(row, column);
				if (objValue instanceof String) {
					// OK
				}
				else {
					return;
				}

				value = (String) getValueAt(row, column);
				parenIndex = value.indexOf('(');
				// The id is the text before " (". For "s2 (Ask)", '(' is at index 3, so
				// substring(0, 2) gives "s2". Text without '(' at index 1 or later is ignored.
				if (parenIndex > 0) {
					newStepId = value.substring(0, parenIndex - 1);
					transition = null;
					transitionCount = (transitionsList != null) ? transitionsList.size() : 0;
					// A row past the transitions is the new-step row, so choosing a step there
					// appends a new transition without conditions.
					if (row >= transitionCount) {
						// Add new transition to list. It takes place
						// of the does not exist transition.
						transition = new Transition(newStepId, null);
						mStep.addTransition(transition);
						StepInspector.getInstance().refresh();
					}
					else {
						// Set the new step id
						transition = (Transition) transitionsList.get(row);
						transition.setStepId(newStepId);
					} // end if/else block

					// Refresh graphic wizard display
					WizardGraphicEditor.getInstance().refresh();
				} // end if block
			}
			else if (column == ACTIONS_COLUMN) {
				actionName = (String) getValueAt(row, column);

				if (actionName != null) {
					if (actionName.equals(DELETE_LABEL)) {
						// This assumes the delete label appears only on transition rows, so row is
						// a valid list index.
						transitionsList.remove(row);

						// Refresh step and graphic editors
						StepInspector.getInstance().refresh();
						WizardGraphicEditor.getInstance().refresh();
					}
					else if (actionName.equals(NEW_STEP_LABEL)) {
						newStep = createNewStep(mStep);
						if (newStep != null) {
							newStepId = newStep.getId();
							transition = null;
							transitionCount = (transitionsList != null) ? transitionsList.size() : 0;
							if (row >= transitionCount) {
								// Add new transition to list. It takes place
								// of the does not exist transition.
								transition = new Transition(newStepId, null);
								mStep.addTransition(transition);
								StepInspector.getInstance().refresh();
							}
							else {
								// Set the new step id
								transition = (Transition) transitionsList.get(row);
								transition.setStepId(newStepId);
							} // end if/else block

							// The edited row stays selected so the conditions table shows the
							// transition just linked.
							setRowSelectionInterval(row, row);

							// Refresh graphic wizard display
							WizardGraphicEditor.getInstance().refresh();

							// Tell wizard inspector to load first step combo box, just in case
							// we have added a step to the end of the wizard.
							wizardInspector = WizardInspector.getInstance();
							if (wizardInspector != null) {
								wizardInspector.loadFirstStepComboBox();
							} // end if block
						} // end if block
					} // end if/else block
				} // end if block

			} // end if/else block

			// Make current wizard dirty
			wizardEditor = ProcessWizardEditor.getInstance();
			if (wizardEditor != null) {
				wizard = wizardEditor.getSelectedWizard();
				if (wizard != null) {
					wizard.setDirty(true);
				} // end if block
			} // end if block

		} // end if block

	} // end tableChanged method

	private Step createNewStep(Step pParentStep) {
		Step newStep = null;
		ProcessWizardEditor wizardEditor = ProcessWizardEditor.getInstance();
		ProcessWizard wizard = wizardEditor.getSelectedWizard();

		if (wizard != null) {
			// The new step id is requested for the level one below the parent step.
			String newStepID = WizardGraphicEditor.getInstance().getNextStepIdForLevel(pParentStep.getLevel() + 1);
			newStep = wizard.addNewStep(newStepID);
		} // end if block

		return newStep;
	} // end createNewStep method

	public void valueChanged(ListSelectionEvent pEvent) {
		super.valueChanged(pEvent);
		if (!pEvent.getValueIsAdjusting()) {
			if (mStepInspector != null && mStep != null) {
				ConditionsTable conditionsTable = mStepInspector.getConditionsTable();
				int row = getSelectedRow();
				// Only transition rows load conditions. The new-step row and an empty selection
				// clear the conditions table.
				int transitionCount = (mTransitionsList != null) ? mTransitionsList.size() : 0;

				if (row >= 0 && row < transitionCount) {
					conditionsTable.setTransition((Transition) mTransitionsList.get(row));
				}
				else {
					conditionsTable.setTransition(null);
				} // end if/else block
			} // end if block
		} // end if block

	} // end valueChanged method

	private JComboBox getGoToStepsComboBox() {

		if (mGoToStepsComboBox == null) {
			JComboBox newComboBox = new JComboBox();
			List stepsList = null;
			Iterator i = null;
			Step step = null;

			// The list is built once per step and cached until setStep clears it. The current step
			// and its ancestors are left out so no transition can form a loop.
			stepsList = ProcessWizardEditor.getInstance().getSelectedWizard().getStepList();
			if (stepsList != null) {
				i = stepsList.iterator();
				while (i.hasNext()) {
					step = (Step) i.next();
					// Don't want to allow a step to set the current
					// step as its next step as this would cause the
					// wizard to loop endlessly on this step. Also need
					// to prevent a step from jumping to one of its
					// ancestors as this would create a loop.
					if (!mStep.equals(step) && !mStep.isDescendentOf(step)) {
						newComboBox.addItem(step.getId() + " (" + step.getLabel() + ")");
					} // end if block
				} // end while block
			} // end if block

			mGoToStepsComboBox = newComboBox;

		} // end if block

		return mGoToStepsComboBox;
	} // end getGoToStepsComboBox method

	private boolean moveRow(int pFromRow, int pToRow) {
		boolean rowMoved = false;

		// Both rows must index existing transitions; the new-step row can be neither source nor
		// target. Removing first and then inserting at pToRow puts the moved item at pToRow in the
		// final list.
		if (pFromRow >= 0 && pToRow >= 0 && pFromRow != pToRow && mTransitionsList != null) {
			int fieldCount = mTransitionsList.size();
			if (pFromRow < fieldCount && pToRow < fieldCount) {
				mTransitionsList.add(pToRow, mTransitionsList.remove(pFromRow));
				refresh(pToRow);
				rowMoved = true;
			} // end if block
		} // end if block

		return rowMoved;
	} // end moveRow method

	private void refresh(int pSelectRow) {
		StepInspector.getInstance().refresh();
		setRowSelectionInterval(pSelectRow, pSelectRow);
		scrollRectToVisible(getCellRect(pSelectRow, SELECT_COLUMN, true));

		// Redraw wizard graphic editor to make the change visible.
		WizardGraphicEditor.getInstance().refresh();
	} // end refresh method

	// --- interface IMixedCellEditorDelegate methods --- //

	public Component getComponentForCell(int row, int column) {
		Component editorComponent = null;

		if (column == STEP_COLUMN) {
			editorComponent = getGoToStepsComboBox();
		} // end if block

		return editorComponent;
	} // end getComponentForCell

	// /////////////////////////////////////////////////////
	// // ---------- Begin inner class block ------------ //
	// /////////////////////////////////////////////////////
	class TransitionsTableModel extends DefaultTableModel {

		public TransitionsTableModel(Vector pDataVector, Vector pColumnVector) {
			super(pDataVector, pColumnVector);
		} // end constructor

		/**
		 * All columns hold strings.
		 */
		public Class getColumnClass(int pColumn) {
			return String.class;
		} // end getColumnClass method

	} // end TransitionsTableModel inner class

	class TransitionTransferHandler extends TransferHandler {

		int mFromRow = -1;

		public boolean canImport(JComponent pComponent, DataFlavor[] pTransferFlavors) {
			if (pTransferFlavors != null) {
				if (pTransferFlavors.length == 1) {
					// This compares the flavor by identity, so only the shared TRANSITION_FLAVOR
					// instance is accepted, not an equal copy.
					if (pTransferFlavors[0] == Transition.TRANSITION_FLAVOR) {
						return true;
					} // end if block
				} // end if block
			} // end if block
			return false;
		} // end canImport method

		protected Transferable createTransferable(JComponent pComponent) {
			Transferable transferable = null;
			int selectedRow = getSelectedRow();

			if (mTransitionsList != null) {
				if (selectedRow >= 0 && selectedRow < mTransitionsList.size()) {
					transferable = (Transferable) mTransitionsList.get(selectedRow);
					// The source row is remembered here because importData receives only the
					// transferable, not the row it came from.
					mFromRow = selectedRow;
				} // end if block
			} // end if block

			return transferable;
		} // end createTransferable method

		public int getSourceActions(JComponent pComponent) {
			return MOVE;
		} // end getSourceActions method

		public boolean importData(JComponent pComponent, Transferable pTransferable) {
			// The drop target is taken to be the current selection rather than the drop point.
			int toRow = getSelectedRow();
			return moveRow(mFromRow, toRow);
		} // end importData method

	} // end TransitionTransferHandler inner class

} // end TransitionsTable class
