/*
 * Refers to a pluggable action generator by name, together with string parameters. getGenerator
 * resolves the name from the running configuration under the PluggableConsequences keys and passes
 * the matching properties to configurable generators. It then caches the result on the instance.
 * The map form stores each parameter under a "param:"-prefixed key beside the plugin name.
 */
package com.renrevia.dictionary.rules.userdata;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.evaluator.ActionException;
import com.renrevia.evaluator.ActionGenerator;
import com.renrevia.evaluator.ConfigurableActionGenerator;
import com.renrevia.infra.Execution;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PluginAnswerSource
  extends AnswerSource
{
  private static final long serialVersionUID = 8100L;
  public static final String PROCESS_WIZARD_PLUGIN_NAME = "Process Wizard";
  private static final String NAME_STRING = "plugin_name";
  private static final String configBase = "PluggableConsequences.Consequence[]";
  private static final Key configClass = new Key("PluggableConsequences.Consequence[].class");

  private static final Key configProps = new Key("PluggableConsequences.Consequence[].config");

  private String name;
  private Map params = new HashMap();
  /**
   * Filled lazily by getGenerator and reused by later calls.
   */
  private ActionGenerator generator;

  public PluginAnswerSource() {
  }
  public PluginAnswerSource(String _name) {
    this.name = _name;
  }
  public String getType() {
    return "PLUGIN_ANSWERSOURCE";
  }
  public String getName() {
    return this.name;
  }
  /**
   * Returns the live map, so changes made through it show in createMap and getTextStrings.
   */
  public Map getParameters() {
    return this.params;
  }
  /**
   * Returns null while no name is set. The cached generator is kept even if setName later changes
   * the name. A ConfigException from either lookup becomes an ActionException.
   */
  public ActionGenerator getGenerator() throws ActionException {
    if (this.name == null) {
      return null;
    }
    if (this.generator != null) {
      return this.generator;
    }

    try
    {
      this.generator = ((ActionGenerator)Execution.context().
        config().
        get(configClass, this.name));
      if ((this.generator instanceof ConfigurableActionGenerator)) {
        Properties props = (Properties)Execution.context().
          config().
          get(configProps, this.name);
        if (props != null) {
          ((ConfigurableActionGenerator)this.generator).setConfig(props);
        }
      }
    }
    catch (ConfigException ex) {
      throw new ActionException(ex);
    }
    return this.generator;
  }

  public void setName(String value) {
    this.name = value;
  }
  public String getParameter(String k) {
    return (String)this.params.get(k);
  }
  public void addParameter(String key, String value) {
    this.params.put(key, value);
  }

  /**
   * For example, a parameter color=red is written as the entry "param:color" -> "red".
   */
  public Map createMap() {
    Map map = new HashMap();
    map.putAll(super.createMap());
    map.put("plugin_name", getName());
    Iterator i = this.params.keySet().iterator();
    while (i.hasNext()) {
      String key = (String)i.next();
      String value = (String)this.params.get(key);
      map.put("param:" + key, value);
    }
    return map;
  }

  /**
   * Prefixed keys lose the prefix and are added to the existing parameters, which are not cleared
   * first. Each map value is cast to String as it is read.
   */
  public void fillinValuesFromMap(Map map)
  {
    super.fillinValuesFromMap(map);
    String name = (String)map.get("plugin_name");
    setName(name);
    Iterator i = map.keySet().iterator();
    while (i.hasNext()) {
      String key = (String)i.next();
      String value = (String)map.get(key);
      if (key.startsWith("param:"))
        this.params.put(key.substring("param:".length()), value);
    }
  }

  /**
   * Only non-null parameter values are gathered; the plugin name is left out.
   */
  public Set getTextStrings() {
    HashSet set = new HashSet();
    Collection par_values = getParameters().values();
    Iterator i = par_values.iterator();
    while (i.hasNext()) {
      Object o = i.next();
      if (o != null) {
        set.add(o);
      }
    }
    return set;
  }
}
