package com.renrevia.workbench.language.search;

import com.renrevia.dictionary.intents.Template;
import com.renrevia.infra.Execution;
import com.renrevia.workbench.Kit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Picker listing all templates from the domain data service, each shown by its name.
 */
public class TemplatePicker extends GroupPicker
{

	// constructor
	public TemplatePicker() throws Exception
	{
            // call the parent class constructor
            super();
	}

	//---------------------------------------------
	// implementation of abstract methods
	//---------------------------------------------
	public List getObjects() throws Exception
	{
		// create our result list
		List templateList = new ArrayList();
                try
                {
                    // A null iterator means there are no templates, and an empty list is returned.
                    Iterator ti = Execution.context().domainDataService().getAll("TEMPLATE");
                    if (ti != null) //if no templates don't do the following.
                    {
                        // go through the templates
                        while (ti.hasNext())
                        {
                                // add a copy of this template to the list
                                Template answerTemplate = (Template) ti.next();
                                // The list holds copies of the templates, so the picker never
                                // holds the service's own instances.
                                templateList.add(answerTemplate.copy());
                        }
                    }
 		}
		catch(Exception ex)
		{
			// On failure the error is reported, and whatever templates were collected so far,
			// possibly none, are returned.
			Kit.handleProgramException(ex);
		}

		// return the list
		return templateList;
	}

	//---------------------------------------------
	// implementation of abstract methods
	//---------------------------------------------
	public String getDisplayString(Object pObject)
	{
            Template answerTemplate = (Template) pObject;
            return answerTemplate.getName();
	}
}
