/*
 * Contract shared by the numeric and URL-pattern conditions: an operator and a pass-or-fail
 * evaluation.
 */
package com.renrevia.content.statistics;

public interface ValidationCondition {
    public ComparisonOperator getOperator();
    public void setOperator(ComparisonOperator newOperator);
    public boolean evaluate();
}
