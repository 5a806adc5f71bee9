package com.renrevia.excerpt;

import com.renrevia.infra.RenreviaException;
import com.renrevia.log.ILogConstants;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.util.MutableInteger;

import java.util.BitSet;

/**
 * Scope result for transformation result with sentence scoring.
 */
public class TransSentenceScopeResult extends ScopeResult implements ILogConstants {

    /**
     * SVN repository version info.
     */
    static {
        new String("$Id: TransSentenceScopeResult.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
    }    

   /**
     * Standard Version UID, for serialization.
     */
    private static final long serialVersionUID = 8100L;

    /**
     * Sentence urls.
     */
    protected String[] _sentenceUrls;

    /**
     * Number of children of each hierarchy node.
     */
    protected int[] _hierarchy;

    /**
     * Title to be used.
     */
    protected String _title;

    /**
     * Is hierarchy title.
     */
    protected BitSet _hierarchyTitles;

    /**
     * Constructor for TransSentenceScopeResult.
     * @param titleUrls Array of title urls.
     * @param urls Array of urls.
     * @param titles Array of titles.
     * @param titleMatchRanges Array of title match ranges.
     * @param tAux Aux. info about the title.
     * @param excerpt Array of excerpt words.
     * @param matchRanges Array of match ranges.
     * @param scopeRanges Array of scope ranges.
     * @param aux Aux. info about the passage.
     * @param raw Raw scoring result.
     * @param hierarchy Number of children of each node
     * @param hierarchyTitles Is hierarchy title
     */
    TransSentenceScopeResult(String[] titleUrls, String[] urls, int[] titles,
            int[] titleMatchRanges, String tAux, int[] excerpt, int[] matchRanges,
            int[] scopeRanges, String aux, ScoringResult raw, int[] hierarchy,
            BitSet hierarchyTitles, int transactionId) {

        super(titleUrls, titles, titleMatchRanges, tAux,
          excerpt, matchRanges, scopeRanges, aux, raw, transactionId);
        _hierarchy = hierarchy;
        _hierarchyTitles = hierarchyTitles;
        _sentenceUrls = urls;
    }

    /**
     * Generates sections recursively starting from a node.
     * in hierarchy.
     * @param giml String buffer
     * @throws RenreviaException
     */
    private void generateSections(StringBuffer giml, MutableInteger hierarchyPos,
            MutableInteger urlCount, MutableInteger titleUrlCount, MutableInteger titlePos,
            MutableInteger excerptPos) throws RenreviaException {

        // Nothing left on hierarchy
        if (hierarchyPos.value() >= _hierarchy.length) {
            // Stops the walk when a title claims more children than there are nodes left.
            return;
        }

        // A node whose bit is clear in _hierarchyTitles is a text leaf. It emits one sentence,
        // uses one sentence url, and never reads its own _hierarchy count.
        if (!_hierarchyTitles.get(hierarchyPos.value())) {
            int pos = generateText(giml, _excerpt, _matchRanges, _sentenceUrls,
                    "text", urlCount.value(), excerptPos.value(), 1);
            excerptPos.set(pos);
            urlCount.increment(1);
            hierarchyPos.increment(1);
        } else {
            // A title node opens a section, emits its title, and then recurses once per child. All
            // counters advance in pre-order, so titles, sentences and their urls must be stored in
            // that same order.
            giml.append("<section>");
            int pos = generateText(giml, _titles, _titleMatchRanges, _urls,
                    "title", titleUrlCount.value(), titlePos.value(), 1);
            // The child count is read before hierarchyPos moves, because it belongs to this node
            // and not to its first child.
            int children = _hierarchy[hierarchyPos.value()];
            titlePos.set(pos);
            titleUrlCount.increment(1);
            hierarchyPos.increment(1);
            // Each recursive call uses up one whole subtree. For example, _hierarchy {2,0,0} with
            // only bit 0 set gives a section holding one title and then two text blocks.
            for (int i = 0; i < children; i++) {
                generateSections(giml, hierarchyPos, urlCount, titleUrlCount,
                        titlePos, excerptPos);
            }
            giml.append("</section>");
        }
    }

    /**
     * Gets the url for the header entry for the excerpt.
     * @return The url associated with this excerpt.
     */
    @Override
    public String getURL() {

        String url = super.getURL();
        if (url != null && url.length() > 0) {
            return url;
        }

        // As a fallback, the fragment after the last '#' of the first sentence url is dropped, so
        // "doc.html#s3" gives "doc.html". The result is an empty string when no url is known.
        if (_sentenceUrls != null && _sentenceUrls.length > 0) {
            url = _sentenceUrls[0];
            int pos = url.lastIndexOf("#");
            if (pos != -1) {
                return url.substring(0, pos);
            }
            return url;
        }
        return "";
    }

    /**
     * Recursively generates the XML.
     * @param giml String buffer
     * @throws RenreviaException
     */
    @Override
    public void generateSections(StringBuffer giml)
        throws RenreviaException {

        if (_title != null) {
            giml.append("<section>");
            giml.append("<title>" + _title + "</title>");
        }

        // Without titles, one section wraps all the text so the output is still a section.
        if (_titles == null || _titles.length == 0) {
            giml.append("<section>");
        }

        // The counters are MutableInteger so that every recursive call sees the positions already
        // advanced by its siblings.
        MutableInteger hierarchyPos = new MutableInteger(0);
        MutableInteger urlCount = new MutableInteger(0);
        MutableInteger titleUrlCount = new MutableInteger(0);
        MutableInteger titlePos = new MutableInteger(0);
        MutableInteger excerptPos = new MutableInteger(0);

        // Loop through all children
        while (hierarchyPos.value() < _hierarchy.length) {
            generateSections(giml, hierarchyPos, urlCount, titleUrlCount,
                    titlePos, excerptPos);
        }

        if (_titles == null || _titles.length == 0) {
            giml.append("</section>");
        }

        if (_title != null) {
            giml.append("</section>");
        }
    }
}
