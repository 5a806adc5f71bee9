/*
 * Runs schema maintenance as a scheduler task. The task arguments are parsed against
 * getTaskOptions, then each mode option found (create, drop, clear, update, test) hands every one
 * of its values to DBInterface.run with a matching flag, together with the operational option when
 * one was given. The results combine into one flag that sets the task status to success or failed.
 * Any exception fails the status, sets a message and is rethrown wrapped in a SchedulerException.
 */
package com.renrevia.util.sql;

import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.job.ITaskRunner;
import com.renrevia.scheduler.job.TaskStatus;

import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class DBInterfaceTask implements ITaskRunner,ILogConstants
{

	private static final long serialVersionUID = 8100L;

	@Override
	public void run(TaskStatus status, String[] args) throws Exception 
	{
		boolean rc = true;

		
		CommandLineParser parser = new BasicParser();
		
		try 
		{
			
			Options optionDefinitions = getTaskOptions();
			
			CommandLine commandLine = parser.parse(optionDefinitions, args);
			
		    Option[] options = commandLine.getOptions(); 
	
		    // The operational option is located before any mode runs, so it reaches every mode
		    // wherever it appears on the command line; it stays null when absent, and if given
		    // more than once the last one wins.
		    Option option2 = null; 
		    
		    for (int i=0; i<options.length; i++) {
	        	if (options[i].getOpt().equals("operational")){
	        		option2 = options[i];
	        	}
	        }
		    
		    // Modes run in the order the parsed command line returns them, and options with no
		    // branch here fall through untouched.
		    for (int i=0; i<options.length; i++) {
	        	String mode = options[i].getOpt();
	            if (mode.equals("r")) {
	                List values = options[i].getValuesList();
	                // Every value of the option is used; the option accepts up to 1024 values.
	                // A failed operation does not stop the ones after it; failures only clear the
	                // overall result.
	                if (!runAll ("-create", values, option2))
	                    rc = false;
	            } else
	            if (mode.equals("d")) {
	                List values = options[i].getValuesList();
	                if (!runAll ("-drop", values, option2))
	                    rc = false;
	            } else
	            if (mode.equals("c")) {
	            	List values = options[i].getValuesList();
	            	if (!runAll ("-clear", values, option2))
	            		rc = false;
	            } else
	            if (mode.equals("u")) {
	            	List values = options[i].getValuesList();
	            	if (!runAll ("-update", values, option2))
	            		rc = false;
	            } else
		        if (mode.equals("t")) {
		        	List values = options[i].getValuesList();
	               	if (!runAll ("-test", values, option2))
	                   rc = false;
	            }
	        }
		    
		    // With no mode option at all, rc is still true and the task is marked successful.
		    if (rc){
		    		
		    		status.setSuccess();
		    		
		    }
		    else{
		    		
		    		status.setFailed();
		    
		    }
		    
	  	} // try
		
		catch (Exception ex) 
		{
			
			// Parse errors from BasicParser and exceptions thrown by DBInterface.run both end
			// here, so the status is failed before the exception is rethrown.
			status.setFailed();

			status.setMessage("Error during db maintenance.  Check logs for errors");
			
			throw new SchedulerException (ex);
		
		}
	}

	/**
	 * Calls DBInterface.run once per value with the array {flag, value}; for example, flag -drop
	 * with values [content, log] makes two calls. A false result does not stop the loop but makes
	 * the method return false, while an empty list returns true. Each value is cast to String, and
	 * an exception from run ends the loop and propagates.
	 */
	private static boolean runAll(String flag, List values, Option operational) throws Exception
	{
		boolean ok = true;
		for (Object value : values) {
			if (!DBInterface.run (new String [] { flag, (String)value }, operational))
				ok = false;
		}
		return ok;
	}

	@Override
	public Options getTaskOptions()
	{
		
	  Options options = new Options();
	  
      // Each mode option needs at least one value and accepts up to 1024, and none is required;
      // the text given to setArgName only appears in help output.
      Option createOption = new Option ("r", "create", true, "Creates the schema");
      createOption.setArgName ("content | workbench | regression | ods | imanager | analytics | imods |imanalytics | metadata | imoltp | log");
      createOption.setOptionalArg (false);
      createOption.setRequired (false);
      createOption.setArgs(1024);

      Option dropOption = new Option ("d", "drop", true, "Drops the schema");
      dropOption.setArgName ("content | workbench | regression | ods | imanager | analytics | imods |imanalytics | metadata | imoltp | log");
      dropOption.setOptionalArg (false);
      dropOption.setRequired (false);
      dropOption.setArgs(1024);

      Option clearOption = new Option ("c", "clear", true, "Drops and re-creates and the schema");
      clearOption.setArgName ("content | workbench | regression | ods | imanager | analytics | imods |imanalytics | metadata | imoltp | log");
      clearOption.setOptionalArg (false);
      clearOption.setRequired (false);
      clearOption.setArgs(1024);

      // The short and long names are both operational, which is the name the first loop in run
      // compares with getOpt.
      Option operationalOption = new Option ("operational", "operational", true, "IM operational db type");
      operationalOption.setArgName ("mysql | mssql | oracle");
      operationalOption.setOptionalArg (false);
      operationalOption.setRequired (false);
      operationalOption.setArgs(1024);

      Option updateOption = new Option ("u", "update", true,
          "Runs the update scripts (Ignores all errors)");
      updateOption.setArgName ("content | workbench | regression | ods | imanager | analytics | imods |imanalytics | metadata | imoltp | log");
      updateOption.setOptionalArg (false);
      updateOption.setRequired (false);
      updateOption.setArgs(1024);

      
      // Unlike the other options, this one takes at most a single value, which may be left out.
      Option distributedOption = new Option ("i", "distributed", true, "For the distributed environment");
      distributedOption.setArgName ("true | false ");
      distributedOption.setOptionalArg (true);
      distributedOption.setValueSeparator (' ');
      distributedOption.setRequired (false);
      distributedOption.setArgs(1);
      
      Option testOption = new Option ("t", "test", true, "test DB connection");
      testOption.setArgName ("content | imanager | ods | imanager | analytics ");
      testOption.setOptionalArg (false);
      testOption.setRequired (false);
      testOption.setArgs(1024);
      
      
      options.addOption(createOption);
      options.addOption(dropOption);
      options.addOption(clearOption);
      options.addOption(operationalOption);
      options.addOption(updateOption);
      options.addOption(distributedOption);
      options.addOption(testOption);

      return options;
	}
}
