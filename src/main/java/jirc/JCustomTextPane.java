/*
 * Paints a JTextPane with text antialiasing switched on, then lets the normal Swing painting draw
 * the content.
 */
package jirc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTextPane;

/**
 * Simple class to draw antialiased text.
 */


class JCustomTextPane extends JTextPane
{
	/*
	 * (non-Javadoc)
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	public void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(	RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// The hint is set first so that super draws the text with it.
		super.paintComponent(g2d);
	}
}
