/*
 * Keys that ValidationConditionController reads from one condition's configuration map, and the
 * two type values that choose between a numeric and a URL-pattern condition.
 */
package com.renrevia.content.statistics;

public interface IValidationConditionConfigConstants {
    // configuration keys
    public static final String VALIDATION_CONDITION_TYPE = "type";
    public static final String VALIDATION_CONDITION_COMPARATOR = "comparator";
    public static final String VALIDATION_CONDITION_VALUE = "value";
    public static final String VALIDATION_CONDITION_STATISTIC = "statistic";
    
    // types
    public static final String VALIDATION_CONDITION_TYPE_NUMERIC = "numeric";
    public static final String VALIDATION_CONDITION_TYPE_URL_PATTERN = "urlpattern";
}
