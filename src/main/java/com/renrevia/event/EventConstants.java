/*
 * Defines status levels 0, 1, 2 and 4 and single-bit option flags from 1 to 128 for an options
 * mask. EVENT_ATOMIC shares 0 with success.
 */
package com.renrevia.event;

public interface EventConstants
{
	int EVENT_SUCCESS = 0;
	int EVENT_WARNING = 1;
	int EVENT_REVIEW = 2;
	int EVENT_FAILURE = 4;
	int EVENT_ATOMIC = EVENT_SUCCESS;
	int EVENT_OPTION_1 = 1;
	int EVENT_TRACK_STATUS = EVENT_OPTION_1;
	int EVENT_OPTION_2 = 1 << 1;
	int EVENT_ADVANCED_VIEW = EVENT_OPTION_2;
	int EVENT_OPTION_3 = 1 << 2;
	int EVENT_OPTION_4 = 1 << 3;
	int EVENT_OPTION_5 = 1 << 4;
	int EVENT_OPTION_6 = 1 << 5;
	int EVENT_OPTION_7 = 1 << 6;
	int EVENT_OPTION_8 = 1 << 7;
	
	String SHORT_MESSAGE_FORMAT_PREFIX = "_SHORT_";
}
