package com.renrevia.content.javahttp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.lanbebex.html.HtmlDocument;

/**
 * <h2>
 * Test CustomUrlExtractor
 * </h2>
 * <p>
 * Implementation of a test customURLExtractor for the HTTP crawler. 
 * A simple test the customURLExtractor is to configure your linkExtracter in
 * renrevia-xq-config.xml. to call this class
 * <br>
 * <b>Sample</b>
 * <br>
 * &lt;customUrlExtractor&gt;com.renrevia.content.javahttp.UrlExtractorTest&lt;/customUrlExtractor&gt;
 */
public class UrlExtractorTest implements CustomUrlExtractor{
        /**
         * Get custom links to continue traversal, override this method to add links from this document
         * beside th ones determined by the extractor.
         *
         * @param doc the document
         * @return a List of object implementing URL
         */
        
        public List<URL> getCustomFoundLinks(HtmlDocument doc){
                return getCustomFoundLinks(doc.getContent(), doc.getEncoding());
        }
    
    /**
     * Get custom links to continue traversal, override this method to add links from this document
     * beside th ones determined by the extractor.
     * @param   content the document content
     * @param   encoding the encoding type of the document
     *
     * @return an object implementing <tt>List</tt> of url links
     */
    
    public List<URL> getCustomFoundLinks(byte content[], String encoding){
        // These are test extractors: they ignore the document content and encoding and always
        // return the same three fixed links.
        List<URL> urls = new ArrayList<URL>();   
        try {
                
                 URL u1 = new URL("http://localhost:8222/test/aa.html");
                 URL u2 = new URL("http://www.vendor.example/products_overview.asp");
                 URL u3 = new URL("http://www.vendor.example/webcasts/2007/webinar06212007gf.asp");
                 urls.add(u1);
                 urls.add(u2);
                 urls.add(u3);
                 
         } catch (MalformedURLException e) {
         }
        return urls;
    }
    
    /**
     * Get custom links to continue traversal, override this method to add links from this document
     * beside th ones determined by the extractor.
     * @param   content the document content
     *
     * @return a List of object implementing URL
     */
    
    public List<URL> getCustomFoundLinks(byte content[]){
        List<URL> urls = new ArrayList<URL>();   
        try {
                
                 URL u1 = new URL("http://testhost.example:8222/test/aa.html");
                 URL u2 = new URL("http://www.partner.example/newsandevents/index.shtml");
                 URL u3 = new URL("http://www.partner.example/newsandevents/index_2007.shtml");
                 urls.add(u1);
                 urls.add(u2);
                 urls.add(u3);
                 
         } catch (MalformedURLException e) {
         }
        return urls;
    }    
}
