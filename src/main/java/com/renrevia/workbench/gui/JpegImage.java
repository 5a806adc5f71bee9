/*
 * Paints a Swing component into an RGB image the size of the component and returns it, first
 * writing it as a JPEG file when a path is given. The component is made opaque for the paint and
 * its earlier opacity is put back afterwards.
 */
package com.renrevia.workbench.gui;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

public class JpegImage 
{
	//..........................................................................
	//		STATIC CONSTANTS
	//..........................................................................
	private static final String JPEG = "jpg";
	//..........................................................................
	//		STATIC METHODS
	//..........................................................................
	public static BufferedImage createJPEG(JComponent pComponent, String pFilePath) throws IOException
	{
		Dimension dimension = pComponent.getSize();	  
		Rectangle rectangle = new Rectangle(0, 0, dimension.width, dimension.height);
		boolean savedOpaqueValue = pComponent.isOpaque();
		// An opaque component fills its own background, so the image gets that colour rather than
		// the black that a new TYPE_INT_RGB image starts with.
		pComponent.setOpaque(true);
		// A component that has not been laid out yet reports 0x0, and BufferedImage rejects a zero
		// size, so each dimension is raised to at least 1 pixel.
		rectangle.width = rectangle.width <= 0 ? 1 : rectangle.width;
		rectangle.height = rectangle.height <= 0 ? 1 : rectangle.height;
		BufferedImage image = new BufferedImage(rectangle.width, rectangle.height , BufferedImage.TYPE_INT_RGB); 
		Graphics2D g2d = image.createGraphics();
		g2d.setClip(rectangle);
		pComponent.paint(g2d);
		g2d.dispose();	    
		pComponent.setOpaque(savedOpaqueValue);
		
		//Save to a file if one provided
		
		if (pFilePath != null)
		{
			// A write failure surfaces as the IOException declared by this method, after painting
			// has finished.
			ImageIO.write(image, JPEG, new File(pFilePath));
		}
		
		return image;
	}
}
