package com.renrevia.content.im;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.content.IContentConfigConstants;
import com.renrevia.content.IContentLogConstants;

import java.util.Map;
import java.util.Properties;

public class IMCustomizeDocumentInvocationController implements Controller,
        IContentConfigConstants, IContentLogConstants {

    static {
        new String(
                "$Id: IMCustomizeDocumentInvocationController.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }

    /**
     * Creates and returns a new instance of a IMCustomizeDocumentInvocation.<BR>
     * 
     * @param value
     *            Map with the following key-value combinations.<BR>
     * 
     *            <TABLE BORDER=1>
     *            <TR>
     *            <TD>class</TD>
     *            <TD>Specifies a Java class.</TD>
     *            </TR>
     *            <TR>
     *            <TD>method</TD>
     *            <TD>Specifies a (<CODE>static</CODE>) Java method.</TD>
     *            </TR>
     *            <TR>
     *            <TD>properties</TD>
     *            <TD>
     *            <CODE>java.util.Properties</CODE> instance.</TD>
     *            </TR>
     *            </TABLE>
     * 
     * @return An IMCustomizeDocumentInvocation
     * @exception ConfigControllerException
     *                if anything goes wrong.
     */
    public Object get(Object value) throws ConfigControllerException {
        IMCustomizeDocumentInvocation actionInvocer = null;
        try {

            if (value == null)
                throw new IncompleteConfigurationException("NULL_VALUE");
            Map values = (Map) value;
            String sClassName = (String) values.get("class");
            String sMethodName = (String) values.get("method");
            Properties props = (Properties) values.get("properties");
            if (sClassName == null || sClassName.length() == 0)
                throw new IncompleteConfigurationException("NO_CLASS_NAME");
            if (sMethodName == null || sMethodName.length() == 0)
                throw new IncompleteConfigurationException("NO_METHOD_NAME");

            // A null result here tells the caller that no document customization applies: this is
            // the case when the configured class is this invocation class itself and the method is
            // its NOOP. Any other class or method pair is wrapped in an invocation.
            if (!sClassName.equals("com.renrevia.content.im.IMCustomizeDocumentInvocation")
                    || !sMethodName.equals("NOOP"))
                actionInvocer = new IMCustomizeDocumentInvocation(sClassName,
                        sMethodName, props);

            // The result may be null, as described above.
            return actionInvocer;
        } catch (Exception ex) {
            throw new ConfigControllerException(value, ex);
        }
    }
}
