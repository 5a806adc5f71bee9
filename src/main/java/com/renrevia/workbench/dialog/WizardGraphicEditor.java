/*
 * Draws a process wizard as a top-down graph on a Swing panel, renumbers its steps by position,
 * and turns mouse clicks into step or wizard selection. setWizard and refresh clear every step's
 * level, then walk the transitions depth-first from the first step. The walk assigns levels,
 * records each step's from-steps, builds one TransitionLine per from/to pair and lists the orphan
 * steps. paint reads those levels to place steps row by row, gives each step an ID from its
 * position, and rewrites transitions, condition field names and search field maps to match. It
 * then draws the lines and labels using the step rectangles stored during that same paint, so
 * setWizard or refresh must run before paint, and clicks hit only steps from the last paint.
 */
package com.renrevia.workbench.dialog;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JViewport;

/**
 * A graphic editor for process wizards.
 */

public final class WizardGraphicEditor extends JPanel implements MouseListener {
  private static final long serialVersionUID = 8100L;
  
  /**
   * Diameter of the filled dot drawn at the target end of each transition line. paint subtracts 3,
   * half of this, to centre the dot on the end point.
   */
  private static final int DOT_SIZE = 6; // pixels

  /**
   * Set by the constructor, so getInstance returns the most recently built editor, or null before
   * any has been built.
   */
  private static WizardGraphicEditor sWizardGraphicEditor = null;
  
  public static WizardGraphicEditor getInstance() {
    return sWizardGraphicEditor;
  }

  /**
   * Column letters for generated step IDs. An ID is the 1-based level number followed by the
   * column letter. Columns past the 26th reuse "Z" plus a counter: column 26 gives zCount 26-26+1
   * = 1, so "1Z1" on level 0, and column 27 gives "1Z2".
   */
  private static String[] ID_SEQ = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
    "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

  /**
   * Wizard being shown. Level building and drawing are skipped while it is null, and refresh and
   * paint both synchronize on it.
   */
  private ProcessWizard mWizard = null;

  private boolean mIsEditable = false;

  /**
   * Deepest level reached by the last transition walk. mMaxLevel + 1 is the number of rows used by
   * the layout and by the preferred size, so it is reset to 0 before each walk.
   */
  private int mMaxLevel = 0;

  /**
   * Transitions already handled by the current walk. A step can be walked more than once, and this
   * list stops a second TransitionLine or a duplicate condition list from being recorded for the
   * same transition.
   */
  private List mLoadedTransitions = null;
  /**
   * One entry per distinct from/to step pair, created lazily. Null means the walk found no
   * drawable transition, and paint then draws no lines.
   */
  private List mTransitionLines = null;
  /**
   * Start points of the lines drawn so far in the current paint. A vertical line is shifted
   * sideways until its start point is not in this list.
   */
  private List mFromPoints = null;
  /**
   * End points of the lines drawn so far in the current paint, filled alongside mFromPoints.
   */
  private List mToPoints = null;
  /**
   * End points of vertical lines only, where x1 == x2. A new vertical line is shifted until its
   * end point is not in this list.
   */
  private List mVerticalToPoints = null;
  /**
   * Anchor points of the condition labels drawn so far in the current paint. A new label is moved
   * diagonally until no earlier anchor lies close to it.
   */
  private List mConditionPoints = null;
  /**
   * Rectangles of the steps drawn so far in the current paint. New step boxes and condition labels
   * are tested against them for overlap.
   */
  private List mStepRectList = null;
  /**
   * Rectangles of the condition labels drawn so far in the current paint. A new label slides down
   * the line while it overlaps one of them.
   */
  private List mConditionRectList = null;
  /**
   * Steps in the order paint drew them. Hit testing reads this list, so a click can only find a
   * step drawn by the last paint.
   */
  private List mPaintedStepsList = null;
  /**
   * Steps on the current recursion path of setLevelOfChildren. A transition into one of them
   * closes a cycle and is not walked again.
   */
  private Set mPathSteps = new HashSet();
  
  /**
   * Non-null only while mSelectedObject is a Step. Transition lines leaving this step are drawn
   * black and always show their condition labels.
   */
  private Step mSelectedStep = null;
  private Object mSelectedObject = null;

  /**
   * When true, condition labels are drawn on every line, not only on lines from the selected step.
   */
  private boolean mShowConditions = false;

  /**
   * When true, a label shows only the operator and value, and a "=" operator is dropped.
   */
  private boolean mShowOnlyAnswers = false;
  
  /**
   * Fit mode: the size estimate uses 10 px per step and 40 px per level instead of 220 and 100,
   * and paint sets the canvas width to the viewport width.
   */
  private boolean mSizeToFit = false;

  /**
   * While true, unselected lines are drawn dark gray instead of light gray.
   */
  private boolean mPrinting = false;
  
//------------------------------------------------------------------------------------------------

  /**
   * Create a new process wizard graphic editor.
   */
  
  public WizardGraphicEditor() {
    // The panel listens to its own mouse events and registers itself as the shared instance
    // returned by getInstance.
    addMouseListener(this);
    sWizardGraphicEditor = this;
  }

//------------------------------------------------------------------------------------------------
  /**
   * Set the process wizard to edit.
   *
   * @param pWizard process wizard
   * @param pIsEditable true if wizard can be edited
   */

  public void setWizard(ProcessWizard pWizard, boolean pIsEditable) {
    mWizard = pWizard;
    mIsEditable = pIsEditable;
    mMaxLevel = 0;
    // A fresh list, so transitions seen for an earlier wizard are not treated as already loaded.
    mLoadedTransitions = new ArrayList();
    mTransitionLines = null;
    mFromPoints = null;
    mToPoints = null;
    mVerticalToPoints = null;

    mSelectedStep = null;
    // With no step selected, the wizard itself is the selection.
    mSelectedObject = mWizard;

    if (pWizard != null) {
      // Resets every level to -1 and clears every from-step set, so the walk below rebuilds both
      // from scratch. A step the walk does not reach keeps level -1, is never returned by
      // getStepsForLevel, and is not drawn in any row.
      clearLevelInSteps();
      Step firstStep = mWizard.getFirstStep();
      if (firstStep != null) {
        firstStep.setLevel(0);
        // The first step's direct targets start at level 1. After this walk, updateOrphanStepList
        // can read the rebuilt from-step sets.
        setLevelOfChildren(firstStep, 1, false);
        updateOrphanStepList();
      }
    }
    
    repaint();
  }

//------------------------------------------------------------------------------------------------
  /**
   * Set the selected object.
   *
   * @param pSelectedObject object (step or wizard) to select
   */

  public void setSelectedObject(Object pSelectedObject) {
    // Only acts when the selection changes, so selecting the same object again does not scroll the
    // view.
    if (mSelectedObject != pSelectedObject) {
      mSelectedObject = pSelectedObject;
      mSelectedStep = (Step)(mSelectedObject instanceof Step ? mSelectedObject : null);
  
      if (mSelectedStep != null) {
        // The geometry is the rectangle stored on the step by the last paint. It is null for a
        // step that has not been drawn yet, and then no scrolling happens.
        Rectangle stepRect = mSelectedStep.getGeometry();
        if (stepRect != null) {
          // Scrolls to the step plus a 20 px margin on each side, with the origin clamped at 0. A
          // step at (10, 50, 100, 24) gives (0, 30, 140, 64); the width is not reduced when x is
          // clamped.
          int x = stepRect.x - 20;
          int y = stepRect.y - 20;
          int width = stepRect.width + 40;
          int height = stepRect.height + 40;
          if (x < 0) {
            x = 0;
          }
          if (y < 0) {
            y = 0;
          }
          scrollRectToVisible(new Rectangle(x, y, width, height));
        }
      }
    }
  }

//------------------------------------------------------------------------------------------------
  /**
   * Redisplay the process wizard data.
   */

  public void refresh() {
    if (mWizard != null) {
      // paint holds the same lock, so a level rebuild and a paint of this wizard do not
      // interleave. The current selection is kept, unlike in setWizard.
      synchronized (mWizard) {
        mMaxLevel = 0;
        mLoadedTransitions = new ArrayList();
        mTransitionLines = null;
        mFromPoints = null;
        mToPoints = null;

        clearLevelInSteps();
        Step firstStep = mWizard.getFirstStep();
        if (firstStep != null) {
          firstStep.setLevel(0);
          setLevelOfChildren(firstStep, 1, false);
          updateOrphanStepList();
        }

        repaint();
      }
    }
  }
  
//------------------------------------------------------------------------------------------------
  /**
   * Update the list of steps that are not reachable from the first step.
   */

  private void updateOrphanStepList() {
    // Builds the orphan list: every step except the first and the default step that has an empty
    // or null from-step set. From-steps are only added while walking from the first step. So a
    // step reached only from other orphans, or only by a transition to itself, is also an orphan.
    // The list stays null when there are none, and paint renames orphans to "0A", "0B" and so on.
    List orphanStepList = null;
    
    List stepList = mWizard.getStepList();
    if (stepList != null) {
      String firstStepId = mWizard.getFirstStepId();
      Iterator i = stepList.iterator();
      while (i.hasNext()) {
        Step step = (Step)i.next();
        String stepId = step.getId();
        // The first step and the default step never have incoming transitions from the walk, but
        // they are not orphans.
        if (stepId.equals(firstStepId) || stepId.equals(ProcessWizard.DEFAULT_STEP_ID)) {
          continue; // ignore first and default steps
        }
        
        Set fromStepsList = step.getFromStepsList();
        if (fromStepsList == null || fromStepsList.size() == 0) {
          if (orphanStepList == null) {
            orphanStepList = new ArrayList();
          }
          orphanStepList.add(step);
        }
      }
    }
    
    mWizard.setOrphanStepList(orphanStepList);
    
    // The editor's used/unused step combo boxes depend on the orphan list, so they are reloaded
    // after every rebuild.
    ProcessWizardEditor wizardEditor = ProcessWizardEditor.getInstance();
    if (wizardEditor != null) {
      wizardEditor.loadUsedStepsComboBox();
      wizardEditor.loadUnusedStepsComboBox();
      wizardEditor.repaint();
    }
  }
  
//------------------------------------------------------------------------------------------------
  /**
   * Set whether to show conditions on lines.
   * 
   * @param pShowConditions if true show conditions
   */

  public void setShowConditions(boolean pShowConditions) {
    mShowConditions = pShowConditions;
    repaint();
  }

//------------------------------------------------------------------------------------------------
  /**
   * Set whether to show only answers on lines.
   * 
   * @param pShowOnlyAnswers if true show only answers
   */

  public void setShowOnlyAnswers(boolean pShowOnlyAnswers) {
    mShowOnlyAnswers = pShowOnlyAnswers;
    repaint();
  }

//------------------------------------------------------------------------------------------------
  /**
   * Show the process wizard in "size to fit" mode.
   * 
   * @param pSizeToFit true to fit size
   */

  public void setSizeToFit(boolean pSizeToFit) {
    mSizeToFit = pSizeToFit;
    repaint();
  }

//------------------------------------------------------------------------------------------------
  /**
   * Show the process wizard in "printing" mode.
   * 
   * @param pPrinting true to show in printing mode
   */

  public void setPrinting(boolean pPrinting) {
    mPrinting = pPrinting;
  }

//------------------------------------------------------------------------------------------------

  private void clearLevelInSteps() {
    if (mWizard != null) {
      List stepList = mWizard.getStepList();
      if (stepList != null) {
        Iterator i = stepList.iterator();
        while (i.hasNext()) {
          Step step = (Step)i.next();
          // A level of -1 means "not reached yet". setLevelOfChildren compares levels with <, so
          // any real level replaces it.
          step.setLevel(-1);
          step.setFromStepsList(null);
        }
      }
    }
  }

//------------------------------------------------------------------------------------------------

  private void setLevelOfChildren(Step pParentStep, int pLevel, boolean pOnlyFromSteps) {
    // Depth-first walk that gives each step the deepest level at which it is reachable. For A->B,
    // A->C and C->B, B first gets level 1 from A, then level 2 when reached through C, and its
    // children are walked again from level 3. In pOnlyFromSteps mode, levels are left alone and
    // children are visited only to record from-steps and transition lines. Once that mode is
    // entered, the whole subtree below stays in it.
    mPathSteps.add(pParentStep);
    List transitionsList = pParentStep.getTransitionsList();
    if (transitionsList != null && transitionsList.size() > 0) {
      // fromIndex counts only the lines actually created for this parent. fromCount is the
      // parent's total number of transitions.
      int fromIndex = 0;
      int fromCount = transitionsList.size();
      Iterator i = transitionsList.iterator();
      while (i.hasNext()) {
        Transition transition = (Transition)i.next();
        String nextStepId = transition.getStepId();
        // Transitions with an empty target or an unknown step ID are skipped, but they are still
        // marked as loaded below.
        if (nextStepId != null && nextStepId.length() > 0) {
          Step nextStep = mWizard.getStep(nextStepId);
          if (nextStep != null) {
            // A transition back to the parent itself is skipped and not recorded.
            if (nextStep.getId().equals(pParentStep.getId())) {
              continue; // recursive step
            }
  
            // Recorded before the cycle check, so a step that loops back to an ancestor still
            // counts as a from-step of that ancestor.
            nextStep.addFromStep(pParentStep);
  
            if (mPathSteps.contains(nextStep)) {
              // loop back to a step on the current path: do not walk it again
            }
            else if (!pOnlyFromSteps && nextStep.getLevel() < pLevel) {
              // A step already at pLevel or deeper is not lowered. Only a step found at a deeper
              // level than its current one is moved down, and its subtree is re-levelled.
              nextStep.setLevel(pLevel);
              setLevelOfChildren(nextStep, pLevel+1, pOnlyFromSteps); // recursive
              // Raised after the recursion returns, so mMaxLevel ends as the deepest level
              // assigned anywhere in the walk.
              if (pLevel > mMaxLevel) {
                mMaxLevel = pLevel;
              }
            }
            else { // just check for child steps to get their from steps
              // The target already has an equal or deeper level, so the walk continues only to
              // collect from-steps and lines below it.
              setLevelOfChildren(nextStep, pLevel+1, true); // recursive
            }

            if (!mLoadedTransitions.contains(transition)) {
              List conditionsList = transition.getConditionsList();
  
              // record a line between the from and to steps
              TransitionLine transitionLine = getTransitionLine(pParentStep, nextStep);
              // The first transition between a pair creates the line. Further transitions between
              // the same pair, with conditions, add their condition list to that line, and paint
              // shows these as OR alternatives.
              if (transitionLine == null) {
                if (mTransitionLines == null) {
                  mTransitionLines = new ArrayList();
                }
                mTransitionLines.add(new TransitionLine(pParentStep, nextStep, conditionsList, fromIndex++, fromCount));
              }
              else if (conditionsList != null) {
                transitionLine.addConditionsList(conditionsList);
              }
            }
          }
        }
        
        // Added even when the target was missing, so a revisit of this parent ignores the
        // transition.
        mLoadedTransitions.add(transition);
      }
    }
    // Removing the step on exit keeps the set limited to the current path. A step reached along
    // two separate branches is therefore walked once per branch.
    mPathSteps.remove(pParentStep);
  }
  
//------------------------------------------------------------------------------------------------

  private TransitionLine getTransitionLine(Step pFromStep, Step pToStep) {
    // Linear search comparing steps by identity. It returns the first line whose from and to steps
    // are exactly these objects, or null.
    TransitionLine foundLine = null;
    
    if (mTransitionLines != null) {
      Iterator i = mTransitionLines.iterator();
      while (i.hasNext()) {
        TransitionLine transitionLine = (TransitionLine)i.next();
        
        if (transitionLine.getFromStep() == pFromStep
            && transitionLine.getToStep() == pToStep)
        {
          foundLine = transitionLine;
          break;
        }
      }
    }
    
    return foundLine;
  }
  
//------------------------------------------------------------------------------------------------
  /**
   * Get the process wizard being edited.
   *
   * @return process wizard
   */

  public ProcessWizard getWizard() {
    return mWizard;
  }

//------------------------------------------------------------------------------------------------
  /**
   * Determine if the process wizard is editable.
   *
   * @return true if the process wizard is editable
   */
  
  public boolean isEditable() {
    return mIsEditable;
  }

//------------------------------------------------------------------------------------------------

  private List getStepsForLevel(int pLevel) {
    // Returns the steps whose stored level equals pLevel, in the order they are found by walking
    // transitions from the first step. That order becomes the column order, and so decides the
    // letters in generated IDs. Steps at level -1, such as orphans, are never returned.
    List levelList = new ArrayList();
    if (mWizard != null) {
      Step firstStep = mWizard.getFirstStep();
      if (firstStep != null) {
        if (firstStep.getLevel() == pLevel) {
          levelList.add(firstStep);
        }
        else {
          getDescendentStepsForLevel(levelList, firstStep, pLevel);
        }
      }
    }

    return levelList;
  }

//------------------------------------------------------------------------------------------------

  private void getDescendentStepsForLevel(List pLevelList, Step pStep, int pLevel) {
    // Descends only into targets whose level lies strictly between this step's level and pLevel.
    // Every recursive call therefore moves to a deeper level, which ends the walk even when the
    // graph has cycles. contains keeps a step reached by several routes from appearing twice.
    List transitionsList = pStep.getTransitionsList();
    if (transitionsList != null) {
      Iterator i = transitionsList.iterator();
      while (i.hasNext()) {
        Transition transition = (Transition)i.next();

        Step toStep = mWizard.getStep(transition.getStepId());
        if (toStep != null) {
          int stepLevel = toStep.getLevel();
          if (stepLevel == pLevel) {
            if (!pLevelList.contains(toStep)) {
              pLevelList.add(toStep);
            }
          }
          else if (stepLevel < pLevel && stepLevel > pStep.getLevel() && ! toStep.equals(pStep)) {
            getDescendentStepsForLevel(pLevelList, toStep, pLevel); // recursive
          }
        }
      }
    }
  }
  
//------------------------------------------------------------------------------------------------
  /**
   * Get the next step ID for a new step in the specified level.
   *
   * @param pLevel level
   * @return step ID
   */

  public String getNextStepIdForLevel(int pLevel) {
    // Returns the ID that paint's numbering gives to the next column of the level. For example,
    // level 1 holding two steps gives "2C", and level 0 holding 27 steps gives "1Z2".
    List levelSteps = getStepsForLevel(pLevel);
    int column = levelSteps.size();
    String newStepID;
    if (column < ID_SEQ.length) {
      newStepID = (pLevel + 1) + ID_SEQ[column];
    }
    else {
      int zCount = column - ID_SEQ.length + 1;
      newStepID = (pLevel + 1) + ID_SEQ[ID_SEQ.length - 1] + zCount;
    }
    return newStepID;
  }

//------------------------------------------------------------------------------------------------

  public Dimension getPreferredSize() {
    // Uses the same formula as paint. Three columns in the widest level and mMaxLevel 2, without
    // fit mode, give 3*220 + 10*2*3 = 720 wide and 3*100 = 300 high. Without a wizard the size is
    // 1 by 1.
    if (mWizard != null) {
      int maxColumnCount = getMaxColumnCount();
      int levelCount = mMaxLevel + 1;
      int minPad = 10;
      int avgStepWidth = mSizeToFit ? 10 : 220;
      int minLevelHeight = mSizeToFit ? 40 : 100;
      int minCanvasWidth = maxColumnCount * avgStepWidth + minPad * 2 * maxColumnCount;
      int minCanvasHeight = levelCount * minLevelHeight;
      return new Dimension(minCanvasWidth, minCanvasHeight);
    }
    else {
      return new Dimension(1,1);
    }
  }

//------------------------------------------------------------------------------------------------

  public void paint(Graphics pGraphics) {
    // Rebuilt on every paint, so overlap checks and hit tests see only what this paint draws.
    mConditionRectList = new ArrayList();
    mStepRectList = new ArrayList();
    mPaintedStepsList = new ArrayList();
    
    // make sure the canvas is large enough
    
    int maxColumnCount = getMaxColumnCount();
    int levelCount = mMaxLevel + 1;
    int minPad = 10;
    int avgStepWidth = mSizeToFit ? 10 : 220;
    int stepHeight = 24;
    int minLevelHeight = mSizeToFit ? 40 : 100;
    int minCanvasWidth = maxColumnCount * avgStepWidth + minPad * 2 * maxColumnCount;
    int minCanvasHeight = levelCount * minLevelHeight;

    Dimension viewportSize = null;
    // Inside a JViewport, such as a scroll pane view, the canvas follows the viewport's size.
    // Otherwise the computed minimum size is used.
    Container parent = getParent();
    if (parent != null && parent instanceof JViewport) {
      JViewport viewport = (JViewport)parent;
      viewportSize = viewport.getSize();
    }
    else {
      viewportSize = new Dimension(minCanvasWidth, minCanvasHeight);
    }
        
    // Component.getSize returns a new Dimension, so the edits below change only this copy until
    // setSize applies it.
    Dimension canvasSize = getSize();

    boolean resizeCanvas = false;
    
    // In fit mode the width always follows the viewport. Otherwise a narrower canvas grows to the
    // minimum, and a wider one follows the viewport width.
    if (mSizeToFit) {
      canvasSize.width = viewportSize.width;
      resizeCanvas = true;
    }
    else {
      if (canvasSize.width < minCanvasWidth) {
        canvasSize.width = minCanvasWidth;
        resizeCanvas = true;
      }
      else if (canvasSize.width > minCanvasWidth
          && canvasSize.width != viewportSize.width)
      {
        canvasSize.width = viewportSize.width;
        resizeCanvas = true;
      }
    }
    
    // The same rule for the height: grow to the minimum, or follow the viewport height when taller
    // than the minimum.
    if (canvasSize.height < minCanvasHeight) {
      canvasSize.height = minCanvasHeight;
      resizeCanvas = true;
    }
    else if (canvasSize.height > minCanvasHeight
        && canvasSize.height != viewportSize.height)
    {
      canvasSize.height = viewportSize.height;
      resizeCanvas = true;
    }

    if (resizeCanvas) {
      // Setting both the size and the preferred size lets an enclosing scroll pane pick up the new
      // extent. The rest of this paint lays out against canvasSize.
      setSize(canvasSize);
      setPreferredSize(canvasSize);
    }
    
    // erase background
    
    Color bgColor = Color.white;
    pGraphics.setColor(bgColor);
    pGraphics.fillRect(0, 0, canvasSize.width, canvasSize.height);
    
    // draw wizard

    if (mWizard != null) {
      synchronized (mWizard) {
        pGraphics.setColor(Color.black);
        pGraphics.setFont(Kit.BOLD_FONT_14);
        pGraphics.drawString(mWizard.getLabel(), 5, 18);

        int x = 0;
        int y = 0;
        // Rows share the canvas height equally: 300 px for three levels gives 100 px per row.
        int levelHeight = canvasSize.height / levelCount;
        int columnCount = 0;
        HashMap newStepMap = new HashMap();
        HashMap stepIdMap = new HashMap();
        HashMap fieldIdMap = new HashMap();
        
        pGraphics.setFont(Kit.PLAIN_FONT_12);
        
        FontMetrics fontMetrics = pGraphics.getFontMetrics();
        
        // Draw the steps from top to bottom.
  
        newStepMap.put(ProcessWizard.DEFAULT_STEP_ID, mWizard.getDefaultStep());
        
        for (int level=0; level<levelCount; level++) {
          List levelList = getStepsForLevel(level);
          columnCount = levelList.size();
          if (columnCount > 0) {
            // Each column slot is an equal share of the width. x advances by this amount per step.
            int columnWidth = canvasSize.width / columnCount;
  
            //-----------------------------------------------------
            // Center steps horizontally and vertically.
  
            int horizPad = Math.max((canvasSize.width - columnCount * avgStepWidth) / (2 * columnCount), minPad);
            // Vertical offset of the boxes within their row, with at least 10 px. A 300 px canvas
            // with three levels gives (300 - 72) / 6 = 38.
            int vertPad = Math.max((canvasSize.height - levelCount * stepHeight) / (2 * levelCount), minPad);
  
            for (int column=0; column<columnCount; column++) {
              Step step = (Step)levelList.get(column);
              
              String oldStepID = step.getId();
              String newStepID;
              // Same numbering as getNextStepIdForLevel: the step in column 1 of level 2 becomes
              // "3B".
              if (column < ID_SEQ.length) {
                newStepID = (level + 1) + ID_SEQ[column];
              }
              else {
                int zCount = column - ID_SEQ.length + 1;
                newStepID = (level + 1) + ID_SEQ[ID_SEQ.length - 1] + zCount;
              }

              // Every drawn step except the default step takes the ID of its position. The
              // old-to-new pairs feed the reference rewrite further down.
              if (!oldStepID.equals(ProcessWizard.DEFAULT_STEP_ID)
                  && !newStepID.equals(oldStepID))
              {
                step.setStepId(newStepID);
                stepIdMap.put(oldStepID, newStepID);
                
                // An old ID starting with a digit has the generated form, and references to its
                // fields are qualified as "stepID.fieldID". For such IDs, "2B.age" maps to
                // "2A.age". For any other ID, the bare field ID "age" maps to "2A.age".
                boolean autoID = Character.isDigit(oldStepID.charAt(0));
                
                List fieldsList = step.getFieldsList();
                if (fieldsList != null) {
                  Iterator i = fieldsList.iterator();
                  while (i.hasNext()) {
                    Field field = (Field)i.next();
                    
                    String fieldID = field.getId();

                    if (fieldID != null && fieldID.trim().length() > 0) {
                      String oldFieldID = autoID ? (oldStepID + "." + fieldID) : fieldID;
                      String newFieldID = newStepID + "." + field.getId();
                      fieldIdMap.put(oldFieldID, newFieldID);
                    }
                  }
                }
              }

              // The new step map is filled as steps are placed, and replaces the wizard's map only
              // when some ID changed.
              newStepMap.put(newStepID.intern(), step);
              
              String stepLabel = step.getLabel();
              // Box width is the label's pixel width plus 8, which leaves room for the text drawn
              // 3 px in from the left edge.
              int stepWidth = fontMetrics.stringWidth(stepLabel) + 8;
                
              // Centres the box in its slot. Slot x 0, padding 10 and a 100 px box give 0 + 10 +
              // (110 - 50) = 70.
              int stepX = x + horizPad + (avgStepWidth / 2 - stepWidth / 2);
              int stepY = y + vertPad;

              // Keeps the box at least 10 px from the left edge and pulls it back left when it
              // would pass the right edge of the canvas.
              if (stepX < 10) {
                stepX = 10;
              }
              
              if (stepX + stepWidth > canvasSize.width) {
                stepX -= (stepX + stepWidth) - canvasSize.width;
              }

              Rectangle stepRect = new Rectangle(stepX, stepY, stepWidth, stepHeight);

              // A box overlapping an earlier one is moved down once by the box height plus 5. The
              // new position is not checked again.
              if (isRectInStep(stepRect)) {
                stepRect.y += (stepHeight + 5);
                stepY = stepRect.y;
              }
              
              // The stored geometry is what selection scrolling, hit testing and the line drawing
              // below use.
              step.setGeometry(stepRect);
              mStepRectList.add(stepRect);
              mPaintedStepsList.add(step);
              
              // Yellow marks the selected step, or the default step when no step is selected.
              if (step == mSelectedStep || (mSelectedStep == null && step.getId().equals(ProcessWizard.DEFAULT_STEP_ID))) {
                pGraphics.setColor(Color.yellow);
              }
              else {
                pGraphics.setColor(Color.green);
              }
              pGraphics.fillRect(stepX, stepY, stepWidth, stepHeight);
              pGraphics.setColor(Color.black);
              pGraphics.drawRect(stepX, stepY, stepWidth, stepHeight);
              pGraphics.drawString(stepLabel, stepX + 3, stepY + 18);
              
              // The default step gets a wider oval holding its localized name. When the locale
              // string starts with "it", a larger oval and text offset are used.
              if (oldStepID.equals(ProcessWizard.DEFAULT_STEP_ID)) {
                String defaultStepName = Resources.get("PW_GRAPH_DEFAULT_STEP_NAME");
                if (Resources.getLocale().toString().startsWith("it")) {
                  pGraphics.setColor(Color.white);
                  pGraphics.fillOval(stepX - 44, stepY - 12, 70, 23);
                  pGraphics.setColor(Color.black);
                  pGraphics.drawOval(stepX - 44, stepY - 12, 70, 23);
                  pGraphics.drawString(defaultStepName, stepX - 37, stepY + 5);
                }
                else {
                  pGraphics.setColor(Color.white);
                  pGraphics.fillOval(stepX - 24, stepY - 10, 48, 20);
                  pGraphics.setColor(Color.black);
                  pGraphics.drawOval(stepX - 24, stepY - 10, 48, 20);
                  pGraphics.drawString(defaultStepName, stepX - 16, stepY + 5);
                }
              }
              else if (level < 9) {
                pGraphics.setColor(Color.white);
                pGraphics.fillOval(stepX - 10, stepY - 10, 20, 20);
                pGraphics.setColor(Color.black);
                pGraphics.drawOval(stepX - 10, stepY - 10, 20, 20);
                pGraphics.drawString(newStepID, stepX - 6, stepY + 5);
              }
              else {
                pGraphics.setColor(Color.white);
                pGraphics.fillOval(stepX - 15, stepY - 10, 30, 20);
                pGraphics.setColor(Color.black);
                pGraphics.drawOval(stepX - 15, stepY - 10, 30, 20);
                pGraphics.drawString(newStepID, stepX - 11, stepY + 5);
              }

              x += columnWidth;
            }
            
            // x and y move on only after a non-empty level, so empty levels take no row space.
            x = 0;
            y += levelHeight;
          }
        }
        
        // Orphans get IDs "0A", "0B" and so on, with the same Z-counter overflow. Their field
        // references are remapped like those of drawn steps, but the orphans themselves are not
        // drawn.
        List orphanStepList = mWizard.getOrphanStepList();
        if (orphanStepList != null) {
          int column = 0;
          Iterator i = orphanStepList.iterator();
          while (i.hasNext()) {
            Step step = (Step)i.next();

            String oldStepID = step.getId();
            String newStepID;
            if (column < ID_SEQ.length) {
              newStepID = "0" + ID_SEQ[column];
            }
            else {
              int zCount = column - ID_SEQ.length + 1;
              newStepID = "0" + ID_SEQ[ID_SEQ.length - 1] + zCount;
            }

            newStepMap.put(newStepID, step);
            
            if (!oldStepID.equals(newStepID)) {
              step.setStepId(newStepID);
              stepIdMap.put(oldStepID, newStepID);
              
              boolean autoID = Character.isDigit(oldStepID.charAt(0));
              
              List fieldsList = step.getFieldsList();
              if (fieldsList != null) {
                Iterator ii = fieldsList.iterator();
                while (ii.hasNext()) {
                  Field field = (Field)ii.next();
                  
                  String fieldID = field.getId();

                  if (fieldID != null && fieldID.trim().length() > 0) {
                    String oldFieldID = autoID ? (oldStepID + "." + fieldID) : fieldID;
                    String newFieldID = newStepID + "." + field.getId();
                    fieldIdMap.put(oldFieldID, newFieldID);
                  }
                }
              }
            }

            column++;
          }
        }

        // Runs only when some ID changed. Every transition target, every condition field name, and
        // every field name in a search field's map found in the old-to-new maps is rewritten.
        // Values without an entry are left as they are.
        if (stepIdMap.size() > 0) {
          // update transitions
          List stepList = mWizard.getStepList();
          if (stepList != null) {
            Iterator i = stepList.iterator();
            while (i.hasNext()) {
              String newStepID = null;
              Step step = (Step)i.next();
              List transitionsList = step.getTransitionsList();
              if (transitionsList != null) {
                Iterator ii = transitionsList.iterator();
                while (ii.hasNext()) {
                  Transition transition = (Transition)ii.next();
                  String oldStepID = transition.getStepId();
                  newStepID = (String)stepIdMap.get(oldStepID);
                  if (newStepID != null) {
                    transition.setStepId(newStepID);
                  }
                  List conditionsList = transition.getConditionsList();
                  if (conditionsList != null) {
                    Iterator iii = conditionsList.iterator();
                    while (iii.hasNext()) {
                      Condition condition = (Condition)iii.next();
                      String oldFieldID = condition.getFieldName();
                      String newFieldID = (String)fieldIdMap.get(oldFieldID);
                      if (newFieldID != null) {
                        condition.setFieldName(newFieldID);
                      }
                    }
                  }
                }
              }
              
              List stepFieldsList = step.getFieldsList();
              if (stepFieldsList != null) {
                Iterator ii = stepFieldsList.iterator();
                while (ii.hasNext()) {
                  Field stepField = (Field)ii.next();
                  // Only fields of type "search" carry a field map whose entries name other
                  // fields.
                  if (stepField.getType().equals("search")) {
                    List searchFieldMapList = stepField.getFieldMapList();
                    if (searchFieldMapList != null) {
                      Iterator iii = searchFieldMapList.iterator();
                      while (iii.hasNext()) {
                        FieldMapEntry mapEntry = (FieldMapEntry)iii.next();
                        String oldFieldID = mapEntry.getFieldName();
                        String newFieldID = (String)fieldIdMap.get(oldFieldID);
                        if (newFieldID != null) {
                          mapEntry.setFieldName(newFieldID);
                        }
                      }
                    }
                  }
                }
              }
            }
            
            // The first step is always on level 0 in column 0, so its new ID is "1A", unless it is
            // the default step, which keeps its ID.
            if (!mWizard.getFirstStepId().equals(ProcessWizard.DEFAULT_STEP_ID)) {
              mWizard.setFirstStepId("1A");
            }
            
            // update step map
            mWizard.setStepMap(newStepMap);
            
            // The inspectors may be showing IDs that were just renamed, so the visible ones are
            // redrawn or refreshed.
            WizardInspector wizardInspector = WizardInspector.getInstance();
            if (wizardInspector != null && wizardInspector.isVisible()) {
              wizardInspector.invalidate();
              wizardInspector.repaint();
            }
  
            StepInspector stepInspector = StepInspector.getInstance();
            if (stepInspector != null && stepInspector.isVisible()) {
              stepInspector.refresh();
            }
  
          }
        }
        
        // Lines are drawn after every step has this paint's geometry. The point lists are rebuilt
        // so that collision checks only see lines from this paint.
        if (mTransitionLines != null) {
          mConditionPoints = new ArrayList();
          mFromPoints = new ArrayList();
          mToPoints = new ArrayList();
          mVerticalToPoints = new ArrayList();
          
          Iterator i = mTransitionLines.iterator();
          while (i.hasNext()) {
            TransitionLine line = (TransitionLine)i.next();
            Step fromStep = line.getFromStep();
            Step toStep = line.getToStep();
            List conditionLists = line.getConditionLists();
            line.getFromCount();
            line.getFromIndex();

            Rectangle fromGeometry = fromStep.getGeometry();
            Rectangle toGeometry = toStep.getGeometry();

            boolean isSelected = fromStep == mSelectedStep;
            
            // A line is drawn only when both ends have geometry, that is, when both steps have
            // been drawn at some point.
            if (fromGeometry != null && toGeometry != null) {
              int x1 = 0;
              int y1 = 0;
              int x2 = 0;
              int y2 = 0;
              
              int fromCenterX = fromGeometry.x + fromGeometry.width / 2;
              int maxFromX = fromGeometry.x + fromGeometry.width;
              int toCenterX = toGeometry.x + toGeometry.width / 2;
              int maxToX = toGeometry.x + toGeometry.width;

              // Ends within 1 px of each other horizontally count as vertical.
              if (fromCenterX > toCenterX - 2 && fromCenterX < toCenterX + 2) { // centered horizontally
                x1 = fromCenterX;
                y1 = fromGeometry.y + fromGeometry.height;
                x2 = toCenterX;
                y2 = toGeometry.y;
                
                // Make sure no other points share these points.
                while (isFromPointUsed(new Point(x1, y1)) || isVerticalToPointUsed(new Point(x2, y2))) {
                  x1 += 30;
                  x2 += 30;
                  if (x2 > maxToX || isVerticalToPointUsed(new Point(x2, y2))) {
                    x1 -= 25;
                    x2 -= 25;
                  }
                  else {
                    continue;
                  }
                  
                  while (x2 < maxToX || isVerticalToPointUsed(new Point(x2, y2))) {
                    x1 += 5;
                    x2 += 5;
                  }
                }
              }
              else if (fromGeometry.x > toGeometry.x + toGeometry.width) { // to left of from
                x1 = fromGeometry.x;
                y1 = fromGeometry.y + fromGeometry.height;
                x2 = toGeometry.x + toGeometry.width / 2;
                y2 = toGeometry.y;
              }
              else if (fromGeometry.x + fromGeometry.width < toGeometry.x) { // to right of from
                x1 = fromGeometry.x + fromGeometry.width;
                y1 = fromGeometry.y + fromGeometry.height;
                x2 = toCenterX;
                y2 = toGeometry.y;
              }
              else { // possibly "directly" above from
                // The boxes overlap horizontally. The line starts a quarter of the way in from the
                // side facing the target: x + 25 or x + 75 for a 100 px box at x.
                if (toGeometry.x + toGeometry.width / 2 < fromGeometry.x + fromGeometry.width / 2) {
                  x1 = fromGeometry.x + fromGeometry.width / 4;
                }
                else {
                  x1 = fromGeometry.x + (fromGeometry.width / 4) * 3;
                }
                y1 = fromGeometry.y + fromGeometry.height;
                x2 = toCenterX;
                y2 = toGeometry.y;
              }

              // Clamps both ends to the horizontal extent of their boxes.
              if (x1 > maxFromX) {
                x1  = maxFromX;
              }
              else if (x1 < fromGeometry.x) {
                x1  = fromGeometry.x;
              }

              if (x2 > maxToX) {
                x2  = maxToX;
              }
              else if (x2 < toGeometry.x) {
                x2  = toGeometry.x;
              }
              
              pGraphics.setColor(isSelected ? Color.black : mPrinting ? Color.darkGray : Color.lightGray);
              pGraphics.drawLine(x1, y1, x2, y2);
              
              mFromPoints.add(new Point(x1, y1));
              mToPoints.add(new Point(x2, y2));
              // Only vertical lines record their end points for the vertical collision check
              // above.
              if (x1 == x2) {
                mVerticalToPoints.add(new Point(x2, y2));
              }
              
              // Centres the dot on the end point, moved 3 px further left when the target lies
              // right of the source.
              int dotX = x2 - 3;
              int dotY = y2 - 3;
              if (toGeometry.x > (fromGeometry.x + fromGeometry.width)) {
                dotX -= 3;
              }
              pGraphics.fillOval(dotX, dotY, DOT_SIZE, DOT_SIZE);
              
              // Each condition list is one alternative, and its conditions are listed one label
              // line each. An OR label separates alternatives: lists [a] and [b, c] give the lines
              // a, OR, b, c.
              if (conditionLists != null && conditionLists.size() > 0) {
                boolean firstCondition = true;
                ArrayList conditionLines = new ArrayList();
                Iterator ii = conditionLists.iterator();
                while (ii.hasNext()) {
                  if (firstCondition) {
                    firstCondition = false;
                  }
                  else {
                    conditionLines.add(
                        new ConditionLine(Resources.get("PW_GRAPH_OR_CONDITION_LABEL"), isSelected));
                  }
                  
                  List conditionsList = (List)ii.next();
                  if (conditionsList != null) {
                    Iterator iii = conditionsList.iterator();
                    while (iii.hasNext()) {
                      Condition condition = (Condition)iii.next();
                      String conditionText;
                      
                      if (mShowOnlyAnswers) {
                        String opSymbol = condition.getOpSymbol();
                        // In answers mode, "= yes" shows as "yes" and "> 5" shows as "> 5".
                        conditionText = (opSymbol.equals("=") ? "" : opSymbol + " ") + condition.getValue();
                      }
                      else {
                        conditionText = condition.getFieldName()
                            + " " + condition.getOpSymbol() + " " + condition.getValue();
                      }
                      
                      conditionLines.add(new ConditionLine(conditionText, isSelected));
                    }
                  }
                }
                
                
                if (isSelected || mShowConditions) {
                  int count = conditionLines.size();
                  // The labels start 6 px below the line's midpoint and are raised by half the
                  // lines. With y1 124, y2 200 and four lines, that is 168 - 2*14 = 140.
                  int cY = y1 + (y2 - y1) / 2 + 6;
                  int lineHeight = 14;
                  if (count > 1) {
                    cY -= (count / 2) * lineHeight;
                  }
                  
                  ii = conditionLines.iterator();
                  while (ii.hasNext()) {
                    ConditionLine conditionLine = (ConditionLine)ii.next();
                    
                    int cX;
                    if (x2 > x1) {
                      cX = x1 + (x2 - x1) / 2 + 3;
                    }
                    else {
                      cX = x2 + (x1 - x2) / 2 + 3;
                    }

                    int fromLevel = fromStep.getLevel();
                    int toLevel = toStep.getLevel();
                    
                    // When the two steps' levels differ by an even number, the label is moved
                    // further up, and sideways when the line is slanted. This happens again for
                    // every label line on top of the 14 px advance.
                    if ((toLevel - fromLevel) % 2 == 0) {
                      if (x1 == x2) {
                        cY -= 24;
                      }
                      else if (x1 < x2) {
                        cX -= 12;
                        cY -= 20;
                      }
                      else {
                        cX += 12;
                        cY -= 20;
                      }
                    }
                    
                    Point conditionPoint = new Point(cX, cY);
                    // Moves the label diagonally 12 px at a time, up and away from the line's
                    // direction, until no earlier anchor lies in the box that isConditionPointUsed
                    // tests.
                    while (isConditionPointUsed(conditionPoint)) {
                      if (x1 < x2) {
                        cX -= 12;
                        cY -= 12;
                      }
                      else {
                        cX += 12;
                        cY -= 12;
                      }
                      
                      conditionPoint = new Point(cX, cY);
                    }

                    String conditionText = conditionLine.getText();
                    int conditionWidth = fontMetrics.stringWidth(conditionText);
                    // drawString treats cY as the baseline, so the label's box extends one line
                    // height above it.
                    Rectangle conditionRect = new Rectangle(cX, cY - lineHeight, conditionWidth, lineHeight);
                    
                    // Slides the label down the line one line at a time while it overlaps an
                    // earlier label or any step, stopping above the target's top edge. On a
                    // slanted line from x 100, y 124 to x 200, y 200, each slide moves it
                    // (100/76)*14, about 18 px, to the right.
                    while (conditionRect.y < y2 - lineHeight &&
                         (isRectInCondition(conditionRect) || isRectInStep(conditionRect)))
                    {
                      cY += lineHeight;
                      conditionRect.y += lineHeight;
                      
                      // on non-vertical lines, follow the slope of the line
                      if (x1 != x2) {
                        cX += (int)(((double)(x2 - x1) / (y2 - y1)) * lineHeight);
                        conditionRect.x = cX;
                      }
                      
                      conditionPoint = new Point(cX, cY);
                    }
                    
                    // Recorded so that later labels in this paint avoid this one.
                    mConditionRectList.add(conditionRect);
                    mConditionPoints.add(conditionPoint);
                    
                    pGraphics.setColor(conditionLine.isSelected() ? Color.black : Color.darkGray);
                    pGraphics.drawString(conditionText, cX, cY);
                    
                    cY += lineHeight;
                  }
                }
              }
            }
          }
        }
      }
    }
  }

//------------------------------------------------------------------------------------------------

  private int getMaxColumnCount() {
    // Starts at 1, so the size formulas never work with zero columns. Levels holding 1, 3 and 2
    // steps give 3. Each level is collected by a separate walk of the graph.
    int maxColumnCount = 1;
    
    int levelCount = mMaxLevel + 1;
    for (int level=0; level<levelCount; level++) {
      List levelList = getStepsForLevel(level);
      int columnCount = levelList.size();
      if (columnCount > maxColumnCount) {
        maxColumnCount = columnCount;
      }
    }
    
    return maxColumnCount;
  }

//------------------------------------------------------------------------------------------------

  private boolean isPointInStep(Point pPoint) {
    // True when any step rectangle from the current paint contains the point.
    boolean isInStep = false;
    
    if (pPoint != null && mStepRectList != null) {
      Iterator i = mStepRectList.iterator();
      while (i.hasNext()) {
        Rectangle stepRect = (Rectangle)i.next();
        if (stepRect.contains(pPoint)) {
          isInStep = true;
          break;
        }
      }
    }
    
    return isInStep;
  }

//------------------------------------------------------------------------------------------------

  private boolean isRectInStep(Rectangle pRect) {
    // True when the rectangle intersects any step rectangle drawn so far in the current paint.
    boolean isInStep = false;
    
    if (pRect != null && mStepRectList != null) {
      Iterator i = mStepRectList.iterator();
      while (i.hasNext()) {
        Rectangle stepRect = (Rectangle)i.next();
        if (stepRect.intersects(pRect)) {
          isInStep = true;
          break;
        }
      }
    }
    
    return isInStep;
  }

//------------------------------------------------------------------------------------------------

  private boolean isRectInCondition(Rectangle pRect) {
    // True when the rectangle intersects any condition label rectangle drawn so far in the current
    // paint.
    boolean isInCondition = false;
    
    if (pRect != null && mConditionRectList != null) {
      Iterator i = mConditionRectList.iterator();
      while (i.hasNext()) {
        Rectangle stepRect = (Rectangle)i.next();
        if (stepRect.intersects(pRect)) {
          isInCondition = true;
          break;
        }
      }
    }
    
    return isInCondition;
  }

//------------------------------------------------------------------------------------------------

  private boolean isConditionPointUsed(Point pPoint) {
    // True when an earlier anchor lies in a 60 by 12 box around the point. For (100, 50), that box
    // covers x from 70 up to 129 and y from 45 up to 56.
    boolean isUsed = false;
    
    if (mConditionPoints != null) {
      Rectangle targetRect = new Rectangle(pPoint.x - 30, pPoint.y - 5, 60, 12);
      
      Iterator i = mConditionPoints.iterator();
      while (i.hasNext()) {
        Point point = (Point)i.next();
        
        if (targetRect.contains(point)) {
          isUsed = true;
          break;
        }
      }
    }
    
    return isUsed;
  }

//------------------------------------------------------------------------------------------------

  private boolean isFromPointUsed(Point pPoint) {
    // Exact coordinate match against the start points of this paint's lines.
    boolean isUsed = false;
    
    if (mFromPoints != null) {
      Iterator i = mFromPoints.iterator();
      while (i.hasNext()) {
        Point point = (Point)i.next();
        
        if (pPoint.x == point.x && pPoint.y == point.y) {
          isUsed = true;
          break;
        }
      }
    }
    
    return isUsed;
  }

//------------------------------------------------------------------------------------------------

  private boolean isToPointUsed(Point pPoint) {
    // Exact coordinate match against the end points of this paint's lines.
    boolean isUsed = false;
    
    if (mToPoints != null) {
      Iterator i = mToPoints.iterator();
      while (i.hasNext()) {
        Point point = (Point)i.next();
        
        if (pPoint.x == point.x && pPoint.y == point.y) {
          isUsed = true;
          break;
        }
      }
    }
    
    return isUsed;
  }

//------------------------------------------------------------------------------------------------

  private boolean isVerticalToPointUsed(Point pPoint) {
    // Exact coordinate match against the end points of this paint's vertical lines.
    boolean isUsed = false;
    
    if (mVerticalToPoints != null) {
      Iterator i = mVerticalToPoints.iterator();
      while (i.hasNext()) {
        Point point = (Point)i.next();
        
        if (pPoint.x == point.x && pPoint.y == point.y) {
          isUsed = true;
          break;
        }
      }
    }
    
    return isUsed;
  }

//------------------------------------------------------------------------------------------------

  public void doPopupMenu(MouseEvent pMouseEvent) {
  }
  
//------------------------------------------------------------------------------------------------

  private void deleteStep() {
    // Deletes the selected step by its ID, rebuilds the levels and lines through refresh, and then
    // refreshes the step inspector, which must exist at this point.
    if (mSelectedStep != null) {
      mWizard.deleteStep(mSelectedStep.getId());
      refresh();
      StepInspector.getInstance().refresh();
    }
  }

//------------------------------------------------------------------------------------------------

  private Step findStepAtPoint(Point pPoint) {
    // Only steps drawn by the last paint are candidates, because only they are in
    // mPaintedStepsList, and each is matched against the geometry stored on it.
    Step foundStep = null;
    
    if (mWizard != null && pPoint != null) {
      // rectangles were already added to step list, so traverse list backwards
      List stepList = mPaintedStepsList;
      if (stepList != null) {
        int count = stepList.size();
        for (int i=count-1; i>=0; i--) {
          Step step = (Step)stepList.get(i);
          Rectangle geometry = step.getGeometry();
          if (geometry != null && geometry.contains(pPoint)) {
            foundStep = step;
            break;
          }
        }
      }
    }
    
    return foundStep;
  }
  
//------------------------------------------------------------------------------------------------

  protected void conditionChanged() {
    if (mWizard != null) {
      // Marks the wizard as modified. The repaint redraws the labels and repeats the renumbering.
      mWizard.setDirty(true);
      repaint();
    }
  }
  
//------------------------------------------------------------------------------------------------
// MouseListener methods
//------------------------------------------------------------------------------------------------

  public void mouseEntered(MouseEvent pMouseEvent) {
    // do nothing
  }

  public void mouseExited(MouseEvent pMouseEvent) {
    // do nothing
  }

  public void mouseClicked(MouseEvent pMouseEvent) {
    // do nothing
  }

  public void mousePressed(MouseEvent pMouseEvent) {
    doPopupMenu(pMouseEvent);
  }

  public void mouseReleased(MouseEvent pMouseEvent) {
    // Select the step the user clicked on; clicking the selected step again
    // selects the wizard.

    ProcessWizardEditor wizardEditor = ProcessWizardEditor.getInstance();
    
    // The default step cannot be selected. Clicking it, or clicking empty space, selects the
    // wizard.
    Step selectedStep = findStepAtPoint(pMouseEvent.getPoint());
    if (selectedStep != null
        && !selectedStep.getId().equals(ProcessWizard.DEFAULT_STEP_ID))
    {
      // Both the step inspector and the wizard editor instances are used without checks, so they
      // must exist before the first click.
      StepInspector stepInspector = StepInspector.getInstance();
      
      if (selectedStep == mSelectedStep) {
        mSelectedStep = null;
        mSelectedObject = mWizard;
        wizardEditor.setWizardInspector();
        repaint(); // redraw selected step
        // This return skips the editor's setSelectedObject call and the popup call made at the
        // end.
        return;
      }
      else {
        mSelectedStep = selectedStep;
        stepInspector.setStep(mWizard, mSelectedStep);
        // The editor switches inspector panels only when the selection changes between a non-step
        // and a step. Moving between two steps only reloads the step inspector.
        if (mSelectedObject != null && !(mSelectedObject instanceof Step)) {
          wizardEditor.setStepInspector();
        }
        mSelectedObject = mSelectedStep;
      }
    }
    else {
      if (mSelectedObject != null && !(mSelectedObject instanceof ProcessWizard)) {
        wizardEditor.setWizardInspector();
      }
      mSelectedObject = mWizard;
      mSelectedStep = null;
    }

    wizardEditor.setSelectedObject(mSelectedObject);
    repaint(); // redraw selected step
    doPopupMenu(pMouseEvent);
  }

//------------------------------------------------------------------------------------------------
//TransitionLine class
//------------------------------------------------------------------------------------------------

  class TransitionLine {
    /**
     * Source and target steps. getTransitionLine compares them by identity.
     */
    private Step mFromStep = null;
    private Step mToStep = null;
    /**
     * Position of this line among the lines created for its source step, and the source step's
     * total transition count, both taken when the line was created.
     */
    private int mFromIndex = 0;
    private int mFromCount = 0;
    /**
     * One condition list per transition merged into this line, shown as OR alternatives. It stays
     * null when no merged transition had conditions.
     */
    private List mConditionLists = null;
    
    //--------------------------------------------------------------------------------------------
    
    public TransitionLine(Step pFromStep, Step pToStep, List pConditionsList,
      int pFromIndex, int pFromCount)
    {
      mFromStep = pFromStep;
      mToStep = pToStep;
      mFromIndex = pFromIndex;
      mFromCount = pFromCount;
      // Goes through addConditionsList, so a null list leaves mConditionLists null.
      addConditionsList(pConditionsList);
    }

    //--------------------------------------------------------------------------------------------

    public Step getFromStep() {
      return mFromStep;
    }

    //--------------------------------------------------------------------------------------------

    public Step getToStep() {
      return mToStep;
    }

    //--------------------------------------------------------------------------------------------

    public List getConditionLists() {
      return mConditionLists;
    }

    //--------------------------------------------------------------------------------------------

    public int getFromIndex() {
      return mFromIndex;
    }
    //--------------------------------------------------------------------------------------------

    public int getFromCount() {
      return mFromCount;
    }

    //--------------------------------------------------------------------------------------------

    public void addConditionsList(List pConditionsList) {
      // Null lists are ignored. The outer list is created on the first non-null list.
      if (pConditionsList != null) {
        if (mConditionLists == null) {
          mConditionLists = new ArrayList();
        }
        mConditionLists.add(pConditionsList);
      }
    }
    
  }

//------------------------------------------------------------------------------------------------
// ConditionLine class
//------------------------------------------------------------------------------------------------

  class ConditionLine {
    /**
     * Text of one label line, and whether its line leaves the selected step, which draws the text
     * black instead of dark gray.
     */
    private String mText = null;
    private boolean mIsSelected = false;
    
    //--------------------------------------------------------------------------------------------

    public ConditionLine(String pText, boolean pIsSelected) {
      mText = pText;
      mIsSelected = pIsSelected;
    }
    //--------------------------------------------------------------------------------------------
    
    public String getText() {
      return mText;
    }

    //--------------------------------------------------------------------------------------------

    public boolean isSelected() {
      return mIsSelected;
    }
    
  }
  
}
