package com.renrevia.content.im;

import com.renrevia.infra.Execution;
import com.renrevia.prep.cms.ICMSXMLConstants;
import com.renrevia.util.reflect.StaticMethodInvocation;
import com.renrevia.util.xml.Node;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Properties;

/*
 * Internal class that handles invocation of a static method on a specified
 * class for the purpose of document level customization of crawled documents.
 * The methods must be declared to support a particular signature as specified
 * by the "aParamTypes" reflection object contained within this class.
 */
public class IMCustomizeDocumentInvocation extends StaticMethodInvocation
        implements IIMLogConstants, ICMSXMLConstants {

    static {
        String strDummy = new String("$Id: IMCustomizeDocumentInvocation.java 42649 2012-06-18 16:26:55Z dev.one@corp.example $");
    }
    /**
     * Structure to contain the reflection data for the meta data customization
     * applications.
     */
    protected static final Class[] aParamTypes = new Class[]{
        IMDocument.class, Node.class, IMCrawlerConfig.class, Properties.class
    };
    /**
     * Structure to contain the reflection data for the return type.
     */
    static final Class outputType = void.class;

    // initialize the package prefix
    static {
        // Registers this package as the prefix used when class names are resolved.
        init(IMCustomizeDocumentInvocation.class.getPackage().getName());
    }
    /**
     * Custom configuration properties
     */
    protected Properties props;

    /**
     * Construct a wrapped method call object
     *
     * @param sClassName java class name of the class to be
     *   called out to
     * @param sMethodName java Method to invokes in sClassName
     * @param props custom properties configured
     */
    public IMCustomizeDocumentInvocation(String sClassName,
            String sMethodName,
            Properties props) throws Exception {
        super(sClassName, sMethodName, outputType, aParamTypes);
        this.props = props;
    }

    public void invoke(IMDocument doc,
            Node documentNode,
            IMCrawlerConfig cc) throws InvocationTargetException {
        // Argument order must match aParamTypes; the configured properties are passed as the
        // fourth argument.
        invoke(new Object[]{doc, documentNode, cc, this.props});
    }

    // example method that does nothing
    public static void NOOP(IMDocument document, Node documentNode, IMCrawlerConfig cc, Properties props) {
        return;
    }

    // For each category of the document, adds a "facet" node holding its
    // full reference key to the documentNode, or adds the key as an
    // attribute of the document if there is no documentNode.
    public static void test(
            IMDocument document,
            Node documentNode,
            IMCrawlerConfig cc,
            Properties props) {
        System.out.println("customizeDocument called for "
                + document.getFetchURL());

        List categories = document.getCategories();

        if ((categories != null) && (categories.size() > 0)) {
            // Each category is a String[] read at FULL_REFERENCE_KEY_INDEX. Empty keys are
            // skipped. Inserting at position 0 leaves the facets in reverse category order.
            for (int i = 0; i < categories.size(); i++) {
                String[] info = (String[]) categories.get(i);
                String fullRefKey = info[IMChannelDefinition.FULL_REFERENCE_KEY_INDEX];
                if (fullRefKey != null && fullRefKey.length() > 0) {
                    if (documentNode != null) {
                        Node node = new Node("facet");
                        node.setText(fullRefKey);
                        System.out.println("customizeDocument adding category facet "
                                + fullRefKey);
                        documentNode.addChild(0, node);
                    } else {
                        document.addAttribute(fullRefKey, true);
                    }
                }
            }
        }
    }

    public Properties getProps() {
        return this.props;
    }

    /**
     * Appends the externalDocId to the display URL of the document.
     * 
     * crawler-config/customize-document/class = com.renrevia.content.im.IMCustomizeDocumentInvocation
     * crawler-config/customize-document/method = appendExternalDocId 
     * @param document A populated IMDocument
     * @param documentNode An XML node to populate
     * @param cc The crawler configuration
     * @param props the properties containing the configuration options
     */
    public static void appendExternalDocId(
            IMDocument document,
            Node documentNode,
            IMCrawlerConfig cc,
            Properties props) {
        // Nothing changes when the id is null or empty. The suffix is appended with "&" as is, so
        // the display URL is assumed to have a query string already. A null display URL becomes
        // "null&docId=...".
        String externalDocId = document.getExternalDocId();
        if (externalDocId != null && externalDocId.length() > 0) {
            // append &docId=<externalDocId> to displayUrl
            document.setDisplayURL(document.getDisplayURL() + "&docId=" + externalDocId);
            Execution.context().log().event(4,
                    "IM_CRAWLER_DISPLAY_URL_UPDATE",
                    document.getDisplayURL());
        }
    }
}
