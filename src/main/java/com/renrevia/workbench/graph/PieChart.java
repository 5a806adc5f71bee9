/*
 * Draws a pie chart with an optional legend from comma-separated applet parameters. init parses
 * the values into fractions of their total, sizes a square pie to fit beside the legend and picks
 * a rounding scale for printed numbers. paint renders everything through mypaint into an
 * off-screen image and copies it to the screen. The slice, text and legend routines all read the
 * layout fields, so these must be set, by init or by a caller, before any drawing.
 */
package com.renrevia.workbench.graph;

import java.applet.Applet;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.util.Arrays;
import java.util.StringTokenizer;

public class PieChart extends Applet {
	
	/**
	 * Slice and legend row i both take colors[i], so a chart can show at most this many values.
	 */
	public Color [] colors = { Color.orange.darker(), Color.orange,
                               Color.yellow, Color.green, Color.cyan, Color.magenta };
    
	Color bgColor = Color.white;
	Color fgColor = Color.black;
	
    double [] values;
	
	double [] percents;
	String [] labels;
	
	int height, width;
	int legendSpace;
	int border = 5;
	int padding = 2;
	
	int diameter;
	int pieX, pieY;
	/**
	 * A power-of-ten scale for rounding printed numbers, not a digit count: 10 keeps one decimal
	 * place, 100 keeps two.
	 */
	int sigfigs = 1;
	
	Image buff;
	
	boolean legend = true;
	boolean show_labels = true;
	
	/**
	 * StringTokenizer skips empty tokens, so "3,,5" yields two values; a non-numeric token throws
	 * NumberFormatException.
	 */
	private double [] parseParam (String p) 
	{
		StringTokenizer st = new StringTokenizer (p,",");
		int size = st.countTokens();
		double [] info = new double[size];
		for (int i = 0; i < size; i++)
			info[i] = (new Double(st.nextToken())).doubleValue();
		return info;
	}
	
	private String [] parseParamS (String p)
	{
		if (p == null || p.equals(""))
            return null;
		
		StringTokenizer st = new StringTokenizer (p,",");
		int size = st.countTokens();
		String [] info = new String[size];
		for (int i = 0; i < size; i++)
			info[i] = st.nextToken().trim();
		
		return info;
	}
	
	
	/**
	 * Divides each value by the total: 3, 3 and 5 sum to 11 and give about 0.273, 0.273 and 0.455.
	 * Rerun whenever values changes.
	 */
	public void calculatePercents ()
	{
		double sum = 0;
		for (int i = 0; i < values.length; i++) sum += values[i];
		percents = new double[values.length];
		for (int i = 0; i < values.length; i++) percents[i] = values[i]/sum;
	}	
	
	public double [] getPercents ()
	{
		return percents;
	}
	
	public double [] getValues ()
	{
		return values;
	}
		
	public void showLabels (boolean b)
	{
		show_labels = b;
	}
	
	public void init () 
	{
		height = Integer.parseInt(getParameter("height"));
		width = Integer.parseInt(getParameter("width"));
		buff = createImage(width,height);
		
		values = parseParam(getParameter("values"));
		calculatePercents();		
		labels = parseParamS (getParameter("labels"));
		if (labels == null){
			labels = new String[values.length];
			Arrays.fill(labels, "");
		}
		if (getParameter("bgColor") != null)
			bgColor = new Color(Integer.parseInt(getParameter("bgColor"),16));

		if (getParameter("legend") != null && getParameter("legend").equals("false"))
			legend = false;
		else
			legendSpace = getLegendWidth(getGraphics());
			
		
		// The pie gets the width left after the legend, both borders and one padding, centered in
		// that space. For 300x200 with a 100-pixel legend: spaceForPie = 188, diameter = min(190,
		// 188) = 188, pieX = 5, pieY = 6.
		int spaceForPie = width - legendSpace - border * 2 - padding;
		diameter = Math.min(height - border * 2,spaceForPie);
		pieX = border + (spaceForPie - diameter)/2;
		pieY = (height - diameter)/2;

		if (getParameter("sigfigs") != null){
			sigfigs = (int)(Math.pow(10,Integer.parseInt(getParameter("sigfigs"))));
		}

		double max = 0;
		for(int i = 0; i < values.length; i++)
			max = Math.max(max, values[i]);

		// Raises the scale so small values keep two significant digits. With max 0.005, log10(200)
		// is about 2.3, truncated to 2, plus 2 gives 10000; with max 50, log10(0.02) is about
		// -1.7, truncated toward zero to -1, so the default 1 becomes 10.
		sigfigs = (int)Math.max(sigfigs, Math.pow(10, (int)(Math.log(1/max)/Math.log(10)) + 2));
	}	
	
	public String getLegendText(int i)
	{
		return labels[i] + " (" + getValueString(values[i]) + ")";	
	}
	
	public void drawLegend( Graphics g )
	{
		FontMetrics fm = g.getFontMetrics();
		int h = fm.getHeight();
		int x = pieX + diameter + padding * 5;
		int y = (height - labels.length * (h+padding))/2 + h + padding;

		for( int i = 0; i < labels.length; ++i,y += h + padding )
		{
			g.setColor(colors[i]);
			g.fillRect(x, y - h, h, h);
			g.setColor(fgColor);
			g.drawRect(x, y - h, h, h);
			g.drawString(getLegendText(i), x + h + padding, y - fm.getDescent());
		}	
	}
	
	public int getLegendWidth(Graphics g)
	{
		FontMetrics fm = g.getFontMetrics();
		int max = 0;
		
		for( int i = 0; i < labels.length; i++ ){
			int size = fm.getHeight() + padding + fm.stringWidth(getLegendText(i));
			max = Math.max(max, size);
		}
		return max + padding * 5;
	}
	
	/**
	 * Rounds to 1/sigfigs and drops trailing zeros and a leading zero. With sigfigs 10, 2.25
	 * prints "2.3", 4.0 prints "4" and 0.5 prints ".5".
	 */
	protected String getValueString( double val)
	{
		val = Math.round(val * sigfigs) / (double)sigfigs;
		if ((int)val == val) return Integer.toString((int)val);
		
		String left = Integer.toString((int)val);
		if (left.equals("0")) left = "";
		String right = Double.toString(Math.round((val - (int)val)*sigfigs)/(double)sigfigs).substring(1); // "0.2" -> ".2" or "0" -> "."
		while (right.endsWith("0")) right = right.substring(0,right.length() -1);  // ".20" -> ".2" or "." -> "."
		if (right.equals(".")) right = "";
		
		return left+right;
	}
	
	/**
	 * The angle is first rounded up to a whole degree; sine and cosine give the offsets and the
	 * angle's range picks their signs. For angle 45 and radius 100, dX and dY are both 70, giving
	 * (centerX + 70, centerY - 70).
	 */
	public Point getPointOnCircle( double angle, int centerX, int centerY, int radius)
	{
		double radians = Math.ceil(angle)*(Math.PI/180.0);
		int dX = (int)(Math.sin(radians) * radius);
		int dY = (int)(Math.cos(radians) * radius);
		
		int x = angle > 180 ? centerX - dX : centerX + dX;
		int y = angle > 90 && angle < 270 ? centerY + dY : centerY - dY;
		
		return new Point(x,y);
	}
		
	public void drawPieSlices( Graphics g )
	{
		// Slices start at 45 degrees; each spans 360 times its fraction, rounded up so neighbours
		// overlap rather than leave a gap. Values 3, 3 and 5 give about 98.2, 98.2 and 163.6
		// degrees, drawn as 99, 99 and 164.
		double angle = 45;
		for( int i = 0; i < percents.length; ++i){
			g.setColor(colors[i]);
			double degrees = 360.0*percents[i];
			g.fillArc( pieX, pieY, diameter, diameter, (int)angle, (int)Math.ceil(degrees) );
			g.setColor(fgColor);
			g.drawArc( pieX, pieY, diameter, diameter, (int)angle, (int)Math.ceil(degrees) );
			angle += degrees;
		}
		
		angle = 45;
		final int centerX = pieX + diameter/2;
		final int centerY = pieY + diameter/2;
		final int radius = diameter/2;
		
		g.setColor(fgColor);
		FontMetrics fm = g.getFontMetrics();
			
		for (int i = 0; i < percents.length; i++){
			Point p = getPointOnCircle(angle,centerX,centerY, radius);
			
			g.drawLine(centerX,centerY,p.x,p.y);

			p = getPointOnCircle(angle-180.0*percents[i],centerX,centerY, radius*3/4);
			if (!legend && show_labels){
				String label = labels[i] + "";
				String amount = getValueString(values[i]);				
				g.drawString(label,p.x - fm.stringWidth(label)/2, p.y);
				g.drawString(amount,p.x - fm.stringWidth(amount)/2, p.y + fm.getAscent());
			} else {
				// Math.round(272.7) / 10.0 is 27.3, so a fraction of 0.2727 prints as 27.3%.
				String label = Math.round(percents[i] * 1000.0)/10.0 + "%";
				g.drawString(label,p.x - fm.stringWidth(label)/2, p.y);
			}
			
			angle -= 360.0*percents[i];
		}
	}
	
	public void mypaint(Graphics g){
			
		if( bgColor != null ){
			g.setColor( bgColor );
			g.fillRect( 0, 0, width, height );
		}
		
		drawPieSlices( g );
		if( legend ){
			drawLegend( g );
		}
	}
	
	/**
	 * Draws into the off-screen image from init and copies it in one drawImage call; sync then
	 * flushes pending drawing to the display.
	 */
	public void paint(Graphics g) {
		mypaint(buff.getGraphics());
		g.drawImage(buff,0,0,this);
		getToolkit().sync();
	}
	
	public String getAppletInfo() {
		return "Graph.java\nby Alex Sample";
	}
}
