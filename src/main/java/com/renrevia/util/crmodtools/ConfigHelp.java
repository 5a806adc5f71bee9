/*
 * Writes an XML fragment into an application's stored configuration, and can also apply it to the
 * running application; it also turns a Properties object into an XML node. saveConfig loads the
 * stored configuration through getFileConfig and overrides one key with the fragment. It saves the
 * source back to the store. When asked, it then takes the full XML for that key from the updated
 * configuration, applies it to the live application's config and swaps in a synchronized execution
 * context. getFileConfig seeds the store from the current context's configuration when the stored
 * source is empty.
 */
package com.renrevia.util.crmodtools;

import com.renrevia.config.ApplicationConfig;
import com.renrevia.config.Config;
import com.renrevia.config.ConfigConstructorException;
import com.renrevia.config.ConfigEmptySourceException;
import com.renrevia.config.ConfigException;
import com.renrevia.config.ConfigStore;
import com.renrevia.config.Key;
import com.renrevia.config.Source;
import com.renrevia.config.sources.RootNodeWriter;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;
import com.renrevia.util.xml.Node;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Properties;

public class ConfigHelp {

    //Common method to save properties as XML
    public static void saveConfig( String appName, String configKeyName, String xmlConfig,
        boolean updateTopConfigKey) throws Exception {
        ConfigStore cs = null;
        Config newConfig = null;
        Key configKey =new Key(configKeyName);
        cs = Instance.getInstance().getConfigStore();
        // A context must exist before getFileConfig runs, because that method reads
        // ArchExecution.context() and Execution.context().
        ArchExecution.assureContext();
        newConfig = getFileConfig( appName, cs);
        newConfig.overrideWithFullDataPath( configKey, xmlConfig);
        // The same -1 argument is used here and in getFileConfig's reads and save, so the write
        // goes to the source that was just read.
        cs.save( appName, newConfig.getSource(), -1);
        if(updateTopConfigKey) {
            String updateKeyName= configKeyName;
            // The whole node for the key is rebuilt from the saved configuration, so the live
            // application gets the complete merged XML rather than only the fragment passed in.
            String fullXmlConfig=RootNodeWriter.getXML(newConfig,updateKeyName);
            Application app = Instance.getInstance().getApplicationByRawName(appName);
            app.config().overrideWithFullDataPath(configKey,fullXmlConfig);
            // The context is replaced with a synchronized copy so that later reads in this
            // execution see the override that was just applied.
            ArchExecution.setContext(ArchExecution.context().synchronizeApplication());
       }
    }
    
    //Method to access application XML; creates it from the current config when empty
    public static Config getFileConfig(String appName,ConfigStore cs) throws ConfigException{
        Config fileConfig;
        Source source;
        try {
            // When the store has no content for the application, this throws
            // ConfigEmptySourceException and control moves to the seeding branch below.
            source = cs.getSource(appName, -1);
            fileConfig = new ApplicationConfig(appName, source);
            fileConfig.setConfigStore(cs);
            try {
                // The named overrides are applied only on this normal path; a configuration built
                // in the seeding branch gets none.
                ArchExecution.context().getInstance().applyConfigOverrides("SystemManager: ", fileConfig);
            } catch (MalformedURLException e) {
                throw new ConfigConstructorException("CONFIG_OVERRIDE_FAILED", e);
            }
        } catch (ConfigEmptySourceException e2) {
            // Seeding order: create the entry, copy the current context's source into it, save,
            // then read it back so the returned Config wraps the stored source and not the
            // context's own.
            cs.create(appName);
            source = Execution.context().config().getSource();
            cs.save( appName, source, -1);
            source = cs.getSource(appName, -1);
            fileConfig = new ApplicationConfig(appName, source);
            fileConfig.setConfigStore(cs);
        }
        return fileConfig;
    }
        //Method to convert Property object into XML string
    public static Node toXmlNode(String _nodeName, Properties _properties)
        {
        Node propertyNode = new Node(_nodeName);

        // A null Properties gives a node with no children instead of failing.
        if(_properties==null){
          return propertyNode;  /* Returning empty node if Properties Object is null */
        }
        // propertyNames also lists keys from the Properties defaults, and getProperty resolves
        // them the same way. For {a=1}, the node gets one child "values" with attribute name="a"
        // and text "1".
        Enumeration keyEnum = _properties.propertyNames();
        while( keyEnum.hasMoreElements() )
        {
            String key = (String)keyEnum.nextElement();
            String value = _properties.getProperty(key);

            Node valueNode = new Node("values",value);
            valueNode.putAttribute( "name", key);
            propertyNode.addChild( valueNode);
        }

        return propertyNode;
    }

}
