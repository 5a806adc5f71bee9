/*
 * A task runner that also supplies its own usage text through getUsage.
 */
package com.renrevia.scheduler.job;

public interface IExtendedUsageTaskRunner extends ITaskRunner {
    public String getUsage();
}
