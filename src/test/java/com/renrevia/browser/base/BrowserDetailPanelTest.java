/*
 * Checks that a style preference change delivered on a non-event thread reaches setStyle on the
 * Swing event thread.
 */
package com.renrevia.browser.base;

import static org.junit.Assert.assertTrue;

import com.renrevia.browser.BrowserPrefs;

import java.io.File;
import java.util.prefs.PreferenceChangeEvent;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserDetailPanelTest
{
    @BeforeClass
    public static void preferences() {
        // the user preferences of the test are kept in the test's temporary folder
        System.setProperty("java.util.prefs.userRoot", new File(System.getProperty("java.io.tmpdir"), "prefs").getPath());
    }

    @Test
    public void aChangedStyleIsAppliedOnTheEventThread() throws Exception {
        final boolean[] onEventThread = new boolean[1];
        // setStyle only records which thread called it; onEventThread stays false if it is never
        // called.
        BrowserDetailPanel panel = new BrowserDetailPanel() {
            public void setStyle(int style) {
                onEventThread[0] = SwingUtilities.isEventDispatchThread();
            }
        };
        // A current style of -1 makes the incoming "1" a change of style.
        panel.style = -1;

        panel.preferenceChange(new PreferenceChangeEvent(BrowserPrefs.Display.getPreferencesNode(), "detail_style", "1"));
        // The empty task runs after anything queued earlier on the event thread, so once
        // invokeAndWait returns, a setStyle call posted by preferenceChange has already run.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });

        assertTrue(onEventThread[0]);
    }
}
