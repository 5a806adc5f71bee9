/*
 * Holds the table produced by a structured search and renders it as an "answer" element: header
 * names, rows of values each tagged with a record id, per-column field lists, and the fields that
 * were unavailable or renamed. generateGIML uses the chart view when the request carries a
 * non-empty "structured_chart" value and the plain table otherwise, then appends the other chart
 * types the schema allows. Table rendering asks getFormatters for a DecimalUnit per column. That
 * unit is the one the schema defines for the column's single field, or, when the schema enables
 * automatic units, thousands to trillions chosen from the column's smallest numeric value. The
 * schema, facet container and session all come from the current execution context, and filter
 * narrows the rows in place to a set of ids.
 */
package com.renrevia.response;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.structured.ChartConfig;
import com.renrevia.retrieve.structured.Schema;
import com.renrevia.util.DecimalUnit;
import com.renrevia.util.sql.parser.SQLFieldOrder;
import com.renrevia.util.xml.Node;

import gnu.trove.THashSet;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A result returned from a Structured Search
 */
public class StructuredResult extends SingletonResultList implements Serializable, ILogConstants {
    private static final long serialVersionUID = 8100L;

    /**
     * This is the result type returned by getResultType()
     */
    public static final String RESULT_TYPE = "Structured";

    // this is the "key" for the config properties that we need
    public static final Key TRILLION_KEY = new Key("possibleDecimalUnits.unit[trillions]");
    public static final Key BILLION_KEY = new Key("possibleDecimalUnits.unit[billions]");
    public static final Key MILLION_KEY = new Key("possibleDecimalUnits.unit[millions]");
    public static final Key THOUSAND_KEY = new Key("possibleDecimalUnits.unit[thousands]");

    // suffix of the service key under which the schema is configured
    public static final String SCHEMA_KEY = ".schemas";

    /**
     * The header fields for the structured data results
     */
    private ArrayList _headers;
    /**
     * The structured data results stored in "rows" of data
     */
    private ArrayList _data;
    /**
     * One entry per column, each a List of the field names behind that column, index-aligned with
     * the row values. Only entries holding exactly one name are used for chart lookup and
     * schema-defined units.
     */
    private List _fields;
    private List _tables;
    private Set _unavailableFields;
    /**
     * Maps each old field name to its replacement; rendering emits every pair as an old_field
     * element followed by a new_field element.
     */
    private Map _changedFields;
    private String _paraphrase;
    /**
     * Emitted as total_possible_results; it is 0 for results built through the constructor that
     * takes the complete flag.
     */
    private int _totalPossibleResults;
    private String _description;
    private String _title;
    private int _rowsDisplayed;
    private String _schemaName;
    /**
     * Only the constructor taking the complete flag sets this, so results built through the other
     * constructor report false.
     */
    private boolean _complete;
    /**
     * Holds plain field names, not SQLFieldOrder objects; it stays null until setSortColumns is
     * called, and then no sortCol elements are rendered.
     */
    private List _sortColumns;

    /**
     * One table row of column values, together with the record id used by getIDs, filter and the
     * per-row facet lookup.
     */
    public static class Row extends ArrayList {
        private static final long serialVersionUID = 8100L;
        public int id = 0;
        public double score = 0;
        public Row(int size) {
            super(size);
        }
    }


    /**
     * Constructor that also indicates whether or not the request is complete
     */
    public StructuredResult(ArrayList headers, ArrayList data, String schema,
            List fields, List tables, Set unavailableFields,
            Map changedFields, boolean complete) {
        // Delegates with an empty paraphrase and a total of 0; the complete flag can only be set
        // after that constructor returns.
        this(headers, data, schema, fields, tables, unavailableFields,
             changedFields, "", 0);
        this._complete = complete;

    }


    /**
     * Constructs a StructuredResult from a Structured Search
     *
     * @param headers The header fields for the rows of data
     * @param data The actual structured data
     */
    public StructuredResult(ArrayList headers, ArrayList data, String schema,
            List fields, List tables, Set unavailableFields,
            Map changedFields, String paraphrase, int total) {
        this._headers = headers;
        this._data = data;
        this._schemaName = schema;
        this._fields = fields;
        this._tables = tables;
        this._changedFields = changedFields;
        this._unavailableFields = unavailableFields;
        this._paraphrase = paraphrase;
        // Every structured result gets the fixed score 1.0, whatever its content.
        this._score = 1.0;
        this._totalPossibleResults = total;
    }

    public int numRows() {
        return _data.size();
    }

    
    public String getSchemaName(){
        return this._schemaName;
    }

    public String getParaphrase() {
        return _paraphrase;
    }

    public ArrayList getData() {
        return _data;
    }

    public Row getRow(int index){
        // The cast assumes each element of the data list is a Row, as getIDs, filter and the
        // rendering code also do.
        return (Row)_data.get(index);
    }
    
    public ArrayList getHeaders() {
        return _headers;
    }



    public boolean getComplete() {
        return _complete;
    }

    public Map getChangedFields() {
        return _changedFields;
    }



    public java.util.Set getUnavailableFields() {
        return _unavailableFields;
    }

    public List getFields() {
        return _fields;
    }

    public void setData(ArrayList data) {
        this._data = data;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public void setRowsDisplayed(int rowsDisplayed) {
        this._rowsDisplayed = rowsDisplayed;
    }

    public void setFields(List fields) {
        this._fields = fields;
    }

    public void setSortColumns(List sortColumns) {
        // The existing list is cleared and reused rather than replaced. A null argument therefore
        // leaves an empty list, not null.
        if (this._sortColumns != null) {
            this._sortColumns.clear();
        } else {
            this._sortColumns = new ArrayList();
        }
        if (sortColumns != null) {
            for (int i = 0; i < sortColumns.size(); i++) {
                SQLFieldOrder o = (SQLFieldOrder)sortColumns.get(i);
                // Only the field name of each SQLFieldOrder is kept; any sort direction it carries
                // is not stored.
                this._sortColumns.add(o.getField().getName());
            }
        }
    }


    public TIntArrayList getIDs() {
        // Ids come out in row order, and duplicate ids are kept.
        TIntArrayList ids = new TIntArrayList(_data.size());
        for (int i = 0; i < _data.size(); i++) {
            Row row = (Row)_data.get(i);
            ids.add(row.id);
        }
        return ids;
    }

    public String getResultType() {
        return RESULT_TYPE;
    }

    public String getResultText() {
        return toString();
    }


    public void logAnswerInfo(String responsePurpose) {
        // The rule name, URL and collection slots are logged as null because a structured result
        // has none of them.
        Execution.context().log().event(2, "RESPONSE_ALL",
                                        new Object[]{responsePurpose,
                                        getResultType(),
                                        _id + "",
                                        new Double(this.getScore()),
                                        null,
                                        null,
                                        null,
                                        null});
    }

    private Element getElement(String tag, Object value) {
        // Wraps the value as the only child of a new element with no attributes.
        return new Element(tag, null, Element.getSingleList(value));

    }

    private Element getCharts(String current) throws Exception {
        ArrayList charts = new ArrayList();
        ArchExecution context = ArchExecution.context();
        Schema schema =
            (Schema)context.config().get(context.getServiceKey("structured-data",
                                                               SCHEMA_KEY));
        // Only columns backed by exactly one field reach the schema. For example, _fields
        // [[price], [qty, cost]] yields the set {price}.
        Set fieldSet = new THashSet();
        for (int i = 0; i < this._fields.size(); i++) {
            List fields = (List)this._fields.get(i);
            if (fields.size() == 1) {
                fieldSet.add(fields.get(0));
            }
        }
        Map validCharts = schema.getValidCharts(_schemaName, fieldSet);
        Iterator i = validCharts.keySet().iterator();

        while (i.hasNext()) {
            String key = (String)i.next();
            // The chart currently displayed is left out so that only alternatives are offered.
            // With current null (the table view) every valid chart is listed.
            if (current == null || !current.equals(key)) {

                ChartConfig chart = (ChartConfig)validCharts.get(key);
                Map attrs = new HashMap();
                attrs.put("description", chart.getDescription());
                charts.add(new Element("chart", attrs,
                                       Element.getSingleList(key)));
            }
        }
        return new Element("chartTypes", null, charts);
    }

    /**
     * get the answer in GIML format
     */
    public Element generateGIML(RequestContext rc) {
        Element element = null;
        try {
            // A missing or empty chart name selects the table view.
            String field = (String)rc.get("structured_chart");
            if (field == null || field.equals("")) {
                element = generateStandardGIML(rc);
            } else {
                element = generateChartGIML(rc);
            }
            // The chart-type list is appended after either view, passing the current chart name so
            // that it is excluded.
            element.addChild(getCharts(field));
            
        } catch (Exception e) {
            // Any failure in either view or in the chart lookup makes the whole answer null; only
            // a stack trace is printed.
            e.printStackTrace();
            return null;
        }

        return element;
    }

    public Element generateChartGIML(RequestContext rc) throws Exception {
        StructuredChart chart = new StructuredChart(this);
        Session session = SessionAccess.assure();
        // Stores the chart's data in the user's session under "CHART", replacing any chart stored
        // there earlier in the session.
        session.setValue("CHART", chart._chart);
        Map attrMap = new HashMap();

        attrMap.put("type", "structured");
        attrMap.put("score", new Double(getScore()));
        Element answerElement = new Element("answer", attrMap);


        ArrayList summaryList = new ArrayList();

        summaryList.add(getElement("title", _title));
        summaryList.add(getElement("description", _description));
        // Title and description are always added even when null; only the paraphrase is skipped
        // when absent.
        if (getParaphrase() != null)
            summaryList.add(getElement("paraphrase", getParaphrase()));
        answerElement.addChild(new Element("summary", null, summaryList));

        Element chartElement = chart.generateGIML();
        answerElement.addChild(chartElement);
        return answerElement;
    }

    /**
     * get the answer in GIML format
     */
    public Element generateStandardGIML(RequestContext rc) throws Exception {
        ArrayList data = getData();

        List unavailableFieldList = new ArrayList();
        Set unavailableFields = getUnavailableFields();
        if (unavailableFields != null) {
            Iterator i = unavailableFields.iterator();
            while (i.hasNext())
                unavailableFieldList.add(new Element("field", null,
                                                     Element.getSingleList((String)i.next())));
        }
        Element unavailableFieldElement =
            new Element("unavailable_fields", null, unavailableFieldList);
        List changedFieldList = new ArrayList();
        Map changedFields = getChangedFields();
        if (changedFields != null) {
            Iterator i = changedFields.keySet().iterator();
            while (i.hasNext()) {
                String key = (String)i.next();
                String value = (String)changedFields.get(key);
                changedFieldList.add(new Element("old_field", null,
                                                 Element.getSingleList(key)));
                changedFieldList.add(new Element("new_field", null,
                                                 Element.getSingleList(value)));
            }
        }
        Element changedFieldElement =
            new Element("changed_fields", null, changedFieldList);

        // Formatters are only computed when data exists. getFormatters and the width below both
        // read row 0, so a non-null data list is expected to hold at least one row.
        DecimalUnit[] formatters = data != null ? this.getFormatters() : null;

        Element tableElement = null;
        if (data != null) {
            int height = data.size();
            // The width comes from the first row, so every row and the header list must have at
            // least that many entries.
            int width = ((Row)data.get(0)).size();
            // Converts a long list of table data into a formatted XML string
            List rows = new ArrayList(height);
            List headers = new ArrayList(width);
            for (int i = 0; i < width; i++) {
                // Header cells are always typed "code", whatever their column holds.
                String type = "code";
                Object value = _headers.get(i);
                Map fieldAttrs = new HashMap(2);
                fieldAttrs.put("type", type);
                Element fieldElement =
                    new Element("field", fieldAttrs, Element.getSingleList(value));
                headers.add(fieldElement);
            }
            Element rowElement = new Element("header", null, headers);
            rows.add(rowElement);

            // Facets for each row are looked up by its record id with no text range.
            FacetContainer fc = Execution.context().navigation().getFacetContainer();
            for (int i = 0; i < height; i++) {
                Row row = (Row)data.get(i);
                List cols = new ArrayList(width);
                String rowType = "row";
                for (int j = 0; j < width; j++) {
                    Map fieldAttrs = new HashMap();
    
                    String type = "code";
                    Object value = row.get(j);
                    // Numbers are typed "number". When the column has a formatter, the raw value
                    // is kept in "orig" and the displayed value is the scaled text. Dates are
                    // typed "date" and anything else "code".
                    if (value instanceof Number) {
                        type = "number";
                        if (formatters[j] != null) {
                            fieldAttrs.put("orig", value.toString());
                            value = formatters[j].format((Number)value);
                        }
                    }
                    else if (value instanceof Date)
                        type = "date";
                    fieldAttrs.put("type", type);
                    Element fieldElement =
                        new Element("field", fieldAttrs, Element.getSingleList(value));
                    cols.add(fieldElement);
                }
                // When the facet lookup returns an element, it is appended after the value cells,
                // so such a row has width plus one children.
                Node navElement = fc.getMostSpecificFacetsAsElement(row.id, null, rc.getLanguage());
                if (navElement != null)
                    cols.add(navElement);
                rowElement = new Element(rowType, null, cols);
                rows.add(rowElement);
            }
            Map attr = new HashMap();
            attr.put("total_possible_results", new Integer(_totalPossibleResults));
            // Reports the current row count, which reflects any earlier filter call.
            attr.put("total_results", new Integer(data.size()));
            attr.put("complete", getComplete());


            tableElement = new Element("table", attr, rows);
        }

        ArrayList summaryList = new ArrayList();
        summaryList.add(getElement("title", _title));
        summaryList.add(getElement("description", _description));
        if (getParaphrase() != null)
            summaryList.add(getElement("paraphrase", getParaphrase()));


        // The children are ordered as summary, unavailable fields, changed fields, then one
        // sortCol per sort field, then the table when data exists.
        List children = new ArrayList(4);
        children.add(new Element("summary", null, summaryList));
        children.add(unavailableFieldElement);
        children.add(changedFieldElement);
        if (_sortColumns != null) {

            for (int i = 0; i < _sortColumns.size(); i++) {
                String o = (String)_sortColumns.get(i);
                children.add(new Element("sortCol", null,
                                         Element.getSingleList(o)));
            }
        }
        if (data != null)
            children.add(tableElement);
        Map attrMap = new HashMap();
        attrMap.put("type", "structured");
        attrMap.put("table_summary_rows", new Integer(_rowsDisplayed));
        attrMap.put("score", new Double(getScore()));
        attrMap.put("answer_id", _id + "");
        Element answerElement =
            new Element("answer", attrMap, children);
        return answerElement;
    }


    /**
     * Returns one entry per column, each null or a DecimalUnit. The choice rests on the smallest
     * number in the column: for a column holding 2,500,000 and 7,000,000,000 the minimum is 2.5e6,
     * which selects the millions unit when automatic units apply.
     */
    public DecimalUnit[] getFormatters() {
        ArrayList data = getData();
        int height = data.size();
        int width = ((Row)data.get(0)).size();
        DecimalUnit[] answers = new DecimalUnit[width];
        double[] mins = new double[width];
        for (int i = 0; i < width; i++) {
            // Double.MAX_VALUE marks a column in which no numeric value has been seen yet.
            mins[i] = Double.MAX_VALUE;
        }
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                Object value = ((Row)data.get(i)).get(j);
                if (value instanceof Number)
                    mins[j] = Math.min(mins[j], ((Number)value).doubleValue());
            }
        }
        // determine if we need automatic units for any of this rows
        try {
            ArchExecution context = ArchExecution.context();
            Config config = context.config();
            Schema schema =
                (Schema)config.get(context.getServiceKey("structured-data",
                                                         SCHEMA_KEY));
            for (int i = 0; i < width; i++) {
                if (mins[i] == Double.MAX_VALUE) {
                    // a column without numeric values
                    continue;
                }
                // Columns with no numeric values were skipped above, so only numeric columns reach
                // here. Each one needs a matching entry in _fields at the same index.
                List fields = (List)_fields.get(i);
                DecimalUnit definedFormatter = null;
                if (fields.size() == 1) {
                    definedFormatter =
                            schema.getDecimalUnit(_schemaName, (String)fields.get(0));
                }
                if (definedFormatter != null) {
                    answers[i] = definedFormatter;
                }
                else if (schema.useAutoUnit(_schemaName, (String)fields.get(0))) {
                    // The minimum is truncated before the threshold test. For 999.9 that gives
                    // 999, which is below 1,000, so no unit is chosen; a negative minimum likewise
                    // gets none.
                    long l = (long)mins[i];
                    answers[i] = getDefaultDecimalUnit(l);
                }
            }
        } catch (ConfigException ex1) {
        } catch (TransportException ex1) {
        }
        // A config or transport failure stops the loop. Columns not yet reached stay null, and the
        // table then shows their numbers unformatted.
        return answers;
    }

    /**
     * Thresholds are inclusive: exactly 1.0E9 maps to billions. Values below 1,000, including
     * negative ones, return null. Each call reads the unit from the current config.
     */
    public static DecimalUnit getDefaultDecimalUnit(double value) throws ConfigException {
        Config config = Execution.context().config();
        if (value >= 1.0E12)
            return (DecimalUnit)config.get(TRILLION_KEY);
        else if (value >= 1.0E9)
            return (DecimalUnit)config.get(BILLION_KEY);
        else if (value >= 1.0E6)
            return (DecimalUnit)config.get(MILLION_KEY);
        else if (value >= 1.0E3)
            return (DecimalUnit)config.get(THOUSAND_KEY);
        return null;

    }

    
    /**
     * Narrows this result in place and returns it. When no row's id is in the set, it returns null
     * and leaves the rows untouched.
     */
    public final ResultList filter(TIntHashSet ids) {
        ArrayList newRows = new ArrayList();
        for (int i = 0; i < numRows(); i++){
            Row row = getRow(i);
            if (ids.contains(row.id))
                newRows.add(row);
        }
        
        if (newRows.size() > 0)    
        {
            this._data = newRows;
            return this;
        }
        return null;
    }
    
    /**
     * The position argument is ignored; the count is always every row currently held.
     */
    public int getActualResultCount(int pos){        
        // The structured field is not paged on its own since it actually represents a 
        // list of records. For now return all the records
        return _data.size();
    }
}
