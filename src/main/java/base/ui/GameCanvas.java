/*
 * Full-screen canvas base that turns the two soft-key commands into key presses and paints through
 * drawScene, either directly or into an offscreen buffer image. The constructor stores the real
 * screen size in static fields shared by all code that reads them.
 */
package base.ui;

import base.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements CommandListener
{
	public static int layoutMode = 3;
	public boolean useBuffer = false;
	public Image buffer = null;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	/**
	 * Set once when the class loads, from the initial screenHeight, not from the size read by the
	 * constructor.
	 */
	public static int bufferHeight = screenHeight;
	public static boolean swapSoftKeys = false;
	public static Command leftCommand = new Command("", Command.OK, 1);
	public static Command rightCommand = new Command("", Command.SCREEN, 2);
	public GameCanvas()
	{
		super();
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}
	public void initCommands()
	{
		addCommand(leftCommand);
		addCommand(rightCommand);
		setCommandListener(this);
	}
	/**
	 * Each soft key becomes a keyPressed call with a GameScreen key code; swapSoftKeys exchanges
	 * which code each key sends.
	 */
	public void commandAction(Command cmd, Displayable d)
	{
		if (cmd == leftCommand) {
			if (swapSoftKeys)
				keyPressed(GameScreen.rightKey1);
			else
				keyPressed(GameScreen.leftKey1);
		} else if (cmd == rightCommand) {
			if (swapSoftKeys)
				keyPressed(GameScreen.leftKey1);
			else
				keyPressed(GameScreen.rightKey1);
		}
	}
	public void refresh()
	{
		repaint();
		// serviceRepaints blocks until the queued paint has run, so the frame is drawn when
		// refresh returns.
		serviceRepaints();
	}
	public void paint(Graphics g)
	{
		if (useBuffer) {
			// In buffer mode nothing is painted until a buffer image has been assigned.
			if (buffer == null)
				return;
			
			g.setClip(0, 0, screenWidth, bufferHeight);
			drawScene(buffer.getGraphics());
			g.drawImage(buffer, 0,0, 0);
		} else {
			drawScene(g);
		}
	}
	/**
	 * Subclasses override this to draw the frame.
	 */
	public void drawScene(Graphics g){};
	public static boolean hasFeature(String feature) {return false;};
	private boolean paused = false;
	public static String debugLog = null;

}
