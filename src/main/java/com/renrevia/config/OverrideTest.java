/*
 * Runs a sequence of Config.override calls against an in-memory configuration built from a
 * StringSource. After each call it prints a line stating the expected state and then the source's
 * instructions for a key, so the two can be compared by eye. It ends by reading two string values
 * back.
 */
package com.renrevia.config;

import com.renrevia.config.sources.StringSource;

/**
 * @exclude
 */

public class OverrideTest {

    public OverrideTest() {
    }

    public static void main(String args[])
        throws Exception {

        // Starting tree: ui holds performClickThruTracking and baseURL, install holds home, and
        // there is one __override__ named abc.
        String origConfig =
            "<root><ui><performClickThruTracking>false</performClickThruTracking><baseURL>abc</baseURL></ui>" +
            "<install><home>abc</home></install><__override__ name=\"abc\">value</__override__></root>";
        String newConfig = "<baseURL>baseURLValue</baseURL>";
        String newConfig2 = "true";
        String newConfig4 = "<datatype name=\"test\">testValue</datatype>";
        String newConfig5 = "<root><install><home>newinstall home</home></install></root>";
        String newConfig6 = "<ui><baseURL>new base URL</baseURL></ui>";
        String newConfig7 = "<__override__ name=\"def\">newvalue</__override__>";
        // k2 and k4 name elements absent from origConfig, and k8 carries the selector adsf in its
        // bracket.
        Key k = new Key("ui");
        Key k2 = new Key("ui.performHTMLHighlighting");
        Key k3 = new Key("install");
        Key k4 = new Key("bizrules");
        Key k7 = new Key("__override__");
        Key k8 = new Key("httpCrawlerConfig.crawlerName[adsf].use-robots");

        Config cfg = new Config(new StringSource(origConfig,null));

        System.out.println(
            "This should contain the baseURL and performClickThruTracking tag");
        System.out.println(cfg.getSource().instructions(k));
        // Per the printed expectation, overriding ui with only baseURL drops
        // performClickThruTracking.
        cfg.override(k, newConfig);
        System.out.println("Now it should only contain the baseURL tag");
        System.out.println(cfg.getSource().instructions(k));
        cfg.override(k2, newConfig2);
        System.out.println(
            "Now it should also contain the performHTMLHighlighting tag");
        System.out.println(cfg.getSource().instructions(k));
        cfg.override(k, newConfig);
        System.out.println("Now it should only contain the baseURL tag");
        System.out.println(cfg.getSource().instructions(k));
        System.out.println("Now it should still contain the install data");
        System.out.println(cfg.getSource().instructions(k3));
        cfg.override(k4, newConfig4);
        System.out.println("Now it should also contain the bizrules");
        // Key("") yields no tokens and so has an empty path.
        System.out.println(cfg.getSource().instructions(new Key("")));
        // Per the printed expectations, overriding with a null key leaves only install at the top,
        // and the empty-key call after it leaves only ui.
        cfg.override(null, newConfig5);
        System.out.println("Now it should only contain install");
        System.out.println(cfg.getSource().instructions(new Key("")));
        cfg.override(new Key(""), newConfig6);
        System.out.println("Now it should only contain ui");
        System.out.println(cfg.getSource().instructions(new Key("")));
        cfg.override(k7, newConfig7);
        System.out.println("Now it should __override__ of def");
        System.out.println(cfg.getSource().instructions(k7));
        // An empty replacement is expected to remove __override__ entirely.
        cfg.override(k7, "");
        System.out.println("Now there should be no more __override__ ");
        System.out.println(cfg.getSource().instructions(k));
        // k8 points at a path none of the earlier data held; the expectation is that
        // httpCrawlerConfig gets created.
        cfg.override(k8, newConfig2);
        System.out.println("Now there should be a httpCrawlerConfig");
        System.out.println(cfg.getSource().instructions(new Key("httpCrawlerConfig")));

        System.out.println(cfg.getString(new Key("install.home")));
        System.out.println(cfg.getString(new Key("ui.baseURL")));

    }

}
