package com.renrevia.search.util;

import com.renrevia.util.IQEnum;

/**
 * The direction of a paging call: previousResults and nextResults send PreviousResults and
 * NextResults requests, the others CurrentResults (allResults with the show-all flag). Agents
 * decode it from the request parameter "direction" (the names below).
 */
public class PageDirectionEnum extends IQEnum
{
	private static final long serialVersionUID = 1L;

	public static final PageDirectionEnum previousResults = add("previousResults");
	public static final PageDirectionEnum nextResults = add("nextResults");
	public static final PageDirectionEnum currentResults = add("currentResults");
	public static final PageDirectionEnum allResults = add("allResults");

	private static PageDirectionEnum add(String name)
	{
		return (PageDirectionEnum) add(PageDirectionEnum.class, name);
	}

	/**
	 * @return the direction of this name, or null
	 */
	public static PageDirectionEnum decode(String name)
	{
		// A null name gives null instead of failing on trim; blanks around the parameter value are
		// ignored.
		return name == null ? null : (PageDirectionEnum) decode(PageDirectionEnum.class, name.trim());
	}
}
