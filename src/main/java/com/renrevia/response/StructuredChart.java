/*
 * Turns one StructuredResult into a jCharts bar chart of one column, overlaid with a
 * half-transparent line of per-row quality scores. It then exposes the chart as GIML chart markup
 * pairing image-map areas with rows, as an HTML page with an image map, or as a JPEG file. Both
 * constructors call init, which sets _result and _chart; the output methods read these fields, so
 * init must finish first. The chart settings come from the schema in config, and the chart type
 * from the request value structured_chart.
 */
package com.renrevia.response;

import com.renrevia.config.Config;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.request.QuestionEntry;
import com.renrevia.request.QuestionHistory;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.structured.ChartConfig;
import com.renrevia.retrieve.structured.Schema;
import com.renrevia.util.DecimalUnit;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.XMLUtil;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.krysalis.jcharts.Chart;
import org.krysalis.jcharts.axisChart.AxisChart;
import org.krysalis.jcharts.chartData.AxisChartDataSet;
import org.krysalis.jcharts.chartData.ChartDataException;
import org.krysalis.jcharts.chartData.DataSeries;
import org.krysalis.jcharts.encoders.JPEGEncoder;
import org.krysalis.jcharts.imageMap.ImageMap;
import org.krysalis.jcharts.imageMap.ImageMapArea;
import org.krysalis.jcharts.properties.AxisProperties;
import org.krysalis.jcharts.properties.BarChartProperties;
import org.krysalis.jcharts.properties.ChartProperties;
import org.krysalis.jcharts.properties.DataAxisProperties;
import org.krysalis.jcharts.properties.LegendProperties;
import org.krysalis.jcharts.properties.LineChartProperties;
import org.krysalis.jcharts.properties.PropertyException;
import org.krysalis.jcharts.types.ChartType;

public class StructuredChart 
{
	Chart _chart;
  StructuredResult _result;

  /**
   * Finds the result through the question history: the entry for the prior and current transaction
   * ids, its result state, then the result with this answer id. That result must be a
   * StructuredResult, or the cast throws.
   */
  public StructuredChart( int answerId ) throws Exception
  {
    RequestContext rc = Execution.context().getRequestContext();
    int priorTransactionId = rc.getPriorTransactionId();
    int transactionId = rc.getTransactionId();
    QuestionHistory qh = rc.getQuestionHistory();
    QuestionEntry qe = qh.getEntry(priorTransactionId, transactionId); 
    ResultState rs = qe.getResultState();
    init((StructuredResult)rs.getResult(answerId));
  }

  public StructuredChart( StructuredResult result ) throws Exception {
    init(result);
  }

  public void init( StructuredResult result ) throws Exception
	{
    _result = result;

    ArchExecution context = ArchExecution.context();
		Config config = context.config();
		// The schema set is read from config under the structured-data service key with the
		// .schemas suffix.
		Schema schema = (Schema)config.get( context.getServiceKey( "structured-data", ".schemas" ) );

    RequestContext rc = Execution.context().getRequestContext();
    String chartType = (String)rc.get("structured_chart");

    // The requested chart type picks one chart config of the result's schema; its field becomes
    // the y column.
    ChartConfig chartConfig = schema.getChart(result.getSchemaName(), chartType);
    String field = chartConfig.getField();



    //get index of x column and y column
    int xColumn = getColumn(result, chartConfig.getXField());
    // getColumn yields -1 when no field matches, and getData then throws on the first row, so both
    // fields must be present.
    int yColumn = getColumn(result, field);

    //get x axis data
    String[] xAxisLabels = (String[])getData(result, xColumn).toArray(new String[0]);

    //get the title of the y axis
    String yAxisTitle = getHeader(result, yColumn);

    //create the data series on the x axis labels
    DataSeries dataSeries = new DataSeries( xAxisLabels, null, null, null );

    //check labels
    for(int i=0; i<xAxisLabels.length; i++)
    {
      // Labels over 20 characters keep only their first 20, so a 25-character title loses its last
      // five; a null label throws here.
      if(xAxisLabels[i].length() > 20)
      {
        xAxisLabels[i] = xAxisLabels[i].substring(0, 20);
      }
    }

    
    double[][] data = getYValues(result, yColumn);

    String[] legendLabels = { yAxisTitle };
    Paint[] paints = { Color.blue};
    BarChartProperties barChartProperties = new BarChartProperties();
    AxisChartDataSet axisChartDataSet = new AxisChartDataSet( data, legendLabels, paints, ChartType.BAR, barChartProperties );     
    dataSeries.addIAxisPlotDataSet( axisChartDataSet );

    //set up axis properties
    ChartProperties chartProperties = new ChartProperties();
    AxisProperties axisProperties = new AxisProperties();
    // the served jCharts has no label rotation angle: the x-axis labels are drawn vertically
    axisProperties.setXAxisLabelsAreVertical(true);
    axisProperties.getXAxisProperties().setPaddingBetweenXAxisLabels(0);
    axisProperties.getXAxisProperties().setPaddingBetweenAxisAndLabels(10);
    DataAxisProperties yAxisProperties = (DataAxisProperties)axisProperties.getYAxisProperties();
    // Y labels get no thousands separators; with a decimal unit, two fraction digits give
    // setRoundToNearest(-2).
    yAxisProperties.setUseCommas(false);

    //get decimal formatter
    DecimalUnit formatter = schema.getDecimalUnit(result.getSchemaName(), field);
    // the served jCharts takes no custom formatter: the axis keeps the unit's decimal places
    if(formatter != null)
      yAxisProperties.setRoundToNearest(-formatter.getMaximumFractionDigits());

    // Base of the y scale and of the score line; stays 0 unless the chart config sets a minimum.
    double min = 0;

    if(chartConfig.hasNumYValues())
      yAxisProperties.setNumItems(chartConfig.getNumYValues());

    // A configured minimum fixes the scale to start there and step by the configured increment.
    if(chartConfig.hasMin())
    {
       min = chartConfig.getMin();
       yAxisProperties.setUserDefinedScale(chartConfig.getMin(), chartConfig.getIncrement());
    }

    // The test right after setting max to 0 always passes, so max becomes the largest y value, or
    // stays 0 when no value is above 0.
    double max = 0;
    if(max == 0)
    {
      //find the max of the y values
      for(int i=0; i<data[0].length; i++)
      {
        if( data[0][i] > max)
          max = data[0][i];
      }
    }


      //get the scores and put them on the chart
      double[][] scoreData = new double[1][_result.numRows()];
      // Each row's score maps linearly onto min..max: with min 0, max 200 and a score of 0.75, the
      // point sits at 150.
      for(int i=0; i<_result.numRows(); i++)
      {
        //create linear score based on min and max
        scoreData[0][i] = min + (_result.getRow(i).score * (max - min));
      }
      String[] scoreLegendLabels = {"Quality"};
      // Scores draw as the second data set, a red line at alpha 127 of 255 with a 1x1 ellipse at
      // each point.
      Paint[] scorePaints = { new Color(255, 0, 0, 127)} ;
      Stroke[] strokes = {LineChartProperties.DEFAULT_LINE_STROKE};
      Shape[] shapes = { new Ellipse2D.Double( 0, 0, 1, 1 ) };
      LineChartProperties lineChartProperties = new LineChartProperties( strokes, shapes );
      AxisChartDataSet scoreAxisChartDataSet = new AxisChartDataSet( scoreData, scoreLegendLabels, scorePaints, ChartType.LINE, lineChartProperties );
      dataSeries.addIAxisPlotDataSet( scoreAxisChartDataSet );

    LegendProperties legendProperties = new LegendProperties();

    // The chart is 900 by 600; rendering with the image map builds the areas that generateGIML and
    // writeChart iterate, so it must happen here.
    _chart = new AxisChart(dataSeries, chartProperties, axisProperties, legendProperties, 900, 600);
    _chart.renderWithImageMap();
	}

  /**
   * The markup is built as text with headers and fields escaped, then parsed by NodeBuilder and
   * wrapped as an Element.
   */
  public Element generateGIML() throws Exception
  {
    StringBuffer giml = new StringBuffer();
    giml.append("<chart>");


    List data = _result.getData();
    List headers = _result.getHeaders();

    giml.append("<headers>");
    for(int i=0; i<headers.size(); i++)
      giml.append("<header>").append(XMLUtil.escapeXML(String.valueOf(headers.get(i)))).append("</header>");
    giml.append("</headers>");

    ImageMap imageMap = _chart.getImageMap();
    int pos = 0;
    DecimalUnit[] formatters = _result.getFormatters();
   
    int count  = 0;
    // hasNext is tested first, so count rises only while areas remain; the loop stops after
    // data.size() areas, pairing area n with row n and ignoring any later areas.
    for(Iterator i = imageMap.getIterator(); i.hasNext() && count++ < data.size();)
    {
      ImageMapArea area = (ImageMapArea)i.next();
      List rowData = (List)data.get(pos);
      // the served jCharts keeps the shape and coordinates of an area to itself: they are read
      // from its HTML form, <area shape="rect" coords="1,2,3,4" >
      String html = area.toHTML("");
      giml.append("<item").append(" shape=\"").append(htmlAttribute(html, "shape")).append("\"").append(" coords=\"");
      giml.append(htmlAttribute(html, "coords"));
      giml.append("\">");
      for(int c=0; c<rowData.size(); c++)
      {
        Object o = rowData.get(c);

        // A column with a decimal unit must hold Numbers, or the cast throws; the formatter array
        // must be at least as long as each row.
        if( formatters[c] != null )
          o = formatters[c].format((Number)o);

        giml.append("<field>").append(XMLUtil.escapeXML(o.toString())).append("</field>");
      }
      giml.append("</item>");
      pos++;
    }

    giml.append("</chart>");

    NodeBuilder nb = new NodeBuilder();
    Node node = (Node)nb.process(new StringReader(giml.toString()));
    return Element.wrapNode(node);
  }

  public void writeChart( HttpServletRequest request, HttpServletResponse response ) throws Exception
  {
    request.getSession(true).setAttribute("CHART", _chart);
    PrintWriter pw = response.getWriter();

    // The baseURL request argument is cut at its last slash, so /app/ask.jsp becomes /app; a value
    // with no slash makes substring throw.
    String baseURL = Execution.context().getRequestContext().getRequestArguments().getProperty("baseURL");
    //remove jsp name
    baseURL = baseURL.substring(0, baseURL.lastIndexOf('/'));

    List data = _result.getData();
    List headers = _result.getHeaders();
    ImageMap imageMap = _chart.getImageMap();

    pw.println("<html><body>");
    pw.println("<img useMap=\"#chartMap\" src=\"" + XMLUtil.escapeXML(baseURL) + "/StructuredChart\"/>");
    pw.println("<map name=\"chartMap\">");

    int pos = 0;
    StringBuffer sb = new StringBuffer();

    for(Iterator i = imageMap.getIterator(); i.hasNext(); )
    {
      ImageMapArea area = (ImageMapArea)i.next();
      // sb is emptied after every area and never filled, so each area is printed with an empty
      // string passed to toHTML.
      pw.println(area.toHTML(sb.toString()));
      pos++;
      sb.delete(0, sb.length()); //clear out the string builder
    }

    pw.println("</map>");
    pw.println("</body></html>");
  }

  private String escape(String str)
  {
    str = str.replaceAll("'", "\\\\'");
    str = str.replaceAll("\"", "&quot;");
    return str;
  }

  public void saveChart() throws IOException, PropertyException, ChartDataException
  {
		JPEGEncoder.encode(_chart,1f,new FileOutputStream("/home/devuser/test.jpg"));
  }

  /**
   * Strings go through Double.parseDouble, so "12.5" gives 12.5, and other values must be Numbers.
   * A non-numeric string throws NumberFormatException, and any other type throws
   * ClassCastException.
   */
  private double[][] getYValues(StructuredResult result, int column)
  {
    List data = getData(result, column);

    double[][] values = new double[1][data.size()];
    for(int i=0; i<data.size(); i++)
    {
      Object o = data.get(i);
      if(o instanceof String)
      {
        values[0][i] = Double.parseDouble((String)data.get(i));
      }
      else
      {
        values[0][i] = ((Number)data.get(i)).doubleValue();
      }
    }

    return values;
  }

  /**
   * Each entry of getFields is a list; only one-element lists whose element equals field can
   * match, the first match wins, and -1 means none did.
   */
  private int getColumn(StructuredResult result, String field)
  {
    List fields = result.getFields();

    //get the index
    int column = -1;
    for(int i=0; i<fields.size(); i++)
    {
      List l = (List)fields.get(i);
      if( l.size() == 1 )
      {
        //is this the field we want?
        if(l.get(0).equals(field))
        {
          column = i;
          break;
        }
      }
    }

    return column;
  }

  private String getHeader(StructuredResult result, int column)
  {
    return (String)result.getHeaders().get(column);
  }

  private List getData(StructuredResult result, int column)
  {
    ArrayList results = new ArrayList();

    List data = result.getData();
    for(int i=0; i<data.size(); i++)
    {
      List l = (List)data.get(i);
      results.add(l.get(column));
    }
    return results;
  }

  /** The value of the attribute in the HTML tag, "" if it has none. */
  private static String htmlAttribute(String html, String name)
  {
    // For <area shape="rect" coords="1,2,3,4" > and the name coords, the search text is coords="
    // and the result is 1,2,3,4; an attribute without a closing quote makes substring throw.
    String start = name + "=\"";
    int i = html.indexOf(start);
    if (i == -1)
      return "";
    i += start.length();
    return html.substring(i, html.indexOf('"', i));
  }

	/**
	 * Builds 30 sample rows whose titles are three lines each of a word list and whose prices run
	 * from 0 to 29, charts them and saves the JPEG.
	 */
	public static void main( String args[] ) throws Exception
  {
		BufferedReader r = new BufferedReader(new FileReader("/usr/share/dict/words"));
    List headers = new ArrayList(Arrays.asList(new String[]{"title", "price"}));
    List data = new ArrayList();

    for(int i=0; i<30; i++)
    {
      String title = "";
      title += r.readLine() + " " + r.readLine() + " " + r.readLine();
      data.add(Arrays.asList(new Object[] {title, new Integer(i) }));
    }

    ArrayList fields = new ArrayList();
    for(int i=0; i<headers.size(); i++)
    {
      ArrayList l = new ArrayList();
      l.add(headers.get(i));
      fields.add(l);
    }
    StructuredResult sr = new StructuredResult((ArrayList) headers, (ArrayList) data, null, fields, null, null, null, true); 
    StructuredChart chart = new StructuredChart(sr);
    chart.saveChart();
  }
}
