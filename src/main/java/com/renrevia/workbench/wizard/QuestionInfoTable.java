/*
 * Shows one row per question in a sortable table and maps each view row back to a QuestionInfo
 * held by the owning QuestionTablePanel, through the TableSorter given to setSorter. Column
 * classes decide how cells render, and HTML tooltips per column explain history count, response
 * time, grade counts, pass state and matching rules. Selecting rows sends the first selected
 * question to the QuestionsPanel detail view. Editing the no content check box writes the flag to
 * the question and to the database. Dragging moves the selected questions out as a
 * QuestionInfoSet, while the table shows the no-drop cursor to drags entering it.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.workbench.gui.DNDTable;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.LEKSKit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;

@SuppressWarnings("unchecked")
public class QuestionInfoTable extends DNDTable {

	private static final long serialVersionUID = 8100L;
	/**
	 * Supplies QuestionInfo objects by model row index, and is told to reset its actions when the
	 * selection settles.
	 */
	private QuestionTablePanel mQuestionTablePanel;
	/**
	 * Maps view rows to model rows; setSorter must run before selection, tooltip or edit handling,
	 * since each of these reads it.
	 */
	private TableSorter mSorter;

	public QuestionInfoTable(QuestionTablePanel pQuestionTablePanel) {
		mQuestionTablePanel = pQuestionTablePanel;
		setGridColor(Color.lightGray);
		getTableHeader().setReorderingAllowed(false);
	}

	/**
	 * setModel builds the columns from the sorter while auto-creation is still on; turning it off
	 * afterwards keeps later structure changes from rebuilding those columns.
	 */
	public void setSorter(TableSorter pSorter) {
		mSorter = pSorter;
		setModel(mSorter);
		setAutoCreateColumnsFromModel(false);
		mSorter.addMouseListenerToHeaderInTable(this);
	}

	/**
	 * Asks the scroll pane for room to show the whole table instead of JTable's default viewport
	 * size.
	 */
	public Dimension getPreferredScrollableViewportSize() {
		return super.getPreferredSize();
	}

	// only the "no content" column is editable
	public boolean isCellEditable(int pRow, int pCol) {
		return (pCol == 10);
	}

	public void addElement(Object pObj) {
	}

	public void removeElement() {
	}

	/**
	 * Translates each selected view row through the sorter, skipping rows reported as -1, and
	 * collects their QuestionInfo objects in view order; the result is always an ArrayList, empty
	 * when nothing is selected.
	 */
	public Object getSelectedValue() {
		ArrayList selectedItems = new ArrayList();
		int[] rowIndexes = getSelectedRows();
		for (int i = 0; i < rowIndexes.length; i++) {
			int rowIndex = rowIndexes[i];
			int modelIndex = mSorter.getModelIndex(rowIndex);
			if (modelIndex != -1) {
				QuestionInfo questionInfo = mQuestionTablePanel
						.getQuestionInfo(modelIndex);
				selectedItems.add(questionInfo);
			}
		}
		return selectedItems;
	}

	/**
	 * JTable picks renderers and editors by this class, so columns 2, 3 and 11 show as numbers and
	 * columns 4 and 10 as check boxes; column 5 reports the int[] class so a renderer keyed on
	 * that class can draw the grade graph.
	 */
	public Class getColumnClass(int pColumn) {
		switch (pColumn) {
		// history count, response time, match count
		case 2:
		case 3:
		case 11: {
			return Integer.class;
		}
		// pass, no content
		case 4:
		case 10: {
			return Boolean.class;
		}
		// grade graph
		case 5: {
			int[] intArray = new int[1];
			return intArray.getClass();
		}
		default: {
			return String.class;
		}
		}
	}

	/**
	 * Chooses the text by cell value type first, then by column; the sorter maps the hovered row
	 * to its QuestionInfo, and empty cells or unlisted columns leave stringValue null, which is
	 * still handed to GUIKit.
	 */
	public String getToolTipText(MouseEvent pMouseEvent) {
		Point mouseLocation = pMouseEvent.getPoint();
		int column = columnAtPoint(mouseLocation);
		int row = rowAtPoint(mouseLocation);
		Object cellValue = getValueAt(row, column);
		String stringValue = null;
		if (cellValue != null) {
			int modelIndex = mSorter.getModelIndex(row);
			if (modelIndex >= 0) {
				QuestionInfo questionInfo = mQuestionTablePanel
						.getQuestionInfo(modelIndex);
				if (cellValue instanceof String) {
					if (column == 0) {
						stringValue = questionInfo.getQuestion();
					} else if (column == 6) {
						// Columns 6 to 9 each read a pair of score counts four slots apart, e.g.
						// column 7 (Ok) reads counts[1] for the top answers and counts[5] for the
						// total.
						String color = "Black";
						String grade = "Good";
						int topIndex = 0;
						int totalIndex = 4;
						stringValue = getCountsToolTip(questionInfo, grade,
								topIndex, totalIndex, color);
					} else if (column == 7) {
						String color = "Black";
						String grade = "Ok";
						int topIndex = 1;
						int totalIndex = 5;
						stringValue = getCountsToolTip(questionInfo, grade,
								topIndex, totalIndex, color);
					} else if (column == 8) {
						String color = "Red";
						String grade = "Bad";
						int topIndex = 2;
						int totalIndex = 6;
						stringValue = getCountsToolTip(questionInfo, grade,
								topIndex, totalIndex, color);
					} else if (column == 9) {
						String color = "Black";
						String grade = "Ungraded";
						int topIndex = 3;
						int totalIndex = 7;
						stringValue = getCountsToolTip(questionInfo, grade,
								topIndex, totalIndex, color);
					} else {
						stringValue = (String) cellValue;
					}
				} else if (cellValue instanceof Boolean) {
					boolean trueValue = ((Boolean) cellValue).booleanValue();
					if (column == 4) {
						String passString = "<FONT Color=red>"
								+ (trueValue ? "PASSED" : "DID NOT PASS")
								+ "</FONT>";
						stringValue = "&nbsp;The response to the question "
								+ passString + " the \"pass criteria\" above&nbsp;";
					} else if (column == 10) {
						String noContentString = trueValue ? "<FONT COLOR=red>No Content</FONT>" : "content";
						stringValue = "&nbsp;There is " + noContentString
								+ " for the question&nbsp;";
					}
				} else if (cellValue instanceof Integer) {
					if (column == 2) {
						stringValue = "&nbsp;There are <FONT COLOR=red>"
								+ cellValue
								+ "</FONT> tests in the history for this question&nbsp;";
					} else if (column == 3) {
						stringValue = "&nbsp;It took <FONT COLOR=red>"
								+ cellValue
								+ "</FONT> milliseconds to answer the question&nbsp";
					} else if (column == 11) {
						stringValue = "&nbsp;There are <FONT COLOR=red>"
								+ cellValue
								+ "</FONT> rules that match the question&nbsp;";
					}
				} else if (column == 5) {
					stringValue = "&nbsp;Grades for the returned answers, first to last"
							+ "<br><br>&nbsp;&nbsp;&nbsp;&nbsp;Green=Good"
							+ "<br>&nbsp;&nbsp;&nbsp;&nbsp;Yellow=OK"
							+ "<br>&nbsp;&nbsp;&nbsp;&nbsp;Red=Bad"
							+ "<br>&nbsp;&nbsp;&nbsp;&nbsp;Cyan=Ungraded"
							+ "<br>&nbsp;&nbsp;&nbsp;&nbsp;White=No answer";
				}
			}
		}
		return GUIKit.getHtmlToolTip(stringValue);
	}

	/**
	 * Reads the selected purpose and pass top count from the TopPanel singleton, then that
	 * purpose's score counts, which must reach pTotalIndex (7 for column 9). A null question gives
	 * null. Example: topCount 1 gives "There was 1 Ok answers in the first N", and 0 gives "There
	 * were no ...".
	 */
	public static String getCountsToolTip(QuestionInfo pQuestionInfo,
			String pGrade, int pTopIndex, int pTotalIndex, String pColor) {
		String toolTip = null;
		if (pQuestionInfo != null) {
			TopPanel topPanel = TopPanel.getInstance();
			String purpose = topPanel.getSelectedPurpose();
			int maxTop = topPanel.getPassTopCount();
			int[] counts = pQuestionInfo.getScoreCounts(purpose);
			int topCount = counts[pTopIndex];
			int totalCount = counts[pTotalIndex];
			String wereWas;
			if (topCount == 0) {
				wereWas = "were <FONT COLOR=red>no</FONT>";
			} else if (topCount == 1) {
				wereWas = "was <FONT COLOR=red>" + topCount + "</FONT>";
			} else {
				wereWas = "were <FONT COLOR=red>" + topCount + "</FONT>";
			}
			toolTip = "&nbsp;There " + wereWas + "&nbsp;" + "<I>"
					+ pGrade + "</I>" +
					" answers in the first <FONT COLOR=red>" + maxTop + "</FONT>" +
					" answers&nbsp;<br>" +
					"&nbsp;out of a total of <FONT COLOR=red>" + totalCount + "</FONT>" +
					"&nbsp;" + "<I>" + pGrade + "</I>" + " answers&nbsp;";
		}
		return toolTip;
	}

	public void drop(DropTargetDropEvent event) {
	}

	/** ********* DRAG AND DROP INTERFACE IMPLEMENTATIONS ****************************** */
	/** *** drag gesture: drag source **** */
	public void dragGestureRecognized(DragGestureEvent event) {
		// The cast holds because getSelectedValue always returns an ArrayList.
		ArrayList selected = (ArrayList) getSelectedValue();
		if (selected.size() > 0) {
			QuestionInfoSet cis = new QuestionInfoSet();
			cis.addAll(selected);
			// The questions travel as a QuestionInfoSet with a move action, and this table gets
			// the drag source events.
			mDragSource.startDrag(event, DragSource.DefaultMoveDrop, cis, this);
		} else {
			System.out.println("nothing was selected");
		}
	}

	/** *** dragsource **** */
	public void dragEnter(DragSourceDragEvent pEvent) {
		// Stores the drag context in LEKSKit so its cursor helpers act on this drag.
		LEKSKit.context = pEvent.getDragSourceContext();
		LEKSKit.setCursorMove();
	}

	/** *** droptarget **** */
	public void dragEnter(DropTargetDragEvent pEvent) {
		// Entering or leaving the table as a drop target shows the no-drop cursor, and drop does
		// nothing.
		LEKSKit.setCursorNoDrop();
	}

	public void dragExit(DropTargetEvent pEvent) {
		LEKSKit.setCursorNoDrop();
	}

	public void tableChanged(TableModelEvent pEvent) {
		// The super call lets JTable refresh its rows before the edit is persisted.
		super.tableChanged(pEvent);
		if (pEvent.getType() == TableModelEvent.UPDATE) {
			int column = pEvent.getColumn();
			int firstRow = pEvent.getFirstRow();
			int lastRow = pEvent.getLastRow();
			// a single "no content" cell was edited: store the new value
			if (column == 10) {
				if (firstRow >= 0 && firstRow == lastRow) {
					mSorter.getModelIndex(firstRow);
					Boolean noContent = (Boolean) mSorter.getModel().getValueAt(firstRow, 10);
					QuestionInfo questionInfo = mQuestionTablePanel
							.getQuestionInfo(firstRow);
					// Updates the in-memory question first, then stores the flag through DBKit
					// under the question's ID.
					questionInfo.setNoContent(noContent);
					DBKit.setNoContentForQuestion(questionInfo.getID(), noContent);
				}
			}
		}
	}

	public void valueChanged(ListSelectionEvent pEvent) {
		super.valueChanged(pEvent);
		// Acts only once the selection has settled and only when the table has a panel.
		if (!pEvent.getValueIsAdjusting() && mQuestionTablePanel != null) {
			mQuestionTablePanel.resetActions();
			int[] selections = getSelectedRows();
			if (selections.length > 0) {
				// Only the first selected row in view order drives the detail panel, even with
				// several rows selected.
				int selectedIndex = selections[0];
				int modelIndex = mSorter.getModelIndex(selectedIndex);
				QuestionInfo questionInfo = mQuestionTablePanel
						.getQuestionInfo(modelIndex);
				QuestionsPanel.getInstance().setSelectedQuestion(questionInfo);
			}
		}
	}

}
