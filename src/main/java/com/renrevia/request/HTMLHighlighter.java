package com.renrevia.request;

import com.renrevia.config.Key;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.content.javahttp.ProxySupport;
import com.renrevia.excerpt.ExcerptException;
import com.renrevia.infra.Execution;
import com.renrevia.infra.gateway.CustomResolver;
import com.renrevia.match.Range;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.util.URLUtil;
import com.renrevia.util.security.IMSecurityTokenHelper;
import com.renrevia.util.xml.XMLUtil;

import gnu.trove.TIntArrayList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;

public class HTMLHighlighter implements ILogConstants, INameConstants
{
    static
    {
        String sID = new String("$Id: HTMLHighlighter.java 65950 2014-11-13 07:47:07Z builder@vendor.example $");
    }

	/**
	 * Name of the page template read at the BODY start tag in search-within mode;
	 * processInternalTags resolves it through CustomResolver over a fixed list of folders and
	 * stores its text in ParsingState.searchWithinHTML for replaceSearchWithinTokens.
	 */
	private static final String SEARCH_WITHIN_DHTML_TEMPLATE = "search_within_doc.html";

	/**
	 * Placeholder appended right after the page's BODY start tag; once the template is filled in,
	 * replaceSearchWithinTokens swaps the first occurrence of this text in the finished output for
	 * the template.
	 */
	private static final String SEARCH_WITHIN_DHTML_MARKER 
		= "SEARCH_WITHIN_DHTML_MARKER";
	
	/**
	 * Replaced in the template by the number of highlights written in this pass;
	 * replaceSearchWithinTokens swaps its first two occurrences only.
	 */
	private static final String SEARCH_WITHIN_NUMANSWERS_MARKER 
		= "NUM_ANSWERS";

	/**
	 * Replaced with the request context's base URL; like every marker except NUM_ANSWERS, only its
	 * first occurrence in the template is replaced.
	 */
	private static final String SEARCH_WITHIN_ACTION_URL_MARKER 
		= "ACTION_URL";
	
	private static final String SEARCH_WITHIN_PRIOR_TRANSACTION_MARKER 
		= "PRIOR_TRANSACTION_ID";

	private static final String SEARCH_WITHIN_DOCID_MARKER 
		= "SEARCH_WITHIN_DOCID";

	private static final String SEARCH_WITHIN_ENCODING_MARKER 
		= "SEARCH_WITHIN_ENCODING";
	
	private static final String SEARCH_WITHIN_URL_MARKER 
		= "SEARCH_WITHIN_URL";

	/**
	 * Replaced with the question of the history entry for the answer transaction, XML-escaped
	 * before insertion because it is free text placed into markup.
	 */
	private static final String SEARCH_WITHIN_ORIGINAL_QUESTION_MARKER 
		= "ORIGINAL_QUESTION";
	
	private static final String SEARCH_WITHIN_ACTION_CODE_MARKER 
		= "ACTION_CODE";

	/**
	 * Unlike the other markers this one is a whole HTML comment, replaced with one hidden input
	 * element per request parameter that is not in requestParamExceptionList.
	 */
	private static final String SEARCH_WITHIN_REQUEST_PARAMETERS_MARKER 
		= "<!-- REQUEST_PARAMETERS -->";
	/**
	 * Names of request parameters left out of the hidden inputs; filled once by the static
	 * initializer at the end of the class, read only afterwards, and matched by exact
	 * case-sensitive name.
	 */
	private static HashSet requestParamExceptionList 
		= new HashSet();
	
    /**
     * Delimiter set for tokenizeSentence and isDelim: blank, tab, carriage return, line feed, both
     * quote characters and the question mark.
     */
    private static final String TOKEN_DELIMITER_STRING = " \t\r\n\"'?";

    // Unicode code points for the windows-1252 characters 0x80-0x9F
    private static int[] specialHTML2UTF = {8364, 0, 8218, 402, 8222, 8230, 8224, 8225, 710, 8240, 352, 8249, 338, 0, 381,
                                            0, 0, 8216, 8217, 8220, 8221, 8226, 8211, 8212, 732, 8482, 353, 8250, 339,
                                            0, 382, 376};

    /**
     * Static, so it is shared by every instance and every thread; only main sets it, and once set
     * it stays true for the life of the JVM, which makes getSentenceInfo(ScoringResult, ...) read
     * aDebugSentences instead of the scoring result.
     */
    private static boolean bDebug = false;
    /**
     * Sentences used in place of scoring results while bDebug is set; getSentenceInfo trims each
     * entry and skips blank ones.
     */
    private static ArrayList aDebugSentences = new ArrayList();

    /**
     * Protected, so instances come from subclasses, classes of this package, or main.
     */
    protected HTMLHighlighter()
    {
    	
    }

    private String AddSRKeyToURL(String srKey, String url)
    {
        // only add the srKey when the URL doesn't carry one yet
        if (null != url && url.indexOf("srKey") == -1 && srKey != null && !"".equals(srKey.trim()))
        {
            url = url + "&srKey=" + srKey.trim();
        }
        return url;
    }


    /**
     * Command-line variant used by main. It highlights untokenized sentences, each with the
     * configured sentence style, an anchor and case-sensitive matching, and works without a
     * request context, extra headers or cookies. If processHighlighting reports a META charset
     * different from the download charset, the page is fetched once more in that charset;
     * handledEncoding then blocks a further request, so there are at most two fetches. An empty or
     * non-HTML page, or one containing location.replace when that check is configured, throws
     * HTMLPageReadException.
     */
    public synchronized String debug_highlight(String url, String encoding, ArrayList sentences,
                                               HTMLHighlightConfig conf) throws Exception
    {
        HTMLInfo pInfo = null;
        StringBuffer pInputHTMLBuffer = null;
        MatchState[] aMatchState = null;
        pInfo = new HTMLInfo();
        pInfo.baseURL = new URL(url.replaceAll("\\s", "%20"));
        CharacterEncoding downloadEncoding = CharacterEncoding.decode(encoding);

        //Note: sentences here are NOT tokenized into parts
        aMatchState = new MatchState[sentences.size()];
        ArrayList styles = new ArrayList(sentences.size());
        for (int i = 0; i < sentences.size(); i++)
        {
            aMatchState[i] = new MatchState((String)sentences.get(i),
                                            conf.getSentenceStyle(), true, conf, false);
            styles.add(conf.getSentenceStyle());
        }


        // Exits only through the return below or an exception; since handledEncoding is set before
        // the second pass, processHighlighting cannot ask for a third download.
        do
        {
            // The overload without a request context is used, so the default user-agent string is
            // sent; pInfo.baseURL is replaced by the final URL when redirects are followed by
            // hand.
            getHTML(pInfo, downloadEncoding.getName(), new StringBuffer(), new Properties(),
                    new HashSet(), conf);
            pInputHTMLBuffer = pInfo.htmlBuffer;
            // A null buffer means the response was not text/html. An empty one means the download
            // failed, because getHTML clears the buffer on every caught exception, timeouts
            // included.
            if (pInputHTMLBuffer == null || pInputHTMLBuffer.length() == 0 ||
                (conf.shouldCheckReplace() && pInputHTMLBuffer.toString().toLowerCase().lastIndexOf("location.replace") != -1))
            {
                Execution.context().log().event(
                        0,
                        "DEBUG_MESSAGE",
                        "Unable to obtain URL: " + url);
                throw new HTMLPageReadException(new URL(url));
            }

            StringBuffer pFinalOutputBuffer = new StringBuffer();
            // A RequestContext is built here because none was supplied; both URL arguments are the
            // page URL after any redirect.
            processHighlighting(new RequestContext(new Request(
                    "ProcessAnswer")),
                    pInputHTMLBuffer, pFinalOutputBuffer, aMatchState, styles,
                    pInfo.baseURL, pInfo.baseURL, new ArrayList(), conf,
                    downloadEncoding, pInfo, false);

            // When no charset mismatch was reported, the output of this pass is the result;
            // otherwise it is discarded, because processHighlighting returned part way through.
            if (!pInfo.shouldRedownload)
            {
                return pFinalOutputBuffer.toString();
            }
            downloadEncoding = pInfo.newCharset;
            pInfo.shouldRedownload = false;
            pInfo.handledEncoding = true;
        }
        while (true);
    }


    /**
     * Highlights a page with an empty sentence list, so no MatchState exists and the page only
     * passes through the tag rewriting. The one highlight possible is the default question pass,
     * when the configuration enables it. The download starts in ISO-8859-1 and may switch to the
     * page's META charset.
     */
    public synchronized String highlight(RequestContext rc, String trackedURL,
                                         Properties userAgentHeaders, HTMLHighlightConfig conf, Set newCookies)
            throws HTMLPageReadException, Exception
    {
        MatchState[] aMatchState = new MatchState[0];
        URL originalURL = new URL(trackedURL.replaceAll("\\s", "%20"));
        ArrayList aStyles = new ArrayList();
        ArrayList aSentences = new ArrayList();

        try
        {
            return performHighlighting(rc, aMatchState, "ISO-8859-1",
                                       originalURL, userAgentHeaders, conf, aSentences, aStyles,
                                       newCookies);
        }
        catch (HTMLUnsupportedEncodingException ueex)
        {
            // Caught first so it passes through without the logging below; performHighlighting has
            // already logged its encoding.
            throw ueex;
        }
        catch (Exception ex)
        {
            // Any other failure is logged with the URL and each sentence, then rethrown unchanged;
            // the sentence list is always empty in this overload, so only the URL is logged.
            Execution.context().log().event(0, "DEBUG_MESSAGE", "Error encountered during highlighting");
            Execution.context().log().event(0, "DEBUG_MESSAGE", ex);
            Execution.context().log().event(0, "DEBUG_MESSAGE", "URL to highlight: [" + originalURL.toExternalForm() + "]");

            for (int i = 0; i < aSentences.size(); i++)
            {
                String sentence = (String)aSentences.get(i);
                Execution.context().log().event(0, "DEBUG_MESSAGE", "Sentence to highlight: [" + sentence + "]");
            }

            throw ex;
        }
    }

    /**
     * Builds one sentence from highlightInfo and highlights it in the page at trackedURL;
     * highlightInfo's first entry is a document id, followed by begin/end token offset pairs. If
     * getSentenceInfo finds no document structure or no tokens, the sentence list stays empty and
     * the page comes back without sentence highlights.
     */
    public synchronized String highlight(RequestContext rc,
                                         TIntArrayList highlightInfo, String trackedURL,
                                         Properties userAgentHeaders, HTMLHighlightConfig conf, Set newCookies)
            throws HTMLPageReadException, Exception
    {
        ArrayList aStyles = new ArrayList(); // array used to hold styles
        ArrayList aSentences = new ArrayList();
        ArrayList aAddAnchors = new ArrayList(); // array used to hold a
        // boolean representing whether or
        // not to add an anchor

        getSentenceInfo(highlightInfo, aSentences, aStyles, aAddAnchors, conf);
        // aSentences, aStyles and aAddAnchors are parallel lists: entry i of each describes
        // MatchState i, and matching is case-sensitive.
        MatchState[] aMatchState = new MatchState[aSentences.size()];
        for (int i = 0; i < aSentences.size(); i++)
        {
            aMatchState[i] = new MatchState((String)aSentences.get(i), (String)aStyles.get(i),
                                            ((Boolean)aAddAnchors.get(i)).booleanValue(), conf, false);
        }

        // Whitespace becomes %20; unlike the single-result overload, the query is not decoded
        // here.
        URL originalURL = new URL(trackedURL.replaceAll("\\s", "%20"));

        try
        {
            return performHighlighting(rc, aMatchState, "ISO-8859-1",
                                       originalURL, userAgentHeaders, conf, aSentences, aStyles,
                                       newCookies);
        }
        catch (HTMLUnsupportedEncodingException ueex)
        {
            throw ueex;
        }
        catch (Exception ex)
        {
            Execution.context().log().event(0, "DEBUG_MESSAGE", "Error encountered during highlighting");
            Execution.context().log().event(0, "DEBUG_MESSAGE", ex);
            Execution.context().log().event(0, "DEBUG_MESSAGE", "URL to highlight: [" + originalURL.toExternalForm() + "]");

            for (int i = 0; i < aSentences.size(); i++)
            {
                String sentence = (String)aSentences.get(i);
                Execution.context().log().event(0, "DEBUG_MESSAGE", "Sentence to highlight: [" + sentence + "]");
            }

            throw ex;
        }
    }


    // Highlights the sentences of several results in one page
    public synchronized String highlight(RequestContext rc,
                                         List scoringResults, List results, Properties userAgentHeaders,
                                         HTMLHighlightConfig conf, Set newCookies, URL originalURL, String encoding)
            throws HTMLPageReadException, Exception
    {

        // Collects the sentences of every result into one list and highlights them together in a
        // single page. scoringResults and results are read by the same index up to results.size(),
        // so scoringResults must hold at least that many entries. A non-null originalURL argument
        // is kept; otherwise the first result's URL is used. The encoding argument is used only
        // when results is empty, since otherwise the last result's character encoding replaces it.
        ArrayList aStyles = new ArrayList(); // array used to hold styles
        ArrayList aSentences = new ArrayList();
        ArrayList aAddAnchors = new ArrayList(); // array used to hold a
        // boolean representing whether or
        // not to add an anchor
        UnstructuredResult ur = null;
        ScoringResult scoringResult;

        for (int i = 0; i < results.size(); i++)
        {
            scoringResult = (ScoringResult)scoringResults.get(i);
            ur = (UnstructuredResult)results.get(i);
            if (originalURL == null)
            {

                // Set only by the first result when no URL was passed, because later iterations
                // see a non-null value.
                originalURL = new URL(ur.getURL().replaceAll("\\s", "%20"));
            }
            // Each call appends to the shared lists, so sentences keep result order; the
            // uniqueness check inside getSentenceInfo is local to one call, so two results can
            // contribute the same sentence.
            getSentenceInfo(scoringResult, aSentences, aStyles, aAddAnchors,
                            conf);
        }

        MatchState[] aMatchState = new MatchState[aSentences.size()];
        for (int i = 0; i < aSentences.size(); i++)
        {
            aMatchState[i] = new MatchState((String)aSentences.get(i), (String)aStyles.get(i),
                                            ((Boolean)aAddAnchors.get(i)).booleanValue(), conf, false);
        }

        if (ur != null)
        {
            encoding = ur.getCharacterEncoding().getName();
        }



        try
        {
            return performHighlighting(rc, aMatchState, encoding, originalURL,
                                       userAgentHeaders, conf, aSentences, aStyles, newCookies);
        }
        catch (HTMLUnsupportedEncodingException ueex)
        {
            throw ueex;
        }
        catch (Exception ex)
        {
            Execution.context().log().event(0, "DEBUG_MESSAGE",
                                            "Error encountered during highlighting");
            Execution.context().log().event(0, "DEBUG_MESSAGE", ex);
            Execution.context().log().event(
                    0,
                    "DEBUG_MESSAGE","URL to highlight: ["
                                    + originalURL.toExternalForm() + "]");

            for (int i = 0; i < aSentences.size(); i++)
            {
                String sentence = (String)aSentences.get(i);
                Execution
                        .context()
                        .log()
                        .event(
                                0,
                                "DEBUG_MESSAGE",
                                "Sentence to highlight: ["
                                + sentence + "]");
            }

            throw ex;
        }
    }

    /**
     * Highlights the sentences of a single unstructured result in the page
     * found at the result's URL.
     */
    public synchronized String highlight(RequestContext rc,
                                         ScoringResult scoringResult, UnstructuredResult ur, Properties userAgentHeaders,
                                         HTMLHighlightConfig conf, Set newCookies)
            throws HTMLPageReadException, Exception
    {
        // Highlights the sentences of one scoring result in the page at the result's URL,
        // downloading first in the result's own character encoding.
        ArrayList aStyles = new ArrayList(); // array used to hold styles
        ArrayList aSentences = new ArrayList(); // array used to hold sentences
        ArrayList aAddAnchors = new ArrayList();
        URL originalURL = null;
        getSentenceInfo(scoringResult, aSentences, aStyles, aAddAnchors, conf);

        MatchState[] aMatchState = new MatchState[aSentences.size()];
        for (int i = 0; i < aSentences.size(); i++)
        {
            aMatchState[i] = new MatchState((String)aSentences.get(i), (String)aStyles.get(i),
                                            ((Boolean)aAddAnchors.get(i)).booleanValue(), conf, false);
        }


            // The whitespace-patched URL has its query decoded by URLUtil.decodeURLQuery; getHTML
            // encodes the query values again with URLUtil.encodeURLParaValues before it sends the
            // request.
            originalURL = new URL(URLUtil.decodeURLQuery(ur.getURL().replaceAll("\\s", "%20")));


        try
        {
            return performHighlighting(rc, aMatchState, ur
                    .getCharacterEncoding().getName(), originalURL,
                                       userAgentHeaders, conf, aSentences, aStyles, newCookies);
        }
        catch (HTMLUnsupportedEncodingException ueex)
        {
            throw ueex;
        }
        catch (Exception ex)
        {
            Execution.context().log().event(0, "DEBUG_MESSAGE", "Error encountered during highlighting");
            Execution.context().log().event(0, "DEBUG_MESSAGE", ex);
            Execution.context().log().event(0, "DEBUG_MESSAGE", "URL to highlight: [" + originalURL.toExternalForm() + "]");

            for (int i = 0; i < aSentences.size(); i++)
            {
                String sentence = (String)aSentences.get(i);
                Execution.context().log().event(0, "DEBUG_MESSAGE", "Sentence to highlight: [" + sentence + "]");
            }

            throw ex;
        }
    }

    /**
     * Fetches and highlights the page, and repeats the pair once when processHighlighting reports
     * a META charset that differs from the download charset. Returns null when the response is not
     * text/html. Throws HTMLPageReadException when the page is empty or, if configured, contains
     * location.replace. Otherwise returns the highlighted HTML of the last pass.
     */
    private String performHighlighting(RequestContext rc, MatchState[] aMatchState,
                                       String charsetEncoding, URL originalURL, Properties userAgentHeaders,
                                       HTMLHighlightConfig conf, ArrayList aSentences, ArrayList aStyles,
                                       Set newCookies) throws HTMLPageReadException, Exception
    {

        URL baseURL = null;
        HTMLInfo pInfo = null;
        boolean shouldRedownload = false;
        Properties connectionProperties = null;

        StringBuffer pInputHTMLBuffer = new StringBuffer();
        long lFetchStartTime = 0, lFetchEndTime = 0;
        StringBuffer pFinalOutputBuffer;

        try
        {
            long lProcessingStartTime = System.currentTimeMillis();

            // Collects the index of each sentence that has committed, and is shared by every pass
            // of the loop below.
            ArrayList aCanRemove = new ArrayList();

            // Code for overriding user-agent goes here:
            connectionProperties = new Properties();
            // A copy of the caller's headers is forwarded with these four connection-level entries
            // dropped; Properties keys are case-sensitive, so only these exact lowercase names are
            // removed.
            if (userAgentHeaders != null)
            {
                connectionProperties.putAll(userAgentHeaders);

                connectionProperties.remove("host");
                connectionProperties.remove("accept-encoding");
                connectionProperties.remove("connection");
                connectionProperties.remove("keep-alive");
            }

            pInfo = new HTMLInfo();
            pInfo.baseURL = originalURL;
            CharacterEncoding downloadEncoding =
                    CharacterEncoding.decode(charsetEncoding);

            do
            {
                // reset new charset for this iteration of HTML download
                if (pInfo.shouldRedownload)
                {
                    Execution
                            .context()
                            .log()
                            .event(
                                    0,
                                    "DEBUG_MESSAGE",
                                    "Document character set doesn't match html-meta-charset, recovering from error.");
                    Execution.context().log().event(0, "DEBUG_MESSAGE",
                                                    "Document character=" + charsetEncoding +
                                                    " html-meta-charset=" + pInfo.newCharset.getName());
                    pInfo.shouldRedownload = false;
                    pInfo.handledEncoding = true;
                    downloadEncoding = pInfo.newCharset;
                }

                //Get the HTML.
                lFetchStartTime = System.currentTimeMillis();
                // getHTML replaces pInfo.baseURL with the URL reached after redirects handled by
                // hand, so baseURL is read from pInfo afterwards and used for the page's base
                // element.
                getHTML(rc, pInfo, downloadEncoding.getName(),
                        new StringBuffer(), connectionProperties, newCookies,
                        conf);
                pInputHTMLBuffer = pInfo.htmlBuffer;

                // Non-HTML content: the caller gets null rather than an exception.
                if (pInputHTMLBuffer == null)
                {
                    return null;
                }

                baseURL = pInfo.baseURL;
                lFetchEndTime = System.currentTimeMillis();
                Execution
                        .context()
                        .log()
                        .event(
                                3,
                                "DEBUG_MESSAGE","Fetch time for "
                                                + originalURL.toExternalForm()
                                                + ": "
                                                + (lFetchEndTime - lFetchStartTime)
                                                + "ms");
                // Reached with an empty buffer after any download failure, because getHTML logs
                // its errors and clears the buffer instead of throwing; this check turns that into
                // HTMLPageReadException.
                if ((pInputHTMLBuffer == null)
                    || (pInputHTMLBuffer.length() == 0)
                    || (conf.shouldCheckReplace() && pInputHTMLBuffer
                        .toString().toLowerCase()
                        .lastIndexOf("location.replace") != -1))
                {
                    Execution.context().log().event(
                            0,
                            "DEBUG_MESSAGE",
                            "Unable to obtain URL: "
                                    + originalURL);
                    throw new HTMLPageReadException(originalURL);
                }

                // A fresh output buffer for each pass, because a pass that stops for a re-download
                // leaves a partial result behind.
                pFinalOutputBuffer = new StringBuffer();
                processHighlighting(rc, pInputHTMLBuffer, pFinalOutputBuffer,
                        aMatchState,  aStyles, originalURL,
                        baseURL, aCanRemove, conf, downloadEncoding, pInfo, false);
                shouldRedownload = pInfo.shouldRedownload;
            } while (shouldRedownload);

            long lProcessingEndTime = System.currentTimeMillis();
            // The highlighting time is the overall time minus the last fetch only; after a
            // re-download, the first fetch counts as highlighting time.
            Execution
                    .context()
                    .log()
                    .event(
                            3,
                            "DEBUG_MESSAGE","Highlighting time for "
                                            + originalURL.toExternalForm()
                                            + ": "
                                            + ((lProcessingEndTime - lProcessingStartTime) - (lFetchEndTime - lFetchStartTime))
                                            + "ms");
            Execution
                    .context()
                    .log()
                    .event(
                            3,
                            "DEBUG_MESSAGE","Overall time for "
                                            + originalURL.toExternalForm()
                                            + ": "
                                            + (lProcessingEndTime - lProcessingStartTime)
                                            + "ms");
        }
        catch (HTMLUnsupportedEncodingException ueex)
        {
            Execution.context().log().event(0,
                                            "Encoding for this page is not able to support highlighting: " + ueex.getEncoding());
            throw ueex;
        }
        catch (Exception ex)
        {
            Execution.context().log().event(0, "HIGHLIGHT_ERROR", ex);
            throw ex;
        }
        // Definitely assigned, because the do-while body runs at least once.
        return pFinalOutputBuffer.toString();
    }

    /**
     * Splits each sentence into tokens on TOKEN_DELIMITER_STRING, gives every token the style of
     * its sentence, and writes the result back into the same two list objects. Both lists are
     * consumed from the front, so they must be the same length. With bKeepDelims each delimiter
     * character also becomes a token; with bUniqueList a token seen earlier in any sentence is
     * dropped. Example: ["a b a"] with style S gives ["a", "b", "a"], or ["a", "b"] with
     * bUniqueList true.
     */
    private void tokenizeSentence(ArrayList aSentences, ArrayList aStyles,
                                  boolean bUniqueList, boolean bKeepDelims)
    {
        String sSentence, sStyle, sToken;
        StringTokenizer tokenizer;
        ArrayList aNewSentences = new ArrayList();
        ArrayList aNewStyles = new ArrayList();
        HashSet hTokens = new HashSet();

        while (aSentences.size() > 0)
        {
            sSentence = (String)aSentences.remove(0);
            sStyle = (String)aStyles.remove(0);

            tokenizer = new StringTokenizer(sSentence, TOKEN_DELIMITER_STRING,
                                            bKeepDelims);
            while (tokenizer.hasMoreTokens())
            {
                sToken = tokenizer.nextToken();

                if (bUniqueList && hTokens.contains(sToken))
                {
                    // skip
                }
                else
                {
                    hTokens.add(sToken);
                    aNewSentences.add(sToken);
                    aNewStyles.add(sStyle);
                }
            }
        }

        aSentences.clear();
        aStyles.clear();
        aSentences.addAll(aNewSentences);
        aStyles.addAll(aNewStyles);
    }

    /**
     * Scans the input one character at a time and writes the rewritten page into
     * pFinalOutputBuffer. Text between tags collects in pInputBuffer and goes to processText
     * together with its start offset in the input, which MatchStates use to order overlapping
     * matches. Each complete tag, comment, or script and style body goes to processInternalTags.
     * On a META charset that differs from the download charset and has not been handled yet, the
     * method sets pInfo.shouldRedownload and returns at once, leaving the output incomplete.
     */
    public synchronized void processHighlighting(RequestContext rc,
                                                 StringBuffer pInputHTML, StringBuffer pFinalOutputBuffer,
                                                 MatchState[] aMatchState,
                                                 ArrayList aStyles, URL originalURL, URL baseURL,
                                                 ArrayList aCanRemove, HTMLHighlightConfig conf,
                                                 CharacterEncoding downloadCharacterEncoding, HTMLInfo pInfo, boolean isSecondPass)
            throws Exception
    {
        char currChar;
        MatchState pTemp;
        boolean bClosedAnchorTag = false;
        int i;
        StringBuffer pInputBuffer = new StringBuffer();
        ParsingState pState = new ParsingState(conf);
        bClosedAnchorTag = false;

        // The CCASRKey request parameter, when present, is added as srKey to both URLs before they
        // are used for the base element and the search-within form; rc must therefore be non-null.
        originalURL = new URL(AddSRKeyToURL(rc.getParam("CCASRKey"), originalURL.toExternalForm()));

        baseURL = new URL(AddSRKeyToURL(rc.getParam("CCASRKey"), baseURL.toExternalForm()));

        // The mode starts from the configuration in ParsingState; the request can only switch it
        // on.
        if (rc.isSearchWithin())
        {
        	pState.setSearchWithin(true);
        }
        
        for (i = 0; i < pInputHTML.length(); i++)
        {
            currChar = pInputHTML.charAt(i);
            switch (currChar)
            {
                case '<':
                    // A comment start flushes any pending text, then buffers the '<' and marks the
                    // comment; the break skips the append below.
                    if (isCommentBegin(pInputHTML, i))
                    {
                        if (pInputBuffer.length() > 0)
                        {
                            processText(pState, pInputBuffer, aMatchState,
                                        aCanRemove, pFinalOutputBuffer, i - pInputBuffer.length());
	                        pInputBuffer.delete(0, pInputBuffer.length());
                        }
                        pInputBuffer.append(currChar);
                        pState.bInComment = true;
                        break;
                    }
                    // Check if open anchor tag, if so write out text
                    else if (isAnchorTagOpen(pInputHTML, i))
                    {
                        if (pInputBuffer.length() > 0)
                        {
                            processText(pState, pInputBuffer, aMatchState,
                                        aCanRemove, pFinalOutputBuffer, i - pInputBuffer.length());
                            pInputBuffer.delete(0, pInputBuffer.length());
                        }
                        pState.setAnchorTag(i);
                    }
                    else if (isMetaTagOpen(pInputHTML, i))
                    {
                        pState.setMetaTag();
                        pState.resetAnchorTag();
                    }
                    else
                    {
                        pState.resetMetaTag();
                    }

                    // Inside a comment, a '<' is ordinary comment text.
                    if (pState.bInComment)
                    {
                        pInputBuffer.append(currChar);
                        break;
                    }
                    else if (pState.bInTag)
                    {
                        pState.pushTag();
                    }
                    else if (pState.bInScript)
                    {
                        processInternalTags(pState, pInputBuffer, aMatchState,
                                            pFinalOutputBuffer, originalURL, baseURL);
                        pInputBuffer.delete(0, pInputBuffer.length());
                    }
                    else if (pState.bInStyle)
                    {
                        processInternalTags(pState, pInputBuffer, aMatchState,
                                            pFinalOutputBuffer, originalURL, baseURL);
                        pInputBuffer.delete(0, pInputBuffer.length());
                    }
                    else if (!pState.bInScript)
                    {
                        pState.bInTag = true;
                        if (pInputBuffer.length() > 0)
                        {
                            processText(pState, pInputBuffer, aMatchState,
                                        aCanRemove, pFinalOutputBuffer, i - pInputBuffer.length());
                            pInputBuffer.delete(0, pInputBuffer.length());
                        }
                    }
                    pInputBuffer.append(currChar);
                    break;
                case '>':
                    // Within a comment, only a '>' preceded by -- ends it, so <!-- a > b --> stays
                    // one comment. The finished comment is handled while bInComment is still true,
                    // which routes it through the stored-text branch of processInternalTags.
                    if (pState.bInComment)
                    {
                        if (isCommentEnd(pInputHTML, i))
                        {
                            pInputBuffer.append(currChar);
                            processInternalTags(pState, pInputBuffer, aMatchState,
                                                pFinalOutputBuffer, originalURL, baseURL);
                            pState.bInComment = false;
                            pInputBuffer.delete(0, pInputBuffer.length());
                        }
                        else
                        {
                            pInputBuffer.append(currChar);
                        }

                    }
                    else
                    {
                        // Checked only while a link is open: a '>' after '/' or after /a closes
                        // it, as in </a>, and the flag asks for a deferred anchor to be written
                        // after this '>'.
                        if (pState.isAnchorTag() && isAnchorTagClose(pInputHTML, i))
                        {
                            //closing anchor tag: a pending highlight anchor is written after it
                            bClosedAnchorTag = true;
                            pState.resetAnchorTag();
                        }
                        else if (pState.isMetaTag())
                        {
                            String htmlCharsetName = processContentMetaTag(pInputBuffer);
                            if (htmlCharsetName != null)
                            {
                                CharacterEncoding htmlEncoding =
                                        CharacterEncoding.decode(htmlCharsetName);
                                // A known charset that differs from the download charset triggers
                                // the retry only once, because the retry pass sets
                                // handledEncoding.
                                if (htmlEncoding != null && !htmlEncoding.equals(downloadCharacterEncoding)
                                    && !pInfo.handledEncoding)
                                {
                                    //meta charset differs from the document charset, download again
                                    pInfo.shouldRedownload = true;
                                    pInfo.newCharset = htmlEncoding;
                                    downloadCharacterEncoding = htmlEncoding;
                                    return;
                                }
                            }
                            pState.resetMetaTag();
                        }
                        // The '>' is appended before any deferred anchor so that the anchor lands
                        // after the closing tag of the link.
                        pInputBuffer.append(currChar);

                        // commit set committedWithoutAnchor when it highlighted text inside a
                        // link; the anchor it skipped is written now, numbered from highlightCount
                        // in search-within mode.
                        if (bClosedAnchorTag)
                        {
                            bClosedAnchorTag = false;
                            if (pState.committedWithoutAnchor())
                            {
                            	if (pState.isSearchWithin())
                            	{
                                	pState.highlightCount++;
                                    pInputBuffer.append("<a name=\"__highlight_"+pState.highlightCount+"\"></a>");
                            	}
                            	else
                            	{
                                    pInputBuffer.append("<a name=\"__highlight\"></a>");
                            	}
                                pState.resetCommittedWithoutAnchor();
                            }
                        }

                        // Example: in <a title="x<y>z"> the '<' before y raises the depth and the
                        // '>' after y lowers it again, so only the final '>' ends the tag.
                        if (pState.hasNestedTags())
                        {
                            pState.popTag();
                        }
                        else
                        {
                            // The outermost '>' completes the tag; processInternalTags writes or
                            // stores it, and then the buffer restarts.
                            processInternalTags(pState, pInputBuffer, aMatchState,
                                                pFinalOutputBuffer, originalURL, baseURL);
                            pInputBuffer.delete(0, pInputBuffer.length());
                            pState.bInTag = false;
                        }
                    }
                    break;
                default:
                    pInputBuffer.append(currChar);
                    break;
            }
        }
        // the text after the last tag (all of a text document)
        if (pInputBuffer.length() > 0 && !pState.bInTag && !pState.bInComment)
        {
            processText(pState, pInputBuffer, aMatchState, aCanRemove, pFinalOutputBuffer, i - pInputBuffer.length());
        }

        //support for default question highlighting
        if (!pState.hasCommitted() && conf.defaultQuestionHighlight()
            && !isSecondPass)
        {
            String text = rc.getOriginalQuestion();
            if (text != null && text.length() > 0)
            {
                aMatchState = new MatchState[1];
                //Highlight the entire question string.
                //This query string is NOT tokenized.
                aMatchState[0] = new MatchState(text,
                                                conf.getSentenceStyle(), true, conf, true);
                pFinalOutputBuffer.delete(0, pFinalOutputBuffer.length());
                processHighlighting(rc, pInputHTML, pFinalOutputBuffer, aMatchState,
                                    aStyles, originalURL, baseURL, aCanRemove, conf,
                                    downloadCharacterEncoding, pInfo, true);
            }
        }

        //final rollback on match states
        for (i = 0, pTemp = null; i < aMatchState.length; i++)
        {
            // Text still held by a MatchState whose match never completed would otherwise be lost.
            // rollback writes it back unhighlighted, and overlapping states split their shared
            // text so that it is written once, in document order.
            pTemp = aMatchState[i];
            pTemp.rollback(pFinalOutputBuffer, aMatchState);
        }
        
        // The search-within form receives the page URL with its query values encoded, and the name
        // of the charset used for the download.
        if (pState.isSearchWithin())
        {
        	//replace all html tokens for searchwithin
        	replaceSearchWithinTokens(rc, pFinalOutputBuffer, pState,
        			URLUtil.encodeURLParaValues(originalURL.toString()), downloadCharacterEncoding.getName());
        }
    }

    
    /**
     * Fills the template read at the BODY start tag, then puts it in place of the marker in the
     * output. Each marker is replaced at its first occurrence (NUM_ANSWERS at its first two), in
     * the order shown. The encoding and URL values go in as given, while the question and the
     * parameter names and values are XML-escaped. If no BODY start tag was seen, neither the
     * template text nor the marker exists, and nothing changes.
     */
    private void replaceSearchWithinTokens(RequestContext rc, 
    		StringBuffer html, ParsingState pState, String originalURL,
    		String encoding)
    {
    	int index = -1;
    	int length = -1;

    	StringBuffer htmlTemplate = new StringBuffer(pState.searchWithinHTML);
    	StringBuffer valueBuffer = new StringBuffer();
    	
    	//Add num answers
    	valueBuffer.append("" +pState.highlightCount);
        index = htmlTemplate.indexOf(SEARCH_WITHIN_NUMANSWERS_MARKER);
        if (index > -1)
        {
        	length = SEARCH_WITHIN_NUMANSWERS_MARKER.length();
            htmlTemplate.replace(index, (index + length),
            		valueBuffer.toString());
        }

    	//Add num answers a second time
        index = htmlTemplate.indexOf(SEARCH_WITHIN_NUMANSWERS_MARKER);
        if (index > -1)
        {
        	length = SEARCH_WITHIN_NUMANSWERS_MARKER.length();
            htmlTemplate.replace(index, (index + length),
            		valueBuffer.toString());
        }
        
        // The transaction id and the action code are turned into text by string concatenation.
        valueBuffer.delete(0, valueBuffer.length());
        valueBuffer.append("" +rc.getPriorTransactionId());
        index = htmlTemplate.indexOf(SEARCH_WITHIN_PRIOR_TRANSACTION_MARKER);
        if (index > -1)
        {
        	length = SEARCH_WITHIN_PRIOR_TRANSACTION_MARKER.length();
            htmlTemplate.replace(index, (index + length),
            		valueBuffer.toString());
        }
        valueBuffer.delete(0, valueBuffer.length());
        valueBuffer.append("" +rc.getActionCode());
        index = htmlTemplate.indexOf(SEARCH_WITHIN_ACTION_CODE_MARKER);
        if (index > -1)
        {
        	length = SEARCH_WITHIN_ACTION_CODE_MARKER.length();
            htmlTemplate.replace(index, (index + length),
            		valueBuffer.toString());
        }

        index = htmlTemplate.indexOf(SEARCH_WITHIN_ENCODING_MARKER);
        if (index > -1)
        {
        	length = SEARCH_WITHIN_ENCODING_MARKER.length();
        	htmlTemplate.replace(index, (index + length), encoding);
        }

        index = htmlTemplate.indexOf(SEARCH_WITHIN_URL_MARKER);
        if (index > -1)
        {
        	length = SEARCH_WITHIN_URL_MARKER.length();
        	htmlTemplate.replace(index, (index + length), originalURL);
        }
        
        valueBuffer.delete(0, valueBuffer.length());
        valueBuffer.append(rc.getSearchWithinDocument());
        index = htmlTemplate.indexOf(SEARCH_WITHIN_DOCID_MARKER);
        if (index > -1)
        {
        	length = SEARCH_WITHIN_DOCID_MARKER.length();
            htmlTemplate.replace(index, (index + length),
            		valueBuffer.toString());
        }

        valueBuffer.delete(0, valueBuffer.length());
        valueBuffer.append(rc.getBaseURL());
        index = htmlTemplate.indexOf(SEARCH_WITHIN_ACTION_URL_MARKER);
        if (index > -1)
        {
        	length = SEARCH_WITHIN_ACTION_URL_MARKER.length();
            htmlTemplate.replace(index, (index + length),
            		valueBuffer.toString());
        }
        valueBuffer.delete(0, valueBuffer.length());
        
        // The question comes from the history entry for the answer transaction id, not from
        // rc.getOriginalQuestion, which the default question pass uses.
        QuestionHistory qh = rc.getQuestionHistory();
        QuestionEntry qe = qh.getEntry(rc.getAnswerTransactionId());
        valueBuffer.append(XMLUtil.escapeXML(qe.getQuestion()));
        index = htmlTemplate.indexOf(SEARCH_WITHIN_ORIGINAL_QUESTION_MARKER);
        if (index > -1)
        {
        	length = SEARCH_WITHIN_ORIGINAL_QUESTION_MARKER.length();
            htmlTemplate.replace(index, (index + length),
            		valueBuffer.toString());
        }

        valueBuffer.delete(0, valueBuffer.length());
        // One hidden input per remaining parameter, in the order Properties.propertyNames yields
        // them, which follows hashing rather than the order of the request.
        Properties params = rc.getUserAgentRequestParameters();
        Enumeration enumVar = params.propertyNames();
        while (enumVar.hasMoreElements())
        {
            String name = (String) enumVar.nextElement();
            if (! requestParamExceptionList.contains(name))
            {
            	valueBuffer.append(
            			            	"            <input value=\"" +
            			            	XMLUtil.escapeXML(params.getProperty(name)) + 
            			            	"\" name=\"" +
            			            	XMLUtil.escapeXML(name) + 
            			            	"\" type=\"hidden\" />\n"); 
            }
        }

        index = htmlTemplate.indexOf(SEARCH_WITHIN_REQUEST_PARAMETERS_MARKER);
        if (index > -1)
        {
        	length = SEARCH_WITHIN_REQUEST_PARAMETERS_MARKER.length();
            htmlTemplate.replace(index, (index + length),
            		valueBuffer.toString());
        }

        // The marker was appended after the page's BODY start tag by processInternalTags; only its
        // first occurrence is replaced.
        index = html.indexOf(SEARCH_WITHIN_DHTML_MARKER);
        if (index > -1)
        {
        	length = SEARCH_WITHIN_DHTML_MARKER.length();
            html.replace(index, (index + length), htmlTemplate.toString());
        }
    }
    
    /*
     * Returns the charset named in a META tag, or null when none is found.
     */
    private String processContentMetaTag(StringBuffer pInputBuffer)
    {
        // Finds the first case-sensitive charset and the first '=' after it, skips whitespace, and
        // returns the characters up to the next whitespace, quote or end of buffer. Example: for
        // <meta http-equiv="Content-Type" content="text/html; charset=UTF-8" it returns UTF-8. For
        // charset="utf-8" the character after '=' is a quote, so the result is an empty string.
        // Any exception, such as '=' being the last character, yields null, and so does an
        // upper-case CHARSET.
        try
        {
            int charsetIndex = pInputBuffer.indexOf("charset");
            if (charsetIndex <= -1)
                return null;

            int tempIndex = pInputBuffer.indexOf("=", charsetIndex);
            if (tempIndex <= -1)
                return null;

            int i;
            for (i = tempIndex + 1; Character.isWhitespace(pInputBuffer.charAt(i));
                 i++)

            {
                ;
            }

            int beginCharsetIndex = i;
            int endCharsetIndex = i;
            while (i < pInputBuffer.length() &&
                   !Character.isWhitespace(pInputBuffer.charAt(i)) &&
                   (pInputBuffer.charAt(i) != '"' &&
                    pInputBuffer.charAt(i) != '\''))
                    {
                i++;
                endCharsetIndex = i;
            }

            return pInputBuffer.substring(beginCharsetIndex, endCharsetIndex);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Offers one run of text to each MatchState in turn. COMMITTED means a sentence finished
     * inside the run: commit has written everything up to the match end and removed it, so the
     * rest is offered again from the first state. STORED means the run ends inside a possible
     * match that the state kept. Text that no state kept is appended as is. Example: with sentence
     * bar, the run foo bar baz writes foo, an anchor and a span around bar, then offers " baz"
     * anew, and it is written plainly.
     */
    private void processText(ParsingState pState, StringBuffer pInputBuffer,
                             MatchState[] aMatchState, ArrayList aCanRemove,
                             StringBuffer pFinalOutputBuffer, int contentOffset)
    {
        MatchState pSentenceInfo;
        int nOriginalLength, nReturnCode;
        boolean bUsed;

        if (pInputBuffer.length() == 0)
        {
            return;
        }

        nOriginalLength = pInputBuffer.length();
        bUsed = false;
        for (int i = 0; i < aMatchState.length && nOriginalLength > 0; i++)
        {
            pSentenceInfo = aMatchState[i];

            nReturnCode = pSentenceInfo.use(pState, pInputBuffer,
                                            pFinalOutputBuffer, aMatchState, aCanRemove, contentOffset);
            if (nReturnCode == HTMLHighlighter.COMMITTED_TEXT)
            {
                // A commit that left the buffer length unchanged removed nothing, so the loop
                // stops here.
                if (pInputBuffer.length() == nOriginalLength)
                {
                    //if no change in input buffer, return.
                    bUsed = true;
                    break;
                }
                //if committing, start over.
                nOriginalLength = pInputBuffer.length();
                bUsed = false;
                i = -1;
                // The staged text of every state moves into its permanent buffers before the rest
                // of the run is rescanned.
                saveTempData(aMatchState);
            }
            else
            if (nReturnCode == HTMLHighlighter.STORED_TEXT)
            {
                if (pInputBuffer.length() != nOriginalLength)
                {
                    //Stored text must be removed from pInputBuffer, if the size
                    // is different.
                    bUsed = false;
                    i = -1; //start over checking for text to highlight
                    saveTempData(aMatchState);
                }
                else
                {
                    // Held by this state: the text is not written now and reaches the output later
                    // through commit or rollback; later states still get the same run.
                    bUsed = true;
                }
            }
        }

        //attempt to save whatever is in match state.
        //Otherwise, we can't give any back to the client for missing
        saveTempData(aMatchState);

        if (bUsed == false)
        {
            pFinalOutputBuffer.append(pInputBuffer.toString());
        }
    }

    /**
     * In search-within mode only, rewrites the first '>' of the BODY start tag to add an onload
     * handler and an inline style; e.g. <body class=x> becomes <body class=x
     * onload="setPageHeight();" style="margin:0px; overflow:hidden">.
     */
    private void modifyBodyBegin(ParsingState pState, StringBuffer pInputBuffer)
    {
    	if (pState.isSearchWithin())
    	{
        	//Hook the page height script and style into the BODY begin tag
            int index = pInputBuffer.indexOf(">");
            if (index > -1)
            {
            	pInputBuffer.replace(index, (index + 1), 
            	  " onload=\"setPageHeight();\" " +
            	  "style=\"margin:0px; overflow:hidden\">");
            }
    	}
    }
    
    /**
     * In search-within mode only, puts a closing div tag in front of the BODY end tag.
     */
    private void modifyBodyEnd(ParsingState pState, StringBuffer pInputBuffer)
    {
    	if (pState.isSearchWithin())
    	{
    		pInputBuffer.insert(0, "</div>");
    	}
    }

    /**
     * Writes a base element holding the given URL straight to the output, so relative links in the
     * page resolve against it. When no HEAD start tag has been seen, it wraps the element in its
     * own HEAD pair. processInternalTags calls it right after a HEAD start tag, or at the BODY
     * start tag when no HEAD came first.
     */
    private void modifyHeader(ParsingState pState,
                              StringBuffer pFinalOutputBuffer, URL originalURL)
    			{
        if (pState.bHadHeader == false)
        {
            pFinalOutputBuffer.append("<HEAD>");
        }

        pFinalOutputBuffer.append("<base href=\"" +
                                  originalURL.toExternalForm() +
                                  "\" />");

        if (pState.bHadHeader == false)
        {
            pFinalOutputBuffer.append("</HEAD>");
        }
    }

    /**
     * Handles one complete tag, comment, or script or style body. HEAD and BODY start tags get the
     * base element and the search-within additions, and the start and end tags of STYLE, SCRIPT
     * and TITLE switch the matching ParsingState flags. Text inside script, style or a comment is
     * stored in every MatchState holding text, or written when none is. For other tags the span
     * setting decides whether the tag joins held match text or ends every partial match.
     */
    private void processInternalTags(ParsingState pState,
                                     StringBuffer pInputBuffer, MatchState[] aMatchState,
                                     StringBuffer pFinalOutputBuffer, URL originalURL, URL baseURL)
                                     
            throws Exception
    {
        MatchState pInfo;
        boolean bStored = false;
        
        // The HEAD tag and the base element are written at once and the method returns, so this
        // tag never ends a pending match.
        if (isHeadBegin(pInputBuffer))
        {
            pState.bHadHeader = true;
            pState.modifiedHeader = true;
            pFinalOutputBuffer.append(pInputBuffer.toString());
            modifyHeader(pState, pFinalOutputBuffer, baseURL);
            return;
        }
        
        if (isBodyBegin(pInputBuffer))
        {
        	modifyBodyBegin(pState, pInputBuffer);
            // Without a HEAD tag, a HEAD with the base element is written ahead of this BODY tag;
            // the BODY tag itself is written by the span logic below.
            if (!pState.modifiedHeader)
            {
            	modifyHeader(pState, pFinalOutputBuffer, baseURL);
            }
            // The template is loaded at each BODY start tag, and the marker is appended to the
            // BODY tag text so that it follows the tag in the output; a read failure is logged and
            // aborts the highlighting.
            if (pState.isSearchWithin())
            {
                StringBuffer buffer = new StringBuffer();
                URL resource = null;
                String line = null;
                try
                {
                    CustomResolver resolver = new CustomResolver(null, new String[]{"/", "/webapps/",
                                                                                    "/webapps/html/",
                                                                                    "/webapps/html/search/"});
                    resource = resolver.resolveToURL(SEARCH_WITHIN_DHTML_TEMPLATE);
                    // InputStreamReader without a charset decodes the template in the platform
                    // default charset.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(resource.openStream()));
                    while ((line = reader.readLine()) != null)
                    {
                        buffer.append(line + "\n");
                    }
                    pState.searchWithinHTML = buffer.toString();
                    pInputBuffer.append(SEARCH_WITHIN_DHTML_MARKER);
                }
                catch (Exception ex)
                {
                    Execution.context().log().event(0,"HIGHLIGHT_SEARCH_WITHIN_DYNAMIC_HTML_ERROR",ex);
                    throw ex;
                }
            }
        }
        else if (isBodyEnd(pInputBuffer))
        {
        	modifyBodyEnd(pState, pInputBuffer);
        }
        else if (isStyleBegin(pInputBuffer))
        {
            pState.bInStyle = true;
        }
        else if (isStyleEnd(pInputBuffer))
        {
            pState.bInStyle = false;
        }
        else if (isScriptBegin(pInputBuffer))
        {
            pState.bInScript = true;
        }
        else if (isScriptEnd(pInputBuffer))
        {
            pState.bInScript = false;
        }
        else if (pState.bInScript || pState.bInStyle || pState.bInComment)
        {
            bStored = false;
            for (int i = 0; i < aMatchState.length; i++)
            {
                pInfo = aMatchState[i];
                if (pInfo.size() > 0)
                {
                    bStored = true;
                    pInfo.append(pInputBuffer.toString());
                }
            }
            if (!bStored)
            { //not currently highlighting
                pFinalOutputBuffer.append(pInputBuffer.toString());
            }
            return;
        }
        else if (isTitleBegin(pInputBuffer))
        {
            pState.bInTitle = true;
        }
        else if (isTitleEnd(pInputBuffer))
        {
            pState.bInTitle = false;
        }
        else if (pState.bInScript)
        {

        }
        else
        {
            int nIndex = pInputBuffer.toString().toUpperCase().indexOf("SRC=");
            if (nIndex <= -1)
            {
                nIndex = pInputBuffer.toString().toUpperCase().indexOf("HREF=");
                if (nIndex <= -1)
                {
                    nIndex = pInputBuffer.toString().toUpperCase().indexOf("BACKGROUND=");
                }
            }
        }

        if (pState.bShouldSpanTags)
        {
            // Spanning: the tag text is appended to each state that holds text; append puts it
            // into the match buffer once a match has begun, so commit can close and reopen the
            // span around it.
            bStored = false;
            for (int i = 0; i < aMatchState.length; i++)
            {
                pInfo = aMatchState[i];
                if (pInfo.size() > 0)
                {
                    bStored = true;
                    pInfo.append(pInputBuffer.toString());
                }
            }
            if (!bStored)
            { //not currently highlighting
                pFinalOutputBuffer.append(pInputBuffer.toString());
            }
        }
        else
        {
            // No spanning: a tag breaks every match in progress, so each partial match is rolled
            // back before the tag is written.
            for (int i = 0; i < aMatchState.length; i++)
            {
                pInfo = aMatchState[i];
                if (pInfo.size() > 0)
                {
                    pInfo.rollback(pFinalOutputBuffer, aMatchState);
                }
            }
            pFinalOutputBuffer.append(pInputBuffer.toString());

        }

    }

    private void reformatExternalReference(StringBuffer pTag,
                                           URL originalURL, int nIndex) throws Exception
    {
        int nStartIndex, nEndIndex = 0;
        boolean bHadQuotes = false;

        nStartIndex = nIndex;

        if (pTag.charAt(nStartIndex) == '"' || pTag.charAt(nStartIndex) == '\'')
        {
            bHadQuotes = true;
            nStartIndex++;
            nEndIndex = nStartIndex;
            for (int i = nStartIndex; i < pTag.length(); i++)
            {
                if (pTag.charAt(i) == '"')
                {
                    nEndIndex = i;
                    break;
                }
                else if (pTag.charAt(i) == '\'')
                {
                    nEndIndex = i;
                    break;
                }
            }
        }
        else
        {
            bHadQuotes = false;
            nEndIndex = nStartIndex;
            for (int i = nStartIndex; i < pTag.length(); i++)
            {
                if (Character.isWhitespace(pTag.charAt(i)) ||
                    (pTag.charAt(i) == '>'))
                {
                    nEndIndex = i;
                    break;
                }
            }
        }

        URL newURL;
        try
        {
            newURL = new URL(originalURL, pTag.substring(nStartIndex, nEndIndex));
        }
        catch (Exception ex)
        {
            // fall back to the original URL when the reference can't be resolved
            newURL = originalURL;
        }

        if (bHadQuotes)
        {
            pTag.replace(nStartIndex, nEndIndex, newURL.toExternalForm());
        }
        else
        {
            pTag.replace(nStartIndex, nEndIndex, "\"" + newURL.toExternalForm() + "\"");
        }
    }

    /**
     * Reports the cookies the store gained during the last request. Each cookie not contained, by
     * equals, in the list copied before the request is logged, wrapped as a CookieWrapper marked
     * new, and added to the caller's set, which must be non-null whenever a cookie is new.
     */
    private void processNewCookies(HttpClientContext context, List<Cookie> oldCookies,
                                   Set newCookies)
    {
        for (Cookie cookie : context.getCookieStore().getCookies())
        {
            if (!oldCookies.contains(cookie))
            {
                Execution.context().log().event(3, "HTML_HIGHLIGHT_NEW_COOKIE", cookie.getName(),
                                                cookie.getValue(), cookie.getDomain());
                CookieWrapper c = new CookieWrapper(cookie.getName(), cookie.getValue(), cookie.getDomain());
                c.setNew();
                newCookies.add(c);
            }
        }
    }

    /**
     * Turns a Cookie header value into store entries. Pairs are split on ';' and then on '=', with
     * keys and values trimmed. Each cookie gets path /, the latest possible expiry date and no
     * secure flag; getHTML sets its domain later. Examples: "a=1; b" gives a=1 and b with an empty
     * value, and "t=x=y" gives t=x, because only the second token after splitting on '=' is read.
     */
    private void initCookies(BasicCookieStore cookieStore, String pCookies)
    {
        StringTokenizer tokenizer = new StringTokenizer(pCookies, ";", false);

        while (tokenizer.hasMoreTokens())
        {
            StringTokenizer cookieTokenizer = new StringTokenizer(tokenizer.nextToken(), "=", false);
            String sKey = cookieTokenizer.nextToken().trim();
            String sValue = "";

            if (cookieTokenizer.hasMoreTokens())
            {
                sValue = cookieTokenizer.nextToken().trim();
            }
            BasicClientCookie cookie = new BasicClientCookie(sKey, sValue);
            cookie.setPath("/");
            cookie.setExpiryDate(new Date(Long.MAX_VALUE));
            cookie.setSecure(false);
            cookieStore.addCookie(cookie);
        }
    }

    /***************************************************************************
     * Downloads the page at pInfo.baseURL without a request context.
     **************************************************************************/
    private void getHTML(HTMLInfo pInfo, String charsetName,
                         StringBuffer pCookies, Properties connectionProperties, Set newCookies,
                         HTMLHighlightConfig conf) throws Exception
    {
        // With no request context, there is no forwarded user-agent header, so the default agent
        // string is sent.
        getHTML(null, pInfo, charsetName, pCookies, connectionProperties, newCookies,
                conf);
    }

    /***************************************************************************
     * Downloads the page at pInfo.baseURL into pInfo.htmlBuffer, following
     * redirects; the buffer is set to null for non-HTML content.
     **************************************************************************/
    private void getHTML(RequestContext rc, HTMLInfo pInfo, String charsetName,
                         StringBuffer pCookies, Properties connectionProperties, Set newCookies,
                         HTMLHighlightConfig conf) throws Exception
    {
        // Downloads pInfo.baseURL into pInfo.htmlBuffer, decoding with charsetName. HTTP and HTTPS
        // go through one Apache HttpClient with a shared cookie store, the caller's headers and
        // cookies, an optional proxy and a time budget. Responses in the 3xx range that carry a
        // Location header are followed in the loop below, and each hop updates pInfo.baseURL. The
        // buffer ends up null for a response that is not text/html, empty after any caught
        // failure, and filled otherwise; errors inside the download are logged, not thrown.
        URL pHTTPUrl = null;

        InputStream pInputStream = null;

        HttpClientBuilder clientBuilder = HttpClientBuilder.create();

        // One cookie store and one context serve every redirect hop, so cookies set by one
        // response are sent with the next request.
        BasicCookieStore cookieStore = new BasicCookieStore();

        HttpClientContext context = HttpClientContext.create();

        context.setCookieStore(cookieStore);

        CredentialsProvider credsProvider =
                new BasicCredentialsProvider();

        context.setCredentialsProvider(credsProvider);

        RequestConfig.Builder requestBuilder = RequestConfig.custom();

        StringBuffer sHTML = new StringBuffer();
        // Only its length is used, to size the 10240-character read buffer.
        byte[] pBuffer = new byte[10 * 1024];
        int nRead;
        HttpGet getMethod = null;
        String userAgent;
        List httpHeaders = new ArrayList();
        // Budget in milliseconds for the whole call, covering every hop and the reading of the
        // body; zero or less means no limit.
        int nTimeout = conf.getTimeoutSetting();
        long nStartTime = System.currentTimeMillis();
        int nElapsedTime = 0;
        userAgent =
                (rc != null ? rc.getUserAgentRequestHeader("user-agent") : null);

        if (userAgent == null || userAgent.equals(""))
        {
            userAgent = "IQ-WWW";
        }
        // Set before downloading so that a failure leaves an empty buffer, keeping null for the
        // non-HTML case.
        pInfo.htmlBuffer = sHTML;

        if (connectionProperties != null)
        {
            Iterator it = connectionProperties.entrySet().iterator();
            while (it.hasNext())
            {

                Map.Entry e = (Map.Entry)it.next();
                String sKey = (String)e.getKey();
                String sValue = (String)e.getValue();

                Execution.context().log().event(3, "HTML_HIGHLIGHT_REQUEST_HEADER", sKey, sValue);
                // A Cookie header is turned into store entries so that the client manages it;
                // every other header is copied as is.
                if (sKey.equalsIgnoreCase("Cookie"))
                {
                    initCookies(cookieStore, sValue);
                }
                else
                {
                    httpHeaders.add(new BasicHeader(sKey, sValue));
                }
            }
        }
        // The caller's cookies are bound to the host of the first URL. The cast holds because only
        // initCookies has filled the store so far.
        for (Cookie cookie : cookieStore.getCookies())
        {
            ((BasicClientCookie)cookie).setDomain(pInfo.baseURL.getHost());
        }
        // This content type header is sent with every request.
        httpHeaders.add(new BasicHeader("content-type", "application/x-www-form-urlencoded"));
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;

        try
        {
            while (true)
            {
                // Each hop requests pInfo.baseURL, which a redirect handled below replaces before
                // the loop continues.
                pHTTPUrl = pInfo.baseURL;

                //remove the anchor before converting to java.net.URL
                int anchorIndex = pHTTPUrl.toString().indexOf("#");
                if (anchorIndex > -1)
                {
                    String newUrl = pHTTPUrl.toString();
                    newUrl = newUrl.substring(0, anchorIndex);
                    pHTTPUrl = new URL(newUrl);
                }
                Execution.context().log().event(2, "DEBUG_MESSAGE",
                                                "Downloading url for highlighting: " + pHTTPUrl.toString());

                if ((pHTTPUrl.getProtocol().equalsIgnoreCase("http")) || (pHTTPUrl
                        .getProtocol().equalsIgnoreCase("https")))
                {
                    // The proxy and its credentials are applied on every HTTP hop; with no proxy
                    // configured this does nothing.
                    setProxy(requestBuilder, credsProvider, conf);

                    // encode the query string values before building the request
                    String newUrl = pHTTPUrl.toString();
                    newUrl = URLUtil.encodeURLParaValues(newUrl);
                    pHTTPUrl = new URL(newUrl);
                    // A URL containing /~secure/ gets a security token appended by
                    // updateSecureFileAttachment.
                    if (pHTTPUrl.toString().contains("/~secure/"))
                    {
                    	pHTTPUrl = new URL(updateSecureFileAttachment(pHTTPUrl, userAgent));
                    }
                    getMethod = new HttpGet(pHTTPUrl.toExternalForm());
                    determineCookiePolicy(requestBuilder, conf);
                    // The strategy must be set before the client is built, which happens on the
                    // first HTTP hop below; setting it again on later hops no longer affects that
                    // client.
                    if (conf.shouldAutomaticallyFollowRedirect())
                    {
                        clientBuilder.setRedirectStrategy(new LaxRedirectStrategy());
                    }

                    populateHeaders(httpHeaders, getMethod, userAgent);

                    // Snapshot taken before the request, so processNewCookies can tell which
                    // cookies this response added.
                    List<Cookie> oldCookies = new ArrayList<Cookie>(cookieStore.getCookies());


                    // The time left in the budget becomes the connect, connection-request and
                    // socket timeouts of this hop; e.g. with 10000 ms allowed and 3000 ms spent,
                    // each is 7000 ms. When nothing is left, ConnectTimeoutException is thrown and
                    // caught below.
                    nElapsedTime = (int)(System.currentTimeMillis() - nStartTime);
                    if (nTimeout > 0)
                    {
                        if (nElapsedTime >= nTimeout)
                        {
                            throw new ConnectTimeoutException("Elapsed time for the request has been expried.");
                        }
                        else
                        {
                            requestBuilder =
                                    requestBuilder.setConnectTimeout(nTimeout - nElapsedTime);
                            requestBuilder =
                                    requestBuilder.setConnectionRequestTimeout(nTimeout - nElapsedTime);
                            requestBuilder =
                                    requestBuilder.setSocketTimeout(nTimeout - nElapsedTime);
                        }
                    }

                    // Built once and reused for every hop of this call; it is closed in the
                    // finally block.
                    if (client == null)
                    {
                        client = clientBuilder.build();
                    }

                    getMethod.setConfig(requestBuilder.build());
                    response =
                        client.execute(getMethod, context);

                    HttpEntity entity = response.getEntity();
                    // A response with no body, such as 204 or 304, has no entity.
                    String contentType = entity != null ? entity.getContentType().getValue() : null;
                    int responseCode =
                                      response.getStatusLine().getStatusCode();
                    // Checked before any redirect handling and case-sensitively; a response whose
                    // type is not text/html ends the download with a null buffer, and the finally
                    // block still closes the response and the client.
                    if (contentType == null || !contentType.startsWith("text/html"))
                    {
                        pInfo.htmlBuffer = null;
                        return;
                    }

                    // These branches only choose what gets logged. Exact codes are tested before
                    // the ranges, and 2xx codes log nothing.
                    if (responseCode == 301 || responseCode == 302)
                    {
                        RequestHighlighterLogEvents.logHtmlHighlighterRedirect(pHTTPUrl.toExternalForm(), responseCode);
                    }
                    else if (responseCode == 401 || responseCode == 407)
                    {
                        RequestHighlighterLogEvents.recordHtmlHighlighterUnauthorizedError(pHTTPUrl.toExternalForm(), responseCode);
                    }
                    else if (responseCode == 404)
                    {
                        RequestHighlighterLogEvents.recordHtmlHighlighterNotFoundError(pHTTPUrl.toExternalForm(), responseCode);
                    }
                    else if (responseCode == 403)
                    {
                        RequestHighlighterLogEvents.recordHtmlHighlighterForbiddenError(pHTTPUrl.toExternalForm(), responseCode);
                    }
                    else if (responseCode == 408)
                    {
                        RequestHighlighterLogEvents.logHtmlHighlighterTimeout(pHTTPUrl.toExternalForm(), responseCode);
                    }
                    else if (responseCode >= 500)
                    {
                        RequestHighlighterLogEvents.recordHtmlHighlighterServerError(pHTTPUrl.toExternalForm(), responseCode);
                    }
                    else if ((responseCode >= 400) && (responseCode < 500))
                    {
                        RequestHighlighterLogEvents.recordHtmlHighlighterClientError(pHTTPUrl.toExternalForm(), responseCode);
                    }
                    else if ((responseCode >= 300) || (responseCode < 200))
                    {
                        RequestHighlighterLogEvents.logHtmlHighlighterResponseCode(pHTTPUrl.toExternalForm(), responseCode);
                    }

                    // The budget is checked again once the response has arrived.
                    checkTimeout(nTimeout, nStartTime);

                    // add new cookies received with this response
                    this.processNewCookies(context, oldCookies, newCookies);

                    if (responseCode >= 300 && responseCode < 400)
                    {
                        String sLocation = getLocationFromHeader(response);
                        if (sLocation.length() > 0)
                        {
                            getMethod.releaseConnection();
                            response.close();
                            pInfo.baseURL = new URL(pHTTPUrl, sLocation);
                            RequestHighlighterLogEvents.logHtmlHighlighterRedirectLocation(pInfo.baseURL.toExternalForm());
                            continue;
                        }
                    }
                    pInputStream = entity.getContent();
                    checkTimeout(nTimeout, nStartTime);

                }
                else
                {
                    // Other schemes are opened directly, without the headers, cookies, proxy
                    // settings and per-request timeouts set up above; only the overall budget is
                    // checked.
                    pInputStream = new BufferedInputStream(pHTTPUrl.openStream());
                    checkTimeout(nTimeout, nStartTime);
                }

                break;
            }


            // An unknown charset name makes the reader constructor throw, and the generic catch
            // turns that into an empty buffer.
            InputStreamReader pReader = new InputStreamReader(pInputStream, charsetName);
            char[] pChars = new char[pBuffer.length];
            while ((nRead = pReader.read(pChars, 0, pChars.length)) > 0)
            {
                // The budget is checked after each chunk; running out discards everything read so
                // far.
                checkTimeout(nTimeout, nStartTime);

                sHTML.append(pChars, 0, nRead);
            }
        }
        catch (ConnectTimeoutException ex)
        {
            // Timeouts are logged and swallowed; the empty buffer tells the caller that the
            // download failed.
            sHTML.delete(0, sHTML.length());
            Execution.context().log().event(0,"TIMEOUT_ERROR",ex);
        }
        catch (Exception ex)
        {
            sHTML.delete(0, sHTML.length());
            Execution.context().log().event(0,"UNKNOWN_ERROR",ex);
        }
        finally
        {
            // Stream, request, response and client are each released, and errors from closing are
            // ignored so that one failure does not stop the other releases.
            if (pInputStream != null)
            {
                try
                {
                    pInputStream.close();
                }
                catch (Throwable t)
                {
                }

                pInputStream = null;
            }

            if (getMethod != null)
            {
                getMethod.releaseConnection();
            }

            if (response != null)
            {
                try
                {
                    response.close();
                }
                catch (Throwable t)
                {
                }
            }

            if (client != null)
            {
                try
                {
                    client.close();
                }
                catch (Throwable t)
                {
                }
            }
        }
    }

    
    /**
     * Appends a security token for the secured file named after the
     * "/~secure/" marker of the URL.
     *
     * @param pHTTPUrl :  URL to be requested over HTTP
     * @param userAgent : UserAgent
     * @return the URL with the token appended
     */
    private String updateSecureFileAttachment(URL pHTTPUrl, String userAgent)
    {
    	StringBuffer accessUrl  = new StringBuffer(pHTTPUrl.toString());
    	String fileName = "";
    	if(accessUrl.indexOf("#") > -1){
    		fileName = accessUrl.substring(accessUrl.indexOf("/~secure/") + "/~secure/".length(),
    				accessUrl.indexOf("#"));
    	}else if(accessUrl.indexOf("?token=") > 0){
    		fileName = accessUrl.substring(accessUrl.indexOf("/~secure/") + "/~secure/".length(),
    				accessUrl.indexOf("?token="));
    	} else 
    	fileName = accessUrl.substring(accessUrl.indexOf("/~secure/") + "/~secure/".length(),
				accessUrl.length());
    	
    	try {
			accessUrl.append("?token="+IMSecurityTokenHelper.createToken(fileName, pHTTPUrl.getHost(), userAgent));
		} catch (UnknownHostException e) {
			Execution.context().log()
	            .event(2,
	            		"UnknownHostException when attempting to get IP Address of host: " + pHTTPUrl.getHost());
		}
    	
    	if (Execution.context().log().shouldLog(4) ) 
        {
            Execution.context().log().event(4, "Secure File Attachment URL: ", pHTTPUrl.toString());
        }
    	return accessUrl.toString();
    }


    /**
     * Method checkTimeout.
     * 
     * @param nTimeout
     * @param nStartTime
     * @throws ConnectTimeoutException
     */
    private void checkTimeout(int nTimeout, long nStartTime)
            throws ConnectTimeoutException
    {
        // Throws ConnectTimeoutException once more than nTimeout milliseconds have passed since
        // nStartTime; a non-positive nTimeout turns the check off. The test is strict, so with a
        // budget of 5000 an elapsed time of exactly 5000 passes here, while the check made before
        // each request already fails at 5000.
        int nElapsedTime = (int)(System.currentTimeMillis() - nStartTime);
        if (nTimeout > 0 && nElapsedTime > nTimeout)
        {
            throw new ConnectTimeoutException("Time for the request has expried.");
        }
    }

    /**
     * Method setProxy.
     * 
     * @param requestBuilder
     * @param credsProvider
     * @param conf
     */
    private void setProxy(RequestConfig.Builder requestBuilder,
                          CredentialsProvider credsProvider, HTMLHighlightConfig conf)
    {
        // Routes requests through the configured proxy, if any. With a user name, credentials are
        // registered for the proxy's host and port only. They are NTCredentials when a domain is
        // configured, with the proxy host passed as the workstation name, and
        // UsernamePasswordCredentials otherwise. Without a user name, the proxy is used without
        // credentials.
        ProxySupport proxyConfig = conf.getProxy();

        if (null != proxyConfig)
        {
            // Set Proxy Details if any
            requestBuilder.setProxy(new HttpHost(proxyConfig.getHost(),
                                                 proxyConfig.getPort()));
            if (proxyConfig.getUserName() != null &&
                proxyConfig.getUserName().length() > 0)
            {
                Credentials proxyCredentials = null;
                if (proxyConfig.getDomain() != null &&
                    proxyConfig.getDomain().length() > 0)
                {
                    proxyCredentials =
                            new NTCredentials(proxyConfig.getUserName(),
                                              proxyConfig.getPassword(), proxyConfig.getHost(),
                                              proxyConfig.getDomain());
                }
                else
                {
                    proxyCredentials =
                            new UsernamePasswordCredentials(proxyConfig.getUserName(),
                                                            proxyConfig.getPassword());
                }

                credsProvider.setCredentials(new AuthScope(proxyConfig
                        .getHost(), proxyConfig.getPort()), proxyCredentials);
            }
        }
    }

    /**
     * Method populateHeaders.
     * 
     * @param httpHeaders
     * @param method
     * @param userAgent
     */
    private void populateHeaders(List httpHeaders, HttpGet method,
                                 String userAgent)
    {
        // Populate headers.
        if (httpHeaders != null)
        {
            // Adds the collected headers to the request, skipping any content-length header. A
            // header named exactly user-agent (compared case-sensitively) is replaced, in the list
            // and on the request, by the given agent string; when none is found, one is added at
            // the end. A null list adds nothing, not even the user agent. The list itself is
            // modified, and getHTML reuses it on every hop.
            int count = httpHeaders.size();
            boolean foundUserAgent = false;
            for (int i = 0; i < count; i++)
            {
                BasicHeader h = (BasicHeader)httpHeaders.get(i);
                // Skip headers that should be automatically set.
                if (h.getName().equalsIgnoreCase("content-length"))
                {
                    continue;
                }
                else if (h.getName().equals("user-agent"))
                {
                    httpHeaders.remove(i);
                    h = new BasicHeader("user-agent", userAgent);
                    httpHeaders.add(i, h);
                    foundUserAgent = true;
                }

                method.addHeader(h);
                if (Execution.context().log().shouldLog(4) )
                {
                    Execution.context().log().event(4, "HTTP Header Name: "
                                                 + "'" + h.getName() + "'"
                                                 + " Value: " + "'"
                                                 + h.getValue() + "'");
                }
            }
            if (!foundUserAgent)
            {
                method.addHeader(new BasicHeader("user-agent", userAgent));
                if (Execution.context().log().shouldLog(4) )
                {
                    Execution.context().log().event(4, "HTTP Header Name: "
                                                 + "'user-agent'" + " Value: "
                                                 + "'" + userAgent + "'");
                }
            }
        }
    }

    /**
     * Retrieve the 'Location' header value from the HttpResponse.
     * 
     * @param response
     * @return the Location value, or an empty string if there is none
     */
    private String getLocationFromHeader(CloseableHttpResponse response)
    {
        // Returns the value of the first Location header, matched case-insensitively, or an empty
        // string when there is none; getHTML treats the empty string as no redirect.
        Header headerFromRequest;
        String sLoc = new String("");
        Header[] headers = response.getAllHeaders();
        if (headers != null && headers.length > 0)
        {
            for (int i = 0; i < headers.length; i++)
            {
                headerFromRequest = headers[i];
                if (headerFromRequest.getName().equalsIgnoreCase("Location"))
                {
                    sLoc = headerFromRequest.getValue();
                    return sLoc;
                }
            }
        }
        return sLoc;
    }

    /**
     * Sets the cookie spec of the request from the configured cookie policy.
     * 
     * @param requestBuilder
     * @param conf
     */
    private void determineCookiePolicy(RequestConfig.Builder requestBuilder,
                                       HTMLHighlightConfig conf)
    {
        // Maps the configured policy to a cookie spec name: 1 gives "compatibility", 2 gives
        // "netscape", and anything else gives "best-match". The builder's setter changes the
        // caller's builder and returns it, so reassigning the parameter has no further effect.
        if (conf.getCookiePolicy() == 1)
        {
            requestBuilder = requestBuilder.setCookieSpec("compatibility");
        }
        else if (conf.getCookiePolicy() == 2)
        {
            requestBuilder = requestBuilder.setCookieSpec("netscape");
        }
        else
        {
            requestBuilder = requestBuilder.setCookieSpec("best-match");
        }
    }

    private String getPrefix(URL pURL)
    {
        String tmp;
        boolean flag = false;

        String sReturn = pURL.getProtocol();

        if ((sReturn == null) || (sReturn.length() == 0))
        {
            Execution.context().log().event(4,
                                            "Unable to find proper URL prefix in url ["
                                                    + pURL + "]");
            sReturn = "";
        }
        else
        {
            sReturn += ":";
        }

        if ((tmp = pURL.getAuthority()) != null && (tmp = tmp.trim()).length() > 0)
        {
            if (!flag)
            {
                sReturn += "//";
                flag = true;
            }

            sReturn += tmp;
        }

        Execution.context().log().event(4, "getPrefix(" + pURL +
                                        ") = " + sReturn);
        return sReturn;
    }

    /**
     * Builds at most one sentence. Entry 0 is the document id, and the remaining entries are read
     * as begin/end pairs, so the list must be non-empty and hold an even number of entries after
     * the id. The token strings of every pair are joined with nothing added between pairs; e.g.
     * [42, 10, 15, 30, 33] joins the tokens of 10..15 and 30..33. A missing document structure or
     * an UnstructuredDataException adds nothing, and a pair whose excerpt lookup fails is logged
     * and skipped.
     */
    private void getSentenceInfo(TIntArrayList aHighlightInfo,
                                 ArrayList aSentences, ArrayList aStyles, ArrayList aAddAnchors,
                                 HTMLHighlightConfig conf) throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        String data;
        
        // the first entry is the doc id
        int docid = aHighlightInfo.get(0); 
        
		try 
		{
			DocumentStructure	documentStructure = 
				Execution.context().getUDS().getDocumentStructure(docid);
			if(null == documentStructure)
			{
				return;
			}	
		} 
		catch (UnstructuredDataException ude) 
		{
			Execution.context().log().event(
					0,
					"HTML_HIGHLIGHT_NONFATAL_INDEX_EXCEPTION",
					ude);
			return;
		}
		// Passed together with the document id to every excerpt lookup below.
		int collectionId = ContentStoreHelper.getUniqueIdCollection(docid);
        
        int nStart;
        int nEnd;
        //		i = 1, skip the doc id; the rest are begin/end pairs
        for (int i = 1;  i < aHighlightInfo.size(); i++) 
        {
        	nStart = aHighlightInfo.get(i);
        	i++;
        	nEnd = aHighlightInfo.get(i) ;
        	
        	String[] aTokens ; 
        	
        	try 
        	{
				aTokens = Execution.context()
			    		.excerpt().getTokenStrings(collectionId, docid, nStart, nEnd);
			} 
        	
        	catch (ExcerptException eex) 
			{
				Execution.context().log().event(
	                  0,
	                  "HTML_HIGHLIGHT_NONFATAL_EXCERPT_EXCEPTION",
	                  eex);
				aTokens = null;
			}

        	if (null != aTokens && aTokens.length>0)
        	{
        		
        		for(int j = 0; j < aTokens.length; j++)
        		{
        			buffer.append(aTokens[j]);
        		}
        		aTokens = null;
        	}
        }
        
        String sSentenceStyle = conf.getSentenceStyle();
        data = buffer.toString();
        if (data.length() > 0)
        {
            aSentences.add(data);
            aStyles.add(sSentenceStyle);
            aAddAnchors.add(Boolean.TRUE);
        }
    }

    /**
     * Adds one sentence per distinct token span that holds a raw match. In debug mode the static
     * aDebugSentences list is used instead. Otherwise each match's start offset goes to
     * finder.find, and after reset(scopeId) the finder's start and end give the span whose token
     * strings form the sentence. The same text is added only once per call, so several matches in
     * one span yield one sentence; a missing document structure adds nothing, and a failing
     * excerpt lookup skips that match.
     */
    private void getSentenceInfo(ScoringResult scoringResult,
                                 ArrayList aSentences, ArrayList aStyles, ArrayList aAddAnchors,
                                 HTMLHighlightConfig conf) throws Exception
    {
        HashSet uniqueText = new HashSet();
        DocumentStructure documentStructure = null;
        DocumentStructureFinder finder = null;
        
        // we need to make sure that the sentences are matching the highlights
        StringBuffer buffer = new StringBuffer();
        String[] tokens = null;
        String sentenceStyle = conf.getSentenceStyle();
        if (bDebug)
        {
            for (int i = 0; i < aDebugSentences.size(); i++)
            {
                String text = ((String)aDebugSentences.get(i)).trim();
                if (text.length() > 0)
                {
                    aSentences.add(text);
                    aStyles.add(sentenceStyle);
                    aAddAnchors.add(Boolean.TRUE);
                }
            }
        }
        else
        {
            //use scoringResult to retrieve query sensitive sentences
            String text;
            int docId = scoringResult.getUniqueID();
            try 
            {
				documentStructure = Execution.context().getUDS().getDocumentStructure(docId);
				if(null == documentStructure)
				{
					return;
				}	
			} 
            catch (UnstructuredDataException ude) 
			{
				Execution.context().log().event(
						0,
						"HTML_HIGHLIGHT_NONFATAL_INDEX_EXCEPTION",
						ude);
				return;
			}
            
            int collectionId = ContentStoreHelper.getUniqueIdCollection(docId);

            finder = documentStructure.finder();
            Collection rawMatches = scoringResult.getRawMatches();
            Iterator itMatches = rawMatches.iterator();
 
            int begin, end;
            while(itMatches.hasNext()) 
            {
            	Range range = (Range)itMatches.next();
            	int scopeId = finder.find(range.start());
                finder.reset(scopeId);
                begin = finder.start();
                end = finder.end(); 
            	try 
            	{
					tokens = Execution.context().excerpt().getTokenStrings(
						collectionId, docId, begin, end);
					if (null != tokens && tokens.length>0)
	            	{
	            		for(int i = 0; i < tokens.length; i++)
	            		{
	            			buffer.append(tokens[i]);
	            		}
	            	}
					
				} 
            	catch (ExcerptException eex) 
				{
					Execution.context().log().event(
	                  0,
	                  "HTML_HIGHLIGHT_EXCERPT_EXCEPTION",
	                  eex);
					tokens = null;
				}
				
				// The buffer is cleared only when it held text, so each span's sentence starts
				// from an empty buffer.
				if ( buffer.length() >0 )
				{
					text = buffer.toString();
					if (!uniqueText.contains(text))
					{

						uniqueText.add(text);
						Execution.context().log().event(2, "HTML_HIGHLIGHT_EXCERPT",
																  text);
						aSentences.add(text);
						aStyles.add(sentenceStyle);
						aAddAnchors.add(Boolean.TRUE);
					}
					buffer.delete(0, buffer.length());
				}	
            }
        }
    }

    /**
     * Tests whether the token occurs anywhere in TOKEN_DELIMITER_STRING, so any single delimiter
     * is true, and so is a contiguous run taken from it, such as a carriage return followed by a
     * line feed; a token like ab is false.
     */
    private boolean isDelim(String sToken)
    {
        if (TOKEN_DELIMITER_STRING.indexOf(sToken) > -1)
        {
            return true;
        }

        return false;
    }

    /**
     * Moves the staged temp text of every state into its permanent buffers, so held text survives
     * until commit or rollback.
     */
    private void saveTempData(MatchState[] aMatchState)
    {
        MatchState pTemp;

        for (int i = 0; i < aMatchState.length; i++)
        {
            pTemp = aMatchState[i];
            pTemp.save();
        }
    }

    /**
     * Called when pException completes its sentence, to write out what other states hold from
     * before the point where pException's match began. A state qualifies when its start offset is
     * set and lower than every offset seen so far, starting from pException's own. Its held text
     * is cut to the gap between the two offsets: a state starting at 100 that holds 26 characters,
     * with pException at 120, writes its first 20 characters. Each qualifying state is then reset.
     */
    private void savePendingData(StringBuffer pFinalOutputBuffer,
                                 MatchState[] aMatchState, MatchState pException)
    {
        MatchState pTemp = null;
        String output = "";
        int compareOffset = Integer.MAX_VALUE;

        if (pException != null)
        {
            compareOffset = pException.contentStartOffset;
        }

        for (int i = 0; i < aMatchState.length; i++)
        {
            pTemp = aMatchState[i];
            if ((pException == null || pTemp != pException) &&
                (pTemp.contentStartOffset != -1 &&
                 pTemp.contentStartOffset < compareOffset))
                 {
                compareOffset = pTemp.contentStartOffset;
                output = pTemp.pOutputBuffer.toString() + pTemp.pMatchBuffer.toString();
                if (pException != null)
                {
                    int amount = pException.contentStartOffset - pTemp.contentStartOffset;
                    // back up a little to remove found text.
                    // output length must be large enough, otherwise exception will have the text removed.
                    if (amount < output.length() && amount > 0)
                    {
                        pFinalOutputBuffer.append(output.substring(0, amount));
                        output = "";
                    }
                    else
                    {
                        pFinalOutputBuffer.append(output);
                        output = "";
                    }
                }
                pTemp.reset();
            }
        }
        if (output.length() > 0)
        {
            pFinalOutputBuffer.append(output);
        }
    }

    private void savePendingData(StringBuffer pFinalOutputBuffer,
                                 MatchState[] aMatchState)
    {
        // Overload with no committing state, so every state with a start offset competes on its
        // offset alone.
        savePendingData(pFinalOutputBuffer, aMatchState, null);
    }

    /**
     * Result of decoding one HTML character reference at a given position: the decoded character,
     * the reference text and its length; use sets bConverted once the reference has been applied.
     */
    private class EscapeCharData implements ILogConstants
    {
        private boolean bIsEscapeChar;
        private char cEscapeChar;
        private int nOffset;
        private String sEscapedChar;
        private boolean bConverted;

        public EscapeCharData()
        {
            bIsEscapeChar = false;
            cEscapeChar = (char)0;
            nOffset = 0;
            sEscapedChar = "";
            bConverted = false;
        }

        public void reset()
        {
            bIsEscapeChar = false;
            cEscapeChar = (char)0;
            nOffset = 0;
            sEscapedChar = "";
            bConverted = false;
        }

        public boolean isEscapeChar()
        {
            return bIsEscapeChar;
        }

        public char getChar()
        {
            return cEscapeChar;
        }

        public String getEscapedChar()
        {
            return sEscapedChar;
        }

        public int getLength()
        {
            return nOffset;
        }

        public boolean isConverted()
        {
            return bConverted;
        }

        public void setConverted()
        {
            bConverted = true;
        }

        /**
         * Takes the reference text that HTMLCharacterHelper.getCharacter finds at nStartOffset and
         * decodes it with StringEscapeUtils.unescapeHtml. A single resulting character is used;
         * otherwise the helper's own map is consulted. Only when a character comes out does the
         * object report an escape, with the length set to that of the reference text; e.g. a
         * reference text of &amp; gives '&' and length 5.
         */
        public void unescapeChar(StringBuffer pBuffer, int nStartOffset)
        {
            Character chValue = null;
            String chString =
                    HTMLCharacterHelper.getCharacter(pBuffer, nStartOffset);
            if (chString != null && chString.length() > 0)
            {
                sEscapedChar = chString;
                char[] escapedChar =
                        StringEscapeUtils.unescapeHtml(chString).toCharArray();
                if (escapedChar.length == 1)
                {
                    chValue = escapedChar[0];
                }
                else
                {
                    chValue = HTMLCharacterHelper.getCharFromMap(chString);
                }
                if (chValue != null)
                {
                    nOffset = chString.length();
                    cEscapeChar = chValue.charValue();
                    bIsEscapeChar = true;
                }
            }
        }
    }

    /**
     * Scanner flags for one pass of processHighlighting: which kind of markup is open, whether
     * HEAD was seen and the base element written, the nesting depth of '<' inside a tag, the link
     * and META state, and whether any sentence was committed. In search-within mode,
     * highlightCount numbers the anchors __highlight_1, __highlight_2 and so on, and the same
     * count fills the template's answer number.
     */
    private class ParsingState implements ILogConstants
    {
        public boolean bInTag, bInScript, bInStyle, bInComment, bInQuote, bInTitle;
        public boolean bHadHeader, modifiedHeader, bShouldSpanTags;
        public Stack pTagStack;
        public boolean bHasCommitted;
        public boolean isAnchorTag;
        public boolean isMetaTag;
        public boolean committedWithoutAnchor;
        
        public boolean searchWithinMode = false;
        public String searchWithinHTML = "";
        public int highlightCount = 0;

        public ParsingState(HTMLHighlightConfig conf)
        {
            bInTag = false;
            bInScript = false;
            bInStyle = false;
            bInComment = false;
            bInQuote = false;
            bInTitle = false;
            bHadHeader = false;
            modifiedHeader = false;
            bHasCommitted = false;
            isAnchorTag = false;
            isMetaTag = false;
            committedWithoutAnchor = false;
            // Decides in processInternalTags whether tags may join the held text of a match in
            // progress.
            bShouldSpanTags = conf.shouldSpanTags();
            // Only the depth of the stack matters; each entry is an empty string.
            pTagStack = new Stack();
            // Taken from the configuration; processHighlighting may also switch it on from the
            // request.
            searchWithinMode = conf.searchWithinDocument();
        }

        public void setCommittedWithoutAnchor()
        {
            committedWithoutAnchor = true;
        }

        public boolean committedWithoutAnchor()
        {
            return committedWithoutAnchor;
        }

        public void resetCommittedWithoutAnchor()
        {
            committedWithoutAnchor = false;
        }

        public void resetMetaTag()
        {
            isMetaTag = false;
        }

        public void setMetaTag()
        {
            isMetaTag = true;
        }

        public boolean isMetaTag()
        {
            return isMetaTag;
        }

        public void resetAnchorTag()
        {
            isAnchorTag = false;
        }

        public void setAnchorTag(int offset)
        {
            isAnchorTag = true;
        }

        public boolean isAnchorTag()
        {
            return isAnchorTag;
        }

        public boolean hasCommitted()
        {
            return bHasCommitted;
        }

        public void setCommitted()
        {
            bHasCommitted = true;
        }

        public void setSearchWithin(boolean searchWithinMode) {
			this.searchWithinMode = searchWithinMode;
		}
        
        public boolean isSearchWithin() {
        	return searchWithinMode;
        }
        
        public boolean hasNestedTags()
        {
            return (pTagStack.size() > 0);
        }

        public void pushTag()
        {
            pTagStack.push("");
        }

        public void popTag()
        {
            pTagStack.pop();
        }
    }

    /**
     * Carries the download result and the charset retry state between getHTML, processHighlighting
     * and the loops that call them: the fetched text, the URL reached after redirects, a charset
     * asked for by a META tag, and whether such a retry has already been made.
     */
    private class HTMLInfo
    {
        public boolean shouldRedownload = false;
        public CharacterEncoding newCharset = null;
        public StringBuffer htmlBuffer = null;
        public URL baseURL = null;
        public boolean handledEncoding = false;
    }

    /**
     * Command-line run: fetches the URL given first and decodes it with the encoding given second.
     * It highlights the remaining arguments as sentences and writes the result to dump.htm in that
     * encoding. The configuration comes from the key ui.htmlHighlighting, or a default
     * HTMLHighlightConfig when that key is absent. Errors print a stack trace.
     */
    public static void main(String[] args) throws Exception
    {
        String url = null;
        String encodingname = null;
        HTMLHighlightConfig conf = null;

        try
        {
            if (args.length < 2)
            {
                System.err.println("Bad arguments: ");
                System.err.println(" arg[0] = url");
                System.err.println(" arg[1] = encoding name");
                System.err.println(" arg[2...] = text...");
                return;
            }

            url = args[0];
            encodingname = args[1];

            ArrayList aSentences = new ArrayList();

            if (args.length > 2)
            {
                for (int i = 2; i < args.length; i++)
                {
                    aSentences.add(args[i]);
                    System.err.println("Sentence: " + args[i]);
                }
            }

            Execution.context().log().event(2, "called for " + url);

            HTMLHighlighter hh = new HTMLHighlighter();

            conf = (HTMLHighlightConfig)
                    Execution.context().config().get(new Key("ui.htmlHighlighting"));

            if (conf == null)
            {
                conf = new HTMLHighlightConfig();
            }
            // Static, so the flag stays set for every instance in this JVM.
            bDebug = true;

            String resultHtml = hh.debug_highlight(url, encodingname, aSentences, conf);
            BufferedWriter pWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("dump.htm"), encodingname));
            pWriter.write(resultHtml);
            pWriter.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * True when the '<' at start is followed by META, in any letter case, and then a blank; e.g.
     * <META http-equiv matches, while <meta followed by a tab and <metadata do not.
     */
    private boolean isMetaTagOpen(StringBuffer buffer, int start)
    {
        if (buffer.length() < start + 5)
        {
            return false;
        }

        if ((buffer.charAt(start + 1) == 'M' || buffer.charAt(start + 1) == 'm') &&
            (buffer.charAt(start + 2) == 'E' || buffer.charAt(start + 2) == 'e') &&
            (buffer.charAt(start + 3) == 'T' || buffer.charAt(start + 3) == 't') &&
            (buffer.charAt(start + 4) == 'A' || buffer.charAt(start + 4) == 'a') &&
            buffer.charAt(start + 5) == ' ')
            {
            return true;
        }

        return false;
    }

    /**
     * True when the character before the '>' at start is '/', as in a tag closed with />.
     */
    private boolean isMetaTagClose(StringBuffer buffer, int start)
    {
        if (buffer.charAt(start - 1) == '/')
        {
            return true;
        }

        return false;
    }

    /**
     * True only for <a or <A followed by a blank; <abbr, and <a followed by a newline, are not
     * links here.
     */
    private boolean isAnchorTagOpen(StringBuffer buffer, int start)
    {
        if (buffer.length() < start + 2)
        {
            return false;
        }
        else if ((buffer.charAt(start + 1) == 'A' || buffer.charAt(start + 1) == 'a') &&
                 (buffer.charAt(start + 2) == ' '))
                 {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Checked at a '>' while a link is open: true after '/', as in a self-closed tag, or after /a
     * in either case, as in </a>.
     */
    private boolean isAnchorTagClose(StringBuffer buffer, int start)
    {
        if (buffer.charAt(start - 1) == '/')
        {
            return true;
        }
        else if ((buffer.charAt(start - 1) == 'a' || buffer.charAt(start - 1) == 'A') &&
                 (buffer.charAt(start - 2) == '/'))
                 {
            return true;
        }

        return false;
    }

    /**
     * Skips leading whitespace, expects '<', skips whitespace again, then compares the next four
     * characters with HEAD in any case. After the second loop, index points one past the first
     * letter, and adding 2 makes it point at the fourth; e.g. for <head> it ends at 4, the
     * position of d. A buffer too short for four letters gives false.
     */
    private boolean isHeadBegin(StringBuffer buffer)
    {
        char currChar = ' ';

        int index = 0;

        if (buffer.length() == 0)
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        if (currChar != '<')
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        index += 2;

        if (index >= buffer.length())
        {
            return false;
        }
        else if ((currChar == 'H' || currChar == 'h') &&
                 (buffer.charAt(index - 2) == 'E' || buffer.charAt(index - 2) == 'e') &&
                 (buffer.charAt(index - 1) == 'A' || buffer.charAt(index - 1) == 'a') &&
                 (buffer.charAt(index) == 'D' || buffer.charAt(index) == 'd'))
                 {
            return true;
        }

        return false;
    }

    /**
     * Same scan as isHeadBegin, comparing BODY; blanks are allowed after '<', so < body> also
     * matches.
     */
    private boolean isBodyBegin(StringBuffer buffer)
    {
        char currChar = ' ';
        int index = 0;

        if (buffer.length() == 0)
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        if (currChar != '<')
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        index += 2;

        if (index >= buffer.length())
        {
            return false;
        }
        else if ((currChar == 'B' || currChar == 'b') &&
                 (buffer.charAt(index - 2) == 'O' || buffer.charAt(index - 2) == 'o') &&
                 (buffer.charAt(index - 1) == 'D' || buffer.charAt(index - 1) == 'd') &&
                 (buffer.charAt(index) == 'Y' || buffer.charAt(index) == 'y'))
                 {
            return true;
        }

        return false;
    }

    /**
     * Like isBodyBegin, but requires a '/' after the '<', with whitespace allowed on either side,
     * so < / body> matches.
     */
    private boolean isBodyEnd(StringBuffer buffer)
    {
        char currChar = ' ';
        int index = 0;

        if (buffer.length() == 0)
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        if (currChar != '<')
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        if (currChar != '/')
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        index += 2;

        if (index >= buffer.length())
        {
            return false;
        }
        else if ((currChar == 'B' || currChar == 'b') &&
                 (buffer.charAt(index - 2) == 'O' || buffer.charAt(index - 2) == 'o') &&
                 (buffer.charAt(index - 1) == 'D' || buffer.charAt(index - 1) == 'd') &&
                 (buffer.charAt(index) == 'Y' || buffer.charAt(index) == 'y'))
                 {
            return true;
        }

        return false;
    }

    /**
     * Five letters: after the second loop, index sits past the S, and adding 3 points at the E. A
     * '/' after '<' fails the first-letter test, so end tags are not taken for start tags.
     */
    private boolean isStyleBegin(StringBuffer buffer)
    {
        char currChar = ' ';
        int index = 0;

        if (buffer.length() == 0)
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        if (currChar != '<')
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        index += 3;

        if (index >= buffer.length())
        {
            return false;
        }
        else if ((currChar == 'S' || currChar == 's') &&
                 (buffer.charAt(index - 3) == 'T' || buffer.charAt(index - 3) == 't') &&
                 (buffer.charAt(index - 2) == 'Y' || buffer.charAt(index - 2) == 'y') &&
                 (buffer.charAt(index - 1) == 'L' || buffer.charAt(index - 1) == 'l') &&
                 (buffer.charAt(index) == 'E' || buffer.charAt(index) == 'e'))
                 {
            return true;
        }

        return false;
    }

    /**
     * End-tag form of isStyleBegin, with the same whitespace allowances as isBodyEnd.
     */
    private boolean isStyleEnd(StringBuffer buffer)
    {
        char currChar = ' ';
        int index = 0;

        if (buffer.length() == 0)
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        if (currChar != '<')
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        if (currChar != '/')
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        index += 3;

        if (index >= buffer.length())
        {
            return false;
        }
        else if ((currChar == 'S' || currChar == 's') &&
                 (buffer.charAt(index - 3) == 'T' || buffer.charAt(index - 3) == 't') &&
                 (buffer.charAt(index - 2) == 'Y' || buffer.charAt(index - 2) == 'y') &&
                 (buffer.charAt(index - 1) == 'L' || buffer.charAt(index - 1) == 'l') &&
                 (buffer.charAt(index) == 'E' || buffer.charAt(index) == 'e'))
                 {
            return true;
        }

        return false;
    }

    /**
     * Six letters, so index is advanced by 4 to reach the T; e.g. for <script> it ends at 6.
     */
    private boolean isScriptBegin(StringBuffer buffer)
    {
        char currChar = ' ';
        int index = 0;

        if (buffer.length() == 0)
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        if (currChar != '<')
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        index += 4;

        if (index >= buffer.length())
        {
            return false;
        }
        else if ((currChar == 'S' || currChar == 's') &&
                 (buffer.charAt(index - 4) == 'C' || buffer.charAt(index - 4) == 'c') &&
                 (buffer.charAt(index - 3) == 'R' || buffer.charAt(index - 3) == 'r') &&
                 (buffer.charAt(index - 2) == 'I' || buffer.charAt(index - 2) == 'i') &&
                 (buffer.charAt(index - 1) == 'P' || buffer.charAt(index - 1) == 'p') &&
                 (buffer.charAt(index) == 'T' || buffer.charAt(index) == 't'))
                 {
            return true;
        }

        return false;
    }

    /**
     * End-tag form of isScriptBegin, with whitespace allowed around the '/'.
     */
    private boolean isScriptEnd(StringBuffer buffer)
    {
        char currChar = ' ';
        int index = 0;

        if (buffer.length() == 0)
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        if (currChar != '<')
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        if (currChar != '/')
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        index += 4;

        if (index >= buffer.length())
        {
            return false;
        }
        else if ((currChar == 'S' || currChar == 's') &&
                 (buffer.charAt(index - 4) == 'C' || buffer.charAt(index - 4) == 'c') &&
                 (buffer.charAt(index - 3) == 'R' || buffer.charAt(index - 3) == 'r') &&
                 (buffer.charAt(index - 2) == 'I' || buffer.charAt(index - 2) == 'i') &&
                 (buffer.charAt(index - 1) == 'P' || buffer.charAt(index - 1) == 'p') &&
                 (buffer.charAt(index) == 'T' || buffer.charAt(index) == 't'))
                 {
            return true;
        }

        return false;
    }

    /**
     * Same five-letter scan as isStyleBegin, comparing TITLE.
     */
    private boolean isTitleBegin(StringBuffer buffer)
    {
        char currChar = ' ';
        int index = 0;

        if (buffer.length() == 0)
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        if (currChar != '<')
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        index += 3;

        if (index >= buffer.length())
        {
            return false;
        }
        else if ((currChar == 'T' || currChar == 't') &&
                 (buffer.charAt(index - 3) == 'I' || buffer.charAt(index - 3) == 'i') &&
                 (buffer.charAt(index - 2) == 'T' || buffer.charAt(index - 2) == 't') &&
                 (buffer.charAt(index - 1) == 'L' || buffer.charAt(index - 1) == 'l') &&
                 (buffer.charAt(index) == 'E' || buffer.charAt(index) == 'e'))
                 {
            return true;
        }

        return false;
    }

    /**
     * End-tag form of isTitleBegin.
     */
    private boolean isTitleEnd(StringBuffer buffer)
    {
        char currChar = ' ';
        int index = 0;

        if (buffer.length() == 0)
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        if (currChar != '<')
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        if (currChar != '/')
        {
            return false;
        }

        while (buffer.length() >= index + 1)
        {
            currChar = buffer.charAt(index);
            index++;

            if (!Character.isWhitespace(currChar))
            {
                break;
            }
        }

        index += 3;

        if (index >= buffer.length())
        {
            return false;
        }
        else if ((currChar == 'T' || currChar == 't') &&
                 (buffer.charAt(index - 3) == 'I' || buffer.charAt(index - 3) == 'i') &&
                 (buffer.charAt(index - 2) == 'T' || buffer.charAt(index - 2) == 't') &&
                 (buffer.charAt(index - 1) == 'L' || buffer.charAt(index - 1) == 'l') &&
                 (buffer.charAt(index) == 'E' || buffer.charAt(index) == 'e'))
                 {
            return true;
        }

        return false;
    }

    /**
     * True when <!-- starts at start.
     */
    private boolean isCommentBegin(StringBuffer buffer, int start)
    {
        if (buffer.length() < start + 3)
        {
            return false;
        }

        if (buffer.charAt(start + 1) == '!' &&
            buffer.charAt(start + 2) == '-' &&
            buffer.charAt(start + 3) == '-')
        {
            return true;
        }

        return false;
    }

    /**
     * True when the '>' at start follows --, so <!-- a > b --> ends only at its last character.
     */
    private boolean isCommentEnd(StringBuffer buffer, int start)
    {
        if (buffer.charAt(start - 1) == '-' &&
            buffer.charAt(start - 2) == '-')
        {
            return true;
        }

        return false;
    }

    /**
     * Tracks one sentence through the page. pHighlightSentence is the trimmed text to find, and
     * nCheckOffset is how much of it has matched, possibly across several text runs and tags.
     * pOutputBuffer holds page text taken in before the match began and pMatchBuffer the matched
     * text; the two temp buffers stage text from the current run until save moves it over.
     * contentStartOffset is the input offset of the run where the current match began, or -1 when
     * idle.
     */
    private class MatchState implements ILogConstants
    {
        StringBuffer pHighlightSentence;
        StringBuffer pOutputBuffer;
        StringBuffer pMatchBuffer;
        StringBuffer pTempMatch;
        StringBuffer pTempOutput;
        String sStyle;
        boolean addAnchor, bHasInternalTags, caseInsensitive;
        int nCheckOffset, nFuzzyMatchCharCount, nCurrFuzzyMatchCharCount;
        int contentStartOffset = -1;

        public MatchState(String sSentence, String sStyle, boolean addAnchor,
                          HTMLHighlightConfig conf, boolean caseInsensitive)
        {
            pHighlightSentence = new StringBuffer(sSentence.trim());
            pOutputBuffer = new StringBuffer();
            pMatchBuffer = new StringBuffer();
            pTempMatch = new StringBuffer();
            pTempOutput = new StringBuffer();
            this.sStyle = sStyle;
            this.addAnchor = addAnchor;
            this.caseInsensitive = caseInsensitive;
            nCheckOffset = 0;
            bHasInternalTags = false;
            // Up to this many mismatched characters are tolerated inside a match; a sentence
            // containing no whitespace at all gets none, so a single word must match exactly.
            nFuzzyMatchCharCount = conf.getFuzzyMatchCharCount();
            //for a string without whitespace, do not use fuzzy matching.
            boolean hasWhiteSpace = false;
            for (int i = 0; i < sSentence.length(); i++)
            {
                char ch = sSentence.charAt(i);
                if (Character.isWhitespace(ch))
                {
                    hasWhiteSpace = true;
                    break;
                }
            }
            if (!hasWhiteSpace)
            {
                nFuzzyMatchCharCount = 0;
            }
        }

        /**
         * Drops staged text without touching the permanent buffers; commit calls it together with
         * reset on every state.
         */
        public void clearTemps()
        {
            pTempMatch.delete(0, pTempMatch.length());
            pTempOutput.delete(0, pTempOutput.length());
        }

        /**
         * Ends the current match attempt: held text and progress are dropped, while the temp
         * buffers are left for clearTemps or save.
         */
        public void reset()
        {
            pOutputBuffer.delete(0, pOutputBuffer.length());
            pMatchBuffer.delete(0, pMatchBuffer.length());
            nCurrFuzzyMatchCharCount = 0;

            nCheckOffset = 0;
            bHasInternalTags = false;
            contentStartOffset = -1;
        }

        /**
         * Receives tags or script text while the state holds text. Once a match has begun, the
         * text goes into the match buffer and marks internal tags, which makes commit close and
         * reopen the span around it; before that, it joins the output buffer.
         */
        public void append(String sAppend)
        {
            if (pMatchBuffer.length() > 0)
            {
                bHasInternalTags = true;
                pMatchBuffer.append(sAppend);
            }
            else
            {
                pOutputBuffer.append(sAppend);
            }
        }

        public void save()
        {
            if (pTempMatch.length() > 0)
            {
                pMatchBuffer.append(pTempMatch.toString());
                pTempMatch.delete(0, pTempMatch.length());
            }
            if (pTempOutput.length() > 0)
            {
                pOutputBuffer.append(pTempOutput.toString());
                pTempOutput.delete(0, pTempOutput.length());
            }
        }

        /**
         * Non-zero means the state holds page text that must later be committed or rolled back.
         */
        public int size()
        {
            return pOutputBuffer.length() + pMatchBuffer.length();
        }

        public String toString()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Sentence [" + pHighlightSentence.toString() + "]\n");
            buffer.append("TempOut [" + pTempOutput.toString() + "]\n");
            buffer.append("TempMatch [" + pTempMatch.toString() + "]\n");
            buffer.append("Out [" + pOutputBuffer.toString() + "]\n");
            buffer.append("Match [" + pMatchBuffer.toString() + "] ");
            return buffer.toString();
        }

        /**
         * Gives held text back unhighlighted and resets the state. With no other state in
         * mid-match, all held text is written. If others are in mid-match and the earliest of them
         * began after this one, only the part before that start is written; e.g. this state at 50
         * and another at 80 means the first 30 characters are written. If another began at or
         * before this one, nothing is written, since that state holds the same text.
         */
        public void rollback(StringBuffer pFinalOutputBuffer, MatchState[] aMatchState)
        {
            int minOffset = Integer.MAX_VALUE;
            boolean bOthersAreProcessing = false;
            for (int i = 0; i < aMatchState.length; i++)
            {
                MatchState pSentenceInfo = aMatchState[i];
                if (pSentenceInfo != this && pSentenceInfo.contentStartOffset > -1)
                {
                    if (pSentenceInfo.contentStartOffset < minOffset)
                    {
                        minOffset = pSentenceInfo.contentStartOffset;
                    }
                    bOthersAreProcessing = true;
                }
            }
            if (!bOthersAreProcessing)
            {
                pFinalOutputBuffer.append(pOutputBuffer.toString() + pMatchBuffer.toString());
            }
            else
            if (minOffset < Integer.MAX_VALUE && contentStartOffset > -1 &&
                minOffset > contentStartOffset)
            {

                String output = pOutputBuffer.toString() + pMatchBuffer.toString();
                int amount = minOffset - contentStartOffset;
                // back up a little to remove found text. Use the byte size removed.
                // output length must be large enough, otherwise exception will have the text removed.
                if (amount < output.length())
                {
                    pFinalOutputBuffer.append(output.substring(0, amount));
                }
                else
                {
                    pFinalOutputBuffer.append(output);
                }
            }

            reset();
        }

        /**
         * Writes a completed match. Inside TITLE the text goes out plain and the pass is not
         * marked committed, so a match only in the title still allows the default question pass.
         * Elsewhere an anchor is written first, unless a link is open, in which case it waits
         * until the link closes; then the text is wrapped in a span with the sentence style.
         * Afterwards this state's index is recorded once in aCanRemove and every state is cleared,
         * because savePendingData has already written what they held from before the match.
         */
        private void commit(ParsingState pState,
                            StringBuffer pFinalOutputBuffer, MatchState[] aMatchState,
                            ArrayList aCanRemove)
        {
            StringBuffer pText;
            char cChar;
            boolean bInTag, bEndTag;

            if (pState.bInTitle)
            {
                pFinalOutputBuffer.append(pMatchBuffer.toString());
            }
            else
            {
        			pState.setCommitted();
            		if (!pState.isAnchorTag())
            		{
            			if (pState.isSearchWithin())
            			{
                			pState.highlightCount++;
            				pFinalOutputBuffer.append("<a name=\"__highlight_"+pState.highlightCount+"\"></a>");
            			}
            			else
            			{
            				pFinalOutputBuffer.append("<a name=\"__highlight\"></a>");
            			}
            		}
            		else
            		{
            			pState.setCommittedWithoutAnchor();
            		}
            		pFinalOutputBuffer.append("<span style=\"" + sStyle + "\">");

                // Held tags stay outside the span: it is closed before each '<' that follows text
                // and reopened when text resumes after a '>'. Example: foo <b>bar with style S
                // gives <span style="S">foo </span><b><span style="S">bar</span>.
                if (bHasInternalTags)
                {
                    pText = pMatchBuffer;
                    bInTag = false;
                    bEndTag = false;
                    for (int i = 0; i < pText.length(); i++)
                    {
                        cChar = pText.charAt(i);
                        if (cChar == '<')
                        {
                            if (!bInTag)
                            {
                                pFinalOutputBuffer.append("</span>");
                            }
                            bEndTag = false;
                            bInTag = true;
                        }
                        else if (cChar == '>')
                        {
                            bEndTag = true;
                        }
                        else
                        {
                            if (bEndTag)
                            {
                                pFinalOutputBuffer.append("<span style=\"" + sStyle + "\">");
                            }
                            bEndTag = false;
                            bInTag = false;
                        }

                        pFinalOutputBuffer.append(cChar);
                    }
                }
                else
                {
                    pFinalOutputBuffer.append(pMatchBuffer.toString());
                }
                pFinalOutputBuffer.append("</span>");

            }
            for (int i = 0; i < aMatchState.length; i++)
            {
                MatchState pSentenceInfo = aMatchState[i];
                if (pSentenceInfo == this)
                {
                    Integer pIndex = new Integer(i);
                    if (!aCanRemove.contains(pIndex))
                    {
                        aCanRemove.add(pIndex);
                    }
                    break;
                }
            }

            for (int i = 0; i < aMatchState.length; i++)
            {
                MatchState pSentenceInfo = aMatchState[i];
                pSentenceInfo.clearTemps();
                pSentenceInfo.reset();
            }
        }

        /**
         * Tries to extend this state's match over one run of page text, comparing characters one
         * by one against the sentence from nCheckOffset, with letters lowered first when matching
         * is case-insensitive. An HTML character reference in the text is decoded and counts as
         * one character. Returns COMMITTED_TEXT after writing a completed match and removing the
         * consumed prefix from the run. Returns STORED_TEXT when the run ends inside a possible
         * match and its text is staged, and UNUSED_TEXT when nothing matched.
         */
        public int use(ParsingState pState, StringBuffer pContentBuffer,
                       StringBuffer pFinalOutputBuffer, MatchState[] aMatchState,
                       ArrayList aCanRemove, int contentOffset)
        {
            char highlightChar, contentChar;
            EscapeCharData pData = new EscapeCharData();
            int contentPosition;
            boolean bCanStartOver = false;
            boolean bMatches = false;
            // matchstart and matchend represent the starting offset in using pContentBuffer
            int nMatchStart = -1;
            int nMatchEnd = -1;

            // A positive offset means the match continues from an earlier run, which allows one
            // rescan of this run if the continuation fails.
            if (nCheckOffset > 0)
            {
                bCanStartOver = true;
            }

            for (int i = 0; i < pContentBuffer.length(); i++)
            {
                contentPosition = i;
                highlightChar = pHighlightSentence.charAt(nCheckOffset);
                contentChar = pContentBuffer.charAt(contentPosition);
                if (caseInsensitive)
                {
                    if (Character.isLetter(highlightChar))
                    {
                        highlightChar = Character.toLowerCase(highlightChar);
                    }
                    if (Character.isLetter(contentChar))
                    {
                        contentChar = Character.toLowerCase(contentChar);
                    }
                }

                pData.reset();
                // Example: the text a&amp;b matches the sentence a&b when the helper returns
                // &amp;; the loop index then jumps past the whole reference.
                if (contentChar == '&')
                {
                    pData.unescapeChar(pContentBuffer, contentPosition);
                    if (pData.isEscapeChar())
                    {
                        pData.setConverted();
                        // use the individual highlightChar to check agains pState.pHighlightSentence
                        contentChar = pData.getChar();
                        // contentBuffer index will shift by this many
                        contentPosition += pData.getLength();
                        // must modify for loop counter too.
                        i = contentPosition - 1;
                        //Adjust the counter down by 1 to avoid incorrect match that would result otherwise

                        if (i >= pContentBuffer.length())
                        {
                            i--;
                        }
                    }
                }
                // A matching character extends the match. The first one fixes the match start,
                // moved back to the start of the reference for a decoded reference, and records
                // the run's offset as this state's start.
                if (contentChar == highlightChar)
                {
                    // point start / end offsets. Start only on first assignment
                    if (nMatchStart == -1)
                    {
                        if (pData.isEscapeChar() && pData.isConverted())
                        {
                            nMatchEnd = contentPosition;
                            nMatchStart = contentPosition - pData.getLength();
                        }
                        else
                        {
                            nMatchStart = contentPosition;
                            nMatchEnd = contentPosition;
                        }
                    }
                    else
                    {
                        nMatchEnd = contentPosition;
                    }

                    bMatches = true;
                    nCheckOffset++;
                    if (contentStartOffset == -1)
                    {
                        contentStartOffset = contentOffset;
                    }
                    // Whole sentence matched: other states' earlier text, this state's held text
                    // and the run's text before the match go out in that order, and then commit
                    // writes the match.
                    if (nCheckOffset == pHighlightSentence.length())
                            {
                        nCurrFuzzyMatchCharCount = 0;

                        //commit everything in all sentences that exists less
                        //then contents start offset of "this"
                        savePendingData(pFinalOutputBuffer, aMatchState, this);

                        // Output whatever is existing in pTempOutput and pOutputBuffer
                        if ((pTempOutput.length() > 0 || pOutputBuffer.length() > 0))
                        {
                            pFinalOutputBuffer.append(pTempOutput.toString() + pOutputBuffer.toString());
                        }
                        if (nMatchStart > 0)
                        {

                            pFinalOutputBuffer.append(pContentBuffer.substring(0, nMatchStart));
                        }
                        pMatchBuffer.append(pTempMatch.toString());

                        // keep nMatchEnd + 1 within the buffer for the substring below
                        if (nMatchEnd == pContentBuffer.length())
                        {
                            nMatchEnd--;

                        }
                        pMatchBuffer.append(pContentBuffer.substring(nMatchStart, nMatchEnd + 1));

                        commit(pState, pFinalOutputBuffer, aMatchState, aCanRemove);
                        // Removing the consumed prefix lets processText offer the remainder to
                        // every state again.
                        pContentBuffer.delete(0, nMatchEnd + 1);

                        //reset content start offset
                        contentStartOffset = -1;

                        return HTMLHighlighter.COMMITTED_TEXT;
                    }
                }
                //perform fuzzy matching here:
                else if (!Character.isWhitespace(contentChar) &&
                         Character.isWhitespace(highlightChar))
                {
                    nMatchEnd = contentPosition;
                    if (!pData.isEscapeChar())
                    {
                        i--;
                    }
                    else
                    {
                        i -= pData.getLength();
                    }
                    nCheckOffset++;
                }
                else if (!Character.isWhitespace(contentChar) &&
                         !Character.isSpaceChar(contentChar))
                {
                    boolean usedFuzzyMatching = false;

                    // Mismatches are forgiven only after a match has begun, in this run or an
                    // earlier one, and at most nFuzzyMatchCharCount times until the next reset or
                    // commit; each forgiven character after the start also advances the sentence
                    // offset, standing in for one sentence character.
                    if ((pMatchBuffer.length() > 0) || (nMatchStart > -1))
                    {
                        nCurrFuzzyMatchCharCount++;

                        if (nCurrFuzzyMatchCharCount <= nFuzzyMatchCharCount)
                        {
                            usedFuzzyMatching = true;

                            // point start / end offsets. Start only on first assignment
                            if (nMatchStart == -1)
                            {
                                if (pData.isEscapeChar() && pData.isConverted())
                                {
                                    nMatchStart = contentPosition - pData.getLength();
                                    nMatchEnd = contentPosition - 1;
                                }
                                else
                                {
                                    nMatchStart = contentPosition;
                                    nMatchEnd = contentPosition;
                                }
                            }
                            else
                            {
                                nMatchEnd = contentPosition;
                                nCheckOffset++;
                                if (nCheckOffset == pHighlightSentence.length())
                                {
                                    nCurrFuzzyMatchCharCount = 0;
                                    nMatchEnd = contentPosition;

                                    //commit everything in all sentences that exists less
                                    //then contents start offset of "this"
                                    savePendingData(pFinalOutputBuffer,
                                                    aMatchState, this);

                                    if ((pTempOutput.length() > 0 ||
                                         pOutputBuffer.length() > 0))
                                    {
                                        pFinalOutputBuffer.append(pTempOutput.toString() + pOutputBuffer.toString());
                                    }
                                    if (nMatchStart > 0)
                                    {
                                        pFinalOutputBuffer.append(pContentBuffer.substring(0,
                                                nMatchStart));
                                    }
                                    pMatchBuffer.append(pTempMatch.toString());
                                    pMatchBuffer.append(pContentBuffer.substring(nMatchStart,
                                            nMatchEnd));

                                    commit(pState, pFinalOutputBuffer,
                                           aMatchState, aCanRemove);
                                    pContentBuffer.delete(0, nMatchEnd);

                                    //reset content start offset
                                    contentStartOffset = -1;
                                    return HTMLHighlighter.COMMITTED_TEXT;
                                }
                            }

                            bMatches = true;
                            continue;
                        }
                        else
                        {
                            // Once per call, a failed continuation sets the loop back to the start
                            // of the run.
                            if (bCanStartOver)
                            {
                                bCanStartOver = false;
                                i = -1;
                                contentPosition = 0;
                            }
                        }
                    }

                    if (size() == 0 && contentStartOffset > -1)
                    {
                        i = nMatchStart;
                        contentStartOffset = -1;
                    }
                    // The attempt failed: held text is written back unhighlighted and the progress
                    // is cleared, so matching starts afresh.
                    rollback(pFinalOutputBuffer, aMatchState);

                    // Without fuzzy use, the rest of a decoded reference is skipped as well.
                    if ((!usedFuzzyMatching) && pData.isEscapeChar())
                    {
                        i += pData.getLength();
                        if (i > pContentBuffer.length())
                        {
                            i--;
                        }
                    }

                    nCheckOffset = 0;
                    nMatchStart = -1;
                    nMatchEnd = -1;
                    bMatches = false;
                }
                else
                {
                    // Whitespace in the text where the sentence expects a non-blank is absorbed
                    // into a match in progress and otherwise ignored; a match can only start here
                    // at the very beginning of the run.
                    if ((nMatchEnd > -1) || (pMatchBuffer.length() > 0))
                    {
                        // point start / end offsets. Start only on first assignment
                        // (and only if beginning of buffer)
                        nMatchEnd = contentPosition;
                        bMatches = true;
                        if ((nMatchStart == -1) && ((contentPosition == 0) ||
                                                    (pData.isEscapeChar() &&
                                                     ((contentPosition -
                                                       pData.getLength()) ==
                                                      0))))
                        {
                            if (pData.isEscapeChar())
                            {
                                nMatchStart =
                                        contentPosition - pData.getLength();
                            }
                            else
                            {
                                nMatchStart = contentPosition;
                            }
                        }
                    }
                }
            }

            // The run ended in mid-match. The text before the match start is staged as output, or
            // with the match text when held output already exists, and the matched part is staged
            // as match text; the run itself stays unchanged, so processText writes none of it now.
            if (bMatches)
            {
                if (nMatchStart > 0)
                {
                    if (pOutputBuffer.length() > 0)
                    {
                        pTempMatch.append(pContentBuffer.substring(0, nMatchStart));
                    }
                    else
                    {
                        pTempOutput.append(pContentBuffer.substring(0, nMatchStart));
                    }
                }

                int end = nMatchEnd + 1; // prevent IndexOutOfBoundsException
                if (end > pContentBuffer.length())
{
                    end = pContentBuffer.length();
}
                pTempMatch.append(pContentBuffer.substring(nMatchStart, end));

                return HTMLHighlighter.STORED_TEXT;
            }
            else
            {
                reset();
                return HTMLHighlighter.UNUSED_TEXT;
            }
        }
    }

    static
    {
        // request parameters that are not copied into the search within form
        requestParamExceptionList.add("ui_mode");
        // Names are compared exactly, so a differently cased name such as Charset is still copied
        // into the form.
        requestParamExceptionList.add("charset");
        requestParamExceptionList.add("language");
        requestParamExceptionList.add("iq_action");
        requestParamExceptionList.add("prior_transaction_id");
        requestParamExceptionList.add("searchWithin");
        requestParamExceptionList.add("search_within_encoding");
        requestParamExceptionList.add("search_within_url");
        requestParamExceptionList.add("page");
        requestParamExceptionList.add("question_box");
        requestParamExceptionList.add("Ask");
    }

    /**
     * Return codes of MatchState.use, read by processText.
     */
    private static final int COMMITTED_TEXT = 1;
    private static final int STORED_TEXT = 2;
    private static final int UNUSED_TEXT = 3;
}
