/*
 * Answers a structured query by sending it as XML to an external transport rather than running SQL
 * on the connection. The parsed statement is serialised to XML and optionally reshaped by an XSLT
 * stylesheet. It is then handed to the XMLTransport taken from the options, and the reply,
 * optionally reshaped by a second stylesheet, is parsed into rows. Header entries become
 * translated column names, and every other child of the reply root becomes a row of cell text. The
 * key-condition and groupable-range hooks of the database retriever are overridden with fixed
 * answers.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.util.sql.Datasource;
import com.renrevia.util.sql.parser.SQLStatement;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class NavigatableXMLRetriever
    extends NavigatableDatabaseRetriever
{

    static
    {
        new String("$Id: NavigatableXMLRetriever.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    protected Object[] getResults(SQLStatement sql, Datasource datasource, Connection con, boolean postProcessRestrict, int maxResults, Schema schemas, KeyMap keymap, MatchLite candidates, Map options, boolean hasAdHoc)
        throws Exception
    {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        String xml = sql.toXML().toString();
        // Optional XSLT applied to the query XML before it is sent
        String queryScript = (String)options.get("xml-query-script");
        if(queryScript != null)
        {
            // The stylesheet is fetched from the URL and compiled again on every call, and its
            // output replaces the query XML entirely. Any I/O or transform failure propagates as
            // the declared Exception.
            Transformer txform = tFactory.newTransformer(new StreamSource((new URL(queryScript)).openStream()));
            StringWriter sw = new StringWriter();
            txform.transform(new StreamSource(new StringReader(xml)), new StreamResult(sw));
            xml = sw.toString();
        }
        // The transport must be present under "xml-transport". It receives the query XML, possibly
        // transformed, and returns the whole reply as one string.
        XMLTransport transport = (XMLTransport)options.get("xml-transport");
        String xmlResults = transport.execute(xml);
        // Optional XSLT applied to the returned results
        String resultsScript = (String)options.get("xml-results-script");
        if(resultsScript != null)
        {
            Transformer txform = tFactory.newTransformer(new StreamSource((new URL(resultsScript)).openStream()));
            StringWriter sw = new StringWriter();
            txform.transform(new StreamSource(new StringReader(xmlResults)), new StreamResult(sw));
            xmlResults = sw.toString();
        }
        // results collects one array per row in reply order. temp is a scratch list reused for
        // each row and cleared once its contents are copied out with toArray.
        ArrayList results = new ArrayList();
        ArrayList temp = new ArrayList();
        NodeBuilder nodeBuilder = new NodeBuilder();
        // Only the direct children of the reply's root node are scanned; each one is either a
        // "headers" node or a data row.
        Node resultSet = (Node)nodeBuilder.process(new StringReader(xmlResults));
        Iterator resultSetIterator = resultSet.getChildren().iterator();
        do
        {
            if(!resultSetIterator.hasNext())
                break;
            Node resultNode = (Node)resultSetIterator.next();
            // A headers node yields a String[] of display names. Each header's name attribute is
            // looked up in the schema for the key map's table, so an unlisted field or a field
            // without a description leaves null in that slot.
            if(resultNode.is("headers"))
            {
                Iterator headerIterator = resultNode.getChildren().iterator();
                do
                {
                    if(!headerIterator.hasNext())
                        break;
                    Node headerNode = (Node)headerIterator.next();
                    String headerName = headerNode.getAttribute("name");
                    String txlate = schemas.getFieldTranslation(keymap.getTable(), headerName);
                    temp.add(txlate);
                } while(true);
                // The header array sits at the position where it appears among the children, so it
                // precedes the data rows only if the reply lists it first.
                results.add(temp.toArray(new String[0]));
                temp.clear();
                continue;
            }
            // Any child not named headers is a data row, and each of its children adds its text as
            // one cell. Row width therefore follows the reply, not the header count.
            Iterator cellIterator = resultNode.getChildren().iterator();
            do
            {
                if(!cellIterator.hasNext())
                    break;
                Node cellNode = (Node)cellIterator.next();
                temp.add(cellNode.getText());
            } while(true);
            // Data rows are stored as Object[] of strings, unlike the String[] built for headers.
            results.add(temp.toArray());
            temp.clear();
        } while(true);
        // The result is a three-slot array holding the row list, null and FALSE.
        return (new Object[] {
            results, null, Boolean.valueOf(false)
        });
    }

    protected String getConditionForValidKeys(SQLStatement sql, Set validKeys, String table, Connection con)
        throws Exception
    {
        return "";
    }

    private void evaluateSubStatements(SQLStatement sql, Connection con)
        throws SQLException
    {
    }

    protected int getGroupableRangeInformation(SQLStatement sql, ArrayList originalResults, String schemaName, Schema schemas, String imlCondition, Map groupableNumericRanges, Connection con)
        throws SQLException
    {
        return 0;
    }
}
