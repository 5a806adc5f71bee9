package com.renrevia.content.im;

import com.renrevia.prep.cms.ICMSXMLConstants;
import com.renrevia.util.reflect.StaticMethodInvocation;
import com.renrevia.util.xml.Node;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

public class IMCustomizePostInvocation extends StaticMethodInvocation
        implements IIMLogConstants, ICMSXMLConstants, Serializable {

    static {
        new String("$Id: IMCustomizePostInvocation.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }

    /**
     * This order must match the argument array built in invoke(...). Every target static method
     * must declare exactly these parameters, in this order, and return void.
     */
    protected static final Class[] aParamTypes = { IMPost.class, Node.class,
            IMDiscussionCrawlerConfig.class, Properties.class };
    static final Class outputType = void.class;
    protected Properties props;

    static {
        init(IMCustomizePostInvocation.class.getPackage().getName());
    }

    /**
     * Construct an IMCustomizePostInvocation instance for the given
     * class name, method name and Properties.
     *
     * @param sClassName       A Java class name.
     * @param sMethodName      A (static) Java method name.
     * @param props            A <CODE>java.util.Properties</CODE>
     *                         instance passed on to the invoked method.
     * @exception Exception    In case of a problem in
     *                         setting up the configuration.
     */
    public IMCustomizePostInvocation(String sClassName,
                                     String sMethodName,
                                     Properties props)
            throws Exception {
        super(sClassName, sMethodName, outputType, aParamTypes);
        this.props = props;
    }

    /**
     * Invokes the post method.  This is where the rubber hits the road - this
     * method cleanly calls the method on the object that has been specified on
     * instanciation.
     */
    public void invoke(IMPost doc, Node documentNode,
                       IMDiscussionCrawlerConfig cc) throws InvocationTargetException {

        // The configured Properties always go in as the fourth argument, so callers pass only the
        // first three.
        invoke(new Object[]{doc, documentNode, cc, props});
        return;
    }

    /**
     * A method that is a no-op.  Used when this operation must
     * be set up but doesn't need to do anything.
     */
    public static void NOOP(IMPost post, Node documentNode,
                            IMDiscussionCrawlerConfig cc, Properties props) {
    }

    /**
     * This is a test method. It adds a facet with value TEST_FACET to the
     * document node if there is one, otherwise a test attribute to the post.
     */
    public static void test(IMPost post, Node documentNode,
                            IMDiscussionCrawlerConfig cc, Properties props) {

        // The post must be non-null here. documentNode may be null.
        System.out.println("customizePost called for " + post.getFetchURL());

        if (documentNode != null) {
            Node node = new Node("facet");

            node.setText("TEST_FACET");
            System.out.println("customizeDocument adding category facet TEST_FACET");
            // The facet is inserted at index 0, ahead of any existing children, rather than
            // appended.
            documentNode.addChild(0, node);
        } else {
            // for general discussion, add dummy facet TEST_FACET
            post.addAttribute("CMS-TEST-FACET", true);
        }

        return;
    }

    public Properties getProps() {
        return props;
    }
}
