/*
 * Turns one condition's configuration map into a ValidationCondition: the type key picks a numeric
 * or URL-pattern condition, the comparator string is decoded to an operator, and the value key
 * becomes either a long baseline or a regex.
 */
package com.renrevia.content.statistics;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.content.CollectionStatistic;
import com.renrevia.log.ILogConstants;

import java.util.Map;

public class ValidationConditionController extends AggregateIdAwareController implements Controller,
		ILogConstants, IValidationConditionConfigConstants {

	static {
		new String(
				"$Id: ValidationConditionController.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
	}

	@Override
	public Object get(String name, Object value) throws ConfigControllerException {
		try {
			if (value == null) {
				throw new IncompleteConfigurationException("NULL_VALUE");
			}
			Map config = (Map) value;
			
			String type = (String)config.get(VALIDATION_CONDITION_TYPE);
			String comparatorString = (String)config.get(VALIDATION_CONDITION_COMPARATOR);
			String baseLineValueString = (String)config.get(VALIDATION_CONDITION_VALUE);
			String statName = (String)config.get(VALIDATION_CONDITION_STATISTIC);
			
			ComparisonOperator operator = ComparisonOperator.decode(comparatorString);
			// The statistic is decoded for every type but attached only to numeric conditions.
			CollectionStatistic stat = CollectionStatistic.decode(statName);
			
			// A missing type throws NullPointerException here, which the catch turns into
			// ConfigControllerException.
			if( type.equals(VALIDATION_CONDITION_TYPE_NUMERIC) ) {
				NumericValidationCondition condition = new NumericValidationCondition( );
				
				// A value such as "12a" fails parseLong and is reported the same way.
				long baseline = Long.parseLong(baseLineValueString);
				
				condition.setOperator(operator);
				condition.setBaseLineValue(baseline);
				condition.setStatistic(stat);
				
				return condition;
			} else if( type.equals(VALIDATION_CONDITION_TYPE_URL_PATTERN) ) {
				DocumentPatternValidationCondition condition = new DocumentPatternValidationCondition( );
				condition.setOperator(operator);
				condition.setPattern(baseLineValueString);
				return condition;				
			}
			
		} catch (Exception ex) {
			// Every failure is wrapped together with the original configuration value.
			throw new ConfigControllerException(value, ex);
		}
		// A type matching neither constant yields null instead of an exception.
		return null;
	}

    
}
