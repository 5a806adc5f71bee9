/*
 * Supplies three slice labels to WeightsPanel, loads a ScopeWeights object into the pie chart, and
 * builds a new one from the chart's percentages.
 */
package com.renrevia.workbench.language.rule.actions;

import com.renrevia.retrieve.index.ScopeWeights;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.language.rule.ActionFrame;

/**
 * Panel for editing the document, section and sentence scope weights.
 */
public class ScopeWeightsPanel extends WeightsPanel {

   private static String[] sLabels = {
      Resources.get("SCOPE_WEIGHTS_DOCUMENT"),
      Resources.get("SCOPE_WEIGHTS_SECTION"),
      Resources.get("SCOPE_WEIGHTS_SENTENCE"),
      };

   public ScopeWeightsPanel(ActionFrame pRuleFrame) {
      super(pRuleFrame);
      }

   public String[] getLabels() {
      return sLabels;
      }

   public void setScopeWeights(ScopeWeights w) {
      // A null argument leaves the chart's current weights unchanged.
      if (w == null)
         return;
      setWeights(new double[]{
         w.documentWeight,
         w.sectionWeight,
         w.sentenceWeight
         });
      }

   public ScopeWeights getScopeWeights() {
      // Values are passed in slice order 2, 1, 0 (sentence, section, document labels), each
      // narrowed from double to float.
      return new ScopeWeights(
      (float)mPiechart.getPercents()[2],
      (float)mPiechart.getPercents()[1],
      (float)mPiechart.getPercents()[0]
         );
      }

   public String getName() {
      return "Scope Weights";
      }

}
