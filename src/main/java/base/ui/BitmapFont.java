/*
 * Draws text from a single glyph strip image, using a companion data resource that gives each
 * glyph's character and width. load reads the image and data named by the prefix into the per-font
 * tables. drawText and getStringWidth then find each character in charMaps, advance by its width
 * plus spacing, and, when drawing, clip the strip so only that glyph's slice shows. Setting
 * useSystemFont before load skips the bitmap tables and routes every call to the device default
 * Font.
 */
package base.ui;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont
{
	private Image[] fontImages;
	private int charOffsets[][];
	private byte charWidths[][];

	public String[] charMaps;
	private int spacing = 0;
	private int fontCount = 0;
	public boolean useSystemFont = false;
	private int spaceWidth = 2;
	public int baseline = 2;

	public static int lastX = 0;
	private boolean vertical = false;
	
	public void load( MIDlet m, String prefix, boolean vertical )
	{
		this.vertical = vertical;
		
		if ( useSystemFont )
			return;

		fontCount = 0;
		charMaps = new String[1];
		fontImages = new Image[1];
		charOffsets = new int[1][];
		charWidths = new byte[1][];
		for (int i = 0; i < fontImages.length; i++)
			try {
				fontImages[i] = Image.createImage( prefix + "font_"+i+".png");

				StringBuffer sb = new StringBuffer();
				DataInputStream dis = new DataInputStream(m.getClass().getResourceAsStream(prefix + "font_" + i + ".dat"));
				try {
					int tableSize = dis.readByte();
					// readByte is signed, so the mask turns the stored byte into a count from 0 to
					// 255.
					tableSize &= 0xff;

					spacing = dis.readByte();
					spaceWidth = dis.readByte();
					baseline = dis.readByte();

					// The extra slot lets the loop write charOffsets[j + 1] for the last glyph;
					// offsets are running sums of widths, so widths 3 and 5 give offsets 0, 3 and
					// 8.
					charOffsets[i] = new int[tableSize + 1];
					charWidths[i] = new byte[tableSize + 1];
					for (int j = 0; j < tableSize; ++j) {
						// A character's position in the finished map is the index t later used for
						// both charWidths and charOffsets.
						sb.append(dis.readUTF());

						charWidths[i][j] = dis.readByte();
						charOffsets[i][j + 1] = charOffsets[i][j] + charWidths[i][j];
					}
					dis.close();
					// fontCount rises only after a full read, so if the data fails the draw and
					// width loops find no font and skip every glyph.
					fontCount++;
				} catch (Exception ex) {}

				charMaps[i] = sb.toString();
			} catch (Exception ex) {}
	}
	
	public void drawText(Graphics g, String str, int x, int y, int anchor)
	{
		if ( useSystemFont )
			try {
				g.drawString( str, x, y, anchor );
			} catch (Exception ex) {}
		else {
			int clipx = g.getClipX();
			int clipy = g.getClipY();
			int clipw = g.getClipWidth();
			int cliph = g.getClipHeight();

			// Example: a string 20 pixels wide anchored HCENTER at x 100 starts drawing at 90.
			if ((anchor&Graphics.HCENTER) == Graphics.HCENTER)		x -= getStringWidth(str)>>1;
			if ((anchor&Graphics.RIGHT) == Graphics.RIGHT)			x -= getStringWidth(str);
			// BASELINE lifts the top by the glyph height minus the baseline value read from the
			// data.
			if ((anchor & Graphics.BASELINE) == Graphics.BASELINE)	y -= (getFontSize() - baseline);
			if ((anchor&Graphics.BOTTOM) == Graphics.BOTTOM)		y -= getFontSize();

			lastX = x;

			int f = -1;
			int t = -1;
			int xx = x;
			for (int i=0; i<str.length(); i++) {
				if (str.charAt(i) == ' ') {
					xx += spaceWidth;
					continue;
				}
				for (f=0; f<fontCount; f++) {
					t = charMaps[f].indexOf( str.charAt(i) );

					if ( t != -1) {
						if (!vertical) {
							// Clip the glyph vertically to the current clip area.
							int realY = y;
							int realFontHeight = fontImages[f].getHeight();
							if (realY < clipy)
								realY = clipy;

							// Trims the clip height at the clip bottom: y 100, glyph height 12 and
							// clip bottom 105 leave 5 rows.
							if (y + realFontHeight > clipy + cliph)
								realFontHeight -= (y + realFontHeight - (clipy + cliph));

							if (realFontHeight < 0)
								realFontHeight = 0;

							g.clipRect(xx, realY, charWidths[f][t], realFontHeight);
							// Shifting the strip left by the glyph's offset puts that glyph's
							// slice inside the clip set just above.
							g.drawImage( fontImages[f], xx - charOffsets[f][t], y, Graphics.TOP|Graphics.LEFT);
						} else {
							// In vertical mode the axes swap: y becomes the screen x and glyphs
							// advance downward along xx.
							g.clipRect(y, xx, fontImages[f].getHeight(), charWidths[f][t]);
							g.drawImage( fontImages[f], y, xx - charOffsets[f][t], Graphics.TOP|Graphics.LEFT);
						}

						// Restoring the clip is needed because clipRect only narrows the current
						// clip, so each glyph must start from the caller's area.
						g.setClip(clipx, clipy, clipw, cliph);
						xx += charWidths[f][t] + spacing;

						break;
					}

				}
			}
		}
	}
	public int getFontSize()
		{ return useSystemFont ? Font.getDefaultFont().getHeight() : (!vertical?fontImages[0].getHeight():fontImages[0].getWidth()); }
	/**
	 * Uses the same advance rule as drawText, so the total includes spacing after the last glyph
	 * and skips characters in no map.
	 */
	public int getStringWidth(String str)
	{
		if ( useSystemFont )
			return Font.getDefaultFont().stringWidth( str );

		int w = 0;
		int f = 0;
		for (int i=0; i<str.length(); i++) {
			if (str.charAt(i) == ' ') {
				w += spaceWidth;
				continue;
			}
			for (f=0; f<fontCount; f++) {
				int t = charMaps[f].indexOf( str.charAt(i) );
				if (t != -1) {
					w += charWidths[f][t] + spacing;
					break;
				}

			}
		}
		return w;
	}
}
