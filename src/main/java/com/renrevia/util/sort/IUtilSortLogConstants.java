package com.renrevia.util.sort;

import com.renrevia.log.ILogConstants;

/**
 * This holds the resource keys for log messages from the sort package.
 */
public interface IUtilSortLogConstants
    extends ILogConstants
{

    /** The given pairs to order, and names do not match **/
    public static final String LENGTH_MISMATCH = "LENGTH_MISMATCH";

}
