/*
 * Wraps a java.net.URL to give its external form, its form without the fragment and the fragment
 * alone, and adds a static helper that fills an {instanceContext} placeholder from the current
 * request context. The fragment-free string is built on the first call and cached in urlNoAnchor,
 * so later calls return the same string.
 */
package com.renrevia.util.net;

import com.renrevia.infra.Execution;
import com.renrevia.request.RequestContext;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class contains basic utility methods for operating on a URL
 */
public class URLUtils
{
    private URL url;
    private String urlNoAnchor;

    public URLUtils(URL url)
    {
        this.url = url;
        this.urlNoAnchor = null;
    }
    
    /**
     * A malformed string throws MalformedURLException before any field is set.
     */
    public URLUtils(String url) throws MalformedURLException
    {
        this(new URL(url));
    }

    public String toExternalForm()
    {
        return url.toExternalForm();
    }
    
    public String getURLNoAnchor()
    {
        if (urlNoAnchor == null)
        {
            StringBuffer newURLBuffer   = new StringBuffer();

            try
            {
                newURLBuffer   = newURLBuffer.append(url.getProtocol());
                newURLBuffer   = newURLBuffer.append("://");
                newURLBuffer   = newURLBuffer.append(url.getHost());

                if (url.getPort() != -1)
                {
                    newURLBuffer   = newURLBuffer.append(":");
                    newURLBuffer   = newURLBuffer.append(url.getPort());
                }

                newURLBuffer   = newURLBuffer.append(url.getPath());

                if (url.getQuery() != null)
                {
                    newURLBuffer   = newURLBuffer.append("?");
                    newURLBuffer   = newURLBuffer.append(url.getQuery());
                }
                
                urlNoAnchor = newURLBuffer.toString();
            }
            catch (Exception ex)
            {
                // If building fails, the full URL string, fragment included, is cached instead.
                urlNoAnchor = url.toString();
            }
        }
        
        return urlNoAnchor;
    }

    public String getAnchor()
    {
        return url.getRef();
    }

    public static String replaceInstanceContextPlaceholderInURL(String url)
    {
        // The URL changes only when the placeholder occurs and the request holds a non-empty
        // instanceContext; replace then substitutes every occurrence, and otherwise the input,
        // including null, is returned unchanged.
        if (url != null && url.indexOf("{instanceContext}") > 0)
        {
            RequestContext rc = Execution.context().getRequestContext();

            String instanceContext = (String) rc.get("instanceContext");

            if(instanceContext != null && !"".equals(instanceContext))
            {
                url = url.replace("{instanceContext}", instanceContext);
            }
        }

        return url;

    }
}
