/*
 * Supplies four slice labels to WeightsPanel and reads the four weights back from the inherited
 * pie chart by slice index. Index order follows sLabels: search components, relevance, recency,
 * proximity.
 */
package com.renrevia.workbench.language.rule.actions;

import com.renrevia.workbench.Resources;
import com.renrevia.workbench.language.rule.ActionFrame;

public class RelativeWeightsPanel extends WeightsPanel {

   private static String[] sLabels = {
      Resources.get("RELATIVE_WEIGHTS_SEARCHCOMPONENTS"),
      Resources.get("RELATIVE_WEIGHTS_RELEVANCE"),
      Resources.get("RELATIVE_WEIGHTS_RECENCY"),
      Resources.get("RELATIVE_WEIGHTS_PROXIMITY")
      };

   public RelativeWeightsPanel(ActionFrame pRuleFrame) {
      super(pRuleFrame);
      }

   public String[] getLabels() {
      return sLabels;
      }

   public void setRelativeWeights(double pScWeight, double pRelevanceWeight,
         double pRecencyWeight, double pProximityWeight) {
      // Double.MIN_VALUE, the smallest positive double, in the first weight marks "no stored
      // weights", and then none of the four are applied.
      if (pScWeight != Double.MIN_VALUE) {
         setWeights(
            new double[] {pScWeight, pRelevanceWeight, pRecencyWeight,
               pProximityWeight});
         }
      }

   public double getSearch() {
      // Slice 0 is search components, matching the first label; each getter reads its own slice
      // from a fresh getPercents call.
      return mPiechart.getPercents()[0];
      }

   public double getRelevance() {
      return mPiechart.getPercents()[1];
      }

   public double getRecency() {
      return mPiechart.getPercents()[2];
      }

   public double getProximity() {
      return mPiechart.getPercents()[3];
      }

   public String getName() {
      return "Relative Weights";
      }

}
