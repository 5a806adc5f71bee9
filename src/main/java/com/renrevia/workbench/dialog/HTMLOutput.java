package com.renrevia.workbench.dialog;

import com.renrevia.infra.gateway.CustomResolver;

import java.io.PrintWriter;
import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class HTMLOutput 
{
    /**
     * A single compiled step stylesheet is shared by all callers and built lazily, once, under
     * sLock.
     */
    private static Object sLock = new Object();
    private static Templates sStepTemplate = null;
    
    private static void clinit() throws TransformerException
    {
        synchronized (sLock) 
        {
            if (sStepTemplate == null) 
            {
                // Templates is safe to share between threads, while each transform gets its own
                // Transformer, since a Transformer is not thread-safe.
                TransformerFactory tFactory = TransformerFactory.newInstance();
                
                // Get the style sheet for Step.
                CustomResolver resolver = new CustomResolver();
                Source source = resolver.resolve("process_wizard/step.xsl", "");
                
                sStepTemplate = tFactory.newTemplates(source);
            }
        }
    }

    /** 
     * Transforms the input GIML xml to the step HTML. 
     * 
     * @param pGIML  The input GIML
     * @param pPrintWriter A PrintWriter for the target output.
     *        It is closed after the transformation.
     * 
     * @return StreamResult wrapping the result.
     * 
     * @throws TransformerException 
        */
    public static StreamResult transform(String pGIML, PrintWriter pPrintWriter) throws TransformerException
    {
        clinit();        
        // Wrap the target output.
        StreamResult result = new StreamResult(pPrintWriter);
        Transformer tTransformer = sStepTemplate.newTransformer();
        // Input the GIML
        tTransformer.transform(new StreamSource(new StringReader(pGIML)), result);
        // The writer is closed here even though the caller passed it in, so it cannot be reused
        // after the call.
        pPrintWriter.close();
        
        return result;
    }

}
