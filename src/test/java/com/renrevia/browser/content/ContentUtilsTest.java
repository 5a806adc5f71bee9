package com.renrevia.browser.content;

import static org.junit.Assert.assertEquals;

import com.renrevia.workbench.xmlbrowser.XmlBrowserPanel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import javax.swing.JScrollPane;
import javax.swing.JTree;

import org.junit.Test;

/**
 * Reading a document's data from its stream, and showing its XML as a tree.
 */
public class ContentUtilsTest {

    @Test
    public void readsDataNotBufferedYet() throws Exception {
        // a stream that reports nothing available at first, as a network or database stream does
        // before its data arrives
        InputStream is = new SequenceInputStream(new ByteArrayInputStream(new byte[0]),
            new ByteArrayInputStream("How do I reset my password?".getBytes("UTF-8")));
        // available() is 0 at the start of this stream, so the text only comes back if getData
        // reads to end of stream.
        assertEquals("How do I reset my password?", ContentUtils.getData(is));
    }

    @Test
    public void xmlWhoseRootHoldsTextShowsAsATree() throws Exception {
        // the XML view of the document panel
        XmlBrowserPanel browser = new XmlBrowserPanel();
        // The root holds text before its child element; the tree shows both, the text and the
        // title, as two children.
        browser.loadXmlBrowserFromInputStream(new ByteArrayInputStream(
            "<note>Keep the receipt.<title>Warranty</title></note>".getBytes("UTF-8")));
        // The tree panel's component at index 1 is the scroll pane whose view is the JTree.
        JTree tree = (JTree) ((JScrollPane) browser.getTreePanel().getComponent(1)).getViewport().getView();
        assertEquals(2, tree.getModel().getChildCount(tree.getModel().getRoot()));
    }
}
