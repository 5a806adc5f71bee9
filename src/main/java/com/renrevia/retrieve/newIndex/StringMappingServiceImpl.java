/*
 * Runs a StringMapping over the given base and string table directories and reports success as a
 * boolean: any exception is printed to standard error and turns the result into false instead of
 * propagating.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.ArchExecution;

import java.io.File;
import java.util.Map;

public class StringMappingServiceImpl implements StringMappingService
{

    public StringMappingServiceImpl()
    {
    }

    public StringMappingServiceImpl(Map map)
    {
    }

    /**
     * Synchronized, so calls on one instance run one mapping at a time.
     */
    public synchronized boolean processMappings(String baseDirectory, String stringTablesDirectory)
    {
        boolean rc = true;

        try
        {
            System.err.println("*********** Executing StringMappingService *****");
            StringMapping smap = new StringMapping(new File(baseDirectory), new File(stringTablesDirectory));
            smap.processMappings();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            rc = false;
        }

        return rc;
    }

    public static void main(String args[])
    {
        try
        {
            ArchExecution.assureContext().stringMappingService().processMappings("A", "B");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
}
