package com.renrevia.workbench.language;

import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.StepProgressFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Validation Frame.  Creates a dialog that shows the progress of a language
 * validation process.
 */
public class ValidationFrame extends StepProgressFrame {
   /**
    * Static, so one bar is shared by every frame; each call to createFrame replaces it, and
    * setDomainListProgress only reaches the most recently created frame.
    */
   private static JProgressBar mDomainProgress;

   /**
    * Standard Constructor
    *
    * @param pValidationOptions validation options
    * @throws Exception
    */
   public ValidationFrame(ValidationOptionsPanel pValidationOptions)
         throws Exception {
      super(Resources.get("DM_VALIDATION_FRAME_TITLE"),
            Resources.get("DM_VALIDATION_MESSAGES_LABEL"),
            pValidationOptions.getSelectedOptionNames(),
            new Validate(pValidationOptions),
            false, true);
   }

   /**
    * Creates a frame to manage displaying the progress of the
    * validation process.
    *
    * @param pValidationOptions validation options.
    * @throws Exception
    */
   public static void createFrame(ValidationOptionsPanel pValidationOptions)
         throws Exception {
      // No frame opens when the options are null or nothing is ticked, because
      // getSelectedOptionNames returns null rather than an empty array in that case.
      if (pValidationOptions != null) {
         String[] stepNames = pValidationOptions.getSelectedOptionNames();
         if (stepNames != null && stepNames.length > 0) {
            JPanel domainProgressPanel = new JPanel();
            domainProgressPanel.setLayout(new BorderLayout());
            domainProgressPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
            JLabel validatingLabel = new JLabel(
                  Resources.get("DM_VALIDATION_PROGRESS_LABEL"));
            validatingLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 10));
            // Must be assigned before any progress update; calling setDomainListProgress before
            // the first createFrame fails on the null field.
            mDomainProgress = new JProgressBar();
            mDomainProgress.setStringPainted(true);
            domainProgressPanel.add(validatingLabel, BorderLayout.WEST);
            domainProgressPanel.add(mDomainProgress, BorderLayout.CENTER);
            ValidationFrame frame =new ValidationFrame(pValidationOptions);
            // The bar goes into NORTH after construction, so the superclass content stays in the
            // remaining regions of the content pane.
            frame.getContentPane().add(domainProgressPanel, BorderLayout.NORTH);
            frame.setSize(new Dimension(950, 700));
            LEKSKit.center(frame);
            frame.setVisible(true);
         }
      }
   }

   /**
    * Sets the progress meter to a specified percentage level.
    *
    * @param pPercentDone percent done value
    */
   public static void setDomainListProgress(int pPercentDone) {
      // The value is passed straight to the bar, whose default range is 0 to 100, so callers pass
      // a percentage.
      mDomainProgress.setValue(pPercentDone);
   }
}
