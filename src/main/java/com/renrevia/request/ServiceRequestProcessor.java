package com.renrevia.request;

import com.renrevia.infra.Execution;
import com.renrevia.util.ewr.ErrorTypeEnum;
import com.renrevia.util.ito.IQResponseITO;
import com.renrevia.util.ito.IQResponseITOImpl;

/**
 * Answers an XML service request (see {@link IQRequestReader}) through an {@link IQJavaAgentImpl}.
 */
public class ServiceRequestProcessor
{
    private ServiceRequestProcessor() {
    }

    /**
     * @param reader the request already read, or null to read requestXML
     * @return the response text; an error response when the request is malformed or incomplete
     */
    public static String processRequest(IQRequestReader reader, String requestXML) {
        try {
            // A given reader is used as is, and requestXML is then ignored.
            if (reader == null)
                reader = new IQRequestReader(requestXML);
        } catch (IllegalArgumentException e) {
            return error("malformed.xml.request", e.getMessage());
        }
        // Both the class and method attributes must be present and non-empty before an agent is
        // made.
        if (reader.getMethodClass() == null || reader.getRequestMethod() == null)
            return error("no.service.method", "ServiceRequestProcessor");
        IQAgent agent = new IQJavaAgentImpl();
        agent.setRequestAndResponse(new IQRequestResponseWrapper(reader));
        if (!agent.validateParameters())
            return error("invalid.request.parameters", "ServiceRequestProcessor");
        return agent.generateResponse();
    }

    private static String error(String key, String detail) {
        // The response carries the whole error report of the execution, including any errors added
        // before this one.
        Execution.context().getEWR().addError(ErrorTypeEnum.APPLICATION_VALIDATION, detail, key, 6000);
        IQResponseITO ito = new IQResponseITOImpl();
        ito.setEWR(Execution.context().getEWR());
        return ito.toXml();
    }
}
