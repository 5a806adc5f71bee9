/*
 * Loads and stores the CRMOD properties in the application configuration under one fixed node.
 * Loading reads the node uncached from the current execution context each time, and falls back to
 * a one-entry default when nothing is configured. Storing turns the properties into an XML node
 * and saves it through ConfigHelp into the current application, with the live configuration
 * updated as well. Both operations fail fast unless the inherited configUtil has been set.
 */
package com.renrevia.util.crmodtools;

import com.renrevia.config.Key;
import com.renrevia.crmod.ssp.tools.crmconfig.util.CrmodConfigUtil;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;

import java.util.Properties;

public class CrmodConfig extends CrmodConfigUtil
{
    private static final String CRMOD_CONFIG_NODE = "CRMODConfig";
    private static String DEFAULT_NODE_VALUES_NAME="CRMObjectName.toUse.key";
    private static String DEFAULT_NODE_VALUES_VALUE="value";

    public CrmodConfig() throws Exception{
    }

    @Override
    public Properties loadConfig() throws Exception
    {
        if(configUtil==null){
          throw new Exception("Initialize Config Property Setup");
        }
        ArchExecution.assureContext();
        // Disable cache to have the configurations reloaded at every access
        _config =(Properties) Execution.context().config().getUncached(new Key(CRMOD_CONFIG_NODE));
        if(_config==null){
            //set up the defaults
           _config = new Properties();
           // The default holds exactly one entry, and it is also left in the inherited _config
           // field.
           _config.setProperty(DEFAULT_NODE_VALUES_NAME,DEFAULT_NODE_VALUES_VALUE);

        }
        return _config;
    }
    public void storeConfig(Properties myProps) throws Exception{
        if(configUtil==null){
          throw new Exception("Initialize Config Property Setup");
        }
        Properties propTypeMapping=myProps;
        String appName = Instance.getInstance().getApplication().getRawName();
        // Passing true makes ConfigHelp also push the saved node into the running application's
        // config, so the next loadConfig sees it.
        ConfigHelp.saveConfig(appName,CRMOD_CONFIG_NODE,
              ConfigHelp.toXmlNode(CRMOD_CONFIG_NODE,myProps).toString(),true);
    }

}
