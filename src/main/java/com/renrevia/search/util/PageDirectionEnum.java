package com.renrevia.search.util;

/**
 * The direction of a paging call: previousResults and nextResults send PreviousResults and
 * NextResults requests, the others CurrentResults (allResults with the show-all flag).
 */
public enum PageDirectionEnum
{
	previousResults, nextResults, currentResults, allResults;
}
