/*
 * Base type for excerpt algorithms: subclasses turn a scoring result into an UnstructuredResult,
 * and PARAMS names the nested configuration map they may read.
 */
package com.renrevia.excerpt;

import com.renrevia.response.UnstructuredResult;
import com.renrevia.retrieve.index.ScoringResult;

import java.util.Map;
import java.util.Properties;

public abstract class ExcerptAlgorithm implements IExcerptConstants {
	static {
		new String("$Id: ExcerptAlgorithm.java 42649 2012-06-18 16:26:55Z developer@mail.example $");
	}

	protected static final String PARAMS = "parameter";
	protected ExcerptAlgorithm() {}

	/**
	 * Does nothing by default; subclasses may override it to read configuration.
	 */
	@SuppressWarnings("unused")
	protected void setConfig(Map config) {
		
	}

	@SuppressWarnings({  "rawtypes" })
	public abstract UnstructuredResult getResult(String serviceBundle, ScoringResult scoringResult, double highScoringThreshold, int transactionId, Properties requestArguments) throws ExcerptException;
	
}
