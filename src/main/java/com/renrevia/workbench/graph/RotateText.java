/*
 * Produces an image of a string turned a quarter turn counterclockwise. It measures the text in
 * the given font through the component's graphics, draws it onto a background-filled off-screen
 * image of exactly that size and reads the pixels back with PixelGrabber. It then rearranges them
 * into a new buffer and builds the rotated image from it.
 */
package com.renrevia.workbench.graph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class RotateText {
	
	public static Image rotate( Component comp, String text,
			Color bgColor, Color fgColor, Font font )
	{
		Graphics g = comp.getGraphics();
		Font oldFont = g.getFont();
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		g.setColor(Color.green);
		int w = fm.stringWidth(text);
		int h = fm.getAscent() + fm.getDescent();
		g.setFont(oldFont);		
			
		Image image = comp.createImage(w, h);
		Graphics ng = image.getGraphics();
		ng.setFont(font);

		ng.setColor(bgColor);
		ng.fillRect(0, 0, w, h);
		ng.setColor(fgColor);
		ng.drawString(text, 0, h - fm.getDescent());
			
			
			int pixels[] = new int[w * h];
			
			PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, pixels, 0, w);
			try {
				pg.grabPixels();
			} catch (InterruptedException e) {
				System.err.println("interrupted waiting for pixels!");
				// Callers must allow for a null image when the wait is interrupted.
				return null;
			}
			int newPixels[] = new int[w * h];

			// rotate 90 degrees counter-clockwise: the result is h wide and w high
			for( int i = 0; i < w; i++ ){

				int nx = w - 1 - i;
				for( int j = 0; j < h; j++ ){
					
					int ny = j;
					// Source column i becomes destination row w-1-i, and source row j becomes
					// column j, in a buffer h wide: with w = 3 and h = 2, pixel (0, 1) lands at
					// index 2*2 + 1 = 5, on the bottom row.
					newPixels[nx * h + ny] = pixels[j * w + i];
				}
			}

			ImageProducer prod = new MemoryImageSource(h, w, newPixels, 0, h);
			return comp.createImage(prod);
			
	}
}
