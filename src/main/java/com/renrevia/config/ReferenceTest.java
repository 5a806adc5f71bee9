/*
 * Loads an XML configuration from a string and prints the value and set instructions for two keys,
 * before and after an override. The `referencetest` element's `keyref` names
 * `bootstrap.default.internalTransports[0]`. That element's `keyref` in turn names
 * `localTransports[1]`, so `k` reaches `k2`'s node through two references. After `override`
 * replaces the content at `k2`, both keys are printed again so the two states can be compared. The
 * printed instructions show how the source would set each key.
 */
package com.renrevia.config;

import com.renrevia.config.sources.StringSource;

public class ReferenceTest
{

  public static void main(String[] args)
    throws Exception
  {
    // The `index` attributes give list positions, so `localTransports[1]` and
    // `internalTransports[0]` in the keys and `keyref` values select these elements by that
    // number.
    String origConfig =
      "<root>" +
      "   <localTransports index=\"1\" id=\"lt:standard\">" +
      "   <services name=\"config\">" +
      "   <interface>com.renrevia.config.Config</interface>" +
      "   <configKey>config</configKey>" +
      "   </services>" +
      "   <services name=\"log\">" +
      "   <interface>com.renrevia.log.Log</interface>" +
      "   <configKey>log</configKey>" +
      "   </services>" +
      "   </localTransports>" +
      "   <bootstrap>" +
      "   <!-- The default application -->" +
      "   <default>" +
      "   <log>" +
      "   <directory>log_directory</directory>" +
      "   <queueSize>1024</queueSize>" +
      "   <verbosity>2</verbosity>" +
      "   <listeners index=\"0\">com.renrevia.log.listener.LogFileListener</listeners>" +
      "   </log>" +
      "   <internalTransports index=\"0\" keyref=\"localTransports[1]\" />" +
      "   </default>" +
      "   </bootstrap>" +
      "   <config />" +
      "   <referencetest keyref=\"bootstrap.default.internalTransports[0]\" />" +
      "</root>";
    // Holds only child elements with no enclosing root; it repeats the two existing services and
    // adds a third one under configKey `prefs`.
    String overrideConfig =
      "   <services name=\"config\">\n" +
      "   <interface>com.renrevia.config.Config</interface>\n" +
      "   <configKey>config</configKey>\n" +
      "   </services>\n" +
      "   <services name=\"log\">\n" +
      "   <interface>com.renrevia.log.Log</interface>\n" +
      "   <configKey>log</configKey>\n" +
      "   </services>\n" +
      "   <services name=\"preference\">\n" +
      "   <interface>com.renrevia.preference.PreferenceService</interface>\n" +
      "   <configKey>prefs</configKey>\n" +
      "   </services>\n";

    Key k = new Key("referencetest");
    Key k2 = new Key("localTransports[1]");
    // Both keys are read from this one Config, so the override below changes what later `get`
    // calls on `cfg` return.
    Config cfg = new Config(new StringSource(origConfig, null));

    System.out.println("This is the original config");
    System.out.println("key = "+k);
    System.out.println(cfg.get(k));
    // The instructions list describes the steps for setting the key in this source; an empty list
    // means the source can set it directly.
    System.out.println(cfg.getSource().instructions(k));
    System.out.println("key = "+k2);
    System.out.println(cfg.get(k2));
    System.out.println(cfg.getSource().instructions(k2));

    // Applied at `k2`, the node that `k` reaches through its `keyref` chain.
    cfg.override(k2,overrideConfig);

    System.out.println("******************************************************************************");
    System.out.println("This is the overridden config");
    System.out.println("key = "+k);
    System.out.println(cfg.get(k));
    System.out.println(cfg.getSource().instructions(k));
    System.out.println("key = "+k2);
    System.out.println(cfg.get(k2));
    System.out.println(cfg.getSource().instructions(k2));
    System.out.println("key = "+k);
    System.out.println(cfg.get(k));
    System.out.println(cfg.getSource().instructions(k));
  }

}
