/*
 * Shows an image or panel in an undecorated window centred on screen and closes it after a delay.
 * go() makes the window visible, then a background thread sleeps for waitTime milliseconds and
 * hands the hide-and-dispose step to the event dispatch thread. The image constructor calls go()
 * itself and also closes on a mouse press; the panel constructor does neither, so its caller must
 * call go().
 */
package com.renrevia.swingx;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class SplashWindow extends JWindow 
{
	private static final long serialVersionUID = 8100L;

	/**
	 * Delay in milliseconds before go() closes the window; both constructors overwrite the 6000
	 * default.
	 */
	int waitTime = 6000;
	
    public SplashWindow(ImageIcon icon, Frame f, int waitTime) 
    {
        super(f);
        this.waitTime = waitTime;

        JLabel l = new JLabel(icon);
        getContentPane().add(l, BorderLayout.CENTER);
        pack();
        SwingUtils.centerOnScreen(this);
        
        //  Let the user close the splash screen if desired
        addMouseListener(new MouseAdapter()
        {
        	public void mousePressed(MouseEvent e) 
        	{
        		setVisible(false);
        		dispose();
        	}
        });
        
        go();
    }

    public SplashWindow(JPanel panel, Frame f, int waitTime) 
    {
        super(f);
        this.waitTime = waitTime;
        getContentPane().add(panel, BorderLayout.CENTER);
        pack();
        SwingUtils.centerOnScreen(this);
    }

    public void go() 
    {
        // Copied into a final local so the anonymous Runnable can read it; changing waitTime after
        // go() starts does not alter the running timer.
        final int pause = waitTime;
        final Runnable closerRunner = new Runnable() 
        {
            public void run() 
            {
                setVisible(false);
                dispose();
            }
        };
        Runnable waitRunner = new Runnable() 
        {
            public void run() 
            {
                try 
                {
                    Thread.sleep(pause);
                    // Hiding and disposing are run on the event dispatch thread, where Swing
                    // components belong; invokeAndWait blocks the splash thread until that is
                    // done.
                    SwingUtilities.invokeAndWait(closerRunner);
                } 
                catch(Exception e) 
                {
                	e.printStackTrace();
                    // can catch InvocationTargetException
                    // can catch InterruptedException
                }
            }
        };

        setVisible(true);
        Thread splashThread = new Thread(waitRunner, "SplashThread");
        splashThread.start();
    }
}
