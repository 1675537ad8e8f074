/*
 * Works out the bounds that centre a window of a given size on the default screen.
 */
package telnebex.server.configuration;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;

public class Swinger  extends JFrame 
{
	private static final long serialVersionUID = 1L;

	/**
	 * Screen 1920x1080 and a size of 800x600 give x=560 and y=240. Halves use integer division.
	 */
	public static Rectangle getPosition(int width, int height) {	
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screensize = toolkit.getScreenSize();
		Rectangle r = new Rectangle();
		r.x = screensize.width/2-width/2;
		r.y = screensize.height/2-height/2;
		r.width = width;
		r.height = height;
		return r;
	}
	
}
