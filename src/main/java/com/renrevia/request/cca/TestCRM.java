package com.renrevia.request.cca;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;

import java.util.Properties;

public class TestCRM {

	/**
	 * Reads the CRMMapping string and a data source's properties from the runtime configuration
	 * and prints both; a ConfigException only prints its stack trace.
	 */
	public static void main(String[] args) {
		try {
			String value = (String)Execution.context().config().get(new Key("CRMMapping"));
			System.out.println("value: " + value);
			
			Properties pro = (Properties)Execution.context().config().get(new Key("choices.datasource[SAMPLE_MSSQL].properties"));
			System.out.println("pro: " + pro.toString());
			
			
		} catch (ConfigException e) {
			e.printStackTrace();
		}
		
	}


}
