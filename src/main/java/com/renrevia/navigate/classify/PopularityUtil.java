package com.renrevia.navigate.classify;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.CollectionConfig;
import com.renrevia.content.CollectionUtils;
import com.renrevia.content.im.IMCrawlerConfig;
import com.renrevia.content.im.IMLogEvents;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.log.Log;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.newIndex.ExtraDocData;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.soap.Constants;
import org.apache.soap.Fault;
import org.apache.soap.encoding.soapenc.StringDeserializer;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.util.xml.QName;

/**
 * This class interacts with IMWS to get the data necessary to generate the 
 * numeric popularity values used by the Case-Link Popularity classifier.
 */

public class PopularityUtil
{

// -----------------------------------------------------------------------------
// STATIC FIELDS
// -----------------------------------------------------------------------------

    private static final Key IMWS_KEY = new Key("info-manager.imws");
    private static final String REPOSITORY = "repository";
    private static final String CONNECTION_URL = "connectionURL";
    protected static final Key IM_CRAWLERS_KEY = new Key("content.im-channel-config[]");

    private static final String IMWS_STUB_CHANNEL_DATA = "getContentMetadata";
    private static final String IMWS_STUB_CHANNELS = "getChannelsWithContentMetadata";
    private static final String IM_CRAWLER_URN = "ContentCrawler";
    private static final String PARAM_siteRefKey = "siterefkey";
    private static final String PARAM_chanRefKey = "chanrefkey";
    private static final String PARAM_fromDate = "fromdate";

    private static final String REFKEY_NODE = "REFERENCEKEY";
    private static final String CHANNEL_NODE = "CHANNEL";
    private static final String CONTENT_NODE = "CONTENT";
    private static final String RECORD_ID_NODE = "RECORDID";
    private static final String LINK_COUNT_NODE = "LINKCOUNT";
    private static final String DATE_NODE = "LINKCOUNT-LASTMODIFIED";

    /**
     * This is one millisecond before the epoch. It serves as a "no date yet" marker, and the
     * parser tests for it by reference (==), not by value, so only this instance counts as unset.
     */
    private static final Date ZERO_DATE = new Date(-1);
    private static final long ZERO_DATElong = -1L;

    /**
     * This maps a channel ref key to the record ids of its complete Case-Link records. It is null
     * before the first successful load and after clearIMWSMetaData().
     */
    private static Map< String, List< String >> caseLinkedIMWSData = null;
    /**
     * This maps a channel ref key to the newest LINKCOUNT-LASTMODIFIED date seen for that channel.
     * It is created on first parse, so it can be non-null while caseLinkedIMWSData is still null.
     */
    private static Map< String, Date > caseLinkedLatestDate = null;

// -----------------------------------------------------------------------------
// PUBLIC METHODS
// -----------------------------------------------------------------------------

    /*-------------------------------------------------------------------------
       Returns the date the last time the case link table was modified.
    -------------------------------------------------------------------------*/
    public static Date getMostRecentDateOfCaseLink( String collection, String repository )
        throws RenreviaException
    {
        // ZERO_DATE comes back when the collection has no channel ref key, when IMWS gave nothing,
        // or when the channel had no dated record.
        Date date = ZERO_DATE;

        String channel = getChannelRefKeyForCollection( collection );

        // This call is made only to fill caseLinkedLatestDate; the returned map is not needed
        // here.
        getCaseLinkData( repository, collection );

        // will be null if the IMWS connection failed or there is actually no data to return

        if( caseLinkedLatestDate != null && caseLinkedLatestDate.containsKey( channel ))
        {
            date = caseLinkedLatestDate.get( channel );
        }

        return date;
    } // getMostRecentDateOfCaseLink

    /*-------------------------------------------------------------------------
       Returns a Map containing case link popularity values read from the IMWS 
       xml string.  The Map holds the popularity values only for those issues 
       that have one or more popularity values.  Maps that contain no data 
       should not be considered an error and must handled by the calling method.
    -------------------------------------------------------------------------*/
    protected static Map getCaseLinkData( String repositoryRefKey, String collection )
        throws NavigationException
    {
        // The cache is refilled only while it is null or empty. Once a non-empty map is stored,
        // every later call returns it, whatever repository or collection is passed, until
        // clearIMWSMetaData() sets it back to null.
        if( null == caseLinkedIMWSData
            || ( null != caseLinkedIMWSData && caseLinkedIMWSData.isEmpty() ))
        {
            // Results collect in a local map, so a failure partway through leaves the shared field
            // as it was.
            Map< String, List< String >> imwsDataMap = new HashMap< String, List< String >>();

            try
            {
                // Fetch an XML node for the channels that contain Case-Links.  The
                // value -1 for lastClassificationDate indicates that all
                // Case-Link records should be returned.

                Node channelsResponseXMLNode = getCaseLinkChannelsFromIMWS( repositoryRefKey,
                                                                            -1, collection );
                // If the channels call failed, the node is null and this list is empty. The map
                // then stays empty, and the next call tries IMWS again.
                List< String > channelsWithCaseLinks = getCaseLinkChannelList( repositoryRefKey,
                                                                               channelsResponseXMLNode );

                // For each channel found, fetch the data for all the Case-Links within it

                for( String channelRefKey : channelsWithCaseLinks )
                {
                    // There is one IMWS round trip per channel, and every one asks for all records
                    // (-1).
                    Node caseLinkResponseXMLNode = getCaseLinkChannelDataFromIMWS( repositoryRefKey,
                                                                                   channelRefKey,
                                                                                   -1,
                                                                                   collection );
                    List< String > channelCaseLinkedRecordIDs = getCaseLinkRecordIDsForChannel( caseLinkResponseXMLNode,
                                                                                                channelRefKey );

                    // add parsed data to the Map for future reference

                    if( null != channelCaseLinkedRecordIDs && channelCaseLinkedRecordIDs.size() > 0 )
                    {
                        // Channels with no complete record are left out, so getChannelData()
                        // returns null for them.
                        imwsDataMap.put( channelRefKey, channelCaseLinkedRecordIDs );
                    }
                } // for [channels that contain case links]
            }
            catch( Exception e )
            {
                // If anything goes wrong, return the previously stored data, which
                // may be null or empty. The Case-Link classifier will just not
                // return any nav info in that case.

                Execution.context().log().event( 0, "Could not get cse-link data from IMWS" );
                // The previous value may be null, empty or a map from an earlier load.
                // caseLinkedLatestDate may already hold dates written for channels parsed before
                // the failure.
                return caseLinkedIMWSData;
            } // catch

            // set field only after all (xml) parsing is successful 

            caseLinkedIMWSData = imwsDataMap;
        } // if [set/reset caseLinkedIMWSData]

        // This is null only if no load has ever succeeded and no map was stored. A successful load
        // with no data stores an empty map.
        return caseLinkedIMWSData;
    }

// -----------------------------------------------------------------------------
// HELPER METHODS
// -----------------------------------------------------------------------------

    /*-------------------------------------------------------------------------
       Opens an HTTP connection to IMWS and requests the channels that contain
       Case-Links for the specified Search Engine repository.
    -------------------------------------------------------------------------*/
    @SuppressWarnings("unchecked")
    private static Node getCaseLinkChannelsFromIMWS( String repoRefKey,
                                                     long lastClassificationDate,
                                                     String collection )
    {
        // This stays null on any failure; callers read null as "no data".
        Node n = null;
        Log log = Execution.context().log();
        URL connectURL = null;

        try
        {
            // Build the call parameters and make the IMWS call to get the content.

            connectURL = getConnectionURL( collection );
            Call call = new Call();
            call.setTargetObjectURI( IM_CRAWLER_URN ); // uri
            call.setMethodName( IMWS_STUB_CHANNELS ); // procedure
            call.setEncodingStyleURI( Constants.NS_URI_SOAP_ENC ); // encoding NS uri
            StringDeserializer stringDeser = new StringDeserializer(); // deserialized Class
            // The SOAP-ENC string type is mapped to String so that the return value deserializes
            // as a plain string.
            call.getSOAPMappingRegistry().mapTypes( Constants.NS_URI_SOAP_ENC, // map
                new QName( Constants.NS_URI_SOAP_ENC, "string" ), String.class, null, stringDeser );

            // Add parameters to the call
            Vector<Parameter> params = new Vector<Parameter>();
            Parameter siteRefKeyParameter = new Parameter( PARAM_siteRefKey, String.class, repoRefKey,
                                                           null );
            params.addElement( siteRefKeyParameter );

            // The value -1 asks for all records rather than those changed after a date.
            Parameter lastClassificationDateParameter = new Parameter( PARAM_fromDate, long.class,
                                                                       lastClassificationDate, null );
            params.addElement( lastClassificationDateParameter );
            call.setParams( params );

            // Make the call via the Web
            Response response = call.invoke( connectURL, "" );

            // Process any SOAP fault and check call status, i.e. response.generatedFault()
            if( response.generatedFault() )
            {
                Fault fault = response.getFault();

                // Check for known errors and throw an appropriate exception
                final String faultString = fault.getFaultString();
                // Known faults are recognised only by substrings in the fault text. Any other
                // fault becomes a generic NavigationException, which is caught below, so the
                // method returns null.
                if( faultString.indexOf( "Repository not found" ) >= 0 )
                {
                    throw IMLogEvents.recordImBadRepositoryRefkey( repoRefKey,
                                                                   fault.getFaultCode(),
                                                                   fault.getFaultString() );
                }

                // Else, throw a generic exception, pick whatever fault description is available
                throw new NavigationException( "Call to IMWS reported: " + faultString );
            }

            // Get the response string and build the return XML node tree
            Parameter result = response.getReturnValue();
            // A missing return value throws here. The Throwable handler below catches it, and the
            // method returns null.
            final String xmlString = result.getValue().toString();
            // The severity check avoids building a log string from a possibly large XML response.
            if( log.severity() >= 4 )
            {
                log.event( 4, "XML output for Case-Linked Channels:\n  " + xmlString );
            }
            NodeBuilder nb = new NodeBuilder();
            n = (Node)nb.process( new StringReader( xmlString ));

        }
        catch( ThreadDeath td )
        {
            // record thread death
            IMLogEvents.recordImUnexpectedException( td );
        }
        catch( NavigationException ex )
        {
            Execution.context().log().event( 0, "Could not get cse-link channels from IMWS" );
        }
        catch( Throwable t )
        {
            // Connection failures are found by matching text in the throwable's string form, not
            // by its type.
            if( t.toString().indexOf( "java.net.ConnectException:" ) >= 0 )
            {
                Execution.context().log().event( 0, "Could not get cse-link data connection from IMWS" );
                IMLogEvents.recordImConnectFailure( connectURL, t );
            }

            // else this is a generic Web Service exception or deserializer error that is not our fault,
            //	otherwise an explicit NavigationException is generated above.
            else
            {
                Execution.context().log().event( 0, "CALL_TO_IMWS_FOR_CASE_LINK_CHANNELS_FAILED" );
            }
        } // catch[Throwable]

        // The result is null after any caught error, including a recorded ThreadDeath.
        return n;
    }

    /*-------------------------------------------------------------------------
       Opens an HTTP connection to IMWS and requests the case-link channel
       data from the specified channel.
    -------------------------------------------------------------------------*/
    @SuppressWarnings("unchecked")
    private static Node getCaseLinkChannelDataFromIMWS( String repoRefKey,
                                                        String channelRefKey,
                                                        long lastClassificationDate,
                                                        String collection )
    {
        Node n = null; // the return XML Node
        Log log = Execution.context().log();
        // This is declared before the try so the connect-failure handler can report which URL
        // failed, or null if config lookup gave none.
        URL connectURL = null; // kept outside the try for reporting connection failures

        try
        {
            // Build the call parameters and make the IMWS call to request the content.

            connectURL = getConnectionURL( collection );
            Call call = new Call();
            call.setTargetObjectURI( IM_CRAWLER_URN ); // uri
            call.setMethodName( IMWS_STUB_CHANNEL_DATA ); // procedure
            call.setEncodingStyleURI( Constants.NS_URI_SOAP_ENC ); // encoding NS uri
            StringDeserializer stringDeser = new StringDeserializer(); // deserialized Class
            call.getSOAPMappingRegistry().mapTypes( Constants.NS_URI_SOAP_ENC, // map
                new QName( Constants.NS_URI_SOAP_ENC, "string" ), String.class, null, stringDeser );

            // Add parameters to the call
            Vector<Parameter> params = new Vector<Parameter>();
            Parameter siteRefKeyParameter = new Parameter( PARAM_siteRefKey, String.class, repoRefKey,
                                                           null );
            params.addElement( siteRefKeyParameter );
            Parameter channelRefKeyParameter = new Parameter( PARAM_chanRefKey, String.class, channelRefKey,
                                                              null );
            params.addElement( channelRefKeyParameter );
            Parameter lastClassificationDateParameter = new Parameter( PARAM_fromDate, long.class,
                                                                       lastClassificationDate, null );
            params.addElement( lastClassificationDateParameter );
            call.setParams( params );

            // Make the call via the Web
            Response response = call.invoke( connectURL, "" );

            // Process any SOAP fault and check call status, i.e. response.generatedFault()
            if( response.generatedFault() )
            {
                Fault fault = response.getFault();

                // Check for known errors and throw an appropriate exception
                final String faultString = fault.getFaultString();
                if( faultString.indexOf( "Repository not found" ) >= 0 )
                {
                    throw IMLogEvents.recordImBadRepositoryRefkey( repoRefKey,
                                                                   fault.getFaultCode(),
                                                                   fault.getFaultString() );
                }
                else if( faultString.indexOf( "Content Channel not found" ) >= 0 )
                {
                    // A missing channel gets its own log event that carries both keys; it still
                    // ends with this method returning null.
                    throw IMLogEvents.recordImBadChannelRefkey( repoRefKey,
                                                                channelRefKey,
                                                                fault.getFaultCode(),
                                                                fault.getFaultString() );
                }

                // Else, throw a generic exception, pick whatever fault description is available
                throw new NavigationException( "Call to IMWS reported: " + faultString );
            }

            // Get the response string and build the return XML node tree
            Parameter result = response.getReturnValue();
            final String xmlString = result.getValue().toString();

            // Truncate large XML output when reporting it
            if( log.severity() >= 4 )
            {
                // Logging is cut at 1000 characters; a 5000-character response logs its first 1000
                // plus " ...".
                String xmlStringShort = xmlString.length() > 1000 ? xmlString.substring( 0, 1000 ) + " ..."
                                                                  : xmlString;
                log.event( 4, "XML output for Case-Linked Channel Records:\n" + xmlStringShort );
            }
            NodeBuilder nb = new NodeBuilder();
            n = (Node)nb.process( new StringReader( xmlString ));

        }
        catch( ThreadDeath td )
        {
            // record thread death
            IMLogEvents.recordImUnexpectedException( td );
        }
        catch( NavigationException ex )
        {
            Execution.context().log().event( 0, "Could not get cse-link channel data from IMWS" );
        }
        catch( Throwable t )
        {
            if( t.toString().indexOf( "java.net.ConnectException:" ) >= 0 )
            {
                IMLogEvents.recordImConnectFailure( connectURL, t );
                Execution.context().log().event( 0, "Could not get cse-link data connection from IMWS" );
            }

            // else this is a generic Web Service exception or deserializer error that is not our fault,
            //	otherwise an explicit NavigationException is generated above.
            else
            {
                Execution.context().log().event( 0, "CALL_TO_IMWS_FOR_CASE_LINK_CHANNELS_FAILED" );
            }
        } // catch[Throwable]

        return n;
    }

    /*-------------------------------------------------------------------------
       Parses the XML Node of Case-Linked data and returns a List that
       contains the ref keys of the channels that have Case-Link data.
       The List may be empty but must be handled by the calling method.
    -------------------------------------------------------------------------*/
    private static List< String > getCaseLinkChannelList( String repoRefKey, Node node )
    {
        List< String > channelList = new ArrayList< String >();

        try
        {
            // A null node (failed IMWS call) gives an empty list, not an exception.
            if( null != node )
            {
                // Verify that the Case-Link data returned from IMWS is indeed
                // from the repository configured for the IMWS

                Node repoRefKeyNode = findNodeByName( node, REFKEY_NODE );
                if( null != repoRefKeyNode )
                {
                    String refKey = repoRefKeyNode.getText().trim();
                    // The comparison ignores case after trimming. A different repository key stops
                    // parsing with an empty list. A missing key is only logged, and parsing goes
                    // on.
                    if( null != refKey && !refKey.equalsIgnoreCase( repoRefKey ))
                    {
                        Execution.context().log().event( 0, "ERROR_MESSAGE", "Case-Linking data for configured IM repository not available" );
                        return channelList;
                    } // if [refKey different from the repository configured for IMWS]
                }
                else
                {
                    Execution.context().log().event( 0, "ERROR_MESSAGE", "IMWS did not return valid repository data" );
                } // if [REFKEY_NODE found]

                // Fetch the channel names for all the nodes in the XML document

                List childList = node.getChildren();
                // Only direct children are walked. For each one, the first CHANNEL at or below it
                // is taken, so nested channels under one child count once.
                for( int j = 0; j < childList.size(); j++ )
                {
                    Node childNode = (Node) childList.get( j );
                    Node channelNode = findNodeByName( childNode, CHANNEL_NODE );
                    if( null != channelNode )
                    {
                        Node channelRefKeyNode = findNodeByName( channelNode, REFKEY_NODE );
                        // A CHANNEL without a REFERENCEKEY throws here. The catch below then
                        // returns the channels gathered so far.
                        String channel = channelRefKeyNode.getText().trim();
                        if( null != channel )
                        {
                            channelList.add( channel );
                        }
                    } // if [CHANNEL_NODE != null]
                } // for [each node in XML document]
            }
            else
            {
                Execution.context().log().event( 0, "ERROR_MESSAGE", "IMWS returned empty response for Case-Linking" );
            }

        }
        catch( Exception e )
        {
            // Any parse error still returns the partial list, never null.
            Execution.context().log().event( 0, "ERROR_MESSAGE", "Error in processing Case-Link XML for CHANNEL node" );
        } // catch

        return channelList;
    } // getCaseLinkChannelList

    /*-------------------------------------------------------------------------
       Parses the XML Node of Case-Link data and returns a List containing 
       all the record ids for the specified channel, and stores the most
       recent link count modification date for that channel.
    -------------------------------------------------------------------------*/
    @SuppressWarnings("unchecked")
    private static List< String > getCaseLinkRecordIDsForChannel( Node topNode, String channelRefKey )
        throws NavigationException
    {
        List< String > channelRecordIDs = new ArrayList< String >();

        // Created lazily; it stays null when no cse-link data is parsed.

        if( null == caseLinkedLatestDate )
        {
            // The date map is created before parsing, so it exists even when this channel fails to
            // parse.
            caseLinkedLatestDate = new HashMap< String, Date >();
        } // if( null == caseLinkedLatestDate )

        String recordId = "";
        int linkCount = 0;
        Date linkCountDate = null;
        // If no record has a valid date, the channel is stored with ZERO_DATE.
        Date linkCountMostRecentDate = ZERO_DATE;

        try
        {
            // Fetch the CONTENT nodes of the channel in the XML document
            Node channelNode = findNodeByName( topNode, CHANNEL_NODE );
            List< Node > childList = (List< Node >)channelNode.getChildren();
            for( int j = 0; j < childList.size(); j++ )
            {
                Node childNode = childList.get( j );
                if( childNode.getName().trim().equalsIgnoreCase( CONTENT_NODE ))
                {
                    // Pull out the data within the CONTENT node
                    Node recordIdNode = findNodeByName( childNode, RECORD_ID_NODE );
                    if( null != recordIdNode )
                    {
                        // recordId, linkCount and linkCountDate carry over between CONTENT nodes
                        // and are cleared only when a record is added.
                        recordId = recordIdNode.getText().trim();
                    } // if [record id found]

                    Node linkCountNode = findNodeByName( childNode, LINK_COUNT_NODE );
                    if( null != linkCountNode )
                    {
                        String linkCountStr = linkCountNode.getText().trim();
                        // A non-integer count aborts the rest of the channel. Records already
                        // added are still returned, but the channel's latest date is not saved.
                        linkCount = Integer.parseInt( linkCountStr );
                    } // if [linkcount found]

                    Node dateNode = findNodeByName( childNode, DATE_NODE );
                    if( null != dateNode )
                    {
                        String dateStr = dateNode.getText().trim();
                        if( null != dateStr && dateStr.length() > -1 )
                        {
                            // Dates must be whole numbers of milliseconds since the epoch.
                            // Anything else is logged and gives no date.
                            Long dateLong = validateDateStringAsLong( dateStr );
                            if( null != dateLong )
                            {
                                linkCountDate = new Date( dateLong );

                                // Keep track of the most recent date
                                if( linkCountMostRecentDate == ZERO_DATE )
                                {
                                    linkCountMostRecentDate = linkCountDate;
                                }
                                else if( linkCountMostRecentDate.before( linkCountDate ))
                                {
                                    linkCountMostRecentDate = linkCountDate;
                                }
                            }
                            else
                            {
                                Execution.context().log().event( 0, "ERROR_MESSAGE", "Invalid date in IMWS case-link xml for recordID " + recordId );
                            }
                        } // if [date string exists]
                    } // if [date node exists]

                    // Only add this record if all data was read from the xml.  The data
                    // for a record may be incomplete; such records are not saved.

                    if( recordId.length() > 0 && linkCount > 0 && null != linkCountDate )
                    {
                        // A record is added only when it has a non-empty id, a count above zero
                        // and a parsed date.
                        channelRecordIDs.add( recordId );
                        recordId = "";
                        linkCount = 0;
                        linkCountDate = null;
                    } // if [record complete]
                } // if [content node]
            } // for [each child]

            // Save the most recent date of modification for this channel 

            caseLinkedLatestDate.put( channelRefKey, linkCountMostRecentDate );

        }
        catch( Exception e )
        {
            Execution.context().log().event( 0, "ERROR_MESSAGE", "Error in processing Case-Link XML: \n" + e.getMessage() );
        } // catch

        return channelRecordIDs;
    } // getCaseLinkRecordIDsForChannel

    /*-------------------------------------------------------------------------
       Returns a list containing the case-link data that are available in the
       specified channel from within IMWS.  null is returned when there is no
       case-link data for the channel.
    -------------------------------------------------------------------------*/
    protected static List< String > getChannelData( String channelName )
    {
        List< String > channelRecordIDs = null;

        // An empty cache is handled the same as an unloaded one, and so is an unknown channel:
        // both return null.
        if( null != PopularityUtil.caseLinkedIMWSData
            && PopularityUtil.caseLinkedIMWSData.size() > 0 )
        {
            if( PopularityUtil.caseLinkedIMWSData.containsKey( channelName ))
            {
                channelRecordIDs = PopularityUtil.caseLinkedIMWSData.get( channelName );
            } // if [caseLinkedIMWSData contains a key equal to channelName]
        }
        else
        {
            if( Execution.context().log().severity() >= 2 )
            {
                Execution.context().log().event( 4, "DEBUG_MESSAGE", "Could not find case-link data for channel", channelName );
            } // if [severity checking]
        } // if-else [caseLinkedIMWSData contains data]

        return channelRecordIDs;
    } // getChannelData

    /*-------------------------------------------------------------------------
       Returns the channel ref key for the configured collection
    -------------------------------------------------------------------------*/
    protected static String getChannelRefKeyForCollection( String collectionName )
    {

        String channelName = null;
        Map< String, CollectionConfig > configuredCollections = null;

        // get a mapped list of all the collections that are currently configured
        // and we look though it after we know the name of the attached collection
        try
        {
            // A config failure returns null. Callers then find no channel, so
            // getMostRecentDateOfCaseLink() returns ZERO_DATE.
            configuredCollections = CollectionUtils.getConfiguredCollectionsMap();
        }
        catch( ConfigException e )
        {
            Execution.context().log().event( 0, "ERROR_MESSAGE", "Cannot retrieve collection configuration: " + collectionName );
            return null;
        }

        // the channel ref key is only available if the collection is
        // attached to an IM repository

        CollectionConfig collectionConfig = configuredCollections.get( collectionName );

        // An unknown collection gives a null config, which also fails this test, so null is
        // returned.
        if( !( collectionConfig instanceof IMCrawlerConfig ))
        {
            return null;
        }
        else
        {
            // get the channel ref key of the collection via reflection
            Class sub = collectionConfig.getClass();
            try
            {
                // This needs a public no-argument getChannel() on the runtime class. If it is
                // missing, or the call throws, null is returned.
                Method method = sub.getMethod( "getChannel" );
                channelName = (String)method.invoke( collectionConfig );
            }
            catch( Exception e )
            {
                Execution.context().log().event( 0, "ERROR_MESSAGE", "Popularity classifier could not retrieve channel ref key for collection" );
                return null;
            }
        }

        return channelName;
    } // getChannelRefKeyForCollection

    /*-------------------------------------------------------------------------
       Returns the repository for the configured IMWS plugin
     -------------------------------------------------------------------------*/
    public static String getIMWSConfiguredRepository()
    {
        String repositoryRefKey = null;
        Map imwsConfig = null;

        // Get the imws configuration
        try
        {
            imwsConfig = (Map) ( Execution.context().config().get( IMWS_KEY ));
        }
        catch( ConfigException e )
        {
            Execution.context().log().event( 0, "ERROR_MESSAGE", "Linked-Knowledge: Could not retrieve imws configuration" );
        } // try

        if( null != imwsConfig )
        {
            // A missing or empty repository is logged but still returned as it is, so callers must
            // check it.
            repositoryRefKey = (String) imwsConfig.get( REPOSITORY );
        } // if [map exists]

        if( repositoryRefKey == null || repositoryRefKey.length() < 1 )
        {
            Execution.context().log().event( 0, "ERROR_MESSAGE", "Could not retrieve repository from imws configuration" );
        } // if [repository missing]

        return repositoryRefKey;
    } // getIMWSConfiguredRepository

    /*-------------------------------------------------------------------------
       Returns the URL needed to connect to IMWS.  If the URL is not found,
       IMWS cannot be called.
     -------------------------------------------------------------------------*/
    protected static URL getConnectionURL( String collection )
    {
        URL connectionURL = null;
        IMCrawlerConfig imCrawlerConfig = null;

        // Get the im crawler configuration
        try
        {
            // The crawler entry is looked up by collection name under the im-channel-config map key.
            imCrawlerConfig = (com.renrevia.content.im.IMCrawlerConfig) Execution.context().config().get( IM_CRAWLERS_KEY, collection );
        }
        catch( ConfigException e )
        {
            Execution.context().log().event( 0, "ERROR_MESSAGE", "Could not retrieve im crawler configuration" );
        } // try

        if( null != imCrawlerConfig )
        {
            // This can be null even with a config present. The SOAP calls then run with a null
            // URL, fail, and return null.
            connectionURL = imCrawlerConfig.getConnectURL();

            if( null == connectionURL )
            {
                Execution.context().log().event( 0, "ERROR_MESSAGE", "Could not retrieve connection URL from im crawler configuration" );
            }
        } // if [config exists]

        return connectionURL;
    } // getConnectionURL

    /*-------------------------------------------------------------------------
       Reads the fetchURL from the ExtraDocData and parses record id from it.
     -------------------------------------------------------------------------*/
    protected static String getIMRecordId( int docId, ExtraDocData edd )
    {
        String recId = "";
        String fetchURL = edd.getFetchURL( docId );

        // The record id is the text after the last "/" in the URL

        int beginInd = fetchURL.lastIndexOf( '/' ) + 1;
        if( beginInd > 0 )
        {
            recId = fetchURL.substring( beginInd );
        }

        // If record id wasn't found, write a debug message to the logs

        if( recId.length() < 1 )
        {
            if( Execution.context().log().severity() >= 2 )
            {
                Execution.context().log().event( 4, "DEBUG_MESSAGE", "ERROR: could not parse fetchURL string " + fetchURL );
            }
        } // if [recId.length() < 1]

        return recId;
    } // getIMRecordId

    /*-------------------------------------------------------------------------
       Checks the string to verify it is in the expected date format (integer)
       and returns null if the format is different.  This way, invalid dates
       can be gracefully trapped and ignored.
    -------------------------------------------------------------------------*/
    protected static Long validateDateStringAsLong( String dateStr )
    {
        Long retVal = null;

        try
        {
            // Spaces make the parse fail ("12 " gives null), so callers trim first.
            retVal = Long.parseLong( dateStr );
        }
        catch( NumberFormatException e )
        { // do nothing
        }

        return retVal;
    } // validateDateStringAsLong

    /*-------------------------------------------------------------------------
       Searches a node and, until the whole XML tree is searched, returns the
       first instance of a node that has the target name.  If a matching node
       is not found, null is returned.
    -------------------------------------------------------------------------*/
    protected static Node findNodeByName( Node node, String targetNodeName )
    {
        Node foundNode = null;

        try
        {
            // First look at this node.  if it is the one we are looking for, return it.

            if( null != node && node.getName().trim().equalsIgnoreCase( targetNodeName ))
            {
                foundNode = node;
            }
            else
            {
                // Nope, not here.  Look at the children for the targetnode
                List childList = node.getChildren();
                if( null != childList && childList.size() > 0 )
                {
                    for( int j = 0; j < childList.size(); j++ )
                    {
                        // Children that are not Nodes, such as text, are skipped.
                        Object o = childList.get( j );
                        if( o instanceof Node )
                        {
                            Node childNode = (Node)o;

                            //  If this child has the target, return it.
                            if( childNode.getName().trim().equalsIgnoreCase( targetNodeName ))
                            {
                                foundNode = childNode;
                                break;
                            } // if [child has targetNode]
                            else
                            {
                                // Keep drilling down until we hit a terminal childless node
                                foundNode = findNodeByName( childNode, targetNodeName );
                                if( null != foundNode )
                                {
                                    break;
                                }
                            } // if-else [child has targetNode]
                        } // if [child is instance of Node]
                    } // for [each child]
                } // if [valid children exist]
            } // if-else [node has targetNode]
        } // try
        catch( Exception e )
        {
            Execution.context().log().event( 0, "ERROR_MESSAGE", "Unexpected input in Case-Link XML", targetNodeName );
            // Errors are logged and swallowed; the caller sees null, the same as "not found".
            e.printStackTrace();
        } // catch

        return foundNode;
    } // findNodeByName

    /*-------------------------------------------------------------------------
       This method provides a way to clear the IMWS data from memory
       after it is known that the classifier will not be processing any 
       more documents.
    -------------------------------------------------------------------------*/
    public static void clearIMWSMetaData()
    {
        if( null != caseLinkedIMWSData )
        {
            // release all records + keys
            caseLinkedIMWSData.clear();
            // Setting this back to null makes the next getCaseLinkData() call reload from IMWS.
            caseLinkedIMWSData = null;
        }

        if( null != caseLinkedLatestDate )
        {
            caseLinkedLatestDate.clear();
            // The dates are cleared together with the record ids, so stale dates cannot outlive
            // the data they describe.
            caseLinkedLatestDate = null;
        }
    } // clearIMWSMetaData

// -----------------------------------------------------------------------------
// SAMPLE RESPONSES
// -----------------------------------------------------------------------------

    // Sample IMWS response for a repository without channel data

    public static final String responseXMLforChannelsMetaData = new String( "<REPOSITORY><SEVERTIMEMILLIS><![CDATA[ 1361913388754 ]]></SEVERTIMEMILLIS><RECORDID><![CDATA[ f423b8d275dc42f0928b1d889e949da3 ]]></RECORDID><REFERENCEKEY><![CDATA[ DEMO ]]></REFERENCEKEY></REPOSITORY>" );

    // Sample IMWS response with one channel holding two case-linked records: FA1 and FA4

    public static final String responseXMLForMetaData1 = new String( "<REPOSITORY><SEVERTIMEMILLIS><![CDATA[ 1361915897246 ]]></SEVERTIMEMILLIS><RECORDID><![CDATA[ f423b8d275dc42f0928b1d889e949da3 ]]></RECORDID><REFERENCEKEY><![CDATA[ DEMO ]]></REFERENCEKEY><CHANNEL><REFERENCEKEY><![CDATA[ FAQS ]]></REFERENCEKEY><CONTENT><DOCUMENTID><![CDATA[ FA1 ]]></DOCUMENTID><RECORDID><![CDATA[ a7fccbeae7f44047bd7166c36a2b4022 ]]></RECORDID><LINKCOUNT><![CDATA[ 1 ]]></LINKCOUNT><LINKCOUNT-LASTMODIFIED><![CDATA[ 2013-02-22 11:28:41 ]]></LINKCOUNT-LASTMODIFIED></CONTENT><CONTENT><DOCUMENTID><![CDATA[ FA4 ]]></DOCUMENTID><RECORDID><![CDATA[ f1d83cef2c6f42cabf74d64c24643e0c ]]></RECORDID><LINKCOUNT><![CDATA[ 2 ]]></LINKCOUNT><LINKCOUNT-LASTMODIFIED><![CDATA[ 2013-01-22 11:28:41 ]]></LINKCOUNT-LASTMODIFIED></CONTENT></CHANNEL></REPOSITORY>" );

} // class PopularityUtil
