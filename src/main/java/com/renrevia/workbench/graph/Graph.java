/*
 * An applet that reads chart data and layout settings from its parameters and builds one Bar
 * object per x position, in the style chosen by the "type" parameter: stacked bars, side-by-side
 * bars, lines or scatter points. It paints axes, gridlines, labels, a title and a legend into an
 * off-screen image, then copies that image to the screen. init must run first: it sizes the
 * borders, builds the bars through getBars and setLabels, then computes the value range and pixel
 * scale and pushes it into each bar with setIncr. Mouse clicks either toggle a series through the
 * legend or toggle the value display of one bar. The optional Choice rebuilds every bar when the
 * graph type changes.
 */
package com.renrevia.workbench.graph;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Choice;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class Graph extends Applet
implements ItemListener
{
  Color darkOrange = Color.orange.darker();
  Color darkGreen = Color.green.darker();
  Color darkYellow = Color.yellow.darker();
  Color lightGreen = Color.green.brighter();
  Color brown = Color.orange.darker().darker();

  /**
   * Indexed by series number; init replaces this palette with one parsed color per series when a
   * "colors" parameter is given.
   */
  Color colors[] = {Color.blue, Color.red, Color.cyan, Color.magenta, Color.pink, Color.yellow, darkYellow, lightGreen, darkGreen, Color.magenta.darker(), Color.lightGray};

  /**
   * Graph type codes stored in gType and used as the switch cases in getBars and itemStateChanged.
   */
  final int stack = 0;
  final int side = 1;
  final int line = 2;
  final int scatter = 3;

  /**
   * Pixel margin on the left and right; it also seeds the top and bottom borders and the gap above
   * image labels.
   */
  final int xBorder = 10;
  protected Bar bars[];
  private Choice gChoice;

  boolean vertical_lines = false;

  /**
   * yValueSpace is the width kept left of the Y axis for tick values and is set in getBars;
   * yLabelSpace is the width of the rotated y-axis label image.
   */
  int yValueSpace;
  int yLabelSpace;

  /**
   * xLabelSpace is the height of the x-axis label line; xValueSpace is the height of the per-bar
   * labels and is set in setLabels.
   */
  int xLabelSpace;
  int xValueSpace;

  /**
   * yBorderTop grows by the title space for a top title; yBorder grows for a bottom title and for
   * the legend row.
   */
  int yBorderTop = xBorder;
  int yBorder = xBorder;

  int numStack;
  int gType;
  int numBars;
  int width;
  int height;
  /**
   * A power of ten used as the rounding multiplier in getValueString; 100 keeps two decimals.
   */
  int sigfigs = 100;

  double invalidValue = Double.NaN;

  double incr;
  double max;
  double min;

  /**
   * Target pixel distance between horizontal gridlines.
   */
  int linesep = 40;
  String title;

  String legend[];
  /**
   * Formatted values of the clicked bar, one per series, shown inside the legend boxes; a null
   * entry draws a plain square.
   */
  String curClicked[];

  Color bg;

  /**
   * Index of the bar whose values are displayed, or -1 when none is.
   */
  int curDrawVals=-1;

  /**
   * Off-screen image of width by height pixels; paint draws everything here first.
   */
  Image buff;

  boolean rotate = false;
  boolean titleTop = true;

  Font titleFont;
  Font labelFont = new Font("Helvetica", Font.PLAIN, 14);
  Font valueFont = new Font("Helvetica", Font.PLAIN, 12);

  Image yLabel;
  String xLabel;

  boolean rotateXVals = false;

  /**
   * An x-axis label for one bar, holding either text or a rotated image, depending on which
   * constructor made it.
   */
  class xValue {
    String str;
    Image image;
    int iWidth;
    xValue(String text) {
      str = text;
    }
    xValue(Image img) {
      image = img;
      // The image width is read once here and used to centre the image in draw.
      iWidth = image.getWidth(Graph.this);
    }
    boolean empty() {
      // True only for a text label equal to ""; an image label has a null str and so is not empty.
      return ((str != null) && str.equals("")) && (image == null);
    }
    void draw(Graphics g, int x, int y, int width) {
      if (str != null) {
	if (!str.equals("")) {
	  FontMetrics fm = g.getFontMetrics();
	  // Centres the text in the slot and puts its baseline one font height below y, so it sits
	  // under the X axis.
	  g.drawString(str, x + width/2-fm.stringWidth(str)/2, y + fm.getHeight());
	}
      } else {
	// Image labels are centred the same way and dropped xBorder pixels below the axis.
	g.drawImage(image, x + width/2 - iWidth/2, y + xBorder, Graph.this);
      }
    }
  }


  /**
   * One x position holding one value per series: the constructor finds its horizontal slot,
   * setIncr turns values into pixel heights, and subclasses draw them.
   */
  abstract class Bar {
    /**
     * Inset in pixels on each side of the slot.
     */
    protected int offset = 5;

    /**
     * Pixel heights above the X axis, filled by setIncr; draw needs setIncr to have been called
     * first.
     */
    protected int values[];
    protected double realVals[];

    protected int bWidth;
    protected int x;

    xValue label;
    boolean valsDrawn = false;
    
    /**
     * The raw array handed to the constructor, kept so itemStateChanged can rebuild the bar as
     * another type.
     */
    double oldVals[];

    double pixIncr;

    Bar(double vals[], int index) {
      // realVals is a separate copy, so StackBar can turn it into running sums without changing
      // oldVals.
      oldVals = vals;
      realVals = new double[numStack];

      // for stacks
      for (int i=0; i<numStack; i++) {
	realVals[i] = oldVals[i];
      }

      // Plotting width split into numBars slots. Example: width 400, xBorder 10, yLabelSpace 20,
      // yValueSpace 30, numBars 5 gives space 66, so bar 2 starts at x 192 and bWidth is 56.
      double space = ((double)(width - xBorder*2-yLabelSpace-yValueSpace)/(double)numBars);
      x = (int)Math.round(index*space)+xBorder+yLabelSpace+yValueSpace;
      bWidth = (int)Math.round(space) - offset*2;
      // keep at least one pixel of bar width
      if (bWidth <= 0) bWidth = 1;
    }

    public void setIncr(double incr) {
      pixIncr = incr;
      values = new int[numStack];
      for (int i=0; i<numStack; i++) {
	// Pixel height is (value - min) times pixels per unit, truncated; with min 0 and incr 2.5, a
	// value of 7 gives 17.
	values[i] = (int)((realVals[i]-min)*incr);
      }
    }

    void setLabel(xValue l) {
      label = l;
    }
    
    public void eraseValues(Graphics g) {
    }

    protected void drawLabels(Graphics g) {
      int barWidth = (width - xBorder*2-yLabelSpace - yValueSpace)/numBars;
      // height - spaceBelowXAxis() is the screen y of the X axis, so the label is drawn just under
      // it.
      label.draw(g, x, height - spaceBelowXAxis(), barWidth);
    }

    abstract void draw(Graphics g);
    abstract void drawValues(Graphics g);
  
    /**
     * Starts from 0, so a bar whose values are all negative reports 0; for a StackBar realVals[0]
     * holds the total.
     */
    double max() {
      double max = 0;
      for (int i=0; i<numStack; i++) {
	if (realVals[i] > max) max = realVals[i];
      }
      return max;
    }

    /**
     * Starts from positive infinity, which is returned when numStack is 0.
     */
    double min() {
      double min = Double.POSITIVE_INFINITY;
      for (int i=0; i<numStack; i++) {
	if (realVals[i] < min) min = realVals[i];
      }
      return min;
    }

    abstract double getVal(int i);
  }
  
  /**
   * Draws each series as a narrower bar, shifted right by a fixed overlap so the bars fan out
   * across the slot.
   */
  class SideBar extends Bar {
    private int overlap = xBorder;
    /**
     * Hides Bar.bWidth; super.bWidth stays the full bar width from the Bar constructor.
     */
    private int bWidth;
    
    SideBar(double vs[], int p) {
      super(vs, p);
      Graphics g = getGraphics();
      FontMetrics fm = g.getFontMetrics();
      // Each bar is 3/(numStack+3) of the full width and overlaps its neighbour by half its own
      // width. Example: full width 56 and 3 series give 28 and 14, so series 2 starts 5+28=33
      // pixels into the slot.
      bWidth = (int) (3f*(float)super.bWidth/(float)(numStack+3));
      overlap = (int)(bWidth*.50);
    }

    public void draw(Graphics g) {
      // Runs from the last series to the first, so lower-numbered bars are painted over higher
      // ones.
      for (int i=numStack-1; i >= 0; i--) {
	int off = offset+i*overlap;
	// convY of the top height gives the rectangle's top edge; a height of values[i] then reaches
	// down to the axis.
	int y = convY(spaceBelowXAxis() + values[i]);
	g.setColor(colors[i]);
	g.fillRect(x+off, y, bWidth, values[i]);
	g.setColor(Color.black);
	g.drawRect(x+off, y, bWidth, values[i]);
      }
      drawLabels(g);
      if (valsDrawn)
	drawValues(g);
    }
    
    public double getVal(int i) {
      return realVals[i];
    }

    public void drawValues(Graphics g) {
    }
  }
  
  class StackBar extends Bar {
    StackBar(double vs[], int p) {
      super(vs, p);
      // Turns the values into sums from each series to the last, e.g. [2,3,4] becomes [9,7,4].
      // draw paints the tallest first and each shorter bar over it, leaving a visible band equal
      // to that series' own value.
      for (int j = 0; j<numStack; j++) {
	for (int k=0; k<j; k++) {
	  realVals[k] += realVals[j];
	}
      }
    }

    public void draw(Graphics g) {
      for (int i=0; i<numStack; i++) {
	int y = convY(spaceBelowXAxis() + values[i]);
	g.setColor(colors[i]);
	g.fillRect(x+offset, y, bWidth, values[i]);
	g.setColor(Color.black);
	g.drawRect(x+offset, y, bWidth, values[i]);
      }
      drawLabels(g);
      if (valsDrawn)
	drawValues(g);
    }
    
    public double getVal(int i) {
      // Returns the raw value, because realVals now holds running sums.
      return oldVals[i];
    }

    public void drawValues(Graphics g) {
    }
  }
  
  /**
   * Connects each series' point in this slot to the same series' point in the previous slot.
   */
  class LineBar extends Bar {
    private int whichBar;

    LineBar(double vs[], int p) {
      super(vs, p);
      whichBar = p;
    }
    
    public void draw(Graphics g) {
      int barWidth = (width - xBorder*2-yLabelSpace-yValueSpace)/numBars;
      // A light grey guide through the slot middle, from the axis to the top border, drawn only
      // when vertical_lines is set and the label is not empty.
      if (vertical_lines && !label.empty()) {
	g.setColor(Color.lightGray);
	int middle = x+barWidth/2;
	g.drawLine(middle, convY(spaceBelowXAxis()), middle, convY(height-yBorderTop));
	g.setColor(Color.black);
      }
      // Bar 0 has no left neighbour; every other segment is drawn by its right-hand bar, reading
      // bars[whichBar-1].values.
      if (whichBar != 0) {
	Bar leftBar = bars[whichBar-1];
	int half = barWidth/2;

        for (int i=0; i<numStack; i++) {
	  int y = convY(values[i]+spaceBelowXAxis());
	  int yleft = convY(spaceBelowXAxis() + leftBar.values[i]);
	  if (realVals[i] != invalidValue && leftBar.realVals[i] != invalidValue
		&& show[i]) {
	    g.setColor(colors[i]);
	    g.drawLine(leftBar.x+half, yleft, x+half, y);
	    g.setColor(Color.black);
	  }
        }
      }


      if (valsDrawn)
	drawValues(g);
      drawLabels(g);
    }

    public double getVal(int i) {
      return realVals[i];
    }

    /**
     * Clears the flag and repaints the whole applet, so the value markers disappear.
     */
    public void eraseValues(Graphics g) {
      valsDrawn = false;
      paint(g);
    }

    /**
     * Marks every series point with an 8-pixel dot centred on the slot middle; half is half the
     * slot width.
     */
    public void drawValues(Graphics g) {
      g.setColor(bg);
      for (int i=0; i<numStack; i++) {
	g.setColor(colors[i]);
	int size = 8;
	int half = (width - xBorder*2-yLabelSpace - yValueSpace)/(numBars*2);
        int xpos = x+half-size/2;
        int y = convY(values[i]+spaceBelowXAxis());
	y -= size/2;
	g.fillOval(xpos, y, size, size);
      }
      g.setColor(Color.black);
    }
  }

  /**
   * Plots one 8-pixel filled dot per shown series at the slot middle; drawValues circles each
   * point with a 12-pixel ring.
   */
  class Scatter extends Bar {

    Scatter(double vs[], int p) {
      super(vs, p);
    }

    public void draw(Graphics g) {
      int barWidth = (width - xBorder*2-yLabelSpace-yValueSpace)/numBars;
      if (vertical_lines && !label.empty()) {
	g.setColor(Color.lightGray);
	int middle = x+barWidth/2;
	g.drawLine(middle, convY(spaceBelowXAxis()), middle, convY(height-yBorderTop));
	g.setColor(Color.black);
      }
      int half = barWidth/2;

      for (int i=0; i<numStack; i++) {
	if (realVals[i] != invalidValue && show[i]) {
	  g.setColor(colors[i]);
	  int size = 8;
	  int xpos = x+half-size/2;
	  int y = convY(values[i]+spaceBelowXAxis());
	  y -= size/2;
	  g.fillOval(xpos, y,
		     size, size);
	}
      }
      g.setColor(Color.black);

      if (valsDrawn)
	drawValues(g);
      drawLabels(g);
    }

    public double getVal(int i) {
      return realVals[i];
    }

    public void eraseValues(Graphics g) {
      valsDrawn = false;
      paint(g);
    }

    public void drawValues(Graphics g) {
      g.setColor(bg);
      for (int i=0; i<numStack; i++) {
	g.setColor(colors[i]);
	int size = 12;
	int half = (width - xBorder*2-yLabelSpace - yValueSpace)/(numBars*2);
        int xpos = x+half-size/2;
        int y = convY(values[i]+spaceBelowXAxis());
	y -= size/2;
	g.drawOval(xpos, y, size, size);
      }
      g.setColor(Color.black);
    }
  }


  /**
   * Picks legend text that contrasts with a box color: RGB sum under 256 gives white, e.g.
   * (100,50,80) sums to 230 and gives white.
   */
  public Color textColor(Color bg) {
    int r = bg.getRed();
    int b = bg.getBlue();
    int g = bg.getGreen();

    if (r+g+b <256) return Color.white;
    else return Color.black;
  }
  
  /**
   * Reads exactly numBars comma-separated numbers; too few tokens make nextToken throw
   * NoSuchElementException, and extra tokens are ignored.
   */
  private double[] parseParam(String p) {
    double info[] = new double[numBars];
    StringTokenizer st = new StringTokenizer(p, ",");
    for (int i = 0; i < numBars; i++) {
      info[i] = new Double(st.nextToken()).doubleValue();
    }
    return info;
  }

  /**
   * Returns null for a missing or empty parameter, otherwise the first numStack comma-separated
   * tokens.
   */
  private String[] parseParamS(String p) {
    if (p == null || p.equals("")) return null;
    String info[] = new String[numStack];
    StringTokenizer st = new StringTokenizer(p, ",");
    for (int i = 0; i < numStack; i++) {
      info[i] = st.nextToken();
    }
    return info;
  }

  private void setLabels() {
    String p = getParameter("items");
    // Commas come back as tokens, so an empty entry can be told apart: "a,,b" gives labels "a", ""
    // and "b".
    StringTokenizer st = new StringTokenizer(p, ",", true);
    boolean gotValue = true;
    String token = st.nextToken();
    gotValue = !token.equals(",");
    rotateXVals = (new Boolean(getParameter("rotateXVals"))).booleanValue();
    FontMetrics fm = getGraphics().getFontMetrics();
    // Unrotated labels take one text line; rotated ones start at 0 and grow to the tallest rotated
    // image.
    if (!rotateXVals)
      xValueSpace = fm.getAscent()+fm.getDescent();
    else xValueSpace = 0;
    for (int i = 0; i < numBars; i++) {
      String label = null;
      if (!gotValue) {
	label = "";
      } else {
	label = token;
      }
      
      int labelHeight;
      if (rotateXVals && !label.equals("")) {
	Image labelImage = RotateText.rotate(this, label, bg, Color.black, valueFont);
	bars[i].setLabel(new xValue(labelImage));
	labelHeight = labelImage.getHeight(this);
	if (labelHeight > xValueSpace) xValueSpace = labelHeight;
      } else {
	bars[i].setLabel(new xValue(label));
      }
      // After a value, its trailing comma is skipped before reading on; a trailing comma makes
      // nextToken throw, which is caught, leaving gotValue false so the next label is empty. When
      // tokens run out, the remaining bars reuse the last token.
      if (st.hasMoreTokens()) {
	if (gotValue) token = st.nextToken();
	try {
	  token = st.nextToken();
	} catch (NoSuchElementException e) {
	} finally {
	  gotValue = !token.equals(",");
	}
      }
    }
    
    
  }

  private void stack2side(int s[]) {
    for (int j=0; j<numStack; j++) {
      for (int k=0; k<j; k++) {
        s[k] += s[j];
      }
    }
  }  

  /**
   * Available vertical pixels per data unit. Example: height 300, spaceBelowXAxis 40, yBorderTop
   * 10, range 0 to 50 gives 250/50 = 5.
   */
  public double getIncr() {
    return ((double)(height-spaceBelowXAxis()-yBorderTop)/(max-min));
  }

  /**
   * Starts from 0, so the top of the range is at least 0.
   */
  private double getMax() {
    double max = 0;
    double bMax;
    for (int i=0; i<numBars; i++) {
      bMax = bars[i].max();
      if (bMax > max)
        max = bMax;
    }
    return max;
  }

  private double getMin() {
    double min = Double.POSITIVE_INFINITY;
    double bMin;
    for (int i=0; i<numBars; i++) {
      bMin = bars[i].min();
      if (bMin < min && bMin != invalidValue)
	min = bMin;
    }
    
    return min - min;
  }

  /**
   * Whole numbers print without decimals; others print the integer part and the fraction rounded
   * to sigfigs with trailing zeros stripped. Example: 3.456 with sigfigs 100 gives "3" plus ".46"
   * = "3.46"; 0.5 gives ".5" because a "0" integer part is dropped.
   */
  protected String getValueString(double val) {
    if ((int)val == val) return Integer.toString((int)val);
    String left = Integer.toString((int)val);
    if (left.equals("0")) left = "";
    String right =
      Double.toString((double)Math.round((val - (int)val) * sigfigs)/sigfigs).substring(1);
    while (right.endsWith("0"))
      right = right.substring(0, right.length()-1);
    if (right.equals(".")) right = "";
    return left + right;
  }

  private void getBars() {
    // numBars is the comma count of values1 plus one; values2 and later are assumed to have the
    // same length.
    String p = getParameter("values1"); // just get the first one
    for (int i = 0; i < p.length(); i++) {
      if (p.charAt(i) == ',') numBars++;
    }
    numBars++;
    double barVals[][] = new double[numBars][numStack];
    Graphics g = getGraphics();
    FontMetrics fm = g.getFontMetrics();
    double bMax = 0;
    for (int i = 1; i <= numStack; i++) {
      String values = getParameter("values" + new Integer(i).toString());
      double valuesI[] = parseParam(values);
      for (int j = 0; j<numBars; j++) {
	// Column i-1 of barVals holds series i, so barVals[j] is the full set of series values for bar
	// j.
	barVals[j][i-1] = valuesI[j];
	bMax = Math.max(valuesI[j], bMax);
      }
    }
    // Sized by the widest tick text: e.g. bMax 123.4 and sigfigs 100 measure "123.00", plus
    // padding.
    yValueSpace = fm.stringWidth(Math.round(bMax) + "." +
				 Integer.toString(sigfigs).substring(1)) + padding;
    bars = new Bar[numBars];
    for (int i = 0; i < numBars; i++) {
      // gType comes from setGType, which only yields the four cases here, so every slot gets a
      // bar.
      switch(gType) {
        case stack: bars[i] = new StackBar(barVals[i], i); break;
        case side:  bars[i] = new SideBar(barVals[i], i); break;
	case line:  bars[i] = new LineBar(barVals[i], i); break;
	case scatter: bars[i] = new Scatter(barVals[i], i); break;
      }
    }
  }
  
  /**
   * Anything other than "side", "stack" or "scatter" selects a line graph.
   */
  private void setGType(String type) {
    if (type.equals("side")) {
      gType = side;
    } else if (type.equals("stack")) {
      gType = stack;
    } else if (type.equals("scatter")) {
      gType = scatter;
    } else {
      gType = line;
    }    
  }

  /**
   * Pixels from the bottom edge to the X axis; convY turns it into a screen y.
   */
  public int spaceBelowXAxis() {
    return yBorder+xValueSpace+xLabelSpace;
  }

  public int graphHeight() {
    return (height-yBorderTop-spaceBelowXAxis());
  }

  public int graphWidth() {
    return (width - xBorder-spaceBeforeYAxis());
  }

  public int spaceBeforeYAxis() {
    return xBorder+yLabelSpace+yValueSpace;
  }
  public void start() {
    paint(getGraphics());
  }



  /**
   * Gap between tick labels and the Y axis, also added into yValueSpace.
   */
  int padding = 5;
  /**
   * Order matters: width, height, numStack and the border spaces must be known before getBars,
   * since Bar constructors use them, and setLabels must set xValueSpace before getIncr reads
   * spaceBelowXAxis.
   */
  public void init() {
   if (getParameter("vertical_lines") != null) {
    vertical_lines = (new Boolean(getParameter("vertical_lines"))).booleanValue();
   }
   if (getParameter("sigfigs") != null) {
    // The parameter is a digit count: "3" gives 1000.
    sigfigs = (int)Math.pow(10, Integer.parseInt(getParameter("sigfigs")));
   }
   Font oldF = getGraphics().getFont();
   titleFont = new Font(oldF.getName(),
			Font.BOLD,
			oldF.getSize()+2);

   String bgs = getParameter("bgcolor");
   // A missing or empty bgcolor parameter gives a white background.
   if (bgs == null || bgs.equals("")) bgs = "ffffff";
   // Parsed as hex RGB, e.g. "ff8000".
   bg = new Color(Integer.valueOf(bgs, 16).intValue());
   String type = getParameter("type");
   setGType(type);
   
   String doChoice = getParameter("choice");
   if (doChoice != null)
     if (doChoice.equals("true")) {
       gChoice = new Choice();
       gChoice.addItem("stack");
       gChoice.addItem("side"); /* Popup list of graph types */
       gChoice.addItem("line");
       setLayout(new FlowLayout(FlowLayout.RIGHT));
       gChoice.addItemListener(this);
       // Preselects the item matching the type parameter.
       gChoice.select(type);
       add(gChoice);
       gChoice.setBackground(bg);
     }
   setBackground(bg);
    
   title = getParameter("title");
   if (title != null) {   
     Graphics g = getGraphics();
     Font oldFont = g.getFont();
     g.setFont(titleFont);
     // The title takes one and a half title-font lines, added to the top or bottom border.
     int titleSpace = (int)(1.5*g.getFontMetrics().getHeight());
     g.setFont(oldFont);
     String r = getParameter("titlePos");
     if (r != null && r.equals("bottom")) {
       titleTop = false;
       yBorder += titleSpace;
     } else {
       yBorderTop += titleSpace;
     }
   }   
   
   numStack = Integer.parseInt(getParameter("num"));
   width = Integer.parseInt(getParameter("width"));
   height = Integer.parseInt(getParameter("height"));
   // A missing or empty legend makes parseParamS return null; the legend arrays and the shown
   // flags are still sized by numStack, one per series.
   legend = parseParamS(getParameter("legend"));
   legend_x = new int[numStack];
   legend_width = new int[numStack];
   show = new boolean[numStack];
   for (int i=0; i<show.length; i++) show[i] = true;
    
   String cols[] = parseParamS(getParameter("colors"));
   if (cols != null) {
    colors = new Color[numStack];
    for (int i=0; i<numStack; i++) {
      int c;
      // Each entry is parsed as hex RGB, like bgcolor.
      c = (Integer.valueOf(cols[i],16).intValue());
      colors[i] = new Color(c);
    }
   }
   
   // The buffer must exist before paint runs.
   buff = createImage(width, height);
    
   curClicked = new String[numStack];

   int charHeight = getGraphics().getFontMetrics().getHeight();
   // The legend row reserves one text line plus 4 pixels at the bottom.
   if (legend != null) yBorder +=charHeight+4;

   String yLabelStr = getParameter("yLabel");
   if (yLabelStr != null) {
     yLabel = RotateText.rotate(this, yLabelStr, bg, Color.black, labelFont);
     yLabelSpace = yLabel.getWidth(this);
   }
   
   xLabel = getParameter("xLabel");
   if (xLabel != null) {
     xLabelSpace = charHeight;
   }
   
   String invalidValueStr = getParameter("invalidValue");
   if (invalidValueStr != null)
     invalidValue = (new Double(invalidValueStr)).doubleValue();
   super.init();

   getBars();
   setLabels();
   max = getMax();
   min = getMin();
   // Raises sigfigs so small maxima keep a significant digit: max 0.002 gives log10(500)=2.69,
   // truncated to 2, plus 1, so 1000; max 50 gives 1 and leaves sigfigs as it is.
   sigfigs = (int)Math.max(sigfigs, Math.pow(10, (int)(Math.log(1/max)/Math.log(10))+1));
   incr = getIncr();
   for (int i = 0; i < numBars; i++) {
     bars[i].setIncr(incr);
   }

   if (getParameter("linesep") != null) {
    linesep = Integer.parseInt(getParameter("linesep"));
   }
   // Clicks on bars and legend entries reach processMouseEvent only once mouse events are enabled.
   enableEvents(AWTEvent.MOUSE_EVENT_MASK);
  }
  
    
  public int convX(int x) {
    return x;
  }
    
  /**
   * Flips y so callers measure upward from the bottom edge: height 300 and y 40 give 260.
   */
  public int convY(int y) {
    return height - y;
  }
  
  /**
   * Rebuilds every bar from its raw oldVals as the new type, keeps its label, then redoes range,
   * scale and cleared legend values before repainting.
   */
  public void itemStateChanged(ItemEvent ie) {
    if (ie.getStateChange() == ItemEvent.SELECTED) {
      String arg = (String)ie.getItem();
      setGType(arg);
      for (int i=0; i<numBars; i++) {
	Bar b = bars[i];
	xValue label = b.label;
	switch (gType) {
	case stack: bars[i] = new StackBar(b.oldVals, i); break;
	case side:  bars[i] = new SideBar(b.oldVals, i); break;
	case line:  bars[i] = new LineBar(b.oldVals, i); break;
	case scatter:  bars[i] = new Scatter(b.oldVals, i);
	}
	bars[i].setLabel(label);
      }
      max = getMax();
      min = getMin();      
      incr = getIncr();
      for (int i=0; i<numBars; i++) {
        bars[i].setIncr(incr);
      }
      for (int i=0; i<numStack; i++) {
        curClicked[i] = null;
      }
      paint(getGraphics());

    }
  }

  /**
   * Legend geometry written by drawLegend and read by legendMoused for hit-testing.
   */
  int legend_y;
  int legend_height;
  int legend_x[];
  int legend_width[];
  boolean show[];

  /**
   * A click strictly inside series i's colored box toggles show[i]; the legend text beside the box
   * does not count.
   */
  public void legendMoused(int x, int y) {
    if (y <= legend_y && y >= (legend_y-legend_height)) {
      for (int i=0; i<legend_x.length; i++) {
	if (x > legend_x[i] && x < (legend_x[i]+legend_width[i])) {
	  show[i] = !show[i];
	  paint(getGraphics());
	  return;
	}
      }
    }
  }

  public void processMouseEvent(MouseEvent me) {
    if (me.getID() != MouseEvent.MOUSE_CLICKED) return;
    int x = me.getX();
    int y = me.getY();
    Graphics g = getGraphics();
    // Clicks below the X axis go to the legend.
    if (y > height - spaceBelowXAxis()) {
      legendMoused(x, y);
      return;
    }

    // Scales the offset from the Y axis into slot numbers. Example: axis at 60, plot width 330, 5
    // bars, x 200 gives (140*5)/330 = 2.
    int bar = ((x-xBorder-yLabelSpace-yValueSpace)*numBars)/(width-xBorder*2-yLabelSpace-yValueSpace);

    if (bar < 0 || bar>=bars.length) return;

    bars[bar].valsDrawn = !bars[bar].valsDrawn;

    // The previously shown bar is erased first; for LineBar and Scatter this repaints, for the
    // other types it does nothing.
    if (curDrawVals != -1)
      bars[curDrawVals].eraseValues(g);
    
    if (bars[bar].valsDrawn) {
      bars[bar].drawValues(g);

      curDrawVals = bar;
      
      for (int i=0; i<numStack; i++) {
	// The legend boxes then widen to show this bar's per-series values.
	curClicked[i] = getValueString(bars[bar].getVal(i));
      }

      paint(g);
    } else {
      curDrawVals = -1;
      for (int i=0; i<numStack; i++) {
	curClicked[i] = null;
      }
      paint(g);
    }


  }
  
  public void drawLegend(Graphics g) {
    FontMetrics fm = g.getFontMetrics();
    if (legend ==  null || legend.length == 0) return;
    int lheight = fm.getHeight();
    int oldHeight = height;
    // Shadows the field: with a bottom title the legend row is moved up above it.
    int height = titleTop ? oldHeight : oldHeight-yBorder+3*lheight;
    g.setColor(bg);
    g.fillRect(0, height-lheight-3, width, lheight + 3);
    g.setColor(Color.black);
    int space = 0;
    //offset between items
    for (int i=0; i<numStack; i++) {
      int w = (curClicked[i] == null) ? lheight : (fm.stringWidth(curClicked[i])+4);
      space += fm.stringWidth(legend[i])+w+4;
    }
    // Leftover width is split into numStack+1 equal gaps, e.g. width 400, content 250 and 3 series
    // give 37.
    space = (width - space)/(numStack+1);
    int indent = 0;
    legend_y = height-3;
    legend_height = lheight;
    for (int i=0; i<numStack; i++) {
      int w = (curClicked[i] == null) ? lheight : (fm.stringWidth(curClicked[i])+4);
      indent+=space;
      g.setColor(colors[i]);
      // The box is a square of one line height, or the value text width plus 4 when a value is
      // shown.
      g.fillRect(indent, height-lheight-3, w , lheight);
      legend_x[i] = indent;
      legend_width[i] = w;
      g.setColor(Color.black);
      g.drawRect(indent, height-lheight-3, w , lheight);
      g.setColor(textColor(colors[i]));
      if (curClicked[i] != null) {
	g.drawString(curClicked[i], indent+2, height - 5);
      }
      g.setColor(Color.black);
      indent += w + 4;
      g.drawString(legend[i], indent, height-3);
      indent += fm.stringWidth(legend[i]);
    }
  }

  protected void drawTitle(Graphics g) {
    if (title == null) return;
    Font oldF = g.getFont();
    g.setFont(titleFont);
    FontMetrics fm = g.getFontMetrics();
    int sHeight = fm.getHeight()/2;
    int twidth = fm.stringWidth(title);
    // A top title has its baseline half a line plus 5 pixels down; a bottom title sits half a line
    // above the bottom edge.
    if (titleTop)
      g.drawString(title, ((width - twidth)/2), sHeight+5);
    else
      g.drawString(title, ((width - twidth)/2), height-sHeight);
    g.setFont(oldF);
  }

  public void paint(Graphics _g) {
    // Everything is drawn into buff; the passed Graphics is only used for the final copy.
    Graphics buffg = buff.getGraphics();
    Graphics g = buffg;
    g.setColor(bg);
    g.fillRect(0, 0, width, height);

    g.setColor(Color.black);

    drawTitle(g);
    drawLegend(g);

    int xStart = xBorder+yLabelSpace+yValueSpace;
    int belowX = spaceBelowXAxis();


    // Y axis
    g.drawLine(convX(xStart), convY(belowX),
	       convX(xStart), convY(height-yBorderTop));
    // X axis
    g.drawLine(convX(xStart), convY(belowX),
	       convX(width - xBorder), convY(belowX));

    double step;
    int h = graphHeight();
    // For max up to 1, step is the range covered by linesep pixels, rounded to sigfigs. Otherwise
    // it is the range over the number of gridlines, cut down to a multiple of its power of ten:
    // range 250 over 6 lines gives 41.67, divisor 10, step 40.
    if (max <= 1) {
      step = (max-min) * linesep / h;
      step = (double)Math.round(step*sigfigs)/sigfigs;
      if (step == 0) step = 1;
    } else {
      int lines = (int)((float)h / (float)linesep);
      System.out.println(lines);
      step = (max-min) / lines;
      System.out.println(step);
      int divisor = (int)Math.pow(10, (int)(Math.log(step)/Math.log(10)));
      System.out.println(divisor);
      step = (int)(step/divisor)*divisor;
      System.out.println(step);

      // A zero step is replaced by 1 so the gridline loop advances.
      if (step == 0) step = 1;
    }
    FontMetrics fm = g.getFontMetrics();
    int sHeight = fm.getHeight()/2;

    // One gridline and tick label per step from min up to max; the label is right-aligned padding
    // pixels left of the Y axis.
    for (double i=min; i<=max; i+=step) {
      int y = (int)((i-min)*incr);
      g.drawLine(convX(xStart), convY(y+belowX),
		 convX(width - xBorder), convY(y+belowX));
      String label = getValueString(i);
      int iWidth = fm.stringWidth(label);
      g.setFont(valueFont);
      g.drawString(label,
		   xStart-iWidth-padding,
		   convY(belowX+y-sHeight/2));
      
    }

    // Bars are drawn after the grid so they cover the gridlines.
    for (int i = 0; i < numBars; i++) {
      bars[i].draw(g);
    }

    if (yLabel != null) {
      int yLabelHeight = yLabel.getHeight(this);
      // The rotated y label is placed at x 5 and centred on the plot height.
      g.drawImage(yLabel, 5,
		  (yBorderTop-yLabelHeight/2+h/2), this);
    }

    if (xLabel != null) {
      g.setFont(labelFont);
      // The x label is centred under the plot, with its baseline yBorder above the bottom edge.
      g.drawString(xLabel,
	spaceBeforeYAxis()+graphWidth()/2
	-fm.stringWidth(xLabel)/2,
	height-yBorder);
    }

      
    
    _g.drawImage(buff, 0, 0, this);
    getToolkit().sync();
  }
  

  public String getAppletInfo() {
    return "Graph.java\nby Alex Sample";
  }
  
  /**
   * Parameter descriptions for tools that query the applet; init also reads others such as width,
   * height, colors and choice.
   */
  public String[][] getParameterInfo() {
    String [][]s = {
      {"bgcolor", "Hex Integer", "Background color of the graph"},
      {"type", "String", "Type of graph: line, side, or stack"},
      {"title", "String", "Title of the graph"},
      {"items", "String list", "Values for x axis"},
      {"values<num>", "Integer list", "The y values for bar <num>"},
      {"legend", "String list", "Labels for the legend"},
      {"num", "Integer", "The \"z\" axis, # bars/lines per x value"}
    };
    return s;
  }
}
