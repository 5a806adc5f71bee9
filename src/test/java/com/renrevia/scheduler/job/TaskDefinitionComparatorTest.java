package com.renrevia.scheduler.job;

import static org.junit.Assert.assertEquals;

import com.renrevia.config.Config;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExampleInstallation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The tasks of a job run in the order of config task-dependency (example/installation.xml: crawl,
 * prep, ..., LogPurge, placeholder), whatever order the job lists them in.
 */
public class TaskDefinitionComparatorTest {

    @Test
    public void tasksSortByTheConfiguredDependencies() throws Exception {
        // Every test here calls this before the context is first taken.
        ExampleInstallation.use();
        Config config = Execution.context().config();
        Object purge = config.get(new Key("task-definition[0]"));
        Object placeholder = config.get(new Key("task-definition[1]"));
        Object crawl = config.get(new Key("task-definition[2]"));
        Object prep = config.get(new Key("task-definition[3]"));
        // The input order is neither the expected order nor its reverse, so only a
        // dependency-based comparator can pass the assertion.
        List tasks = new ArrayList(Arrays.asList(placeholder, prep, purge, crawl));
        Collections.sort(tasks, new TaskDefinitionComparator());
        assertEquals(Arrays.asList(crawl, prep, purge, placeholder), tasks);
    }
}
