/*
 * Compares one long figure for a collection statistic against a configured baseline using the
 * chosen operator. The controller fills in operator, baseline and statistic; the actual value is
 * set separately with setActualValue, after which evaluate gives pass or fail.
 */
package com.renrevia.content.statistics;

import com.renrevia.content.CollectionStatistic;

public class NumericValidationCondition implements ValidationCondition {
    private ComparisonOperator operator = ComparisonOperator.NULL_CONDITION;
    private CollectionStatistic applicableStatistic = null;
    /**
     * Both values start at Long.MIN_VALUE, so an unset actual value against an unset baseline
     * compares as equal.
     */
    private long baseLine = Long.MIN_VALUE;
    private long actualValue = Long.MIN_VALUE;

    public NumericValidationCondition() {
    }
    
    public boolean evaluate() {
        return this.validateNumericStatistic( this.actualValue, this.baseLine, this.operator);
    }
    
	public CollectionStatistic getStatistic( ) {
       return this.applicableStatistic;
    }
    
    public void setStatistic( CollectionStatistic statistic ) {
       this.applicableStatistic = statistic;
    }

    public ComparisonOperator getOperator() {
       return this.operator;
    }
    
    public void setOperator(ComparisonOperator newOperator) {
        this.operator = newOperator;
    }

    public void setBaseLineValue( long newBaseLine ) {
       this.baseLine = newBaseLine;
    }
    
    public long getBaseLineValue( ) {
       return this.baseLine;
    }

    public void setActualValue( long value ) {
       this.actualValue = value;
    }
    
    public long getActualValue( ) {
       return this.actualValue;
    }

    /**
     * Walks the operators in turn; for example actual 5, baseline 10 and LESS_THAN gives 5 < 10,
     * so true, while GREATER_THAN_OR_EQUAL_TO gives false.
     */
    private boolean validateNumericStatistic( long actualValue, long baseLineValue, ComparisonOperator operator) {
        if( operator == ComparisonOperator.NULL_CONDITION ) {
            return true;
        } else if( operator == ComparisonOperator.EQUAL_TO ) {
            return ( actualValue == baseLineValue );
        } else if( operator == ComparisonOperator.GREATER_THAN ) {
            return ( actualValue > baseLineValue );
        } else if( operator == ComparisonOperator.GREATER_THAN_OR_EQUAL_TO ) {
            return ( actualValue >= baseLineValue );
        } else if( operator == ComparisonOperator.LESS_THAN ) {
            return ( actualValue < baseLineValue );
        } else if( operator == ComparisonOperator.LESS_THAN_OR_EQUAL_TO ) {
            return ( actualValue <= baseLineValue );
        } else if( operator == ComparisonOperator.NOT_EQUAL_TO ) {
            return ( actualValue != baseLineValue );
        } else {
            // The set operators SET_CONTAINS and SET_DOES_NOT_CONTAIN have no numeric meaning and
            // land here, so they always pass.
            return true; // unknown operator      
        }
    }

    /**
     * Reads the statistic's name, so it needs setStatistic to have been called with a non-null
     * value.
     */
    public String toString() {
        return  this.applicableStatistic.getName() + " : " + 
                this.actualValue + " " + 
                this.operator.getName() + " " + 
                this.baseLine;
    }
}
