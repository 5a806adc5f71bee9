/*
 * Turns a file document's canonical path into a link string. When the path contains
 * content/collection/, that marker and the segment after it are removed, and anything from
 * /SPECIAL_FILE onward is cut; the result is then URL-decoded. buildURL hands the instance
 * configuration to the static method, and any failure, such as a document that is not a
 * FileDocument, is wrapped in a CrawlerException.
 */
package com.renrevia.content.urlbuilder;

import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;
import com.renrevia.content.IContentConfigConstants;
import com.renrevia.content.IContentLogConstants;
import com.renrevia.content.file.FileDocument;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class URLEncodingAbsoluteFileIncludingProtocolURLBuilder extends URLBuilderAdapter implements IURLBuilder, IContentConfigConstants, IContentLogConstants  
{
    private static final String name = "URLEncodingAbsoluteFileIncludingProtocolURLBuilder";
    private static final List propertyNames = new ArrayList();
    static {
        propertyNames.add("protocol");
        propertyNames.add("host");
        propertyNames.add("port");
        propertyNames.add("prefix");
        propertyNames.add("suffix");
    }
	
    public List getConfigPropertyNames() {
        return propertyNames;
    }

    public String buildURL(Document doc) throws CrawlerException {
        return urlEncodeFileAbsolouteURLIncludingProtocol(doc,urlBuilderConfiguration);
    }

    public String getName() {
        return name;
    }
    
    /** Given the Document and the configuration, generate a URL with no Config properties
     */
    public static String urlEncodeFileAbsolouteURLIncludingProtocol(Document doc, Properties config) throws CrawlerException {
        FileDocument fd = null;
        String url = "";
        try {
            fd = (FileDocument) doc;
            File file=fd.getFile();
            String absPath = file.getCanonicalPath();
            url = absPath;

            // Example: /data/content/collection/docs/a/b.txt becomes docs/a/b.txt, then a/b.txt.
            // Without the marker, the whole canonical path is returned.
            int index = absPath.indexOf("content/collection/");
            if (index >= 0) {
                url = absPath.substring(index+"content/collection/".length());                
                // If no slash follows the marker, only that one segment is left, e.g. docs.
                index = url.indexOf("/");
                if(index >= 0)
                {
                	url = url.substring(index+1);
                	//cater for the SPECIAL_FILE
                	int j = url.indexOf("/SPECIAL_FILE");
                	// Example: a/SPECIAL_FILE/x is cut to a.
                	if(j >= 0)
                	{
                		url = url.substring(0,j);
                	}
                }
                
            }

            // Decoding comes after the index searches, so an encoded %2F is not taken as a
            // separator. Note that URLDecoder also turns + into a space.
            url = URLDecoder.decode(url,"UTF-8");
        } catch (Exception ex) {
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }

        return url;
    }


    public Object clone() {
        Object rc = null;
        try {
            // Object.clone makes a shallow copy, so the copy shares the same configuration
            // Properties object.
            rc = super.clone();
        } catch (CloneNotSupportedException ex) {
            // ignore
        }
        return rc;
    }
}
