package com.renrevia.request;

import com.renrevia.infra.ArchExecution;

import java.util.List;

/**
 * Agent that builds a method wrapper from the request and returns the
 * response from the client processor.
 */

public class IQJavaAgentImpl implements IQAgent {

    public static final String LOCALE_CODE = "localeCode";
    public static final String USER_NAME = "userName";
    public static final String REPOSITORY_REF_KEY = "repositoryRefKey";
    // This will contain all the request information
    private IQRequestResponseWrapper wrapper = null;

    /**
     * Returns the Response
     */
    public String generateResponse() {
        return getResponse();
    }

    /**
     * Method to set the values
     */

    public void setRequestAndResponse(IQRequestResponseWrapper wrapper){
        this.wrapper = wrapper;
    }
    /**
     * Validate Paramters
     */
    public boolean validateParameters(){
        // Fails only for a missing wrapper or a rejected string; because checkString accepts
        // everything, any non-null wrapper passes. A null request reader throws
        // NullPointerException.
        boolean result = true;
        if( wrapper != null){
            if( !checkString(wrapper.getRequestReader().getRequestMethod())){
                result = false;
            }
            List<IQRequestParam> paramValues = wrapper.getRequestReader().getParams();
            if( paramValues != null && paramValues.size() > 0){
                for(int i=0; i< paramValues.size(); i++){
                    if( ! checkString(paramValues.get(i).getParamValue())){
                        result = false;
                    }
                }
            }
        }else{
            result = false;
        }
        return result;
    }

    /*
     * Accepts every value.
     */

    private boolean checkString(String val){
        // Always true, so validateParameters never rejects on content.
        return true;
    }

    /**
     * Assembles the method wrapper object from the request reader
     */
    private RequestMethodWrapper assembleMethodWrapper() {
        MethodWrapperBuilder methodWrapperBuilder =
                                    new MethodWrapperBuilder();
        return methodWrapperBuilder.assembleMethodWrapper(wrapper);
    }
    /**
     * Method of entry for retreiving the response.
     *
     * @return The response string from the client processor.
     */
    public String getResponse() {
        RequestMethodWrapper methodWrapper = assembleMethodWrapper();
        // set the RequestInfo to the ArchExecution
        if((wrapper.getRequestReader() != null) && (wrapper.getRequestReader().getRequestInfo() != null)) {
            //This will set the RequestInfo into the Execution Context
            //So no need to explicitly pass across each method
            ArchExecution.context().setRequestInfo(wrapper.getRequestReader().getRequestInfo());
        }
        // Fetch the response string from the Client processor.
        ClientProcessor client = ClientProcessorFactory.getClientInstance();
        return client.processRequest(methodWrapper);

    }
}
