package com.renrevia.config.models;

import com.renrevia.config.ApplicationConfig;
import com.renrevia.config.Config;
import com.renrevia.config.ConfigConstructorException;
import com.renrevia.config.ConfigEmptySourceException;
import com.renrevia.config.ConfigException;
import com.renrevia.config.ConfigStore;
import com.renrevia.config.Entry;
import com.renrevia.config.Key;
import com.renrevia.config.Source;
import com.renrevia.config.sources.RootNodeWriter;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/*
 * This class provides methods ready to use to save to configuration, IModelConfig object created from the UI
 * 
 * 
 */
public abstract class ModelSaveConfig implements IModelConfig {

  /**
   * Save model object to the configuration. This is called from the subclass that provides the configuration key name and the XML text. 
   * This is used when the caller wants to pass the XML text of the object to be saved in
   *
   * @param appName
   *          the Renrevia application to save to
   * @param xmlConfig
   *          the XML text of the model object
   * @param updateTopConfigKey
   *          flag specifying whether to update in-memory top level SBC configuration key
   *          after saving the configuration or not.
   */  
  public void saveConfig(String appName, String xmlConfig, boolean updateTopConfigKey) throws Exception {
    saveConfig(appName, updateConfigKeyName(), xmlConfig, updateTopConfigKey);
  }

  /**
   * Save model object to the configuration. This is called from the subclass that provides the configuration key name and the XML text. 
   * This is used when the caller wants to pass the XML text of the object to be saved in
   *
   * @param appName
   *          the Renrevia application to save to
   * @param configKeyName
   *          the key name of the configuration to save to
   * @param xmlConfig
   *          the XML text of the model object
   * @param updateTopConfigKey
   *          flag specifying whether to update in-memory top level SBC configuration key
   *          after saving the configuration or not.
   */  
  public void saveConfig(String appName, String configKeyName, String xmlConfig, boolean updateTopConfigKey) throws Exception {
     // Writes xmlConfig over configKeyName in the stored file config and saves it as source -1.
     // When updateTopConfigKey is set, the in-memory application config is then overridden from
     // the saved file config and the execution context is resynchronized. The save happens first,
     // so a failure there leaves memory unchanged.
     ConfigStore cs = null;
     Config newConfig = null;    
     
     Key configKey = new Key(configKeyName); 
     
     cs = Instance.getInstance().getConfigStore();
     newConfig = getFileConfig(appName, cs);
     
     newConfig.overrideWithFullDataPath(configKey, xmlConfig);
     cs.save(appName, newConfig.getSource(), -1);     
     
     if (updateTopConfigKey) {
        String updateKeyName = configKeyName; 
        // The XML is read back from the saved config, not taken from xmlConfig, so memory gets
        // exactly what was stored.
        String fullXmlConfig = RootNodeWriter.getXML(newConfig, updateKeyName);
                    
        // A null app here, meaning no application with that raw name, fails below with a
        // NullPointerException after the store was already written.
        Application app = Instance.getInstance().getApplicationByRawName(appName);
                   
        app.config().overrideWithFullDataPath(configKey, fullXmlConfig);
        ArchExecution.setContext(ArchExecution.context().synchronizeApplication());
     }
  }

  /**
   * Deletes a map entry from an instance of type ModelSaveConfig class
   *
   * @param appName -
   *          the Renrevia application to save to
   * @param parent -
   *          the parent config node that contain the map element
   * @param mapName -
   *          the name of the map (needed to delete it)
   * @param value -
   *          the name attribute of the map entry to delete
   * @param updateTopConfigKey
   *          flag specifying whether to update in-memory top level SBC configuration key
   *          after saving the configuration or not.
   */
  public void deleteMapEntry(String appName, String parent, String mapName, String value, boolean updateTopConfigKey) throws Exception {
    deleteEntry(0, appName, parent, mapName, value, updateTopConfigKey);
  }

  /**
   * Deletes a list entry from an instance of type ModelSaveConfig class
   *
   * @param appName -
   *          the Renrevia application to save to
   * @param parent -
   *          the parent config node that contain the map element
   * @param listName -
   *          the name of the list
   * @param index -
   *          the index attribute of the list item to delete
   * @param updateTopConfigKey
   *          flag specifying whether to update in-memory top level SBC configuration key
   *          after saving the configuration or not.
   */
  public void deleteListEntry(String appName, String parent, String listName, int index, boolean updateTopConfigKey) throws Exception {
    deleteEntry(1, appName, parent, listName, "" + index, updateTopConfigKey);
  }

  /**
   * Deletes a map entry from an instance of type ModelSaveConfig that represents a root config node
   *
   * @param appName -
   *          the Renrevia application to save to
   * @param mapName -
   *          the name of the map (needed to delete it)
   * @param value -
   *          the name attribute of the map entry to delete
   * @param updateTopConfigKey
   *          flag specifying whether to update in-memory top level SBC configuration key
   *          after saving the configuration or not.
   */
  public void deleteRootMapEntry(String appName, String mapName, String value,  boolean updateTopConfigKey) throws Exception {
    deleteRootEntry(0, appName, "root", mapName, value, updateTopConfigKey);
  }

  /**
   * Deletes a list entry from an instance of type ModelSaveConfig that represents a root config node
   *
   * @param appName -
   *          the Renrevia application to save to
   * @param listName -
   *          the name of the list
   * @param index -
   *          the index attribute of the list item to delete
   * @param updateTopConfigKey
   *          flag specifying whether to update in-memory top level SBC configuration key
   *          after saving the configuration or not.
   */
  public void deleteRootListEntry(String appName, String listName, int index, boolean updateTopConfigKey) throws Exception {
    deleteRootEntry(1, appName, "root", listName, "" + index, updateTopConfigKey);
  }

  /**
   * Try to delete an entry from the config parent node which is listed as a list or a map, based on
   * type: if type 0 -- will delete map
   * if type 1 -- will delete list
   * @param type - if 0 then attempt to delete map entry else list entry
   * @param appName -
   *          the Renrevia application to save to
   * @param parent -
   *          the parent config node that contain the map element
   * @param listName -
   *          the name of the map (needed to delete it)
   * @param value -
   *          the name (map) or index (list) attribute of the entry to delete
   * @param updateTopConfigKey
   *          flag specifying whether to update in-memory top level SBC configuration key
   *          after saving the configuration or not.
   */
  private void deleteEntry(int type, String appName, String parent, String listName, String value, boolean updateTopConfigKey) throws Exception {
     // Deletes every child named listName whose name (type 0) or index (type 1) attribute equals
     // value. The parent path is then rewritten as a whole. A child without that attribute throws
     // a NullPointerException in the filter.
     ConfigStore cs = null;
     Config newConfig = null;     
     
     Key childConfigKey = new Key(parent + "." + listName);
      
     cs = Instance.getInstance().getConfigStore();
     newConfig = getFileConfig(appName, cs);
  
     String xmlBefore = RootNodeWriter.getXML(newConfig, parent);
     
     boolean valid = false;
     // Any type other than 0 is treated as a list.
     if (type == 0) 
        valid = newConfig.getSource().isMap(childConfigKey);
     else
        valid = newConfig.getSource().isList(childConfigKey);
     if (!valid)
        throw new Exception("NOT_MAP_OR_LIST " + childConfigKey);

     NodeBuilder nb = new NodeBuilder();
     
     Node n = (Node)nb.process(new StringReader(xmlBefore));
     
     // For now map the parent's top node with the node containing the List/Map.
     int dotIndex = parent.indexOf (".");
     String topParent = parent;
     if (dotIndex > 0) {
        topParent = parent.substring(0, dotIndex);
        if (topParent.trim().endsWith("]"))
           topParent = topParent.substring(0, topParent.indexOf("["));        
        if (!n.getName().equalsIgnoreCase(topParent)) {
           Node newParent = new Node (topParent);
           newParent.addChild(n);
           n = newParent;
        }
     }
    
     String attr = "name";
     if (type == 1)
        attr = "index";
                           
     // Navigate to the XML tag to start parsing from 
     Node currentParent = n;
     Node lastParent = currentParent;      
     StringTokenizer stTokenizer = new StringTokenizer(parent, ".");
     int tokenIndex = 0;
     // The first token names the root node itself and is skipped. Each later token moves to the
     // first child with that name. A "[key]" suffix is stripped, so among same-named siblings only
     // the first is ever chosen.
     while (stTokenizer.hasMoreTokens()) {
        String token = stTokenizer.nextToken();
        lastParent = currentParent;
        
        // Need to advance currentParent to the next token with name=token
        if ((++tokenIndex) == 1) 
           continue;
        if (token.trim().endsWith("]"))
           token = token.substring(0, token.indexOf("["));
        List children = lastParent.children(token);
        if (children.size() == 0)
           throw new Exception("Failed to get Children in the path " + parent);
        currentParent = (Node)children.get(0);
     }
                
     // The parent's attributes are copied onto a fresh node. The surviving children are then
     // added, so only matching entries are dropped.
     List list = currentParent.getChildren();
     
     // Create a new node with the parent's name and copy the parent's attributes onto it
     Node newNode = new Node(currentParent.getName());
     Map attrs = currentParent.getAttributes();
     Iterator iter = attrs.keySet().iterator();
     while (iter.hasNext()) {
        String attribute = (String)iter.next();
        String attrValue = (String)attrs.get(attribute);
        newNode.putAttribute(attribute, attrValue);
     }
        
     for (int i = 0; i < list.size(); i++) {
     Node child = (Node)list.get(i);

     if (!(child.getName().equals(listName) && child.getAttribute(attr).equals(value)))
           newNode.addChild(child);
     }
     String xmlAfter = null;
     // With a single-token parent, the rebuilt node is the whole result. Otherwise it replaces all
     // of lastParent's children, which drops any siblings of currentParent from the saved XML.
     if (currentParent == lastParent) { 
        xmlAfter = newNode.toString();
     }
     else {
        lastParent.removeChildren();
        lastParent.addChild(newNode);
        xmlAfter = n.toString();
     }
                
     saveConfig(appName, parent, xmlAfter, updateTopConfigKey);     
  }
 
  /**
   * Try to delete an entry from the config parent node which is listed as a list or a map, based on
   * type: if type 0 -- will delete map
   * if type 1 -- will delete list
   * @param type - if 0 then attempt to delete map entry else list entry
   * @param appName -
   *          the Renrevia application to save to
   * @param parent -
   *          must be "root"
   * @param listName -
   *          the name of the map (needed to delete it)
   * @param value -
   *          the name (map) or index (list) attribute of the entry to delete
   * @param updateTopConfigKey
   *          flag specifying whether to update in-memory top level SBC configuration key
   *          after saving the configuration or not.
   */
  
  private void deleteRootEntry(int type, String appName, String parent, String listName, String value,  boolean updateTopConfigKey) throws Exception {
     // Same filter as deleteEntry, but on the root's direct children. The rebuilt node is always
     // named "root" and carries no attributes.
     ConfigStore cs = null;
     Config newConfig = null;     
     
     // The key is listName alone because root entries have no parent prefix.
     Key childConfigKey = new Key(listName);
      
     cs = Instance.getInstance().getConfigStore();
     newConfig = getFileConfig(appName, cs);
  
     String xmlBefore = RootNodeWriter.getXML(newConfig, parent);
     
     boolean valid = false;
     if (type == 0) 
        valid = newConfig.getSource().isMap(childConfigKey);
     else
        valid = newConfig.getSource().isList(childConfigKey);
     if (!valid)
        throw new Exception("NOT_MAP_OR_LIST " + childConfigKey);

     NodeBuilder nb = new NodeBuilder();
     
     Node n = (Node)nb.process(new StringReader(xmlBefore));
     String attr = "name";
     if (type == 1)
        attr = "index";
     Node newNode = new Node("root");
     List list = n.getChildren();
     for (int i = 0; i < list.size(); i++) {
        Node child = (Node)list.get(i);
        if (!(child.getName().equals(listName) && child.getAttribute(attr).equals(value)))
           newNode.addChild(child);
     }
     list = newNode.getChildren();
     String xmlAfter = newNode.toString();
                
     saveConfig(appName, parent, xmlAfter, updateTopConfigKey);
  }
  
  
  /**
   * Returns the MetaData Default Value for a config key.  
   *
   * @param configKeyName
   *          the key name of the configuration to look up
   */  
  public String getMetaDataDefaultValue(String configKeyName) {
      
     // Any failure, including a bad key, gives null. Null therefore means either "no metadata" or
     // "lookup failed".
     Key configKey = new Key(configKeyName);
      
     try {
        Entry entry = Execution.context().config().getMetadata(configKey);
        if (null == entry) return null;
        return entry.defaultValue();
     } catch(Exception e) {
        return null;
     }
  }
  
  /**
   * Key that the three-argument saveConfig writes to.
   */
  abstract protected String updateConfigKeyName();
  
  /**
   * Loads application appName from the store at source -1 and applies "SystemManager: " overrides.
   * If the stored source is empty, the current context's config is saved as the first version and
   * reloaded. That path skips the overrides.
   */
  private Config getFileConfig(String appName, ConfigStore cs) throws ConfigException {
 
     try {
        Source source = cs.getSource(appName, -1);
        Config fileConfig = new ApplicationConfig(appName, source);
        fileConfig.setConfigStore(cs);
        try {  
           ArchExecution.context().getInstance().applyConfigOverrides ("SystemManager: ", fileConfig); 
        } catch (MalformedURLException ex) {
           throw new ConfigConstructorException("CONFIG_OVERRIDE_FAILED", ex);
        }
        return fileConfig;
     } catch (ConfigEmptySourceException ex) {
        // This might be the first save of a config so create a blank one
        cs.create(appName);
        
        // Save the default source
        Source source = Execution.context().config().getSource();
        cs.save(appName, source, -1);
        
        // Reload the source
        source = cs.getSource(appName, -1);
        Config fileConfig = new ApplicationConfig(appName, source);   
        fileConfig.setConfigStore(cs);
        
        return fileConfig;
     }          
  }
        
  /**
   * Seeds the "default" application in the config store with the current context's config.
   */
  public static void main (String [] args) throws Exception {
     try {
        ConfigStore cs = Instance.getInstance().getConfigStore();
        
        cs.create("default");
        
        Source source = Execution.context().config().getSource();
        cs.save("default", source, -1);     
     } catch (Exception ex) {
        ex.printStackTrace();
     }        
  }
}
