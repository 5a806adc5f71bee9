package com.renrevia.scheduler;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class StartTimeController implements Controller
{
	static { new String("$Id: StartTimeController.java 42649 2012-06-18 16:26:55Z builder@vcs.example $"); }
	
    /**
     * Expects an English month name, e.g. "June 18 2012 16 26"; SimpleDateFormat is not
     * thread-safe and this one is shared static.
     */
    private static SimpleDateFormat parser = new SimpleDateFormat("MMMM d yyyy HH mm", Locale.US);

    /**
     * A value may be a Map option whose "name" entry holds the text, or a plain String; any other
     * type counts as unset.
     */
    private String getName(String key, Map map)
    {
        // could come from the repository (option) comprised of a name/value pair
        // the name is the FQN and value is the selected option.
        Object check = map.get(key);
        if (check == null)
            return null;

        if (check instanceof Map)
            return (String)((Map)check).get("name");

        if (check instanceof String)
            return (String)check;

        return null;
    }

    public Object get(Object value) throws ConfigControllerException 
    {
        Map values = (Map)value;

        try
        {
            String month = getName("month", values);
            String day = getName("day", values);
            String year = getName("year", values);
            String hour = getName("hour", values);
            String minute = getName("minute", values);

            // if any one of the parm is blank (not selected) don't create the time-stamp
            if (month == null || day == null || year == null || hour == null || minute == null)
            {
                return null;
            }

            Date tempDate = parser.parse(month + " " + day + " " + year + " " + hour + " " + minute);
            return new Timestamp(tempDate.getTime());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ConfigControllerException(e);
        }
    }
}
