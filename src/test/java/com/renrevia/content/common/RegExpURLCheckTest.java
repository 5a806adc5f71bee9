/*
 * Builds a RegExpURLCheck from regular-expression rules, each added as allow or reject. checkURL
 * is called on sample URLs and returns whether each passes. The tests then read the reason from
 * the CrawlRuleStatus passed in.
 */
package com.renrevia.content.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

/**
 * Crawl rules: a URL must match an allow rule (when there are any), then any matching reject
 * rule refuses it; the reason goes into the CrawlRuleStatus.
 */
public class RegExpURLCheckTest {

    private RegExpURLCheck rules() {
        RegExpURLCheck check = new RegExpURLCheck();
        check.addRule("http://127\\.0\\.0\\.1:\\d+/site/.*", true);
        // Rejects a /private/ segment anywhere, including under an allowed /site/ path.
        check.addRule(".*/private/.*", false);
        return check;
    }

    @Test
    public void allowedUrlPasses() throws Exception {
        CrawlRuleStatus status = new CrawlRuleStatus();
        assertTrue(rules().checkURL(new URL("http://127.0.0.1:8080/site/a.html"), status));
        assertEquals("allowed", status.getMessage());
    }

    @Test
    public void urlWithoutAllowRuleIsRejected() throws Exception {
        CrawlRuleStatus status = new CrawlRuleStatus();
        assertFalse(rules().checkURL(new URL("http://127.0.0.1:8080/other/a.html"), status));
        assertEquals("no matching allow rules", status.getMessage());
    }

    @Test
    public void rejectRuleWinsOverAllowRule() throws Exception {
        CrawlRuleStatus status = new CrawlRuleStatus();
        assertFalse(rules().checkURL(new URL("http://127.0.0.1:8080/site/private/x.html"), status));
        // The rejection message carries the matching reject rule's pattern text, so the test looks
        // for /private/ in it.
        assertTrue(status.getMessage(), status.getMessage().indexOf("/private/") >= 0);
    }

    @Test
    public void noAllowRulesLetsEverythingToTheRejectRules() throws Exception {
        RegExpURLCheck check = new RegExpURLCheck();
        check.addRule(".*\\.zip", false);
        // With only a reject rule, a URL that rule does not match passes.
        assertTrue(check.checkURL(new URL("http://example.com/a.html"), new CrawlRuleStatus()));
        assertFalse(check.checkURL(new URL("http://example.com/a.zip"), new CrawlRuleStatus()));
    }
}
