package com.renrevia.dictionary.intents.impl;

import static org.junit.Assert.assertEquals;

import com.renrevia.userdata.IsolatedInstance;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * Parameter values of a dictionary answer, on a new answer that is never saved. A new answer
 * looks up the example's default intent domain, so the instance runs on data of its own
 * (IsolatedInstance).
 */
public class DictionaryAnswerTest {

    /**
     * Runs after every test, failed or not, so this test's isolated data is gone before the next
     * test boots.
     */
    @After
    public void removeData() {
        IsolatedInstance.remove();
    }

    @Test
    public void firstParameterValueIsKept() throws Exception {
        // Boot first: the answer's constructor looks up the example's default intent domain.
        IsolatedInstance.boot();
        TemplateDictionaryAnswer answer = new TemplateDictionaryAnswer();
        answer.setParameterValue("product", "printer");
        assertEquals(Collections.singletonList("printer"), answer.getParameterValues("product"));
    }
}
