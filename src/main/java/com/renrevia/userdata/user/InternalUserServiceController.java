package com.renrevia.userdata.user;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.infra.Execution;

import java.io.File;
import java.util.Map;

/**
 * Builds the internal user service from its config map: "directory" names the user folder; by
 * default it is the data folder userdata/users/_META_USER/user of the application.
 */
public class InternalUserServiceController implements Controller
{
	public static final String DEFAULT_DIRECTORY = "userdata/users/_META_USER/user";

	public Object get(Object value) throws ConfigControllerException
	{
		try
		{
			// A value that is not a Map, or a map without "directory", falls back to the default
			// folder.
			String dir = value instanceof Map ? (String) ((Map) value).get("directory") : null;
			// A blank entry also uses the default; a relative path is taken relative to the
			// working directory.
			File directory = (dir != null && dir.trim().length() > 0) ? new File(dir.trim())
				: Execution.context().getDataFile(DEFAULT_DIRECTORY);
			return new InternalUserServiceImpl(directory);
		}
		catch (Exception ex)
		{
			// Every failure is wrapped with the config value, including a "directory" entry that
			// is not a String.
			throw new ConfigControllerException(value, ex);
		}
	}
}
