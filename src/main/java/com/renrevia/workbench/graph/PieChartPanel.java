/*
 * Hosts a PieChart in a Swing panel, filling the chart's fields directly instead of reading applet
 * parameters and painting through the chart's mypaint. init must run before painting or sizing,
 * and setValues and reset recompute the fractions and repaint.
 */
package com.renrevia.workbench.graph;

import com.renrevia.workbench.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class PieChartPanel extends JPanel {
    
    public PieChart chart = new PieChart();
    
    public void init(int height, int width, double [] values, String [] labels, Color bgColor, boolean legend, int sigfig)
    {  
        chart.height = height;
        chart.width = width;
        setSize(width,height);
        
        chart.values = values;
        chart.calculatePercents();
        chart.labels = labels;
        chart.bgColor = bgColor;
        // The legend is turned off here and legendSpace stays 0, so the pie uses the whole width
        // less borders and padding: for 150x150, spaceForPie = 138, diameter = 138, pieX = 5, pieY
        // = 6.
        chart.legend = false;
        
        int spaceForPie = width - chart.legendSpace - chart.border * 2 - chart.padding;
        chart.diameter = Math.min(height - chart.border * 2,spaceForPie);
        chart.pieX = chart.border + (spaceForPie - chart.diameter)/2;
        chart.pieY = (chart.height - chart.diameter)/2;
        
        chart.sigfigs = (int)(Math.pow(10,sigfig));
        double max = 0;
        for (int i =0; i < values.length; i++) max = Math.max(max,values[i]);
        // Same scale rule as PieChart.init: with sigfig 1 and a largest value of 5, log10(0.2) is
        // about -0.7, truncated to 0, so the scale becomes max(10, 100) = 100.
        chart.sigfigs = (int)Math.max(chart.sigfigs, Math.pow(10, (int)(Math.log(1/max)/Math.log(10)) + 2));
        
        
    }
    
    public void paint (Graphics g)
    {
        chart.mypaint(g);
    }
    
    public void showLabels (boolean b) {
        chart.showLabels(b);
    }
    
    public Dimension getPreferredSize ()
    {
        // Zero by zero until init sets the chart's size.
        return new Dimension(chart.width,chart.height);
    }
    
    /**
     * The chart holds the caller's array itself, so after values are changed in place, reset
     * brings the fractions up to date.
     */
    public void reset(){
        chart.calculatePercents();
        repaint();
    }
    
    public double[] getPercents () {
        return chart.getPercents();
    }
    
    public void setValues (double[] values){
        chart.values = values;
        chart.calculatePercents();
        repaint();
    }
    
    public static void main (String[] args){
        double[] values = { 3, 3, 5 };
        String[] labels = { Resources.get("RELATIVE_WEIGHTS_SEARCHCOMPONENTS"), Resources.get("RELATIVE_WEIGHTS_RELEVANCE"), Resources.get("RELATIVE_WEIGHTS_RECENCY") };
        
        javax.swing.JFrame frame = new javax.swing.JFrame();
        frame.setSize(200, 200);
        
        PieChartPanel p = new PieChartPanel();
        
        frame.show();
        frame.getContentPane().add(p);
        p.init(150, 150, values, labels, java.awt.Color.white, true, 1);
        frame.validate();
    }
}
