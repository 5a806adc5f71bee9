package com.renrevia.dictionary.intents;

import com.renrevia.imws.IMWSClient;
import com.renrevia.imws.IMWSException;

import java.util.Date;

/**
 * An answer that holds an IM id, from which its content can be loaded.
 */
public interface IMAnswer extends Answer {

    public static final String TYPE = "RULE/ANSWER/IM";

    public String getIMId();
    public void setIMId(String id);

    public Date getIMLastModified();
    public void setIMLastModified(Date date);

    //pulls the answer representation from IM.  
    public void loadFromIM() throws IntentException, IMWSException;
    public void loadFromIM(IMWSClient client) throws IntentException, IMWSException;
}
