/*
 * Collects the text of links between documents during indexing, then indexes that text as
 * references on the documents the links point to. addToLinkInfo resolves each link against its
 * source URL and records the source document, anchor, text and language under a key for the target
 * URL. initDocument attaches a document id to that key. processLinks, or processRemainingLinks for
 * every key that has an id, walks the recorded links, adds each edge to a SiteGraph, chooses an
 * offset range from the target's AnchorManager and passes the text to
 * NewIndexerUtil.indexReference. AnchorManagers are kept per document id, and their ranges are
 * read as they stand when processLinks runs.
 */
package com.renrevia.retrieve.indexer;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.net.URLUtils;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LinkInfoManager implements IIndexerConstants, ILogConstants
{
    /**
     * Keyed by target URL string, which is the resolved URL without its anchor when the link had
     * one and the full external form otherwise; values are ToLinkData.
     */
    private HashMap toLinkDataMap;
    /**
     * Document id to AnchorManager, filled lazily by getAnchorManager; maxSize only sets the
     * initial capacity.
     */
    private TIntObjectHashMap anchorInfoMap;
	private SiteGraph siteGraph;

    /**
     * URL prefixes whose links are never recorded; each one is tested with startsWith against the
     * resolved URL, or against the source URL when resolution fails.
     */
    private List linkExceptions;

    static
    {
        new String ("$Id: LinkInfoManager.java 42649 2012-06-18 16:26:55Z build@vendor.example $");
    }

    public LinkInfoManager (int collectionId, int maxSize, boolean fullRun)
    {
		siteGraph = new SiteGraph(collectionId, fullRun);

        anchorInfoMap = new TIntObjectHashMap (maxSize);

        toLinkDataMap = new HashMap ();

        this.linkExceptions = new ArrayList();
        linkExceptions.add ("mailto:");
        linkExceptions.add ("javascript:");
    }

    /**
     * Creates and stores an empty AnchorManager on first request, so callers never get null and
     * later calls for the same id share that instance.
     */
    public AnchorManager getAnchorManager (int documentId)
    {
        AnchorManager anchorManager = (AnchorManager)anchorInfoMap.get (documentId);
        if (anchorManager == null)
        {
            anchorManager = new AnchorManager ();
            anchorInfoMap.put (documentId, anchorManager);
        }
        return anchorManager;
    }

    /**
     * Holds every inbound link to one target URL in four parallel lists, where index i of each
     * list describes the same link; addLinkText is the only method that appends, so the lists stay
     * the same length.
     */
    private class ToLinkData
    {
        public int toDocumentId;
        public String toURL;
        public TIntArrayList fromDocumentList;
        public ArrayList toAnchorList;
        public ArrayList toLinkTextList;
        public ArrayList toLinkLanguage;
        public boolean modifiedIndexing;

        public ToLinkData ()
        {
            // -1 means initDocument has not yet been called for this URL, and
            // processRemainingLinks skips such entries.
            toDocumentId = -1;
            toURL = "";
            fromDocumentList = new TIntArrayList ();
            toAnchorList = new ArrayList ();
            toLinkTextList = new ArrayList ();
            toLinkLanguage = new ArrayList ();
            modifiedIndexing = false;
        }

        public int getToDocument ()
        {
            return toDocumentId;
        }

        public String getToURL ()
        {
            return toURL;
        }

        public int getLinkCount ()
        {
            return fromDocumentList.size ();
        }

        public boolean getModifiedIndexing ()
        {
            return modifiedIndexing;
        }

        public int getFromDocument (int index)
        {
            return fromDocumentList.get (index);
        }

        public String getAnchor (int index)
        {
            return (String)toAnchorList.get (index);
        }

        public String getLinkText (int index)
        {
            return (String)toLinkTextList.get (index);
        }

        public Language getLinkLanguage (int index)
        {
            return (Language)toLinkLanguage.get (index);
        }

        /**
         * Empties the link lists but keeps the URL, document id and modifiedIndexing flag, so the
         * entry stays in the map and a later processLinks finds no links.
         */
        public void clear ()
        {
            fromDocumentList.clear ();
            toAnchorList.clear ();
            toLinkTextList.clear ();
            toLinkLanguage.clear ();
        }

        public void addLinkText (Language language, int fromDocumentId, String anchor, String linkText)
        {
            fromDocumentList.add (fromDocumentId);
            // Null anchor and text become "", so processLinks can call length and trim on them
            // without null checks.
            toAnchorList.add (anchor == null ? "" : anchor);
            toLinkTextList.add (linkText == null ? "" : linkText);
            toLinkLanguage.add (language);
        }
    }

    /**
     * Runs processLinks for each target that has a document id, using the stored URL as key, and
     * then saves the site graph.
     */
    public void processRemainingLinks (NewIndexerUtil util)
        throws Exception
    {
        for (Iterator itEntries = toLinkDataMap.entrySet ().iterator (); itEntries.hasNext (); )
        {
            Map.Entry entry = (Map.Entry)itEntries.next ();
            ToLinkData toLinkData = (ToLinkData)entry.getValue ();

            if (toLinkData.getToDocument () != -1)
            {
                processLinks (util, toLinkData.getToDocument (), toLinkData.getToURL ());
            }
        }

        // Save link references for this collection
        siteGraph.saveEntries();
    }

    public void processLinks (NewIndexerUtil util, int toDocId, String toURL)
        throws Exception
    {
        if (toURL == null)
            return;
        AnchorManager anchorManager = getAnchorManager (toDocId);

        ToLinkData toLinkData = (ToLinkData)toLinkDataMap.get (toURL);
        if (toLinkData == null)
        {
            if (!toURL.endsWith ("/"))
            {
                return; // no links to this document
            }
            else
            {
                String tempKeyURL = toURL + "index.htm";
                toLinkData = (ToLinkData)toLinkDataMap.get (tempKeyURL);

                if (toLinkData == null)
                {
                    tempKeyURL = toURL + "index.html";
                    toLinkData = (ToLinkData)toLinkDataMap.get (tempKeyURL);
                    if (toLinkData == null)
                    {
                        return; // still nothing found
                    }
                }
                toURL = tempKeyURL; // update toURL to the actual index page
            }
        }
        // Cache the link counts for this toURL
        int count = toLinkData == null ? 0 : toLinkData.getLinkCount ();

        for (int i=0; i<count; i++)
        {
            int fromDocumentId = toLinkData.getFromDocument (i);
            String linkText = toLinkData.getLinkText (i);
            String fromAnchor = toLinkData.getAnchor (i);
            Language linkLanguage = toLinkData.getLinkLanguage (i);

			// The edge is recorded for every link, including those skipped below for blank text or
			// an out-of-range anchor.
			siteGraph.addEntry(fromDocumentId, toDocId);

            AnchorManager.URLInfo anchorInfo = null;
            // An empty anchor means the link targets the whole document; an anchor name that
            // getURLInfo cannot find also falls back to the top range.
            if (fromAnchor.length () > 0)
                anchorInfo = anchorManager.getURLInfo (fromAnchor);

            if (anchorInfo == null)
                anchorInfo = anchorManager.getTopURL ();

            // if the link text is a blank string then don't index it.
            if (linkText.trim ().length () > 0)
            {
                // If the linkRangeBegin and end are actually greater than the
                // toURL's rangeEnd, then someone has a bad link.  Don't index (ex: external image)
                if ((anchorInfo.getRangeBegin () > anchorManager.getTopURL ().getRangeEnd ()) ||
                    (anchorInfo.getRangeEnd () > anchorManager.getTopURL ().getRangeEnd ()) )
                    continue;

                // Each reference spans the chosen range, e.g. an anchor covering offsets 120 to
                // 340 of a document ending at 900 passes 120 and 340.
                util.indexReference (toDocId, linkLanguage, linkText,
                      anchorInfo.getRangeBegin (), anchorInfo.getRangeEnd (), true);
            }
        }

        // destroy the toUrl link data
        if (toLinkData != null)
            toLinkData.clear ();
    }

    /**
     * Links may be recorded before or after this call; both paths share the entry stored under the
     * same URL key, and this only sets the id and flag.
     */
    public void initDocument (int documentId, String url, boolean modifiedIndexing)
        throws Exception
    {
        ToLinkData toLinkData = null;

        toLinkData = (ToLinkData)toLinkDataMap.get (url);
        if (toLinkData == null)
        {
            toLinkData = new ToLinkData ();
            toLinkData.toURL = url;

            toLinkDataMap.put (url, toLinkData);
        }

        toLinkData.modifiedIndexing = modifiedIndexing;
        toLinkData.toDocumentId = documentId;
    }

    public void addToLinkInfo (int fromDocumentId, String fromURL, String toURL, String linkText, Language language)
        throws Exception
    {
        ToLinkData toLinkData = null;
        String urlKey = "";
        String anchor = "";

        URL base = null;
        URL temp = null;

        // Links without text are dropped before any URL work.
        if (linkText == null || linkText.length () == 0)
            return;

        try {
            base = new URL(fromURL);
            temp = new URL (base, toURL);
            URLUtils urlUtil= new URLUtils(temp);

            // check for link exceptions
            String urlTemp = urlUtil.getURLNoAnchor(); // strip off anchor if there is one
            for (int i=0; i<linkExceptions.size (); i++)
            {
                if (urlTemp.startsWith ((String)linkExceptions.get (i)))
                {
                    Execution.context().log().event(4, "DEBUG_MESSAGE",
                                 "Skipping url [" + temp + "] due to link exception [" + linkExceptions.get (i) + "]");
                    return;
                }
             }
             // an anchor link is keyed by the url without anchor, otherwise by the full url
             anchor = urlUtil.getAnchor();
             if (anchor != null && anchor.length () > 0)
                   urlKey = urlTemp;
             else
                   urlKey = urlUtil.toExternalForm ();
        }
        catch (Exception ex) {
            // url is malformed, fall back to the source url
            for (int i=0; i<linkExceptions.size (); i++)
            {
                // With no resolved target, the exception prefixes are tested against the source
                // URL, and the text is filed under the source URL with no anchor.
                if (fromURL.startsWith ((String)linkExceptions.get (i)))
                {
                    Execution.context().log().event(4, "DEBUG_MESSAGE",
                                 "Skipping url [" + fromURL + "] due to link exception [" + linkExceptions.get (i) + "]");
                    return;
                }
            }
            // Do not stop here
            urlKey = fromURL;
            anchor = "";
        }

        toLinkData = (ToLinkData)toLinkDataMap.get (urlKey);
        if (toLinkData == null)
        {
            toLinkData = new ToLinkData ();
            toLinkData.toURL = urlKey;

            toLinkDataMap.put (urlKey, toLinkData);
        }

        toLinkData.addLinkText (language, fromDocumentId, anchor, linkText);
    }

    /**
     * Tracks offset ranges for one document: the top URLInfo covers the document from offset 0,
     * and anchors keeps named sections in the order added, each normally running until the next
     * one starts.
     */
    class AnchorManager
    {
        ArrayList anchors;
        URLInfo document;
        String displayURL;

        public AnchorManager ()
        {
            anchors = new ArrayList ();
            document = new URLInfo ();
            document.setRangeBegin (0);
        }

        public URLInfo getURLInfo (String url)
        {
            // The top URL is compared first, and then anchors in list order; the first equal name
            // wins.
            if (document.getURL ().equals (url))
                return document;
            for (int i=0; i<anchors.size (); i++)
            {
                URLInfo info = (URLInfo)anchors.get (i);
                if (info.getURL ().equals (url))
                    return info;
            }
            return null;
        }

        public void addAnchor (int offset, String anchorText)
        {
            // Ends the previous anchor one offset before this one starts, e.g. a new anchor at 100
            // gives the previous one an end of 99.
            closeAnchor (offset-1);

            URLInfo anchor = new URLInfo ();
            anchor.setURL (anchorText);
            anchor.setRangeBegin (offset);
            anchors.add (anchor);
        }

        public void closeAnchor (int offset)
        {
            if (anchors.size () > 0)
            {
                URLInfo anchor = (URLInfo)anchors.get (anchors.size ()-1);
                // If the closing offset falls before the last anchor's start, that anchor has no
                // content and is removed; e.g. two anchors added at offset 50 leave only the
                // second.
                if (offset < anchor.getRangeBegin ())
                    anchors.remove (anchors.size ()-1);
                else if (!anchor.isClosed ())
                    anchor.setRangeEnd (offset);
            }
        }

        public void beginDocument (String url)
        {
            document.setURL (url);
            displayURL = url;
            document.setRangeBegin (0);
        }

        /**
         * Sets the document end and closes the last open anchor there; if the document had no
         * anchors, one empty-named anchor from 0 is added first so the whole text has an anchor
         * entry.
         */
        public void closeURL (int offset)
        {
            document.setRangeEnd (offset);
            if (anchors.size () == 0)
                addAnchor (0, "");
            closeAnchor (offset);
        }


        public URLInfo getTopURL ()
        {
            return document;
        }

        public String getDisplayURL ()
        {
            return displayURL;
        }

        /**
         * Returns the internal list itself, so changes made by the caller affect this manager.
         */
        public List getAnchors ()
        {
            return anchors;
        }

        /**
         * An offset of -1 means not yet set; isClosed reports whether an end has been assigned.
         */
        class URLInfo
        {
            String url;
            int beginRangeOffset;
            int endRangeOffset;

            public URLInfo ()
            {
                beginRangeOffset = endRangeOffset = -1;
            }

            public boolean isClosed ()
            {
                return endRangeOffset != -1;
            }

            public void setURL (String url)
            {
                this.url = url;
            }

            public String getURL ()
            {
                return url;
            }

            public void setRangeBegin (int offset)
            {
                beginRangeOffset = offset;
            }

            public void setRangeEnd (int offset)
            {
                endRangeOffset = offset;
            }

            public int getRangeBegin ()
            {
                return beginRangeOffset;
            }

            public int getRangeEnd ()
            {
                return endRangeOffset;
            }
        }
    }

}
