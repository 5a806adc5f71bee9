package com.renrevia.content;

import com.renrevia.content.file.FileDocument;
import com.renrevia.content.im.IMDocument;
import com.renrevia.infra.Execution;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains sample buildURL implementations. Each method builds a
 * URL for a Document, optionally using values from the given configuration
 * properties.
 */


public class SampleBuildURL
    implements IContentConfigConstants, IContentLogConstants
{
    static
    {
        // The local string is never stored or read; the block only keeps the revision id inside
        // the compiled class.
        String rcsid = new String("$Id: SampleBuildURL.java 42649 2012-06-18 16:26:55Z dev.builder@build.example $");
    }

    public static final String PROPERTY_REPLACE_PATTERN = "replace_pattern";
    public static final String PROPERTY_REPLACE_VALUE   = "replace_value";

    /**
     * Creates a URL of the following form using the defaults:
     *
     * 
     * <TABLE>
     * <TR><TD>protocol
     * <TD>``http'
     * <TR><TD>host<TD>``'
     * <TR><TD>port<TD>`null'
     * <TR><TD>prefix<TD>`null'
     * <TR><TD>suffix<TD>`null'
     * </TABLE>
     *
     * ``http:///<relPath>'
     *
     * @param doc the Document for which a URL is to be generated
     * @param config optional key/value pairs which are used to override the default values
     *
     * @returns a String URL formed from one or more of the properties in config
     */
    public static String fileURL(Document doc, Properties config)
           throws CrawlerException
    {
        FileDocument fd = null;

        // establish return value
        StringBuffer rc = null;

        try
        {
            // establish local variables for config properties
            String protocol = null;     // defaults to ``http'
            String host = null;         // defaults to ``'
            String port = null;         // defaults to ``null'
            String prefix = null;       // defaults to ``null'
            String suffix = null;       // defaults to ``null'

            // Only FileDocument is supported; any other Document raises ClassCastException, which
            // the catch turns into a CrawlerException.
            fd = (FileDocument)doc;
            String relPath = fd.getRelativePath();

            if(config != null)
            {
                protocol = config.getProperty("protocol");
                host = config.getProperty("host");
                port = config.getProperty("port");
                prefix = config.getProperty("prefix");
                suffix = config.getProperty("suffix");
            }

            // configure return value
            rc = new StringBuffer(protocol != null ? protocol : "http");
            rc.append("://");
            if(host != null)rc.append(host);
            if(port != null)rc.append(":" + port);
            if(prefix != null)
            {
                // A leading slash is added only when prefix lacks one, so "docs" and "/docs" give
                // the same URL.
                if(!prefix.startsWith("/"))rc.append("/");
                rc.append(prefix);
            }
            if(prefix == null || prefix.length() == 0 || !prefix.endsWith("/"))rc.append("/");
            rc.append(relPath);
            if(suffix != null)rc.append(suffix);
        }
        catch(Exception ex)
        {
            // Every failure, including a bad cast or null path, leaves as a CrawlerException with
            // the cause kept.
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }

        // return result
        return rc.toString();
    }


    /*
     * Returns the URL-decoded (utf-8) canonical path of the file. If the path
     * contains "content/collection/", only the part after the collection
     * directory is used, cut off before any "/SPECIAL_FILE".
    */
    public static String urlEncodeFileAbsolouteURLIncludingProtocol(Document doc, Properties config)
        throws CrawlerException
    {
        FileDocument fd = null;
        String url ="";
        try
        {
            fd = (FileDocument)doc;
            File file = fd.getFile(); 
            // The canonical path resolves links and ".." segments, and can throw IOException,
            // which is wrapped below.
            String absPath = file.getCanonicalPath();
            url = absPath;
            
            // 19 is the length of "content/collection/". For ".../content/collection/col1/a/b.txt"
            // the next slash ends the collection name, leaving "a/b.txt".
            int index = url.indexOf("content/collection/");
            if(index>=0){
            	url = url.substring(index + 19);
            	index = url.indexOf("/");
            	if(index>=0){
            		url =  url.substring(index + 1);
            		// Anything from "/SPECIAL_FILE" onward is dropped, but only when the
            		// collection directory was found.
            		int j = url.indexOf("/SPECIAL_FILE");
                	if(j>=0)
                		url = url.substring(0,j);
            	}
            }
            // Decoding also turns each '+' into a space, so a file name containing '+' changes.
            url = URLDecoder.decode(url,"UTF-8");
        }
        catch(Exception ex)
        {
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }
        return url;
    }
    
    /**
     * Creates a URL from the protocol, host, port and prefix, followed by the
     * canonical path of the file, URL-decoded with utf-8, and the suffix.
     * 
     * defaults:
     *
     * 
     * <TABLE>
     * <TR><TD>protocol
     * <TD>``http'
     * <TR><TD>host<TD>``'
     * <TR><TD>port<TD>`null'
     * <TR><TD>prefix<TD>`null'
     * <TR><TD>suffix<TD>`null'
     * </TABLE>
     *
     * @param doc the Document for which a URL is to be generated
     * @param config optional key/value pairs which are used to override the default values
     *
     * @returns a String URL formed from one or more of the properties in config
     */
    public static String urlEncodeFileAbsolouteURL(Document doc, Properties config)
        throws CrawlerException
    {
        FileDocument fd = null;

        // establish return value
        StringBuffer rc = null;

        try
        {
            // establish local variables for config properties
            String protocol = null;     // defaults to ``http'
            String host = null;         // defaults to ``'
            String port = null;         // defaults to ``null'
            String prefix = null;       // defaults to ``null'
            String suffix = null;       // defaults to ``null'

            fd = (FileDocument)doc;           
            File file = fd.getFile(); 
            String absPath = file.getCanonicalPath();
            // The path is decoded before it is appended; a '+' in the file name becomes a space.
            absPath = URLDecoder.decode(absPath,"UTF-8");

            if(config != null)
            {
                protocol = config.getProperty("protocol");
                host = config.getProperty("host");
                port = config.getProperty("port");
                prefix = config.getProperty("prefix");
                suffix = config.getProperty("suffix");
            }

            // configure return value
            rc = new StringBuffer(protocol != null ? protocol : "http");
            rc.append("://");
            if(host != null)rc.append(host);
            if(port != null)rc.append(":" + port);
            if(prefix != null)
            {
                if(!prefix.startsWith("/"))rc.append("/");
                rc.append(prefix);
            }
            if(prefix == null || prefix.length() == 0 || !prefix.endsWith("/"))rc.append("/");
            
            // The leading slash of an absolute path is dropped because the separator slash was
            // already added.
            if(absPath.startsWith("/"))
            	rc.append(absPath.substring(1));
            else
            	rc.append(absPath);        
            if(suffix != null)rc.append(suffix);
        }
        catch(Exception ex)
        {
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }

        // return result
        return rc.toString();
    }


    /**
     * Creates a URL from the protocol, host, port and prefix, followed by the
     * relative path of the file, URL-decoded with utf-8, and the suffix.
     * 
     * defaults:
     *
     * 
     * <TABLE>
     * <TR><TD>protocol
     * <TD>``http'
     * <TR><TD>host<TD>``'
     * <TR><TD>port<TD>`null'
     * <TR><TD>prefix<TD>`null'
     * <TR><TD>suffix<TD>`null'
     * </TABLE>
     *
     * @param doc the Document for which a URL is to be generated
     * @param config optional key/value pairs which are used to override the default values
     *
     * @returns a String URL formed from one or more of the properties in config
     */
    public static String urlEncodeFileURL(Document doc, Properties config)
        throws CrawlerException
    {
        FileDocument fd = null;

        // establish return value
        StringBuffer rc = null;

        try
        {
            // establish local variables for config properties
            String protocol = null;     // defaults to ``http'
            String host = null;         // defaults to ``'
            String port = null;         // defaults to ``null'
            String prefix = null;       // defaults to ``null'
            String suffix = null;       // defaults to ``null'

            fd = (FileDocument)doc;           
            String relPath = fd.getRelativePath();
            // Decoded before use; a '+' in the relative path becomes a space.
            relPath = URLDecoder.decode(relPath,"UTF-8");

            if(config != null)
            {
                protocol = config.getProperty("protocol");
                host = config.getProperty("host");
                port = config.getProperty("port");
                prefix = config.getProperty("prefix");
                suffix = config.getProperty("suffix");
            }

            // configure return value
            rc = new StringBuffer(protocol != null ? protocol : "http");
            rc.append("://");
            if(host != null)rc.append(host);
            if(port != null)rc.append(":" + port);
            if(prefix != null)
            {
                if(!prefix.startsWith("/"))rc.append("/");
                rc.append(prefix);
            }
            if(prefix == null || prefix.length() == 0 || !prefix.endsWith("/"))rc.append("/");
           
            rc.append(relPath);
            if(suffix != null)rc.append(suffix);
        }
        catch(Exception ex)
        {
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }

        // return result
        return rc.toString();
    }

    /**
     * Creates a URL of the following form using the defaults:
     *
     * 
     * <TABLE>
     * <TR><TD>path<TD>`cs.jsp'
     * </TABLE>
     *
     * ``path?col=<CollectionName>&url=<FETCH\_URL>'
     *
     *
     * @param doc the Document for which a URL is to be generated
     * @param config optional key/value pairs which are used to override the default values
     *
     * @returns a String URL formed from one or more of the properties in config
     */
    public static String contentStoreURL(Document doc, Properties config)
           throws CrawlerException
    {
        // establish return value
        StringBuffer rc = null;

        try
        {
            // establish local variables for config properties
            String path = "cs.jsp";       // defaults to ``cs.jsp'

            if(config != null)
            {
                // The default applies when the property is absent, not when it is set to an empty
                // string.
                path = config.getProperty("path", path);
            }

            // configure return value
            rc = new StringBuffer(path);
            // Both values are URL-encoded so that '&', '=' and spaces in them cannot break the
            // query string.
            rc.append("?col=").append(URLEncoder.encode(doc.getCollection().getName(),"UTF-8"));
            rc.append("&url=").append(URLEncoder.encode(doc.getFetchURL(),"UTF-8"));
        }
        catch(Exception ex)
        {
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }

        // return result
        return rc.toString();
    }


    /**
     * Does no processing; returns the document's display URL, or its fetch URL
     * when the display URL is empty.
     *
     * @param doc the Document for which a URL is to be generated
     * @param config unused
     *
     * @returns the display URL or the fetch URL
     */
    public static String NOOP(Document doc, Properties config)
           throws CrawlerException
    {
        // establish return value
        String rc = doc.getDisplayURL();
        
        // The trimmed display URL is returned; only a null or blank one falls back to the fetch
        // URL.
        if(rc==null || (rc = rc.trim()).length()==0)
            rc = doc.getFetchURL();

        // return result
        return rc;
    }


    /**
     * Creates a Navigator URL using the display id as the document id. Defaults:
     *
     * 
     * <TABLE>
     * <TR><TD>protocol
     * <TD>``http'
     * <TR><TD>host<TD>``'
     * <TR><TD>port<TD>`null'
     * <TR><TD>prefix<TD>`channel\_def\_ref\_key/index?id='
     * <TR><TD>suffix<TD>`null'
     * </TABLE>
     *
     * ``protocol://host:port/channel\_def\_ref\_key/index?id=DISPLAY\_ID'
     *
     * Unpublished documents get ``S:' before the id.
     *
     * @param doc the IMDocument for which a URL is to be generated
     * @param config optional key/value pairs which are used to override the default values
     *
     * @returns a String URL formed from one or more of the properties in config
     */
    public static String imURLUsingGUID(Document doc, Properties config)
           throws CrawlerException
    {
        IMDocument imd = null;

        // establish return value
        StringBuffer rc = null;

        try
        {
            // establish local variables for config properties
            String protocol = null;     // defaults to ``http'
            String host = null;         // defaults to ``'
            String port = null;         // defaults to ``null'
            String prefix = null;       // defaults to ``channel\_definition\_ref\_key/index?id='
            String suffix = null;       // defaults to ``null'

            imd = (IMDocument)doc;           

            if(config != null)
            {
                protocol = config.getProperty("protocol");
                host = config.getProperty("host");
                port = config.getProperty("port");
                prefix = config.getProperty("prefix");
                suffix = config.getProperty("suffix");
            }


            // configure return value
            rc = new StringBuffer(protocol != null ? protocol : "http");
            rc.append("://");
            if(host != null)rc.append(host);
            if(port != null)rc.append(":" + port);

            // With a prefix, the channel definition is not consulted at all, and the id goes
            // straight after the prefix.
            if(prefix != null)
            {
				// prefix is assumed to have been formatted as needed
                if(!prefix.startsWith("/"))rc.append("/");
                rc.append(prefix);

				// display id as the document id in the URL.
				if(!imd.isPublished())rc.append("S:");
                rc.append(imd.getDisplayId());
            }
            else
            {
                // prepare link to the Navigator defaults
                rc.append("/");
                // Without a prefix the path comes from the channel definition's ref key, giving
                // "/<refKey>/index?id=<displayId>".
                rc.append(imd.getChannelDefinition().getRefKey());
                rc.append("/").append("index?id=");

				// display id as the document id in the URL.
				if(!imd.isPublished())rc.append("S:");
                rc.append(imd.getDisplayId());
            }
            if(suffix != null)rc.append(suffix);
        }
        catch(Exception ex)
        {
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }

        // return result
        return rc.toString();
    }


    /**
     * Creates a Navigator URL using the external document id as the document id. Defaults:
     *
     * 
     * <TABLE>
     * <TR><TD>protocol
     * <TD>``http'
     * <TR><TD>host<TD>``'
     * <TR><TD>port<TD>`null'
     * <TR><TD>prefix<TD>`channel\_def\_ref\_key/index?id='
     * <TR><TD>suffix<TD>`null'
     * </TABLE>
     *
     * ``protocol://host:port/channel\_def\_ref\_key/index?id=EXTERNAL\_DOC\_ID'
     *
     * Unpublished documents get ``S:' before the id.
     *
     * @param doc the IMDocument for which a URL is to be generated
     * @param config optional key/value pairs which are used to override the default values
     *
     * @returns a String URL formed from one or more of the properties in config
     */
    public static String imURL(Document doc, Properties config)
           throws CrawlerException
    {
        IMDocument imd = null;

        // establish return value
        StringBuffer rc = null;

        try
        {
            // establish local variables for config properties
            String protocol = null;     // defaults to ``http'
            String host = null;         // defaults to ``'
            String port = null;         // defaults to ``null'
            String prefix = null;       // defaults to ``channel\_definition\_ref\_key/index?id='
            String suffix = null;       // defaults to ``null'

            imd = (IMDocument)doc;           

            if(config != null)
            {
                protocol = config.getProperty("protocol");
                host = config.getProperty("host");
                port = config.getProperty("port");
                prefix = config.getProperty("prefix");
                suffix = config.getProperty("suffix");
            }


            // configure return value
            rc = new StringBuffer(protocol != null ? protocol : "http");
            rc.append("://");
            if(host != null)rc.append(host);
            if(port != null)rc.append(":" + port);

            if(prefix != null)
            {
				// prefix is assumed to have been formatted as needed
                if(!prefix.startsWith("/"))rc.append("/");
                rc.append(prefix);

				// external doc id as the document id in the URL.
				if(!imd.isPublished())rc.append("S:");
                rc.append(imd.getExternalDocId());
            }
            else
            {
                rc.append("/");
                // Same default layout as imURLUsingGUID, but the external doc id is used as the
                // id.
                rc.append(imd.getChannelDefinition().getRefKey());
                rc.append("/").append("index?id=");

				// external doc id as the document id in the URL.
				if(!imd.isPublished())rc.append("S:");
                rc.append(imd.getExternalDocId());
            }
            if(suffix != null)rc.append(suffix);
        }
        catch(Exception ex)
        {
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }

        // return result
        return rc.toString();
    }


    /**
     * Creates a Navigator URL using the attachment name as the document id. Defaults:
     *
     * 
     * <TABLE>
     * <TR><TD>protocol
     * <TD>``http'
     * <TR><TD>host<TD>``'
     * <TR><TD>port<TD>`null'
     * <TR><TD>prefix<TD>`channel\_def\_ref\_key/index?id='
     * <TR><TD>suffix<TD>`null'
     * </TABLE>
     *
     * ``protocol://host:port/channel\_def\_ref\_key/index?id=ATTACHMENT\_NAME'
     *
     * @param doc the IMDocument for which a URL is to be generated
     * @param config optional key/value pairs which are used to override the default values
     *
     * @returns a String URL formed from one or more of the properties in config
     */
    public static String imAttachmentURL(Document doc, Properties config)
           throws CrawlerException
    {
        System.out.println("calling imAttachmentURL with " + doc + "props: " + config);
        IMDocument imd = null;

        // establish return value
        StringBuffer rc = null;

        try
        {
            // establish local variables for config properties
            String protocol = null;     // defaults to ``http'
            String host = null;         // defaults to ``'
            String port = null;         // defaults to ``null'
            String prefix = null;       // defaults to ``channel\_definition\_ref\_key/index?id='
            String suffix = null;       // defaults to ``null'

            imd = (IMDocument)doc;           

            if(config != null)
            {
                protocol = config.getProperty("protocol");
                host = config.getProperty("host");
                port = config.getProperty("port");
                prefix = config.getProperty("prefix");
                suffix = config.getProperty("suffix");
            }


            // configure return value
            rc = new StringBuffer(protocol != null ? protocol : "http");
            rc.append("://");
            if(host != null)rc.append(host);
            if(port != null)rc.append(":" + port);

            if(prefix != null)
            {
				// prefix is assumed to have been formatted as needed
                if(!prefix.startsWith("/"))rc.append("/");
                rc.append(prefix);

				// attachment name as the document id in the URL.
                rc.append(imd.getAttachmentName());
            }
            else
            {
                rc.append("/");
                rc.append(imd.getChannelDefinition().getRefKey());
                rc.append("/").append("index?id=");

				// attachment name as the document id in the URL.
                rc.append(imd.getAttachmentName());
            }
            if(suffix != null)rc.append(suffix);
        }
        catch(Exception ex)
        {
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }

        // return result
        System.out.println("imURL: " + rc.toString());
        return rc.toString();
    }


    /**
     * Creates a URL from the fetch URL by replacing the first occurrence of a
     * pattern (case insensitive) with a value.
     *
     * replace_pattern (required) : Pattern used to find a portion of the fetch URL;
     *                              if not set, the fetch URL is returned.
     * replace_value (optional)   : Default = "/"
     *
     * @param doc the Document for which a URL is to be generated
     * @param config key/value pairs holding the replace properties
     *
     * @returns a String URL formed from one or more of the properties in config
     */
    public static String replaceFirstInFetchURL(Document doc, Properties config)
           throws CrawlerException
    {
        String fetchURL = doc.getFetchURL();

        // Unlike the other builders, config must not be null here; a null config throws
        // NullPointerException.
        String replacePattern = config.getProperty(PROPERTY_REPLACE_PATTERN);
        if(replacePattern == null)
        {
            Execution.context().log().event( LOG_FATAL,
                "Using fetchURL because replace_pattern property isn't set for crawler configuration." );
            return fetchURL;
        }

        String replaceValue = config.getProperty(PROPERTY_REPLACE_VALUE);
        if(replaceValue == null)
        {
            // Without replace_value the matched part is replaced by a single slash.
            replaceValue = "/";
        }
        Execution.context().log().event( 4,
            "Replace first: " + replacePattern + " with " + replaceValue);


        String displayURL = fetchURL;
        //Replace the first occurrence of the regular expression with replaceValue.
        Pattern p = Pattern.compile(replacePattern,Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(fetchURL);
        displayURL = m.replaceFirst(replaceValue);

        Execution.context().log().event(4,"replaceFirstInFetchURL: [" + fetchURL + "] => [" + displayURL + "]");

        return displayURL;
    }
}
