package com.renrevia.evaluator;

/**
 * AffectsResultsHandler is a marker interface.  Any Action that
 * implements this action will be affect some type of result list
 */
public interface AffectsResultsHandler {
}
