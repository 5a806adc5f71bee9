package com.renrevia.log;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.controllers.FilePatternController;
import com.renrevia.infra.Execution;

import java.util.HashMap;

/**
 * <code>LogDirectoryController</code> is used to set a new LogManager; it is caching them based on the provide input
 * 
 */
public class LogDirectoryController extends FilePatternController implements Controller, ILogConstants {
	static {
		new String("$Id: LogDirectoryController.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
	}

    private HashMap map = null;
    
    /**
     * The method constructs and returns a com.renrevia.log.LogManager:
     * <code>
     *<listing>
     *  <varname>log</varname>
     *   <default>com.renrevia.log.LogDirectoryController()</default>
     *    <param content="dir">${data.path}/env/arch/&lt;arch.name&gt;/log/sync</param>
     *  </varname>
     *</listing>
     *</code>
     */
    public Object get(Object value) throws ConfigControllerException {
        // Managers are cached by resolved directory, so the same directory always yields the same
        // LogManager instance from this controller.
        if (map == null) {
            map = new HashMap();
        }
        
        String directory = (String)value;
        
        // resolve the directory pattern through the superclass
        directory =(String)super.get(directory);
        
        // The key is the resolved data path, so different patterns naming the same directory share
        // one manager.
        directory = Execution.context().getDataPath(directory);
        LogManager manager = (LogManager) map.get(directory);
        if (manager == null) {
            manager = new LogManager(directory);
            map.put(directory, manager);
        }
        
        return manager;
    }
}
