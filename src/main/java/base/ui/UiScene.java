/*
 * Loads a packed binary layout resource into one static byte array, then draws frames, sprite
 * groups, animations and whole screens by seeking into it through seven offset tables read from
 * its header. Every reader saves the shared cursor pos, jumps to a record, reads it and restores
 * pos, so nested draws (screen to group or animation to frame) leave the caller's place intact.
 * drawScreen combines those records with GameScreen state to pick frames, hide entries and
 * override texts, and its trailing target bytes can trigger a state change after a countdown. The
 * class also keeps an easing camera clamped to the world size, a key grid that feeds a six-entry
 * input buffer, and a scrollable text panel that setConfig lays out and drawPanel renders. load
 * must run before any draw, since every reader indexes the static data.
 */
package base.ui;

import base.GameScreen;
import base.gameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every reader shares the cursor pos, so each public draw method restores it before returning and
 * may be called from inside another.
 */
public class UiScene {
   /**
    * readResource always allocates this many bytes and asks readFully to fill all of them,
    * whatever the resource length.
    */
   private static final int DATA_SIZE = 12000;
   private static final int EDGE_MARGIN = 15;
   public static final int MODE_NONE = 0;
   public static final int MODE_ONE = 1;
   public static final int MODE_TWO = 2;
   private static final int ALIGN_STEP = 20;
   /**
    * Static, so loading a scene in any instance replaces the bytes every other instance reads
    * from.
    */
   private static byte[] data;
   /**
    * Read cursor into data; readByte and readShort advance it, and the draw methods seek it to
    * record starts.
    */
   private int pos;
   /**
    * Header tables of 16-bit record offsets: table 0 holds 9-byte frame records, 1 groups, 2
    * animations, 4 screens and 5 the world size record.
    */
   public int[][] offsets = new int[7][];
   public Image[] frames;
   public Image image;
   /**
    * When nonzero, drawFrameClipped skips frames starting at or below this y and cuts taller ones
    * off at it.
    */
   public static int clipLimit = 0;
   /**
    * Current frame of each animation entry in drawScreen's default path, indexed by the entry's
    * position in the screen record.
    */
   private int[]   animFrames = new int[16];
   /**
    * Starts at -1 so the first drawScreen call always counts as a screen change.
    */
   private int currentScreen = -1;
   private boolean firstFrame = true;
   /**
    * Ten bytes read from the end of a screen record; entries 8 and 9 drive the delayed state
    * change in drawScreen.
    */
   public int[]   targets = new int[10];
   /**
    * Camera origin produced by updateCamera or moved by approach.
    */
   public int camX = 0;
   public int camY = 0;
   /**
    * Eased point that follows targetX and targetY by at most easing units per updateCamera call.
    */
   public int followX = 0;
   public int followY = 0;
   private int viewWidth = 0;
   private int viewHeight = 0;
   /**
    * Per-call step for the follow point; 0 makes updateTarget snap the follow point straight to
    * the target.
    */
   private int easing = 0;
   private int alignMode = 0;
   public int targetX = 0;
   public int targetY = 0;
   /**
    * Horizontal view offset that updateCamera moves toward alignTargetX by ALIGN_STEP per call, so
    * changing alignment slides the view.
    */
   private int animX = 0;
   private int alignTargetX = 0;
   public static int worldWidth;
   public static int worldHeight;
   /**
    * Static caches filled once from hotspot records on screen 16 and reused by its later entries
    * and on later visits.
    */
   private static int[][] barPositions;
   private static int[][] markPositions;
   public static int sharedCount;
   private int tick;
   /**
    * Cached per instance on the first draw of screen 14, then indexed by GameScreen.settings[2].
    */
   private int[][] languagePositions = null;
   private int[][] keyTable = new int[][]{new int[0], {0, 11, 1}, {11, 2, 0}, {2, 3, 11}, {3, 4, 2}, {4, 1, 3}, {1, 0, 4}};
   private int pendingKey = -1;
   private int lastScreen = -1;
   public int keyIndex = 0;
   /**
    * One row per keyIndex; column 4 is the value pressKey appends, so keyIndex 22 appends 23 while
    * most rows append their own index.
    */
   public final int[][] keyMap = new int[][]{{1, -1, -1, 11, 0}, {2, 0, -1, 12, 1}, {3, 1, -1, 13, 2}, {4, 2, -1, 14, 3}, {5, 3, -1, 15, 4}, {6, 4, -1, 16, 5}, {7, 5, -1, 17, 6}, {8, 6, -1, 18, 7}, {9, 7, -1, 19, 8}, {10, 8, -1, 28, 10}, {-1, 9, -1, 28, 9}, {12, -1, 0, 20, 11}, {13, 11, 1, 21, 12}, {14, 12, 2, 22, 13}, {15, 13, 3, 23, 14}, {16, 14, 4, 24, 15}, {17, 15, 5, 25, 16}, {18, 16, 6, 26, 17}, {19, 17, 7, 27, 18}, {28, 18, 8, 27, 19}, {21, -1, 11, -1, 20}, {22, 20, 12, -1, 21}, {23, 21, 13, -1, 23}, {24, 22, 14, -1, 24}, {25, 23, 15, -1, 27}, {26, 24, 16, -1, 29}, {27, 25, 17, -1, 30}, {28, 26, 18, -1, 31}, {-1, 27, 10, -1, 25}};
   /**
    * Capacity 6 matches the limit pressKey enforces through bufferLen.
    */
   public int[] inputBuffer = new int[6];
   public int bufferLen = 0;
   /**
    * Flipped on every drawScreen call, so the shared menu frame advances only on every second
    * call.
    */
   private boolean blink = false;
   /**
    * Destination that approach moves camX and camY toward.
    */
   public int limitX = 0;
   public int limitY = 0;
   /**
    * Panel settings as used below: 0 to 3 are x, y, width and height, 4 the border thickness, 5
    * the title bar height, 6 and 7 the title text index and its y offset, 8 to 11 the text
    * padding, 12 the row pitch, 13 the scrollbar width, 14 the body text index, and 15 to 17 the
    * style bytes.
    */
   private int[] config;
   private static final int COLOR_BG = 0xFFB973;
   private static final int COLOR_BORDER = 0xE16214;
   private static final int COLOR_BORDER2 = 0xE16214;
   private static final int COLOR_BORDER3 = 0xE16214;
   private static final int COLOR_BAR = 0x5978AE;
   private static final int COLOR_BAR_DARK = 0x552112;
   private static final int COLOR_BORDER4 = 0xE16214;
   /**
    * Wrapped panel lines written by splitLine, room for 250.
    */
   private String[] lines = new String[250];
   private int lineCount = 0;
   /**
    * Index of the first line drawPanel shows, kept within 0 to lineCount minus visibleLines by
    * scrollBy.
    */
   private int scrollIndex = 0;
   private int visibleLines = 0;
   private int textX = 0;
   private int textY = 0;
   private int textWidth = 0;
   /**
    * Scrollbar track height; set to 0 when the wrapped text fits without scrolling.
    */
   private int textAreaHeight = 0;
   /**
    * Scrollbar thumb length, proportional to the share of lines that are visible.
    */
   private int lineHeight = 0;
   /**
    * Thumb offset within the track, derived from scrollIndex.
    */
   private int scrollOffset = 0;
   public static boolean loaded = false;
   public boolean scrollable = true;
   /**
    * Per wrapped line, byte 0 is alignment (0 left, 1 centre, 2 right) and byte 1 the colour byte
    * taken from config.
    */
   private byte[][] lineStyles;

   public UiScene(String name) {
      // The resource is parsed at once, so a new instance is ready to draw.
      this.load(name);
   }

   public void load(String name) {
      // Drops the previous images and bytes first so both sets are never held at the same time.
      this.unload();
      data = this.readResource(name);
      this.pos = 0;
      // The first header byte sets GameScreen.phase; when it is MODE_NONE no images are created,
      // and drawFrameClipped then skips drawing because every slot stays null.
      GameScreen.phase = this.readByte();
      this.frames = new Image[this.readByte()];

      for(int i = 0; i < this.frames.length; ++i) {
         try {
            // Each image is named by one letter counted from 'a', so a byte of 2 gives
            // "/img/c.png".
            String path = "/img/" + (char)('a' + this.readByte()) + ".png";
            if(GameScreen.phase != MODE_NONE) {
               this.frames[i] = Image.createImage(path);
            }
         } catch (Exception e) {
         }
      }

      // Each table is a count byte followed by that many big-endian 16-bit offsets, read in table
      // order.
      for(int table = 0; table < this.offsets.length; ++table) {
         this.offsets[table] = new int[this.readByte()];

         for(int entry = 0; entry < this.offsets[table].length; ++entry) {
            this.offsets[table][entry] = this.readShort();
         }
      }

      if(GameScreen.phase == MODE_ONE) {
         // pos is left at the world size record afterwards; this is harmless because every later
         // reader seeks to its own offset.
         this.pos = this.offsets[5][0];
         worldWidth = this.readShort();
         worldHeight = this.readShort();
      }

      // Restarts every animation so a new scene does not resume mid-loop.
      for(int i = 0; i < this.animFrames.length; ++i) {
         this.animFrames[i] = 0;
      }

   }

   public void unload() {
      this.frames = null;
      // After this, any draw call fails until load runs again, since every reader indexes data.
      data = null;
      System.gc();
   }

   public void freeImages() {
      this.frames = null;
      System.gc();
   }

   /**
    * An exception from opening or reading is swallowed and the fixed-size buffer is returned
    * anyway, with the stream closed in either path.
    */
   private byte[] readResource(String name) {
      byte[] buffer = new byte[DATA_SIZE];
      DataInputStream stream = null;

      try {
         stream = new DataInputStream(this.getClass().getResourceAsStream("/" + name));
         stream.readFully(buffer);
         stream.close();
         stream = null;
      } catch (Exception e) {
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }

      }

      return buffer;
   }

   private int readByte() {
      // Masking returns the byte as unsigned 0 to 255 instead of Java's signed value.
      return data[this.pos++] & 255;
   }

   private int readShort() {
      // Big-endian unsigned 16 bits: the bytes 0x01, 0x2C give 300.
      return (this.readByte() << 8) + this.readByte();
   }

   /**
    * Reads an 8-byte placement record: id byte, bottom flag byte, height, x and y shorts. With
    * screenHeight 320, height 40 and y 10 the flag turns y into 320 - 40 - 10 = 270.
    */
   private int[] readEntry() {
      int[] entry = new int[3];
      entry[0] = this.readByte();
      int fromBottom = this.readByte();
      int height = this.readShort();
      entry[1] = this.readShort();
      entry[2] = this.readShort();
      // position measured from the bottom edge of the screen
      if(fromBottom == 1) {
         entry[2] = GameCanvas.screenHeight - height - entry[2];
      }

      return entry;
   }

   public void drawFrame(Graphics g, int image, int frame, int x, int y) {
      this.drawFrameClipped(g, image, frame, x, y, -1, -1);
   }

   /**
    * A frame record is one skipped byte, then offsetX, offsetY, width and height; the whole image
    * is drawn shifted by minus the offset inside a width by height clip at x, y, so only that
    * sub-rectangle shows. The clip is left set afterwards, so callers that draw text reset it
    * first.
    */
   public void drawFrameClipped(Graphics g, int image, int frame, int x, int y, int maxWidth, int maxHeight) {
      int saved = this.pos;
      this.pos = this.offsets[0][image] + frame * 9;
      this.readByte();
      int offsetX = this.readShort();
      int offsetY = this.readShort();
      int width = this.readShort();
      int height = this.readShort();
      // A maxHeight keeps the bottom rows: height 30 with maxHeight 10 moves offsetY down by 20
      // and shows only the last 10 rows.
      if(maxHeight >= 0) {
         offsetY += height - maxHeight;
         height = maxHeight;
      }

      this.pos = saved;
      // Frames entirely off screen are skipped, though pos was already restored above.
      if(x + width >= 0 && y + height >= 0 && x <= GameCanvas.screenWidth && y <= GameCanvas.screenHeight) {
         if(clipLimit != 0) {
            if(y >= clipLimit) {
               return;
            }

            if(y + height > clipLimit) {
               height = clipLimit - y;
            }
         }

         // Trims the clip to the screen bottom: y 300, height 40 and screenHeight 320 leave a
         // 20-pixel-tall clip.
         int overflow = y + height - GameCanvas.screenHeight;
         if(overflow > 0) {
            g.setClip(x, y, width, height - overflow);
         } else {
            g.setClip(x, y, width, height);
         }

         if(this.frames[image] != null) {
            g.drawImage(this.frames[image], x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
         }

      } else {
         this.pos = saved;
      }
   }

   /**
    * A group record is a count byte and then 6-byte items of image byte, frame byte, x and y
    * shorts, offset by the given origin. Java evaluates the arguments left to right, which keeps
    * the four reads in record order.
    */
   public void drawGroup(Graphics g, int group, int x, int y) {
      int saved = this.pos;
      this.pos = this.offsets[1][group];
      int count = this.readByte();

      for(int i = 0; i < count; ++i) {
         this.drawFrame(g, this.readByte(), this.readByte(), this.readShort() + x, this.readShort() + y);
      }

      this.pos = saved;
   }

   public int drawRows(Graphics g, int anim, int frame, int x, int y) {
      // Draws without cropping and returns the next frame like the full overload.
      return this.drawRows(g, anim, frame, x, y, -1, -1);
   }

   /**
    * Parses the same animation record as drawRows, but returns each part's position shifted by x,
    * y instead of drawing it; callers cache these as anchor points.
    */
   public int[][] readHotspots(Graphics g, int anim, int frame, int x, int y) {
      int saved = this.pos;
      this.pos = this.offsets[2][anim];
      int frameCount = this.readByte();
      if(frame >= frameCount) {
         frame = 0;
      }

      // The frame table starts 2 bytes into the record and holds a first-part index and a part
      // count per frame; with frameCount 3 and frame 1 the pair is at offset + 4.
      int index = this.pos + (frame << 1) + 1;
      int partCount = data[index + 1];
      // Parts follow the frame table as 6-byte items, so a first-part index of 2 with frameCount 3
      // starts at offset + 2 + 6 + 12 = offset + 20.
      this.pos = this.offsets[2][anim] + 2 + (frameCount << 1) + (data[index] & 255) * 6;
      int[][] points = new int[partCount][2];

      for(int i = 0; i < partCount; ++i) {
         this.readByte();
         this.readByte();
         int pointX = this.readShort() + x;
         int pointY = this.readShort() + y;
         points[i][0] = pointX;
         points[i][1] = pointY;
      }

      this.pos = saved;
      return points;
   }

   /**
    * Draws every part of one animation frame, passing any crop through to drawFrameClipped, and
    * returns the frame to show next; drawScreen stores that value back into animFrames so each
    * call advances one step. A frame past the end is treated as 0.
    */
   public int drawRows(Graphics g, int anim, int frame, int x, int y, int maxWidth, int maxHeight) {
      int saved = this.pos;
      this.pos = this.offsets[2][anim];
      int frameCount = this.readByte();
      if(frame >= frameCount) {
         frame = 0;
      }

      int index = this.pos + (frame << 1) + 1;
      int partCount = data[index + 1];
      this.pos = this.offsets[2][anim] + 2 + (frameCount << 1) + (data[index] & 255) * 6;

      for(int i = 0; i < partCount; ++i) {
         this.drawFrameClipped(g, this.readByte(), this.readByte(), this.readShort() + x, this.readShort() + y, maxWidth, maxHeight);
      }

      this.pos = saved;
      --frameCount;
      // returns the next frame, wrapping to 0 after the last one
      if(frameCount <= frame) {
         return 0;
      } else {
         ++frame;
         return frame;
      }
   }

   /**
    * Text narrower than maxWidth, or text without a space, is drawn in one piece and counts as 1
    * line. Otherwise the prefix grows word by word, and once it is too wide the text up to the
    * previous space is drawn and the rest carried to the next line, which moves down by
    * lineSpacing plus the font size and baseline. For "aa bb" where only "aa" fits, the loop draws
    * "aa", then "bb", and returns 2.
    */
   public int drawWrappedText(Graphics g, String text, int font, int x, int y, int anchor, int maxWidth, int lineSpacing) {
      if(GameScreen.fonts[font].getStringWidth(text) >= maxWidth && text.indexOf(" ", 0) != -1) {
         boolean lastWord = false;
         int searchFrom = 0;
         int offsetY = 0;
         int lineCount = 0;

         while(true) {
            int lineEnd = searchFrom;
            int space = text.indexOf(" ", searchFrom);
            if(space == -1) {
               space = text.length();
               lastWord = true;
               ++lineCount;
            }

            String head = text.substring(0, space);
            // The lineEnd > 0 test keeps an overlong first word on its own line, as splitLine does.
            if(GameScreen.fonts[font].getStringWidth(head) > maxWidth && lineEnd > 0) {
               // lineEnd - 1 drops the space that ends the line.
               GameScreen.fonts[font].drawText(g, text.substring(0, lineEnd - 1), x, y + offsetY, anchor);
               text = text.substring(lineEnd, text.length());
               offsetY += lineSpacing + (GameScreen.fonts[font].getFontSize() + GameScreen.fonts[font].baseline);
               // Restarts the scan on the shortened text at index 0.
               space = -1;
               ++lineCount;
            } else if(lastWord) {
               GameScreen.fonts[font].drawText(g, text.substring(0, space), x, y + offsetY, anchor);
               if(text.substring(0, space).indexOf(" ") == -1) {
                  // Undoes the extra count taken when the last word was found if the final piece
                  // is a single word.
                  --lineCount;
               }

               return lineCount;
            }

            searchFrom = space + 1;
         }
      } else {
         GameScreen.fonts[font].drawText(g, text, x, y, anchor);
         return 1;
      }
   }

   /**
    * Key 28 finishes input and returns 0. Key 10 deletes the last entry. Any other key
    * appends column 4 of its keyMap row, up to 6 entries. Everything except key 28 returns -1.
    */
   public int pressKey() {
      if(this.keyIndex == 28) {
         return 0;
      } else {
         if(this.keyIndex == 10) {
            if(this.bufferLen != 0) {
               --this.bufferLen;
            }
         } else if(this.bufferLen < 6) {
            // Entries past the sixth are ignored silently.
            this.inputBuffer[this.bufferLen++] = this.keyMap[this.keyIndex][4];
         }

         return -1;
      }
   }

   /**
    * Each buffered value becomes the character with code value + 1040, so 0 gives code 1040 and 5
    * gives 1045.
    */
   public String bufferText() {
      int length = this.bufferLen;
      char[] chars = new char[length];

      for(int i = 0; i < length; ++i) {
         chars[i] = (char)(this.inputBuffer[i] + 1040);
      }

      return new String(chars);
   }

   private void drawInput(Graphics g, int y) {
      // Frame draws leave a narrow clip behind, so the whole screen is reopened before the text is
      // drawn.
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      GameScreen.fonts[2].drawText(g, this.bufferText(), GameScreen.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * A screen record holds groups, then animations, then 10-byte text records, then 10 target
    * bytes. The target bytes are read only on the first frame after a screen change, since pos is
    * restored at the end anyway.
    */
   public void drawScreen(Graphics g, int screen) {
      int saved = this.pos;
      this.pos = this.offsets[4][screen];
      // Flips on every call, giving the menu frame below its every-other-call pace.
      this.blink = !this.blink;
      int groupCount = this.readByte();

      // Group placements come first in the screen record and are drawn in order, so later ones
      // paint over earlier ones.
      for(int i = 0; i < groupCount; ++i) {
         int[] entry = this.readEntry();
         this.drawGroup(g, entry[0], entry[1], entry[2]);
      }

      int animCount = this.readByte();
      // Switching screens resets the per-animation frame counters and forces the target bytes
      // to be read again.
      if(this.currentScreen != screen) {
         for(int i = 0; i < this.animFrames.length; ++i) {
            this.animFrames[i] = 0;
         }

         this.currentScreen = screen;
         this.firstFrame = true;
      }

      // Entry order matters. Cached positions from entry 0 (screen 14) and from entries 0 and 1
      // (screen 16) must be read before later entries use them.
      for(int i = 0; i < animCount; ++i) {
         boolean visible = true;
         int[] entry = this.readEntry();
         if(screen == 14 && i == 0) {
            if(this.languagePositions == null) {
               this.languagePositions = this.readHotspots(g, entry[0], 0, entry[1], entry[2]);
            }
         } else if(screen == 14 && i == 1) {
            // Draws at the cached anchor chosen by settings[2], which must be a valid index into
            // the hotspots read for entry 0.
            this.drawRows(g, entry[0], 0, this.languagePositions[GameScreen.settings[2]][0], this.languagePositions[GameScreen.settings[2]][1]);
         } else if((screen == 9 || screen == 10 || screen == 24) && i == 1) {
            // These screens show the frame equal to settings[0] instead of animating.
            this.drawRows(g, entry[0], GameScreen.settings[0], entry[1], entry[2]);
         } else if(screen == 4 && i == 6) {
            // The frame is half the stored value, so a value of 5 shows frame 2.
            this.drawRows(g, entry[0], GameScreen.stars[0] >> 1, entry[1], entry[2]);
         } else if(screen == 4 && i == 7) {
            this.drawRows(g, entry[0], GameScreen.stars[1] >> 1, entry[1], entry[2]);
         } else if(screen == 4 && i == 9) {
            this.drawRows(g, entry[0], GameScreen.streak, entry[1], entry[2]);
         } else if(i == 1 && (screen >= 0 && screen <= 6 || screen == 20 || screen == 22 || screen == 23)) {
            // menuAnimFrame is shared static state, so it keeps its progress across these screens
            // and stops at 11.
            if(GameScreen.menuAnimFrame < 11 && this.blink) {
               ++GameScreen.menuAnimFrame;
            }

            this.drawRows(g, entry[0], GameScreen.menuAnimFrame, entry[1], entry[2]);
         } else if(screen == 11 && i == 0) {
            this.drawRows(g, entry[0], GameScreen.selectedPlayer, entry[1], entry[2]);
         } else if(screen == 11 && i > 0 && i < 4) {
            this.drawRows(g, entry[0], GameScreen.playerTypeFrames[i - 1], entry[1], entry[2]);
            // Moves each frame one step per draw toward its target, so a frame of 2 with a target
            // of 5 arrives after three draws.
            if(GameScreen.playerTypeFrames[i - 1] != GameScreen.playerTypeTargets[i - 1]) {
               if(GameScreen.playerTypeTargets[i - 1] > GameScreen.playerTypeFrames[i - 1]) {
                  ++GameScreen.playerTypeFrames[i - 1];
               } else {
                  --GameScreen.playerTypeFrames[i - 1];
               }
            }
         } else if(screen == 16 && i == 0) {
            if(barPositions == null) {
               barPositions = this.readHotspots(g, entry[0], 0, entry[1], entry[2]);
            }
         } else if(screen == 16 && i == 1) {
            if(markPositions == null) {
               markPositions = this.readHotspots(g, entry[0], 0, entry[1], entry[2]);
            }
         } else if(screen == 16 && i == 6) {
            if(barPositions != null) {
               for(int slot = 0; slot < 3; ++slot) {
                  int player = GameScreen.ranking[slot];
                  // Draws frame 0 of the bar entry at each cached anchor before the filled part is
                  // laid over it.
                  this.drawRows(g, entry[0], 0, barPositions[slot][0], barPositions[player][1]);
                  // Full bar height, replaced by stageValue(47) or reduced by 2 depending on
                  // layoutMode and screen height.
                  int barMax = GameScreen.stageValue(46);
                  if(GameScreen.layoutMode == 2) {
                     if(GameScreen.screenHeight < 160) {
                        barMax = GameScreen.stageValue(47);
                     } else {
                        barMax -= 2;
                     }
                  } else if(GameScreen.layoutMode == 3) {
                     if(GameScreen.screenHeight < 220) {
                        barMax = GameScreen.stageValue(47);
                     }
                  } else if(GameScreen.layoutMode == 4) {
                     barMax = GameScreen.stageValue(47);
                  } else if(GameScreen.layoutMode == 5) {
                     if(GameScreen.screenHeight < 299) {
                        barMax = GameScreen.stageValue(47);
                     }
                  } else if(GameScreen.layoutMode == 6) {
                     barMax = GameScreen.stageValue(47);
                  } else if(GameScreen.layoutMode == 8 && GameScreen.screenHeight < 220) {
                     barMax = GameScreen.stageValue(47);
                  }

                  int barHeight;
                  int barY;
                  if(GameScreen.cleared[slot]) {
                     // Scales the stat out of 40: barMax 60 and a stat of 20 give 30 pixels, and
                     // negative results clamp to 0.
                     barHeight = barMax * GameScreen.sessionStats[player * 2 + 1] / 40;
                     if(barHeight < 0) {
                        barHeight = 0;
                     }

                     // Anchors the bar at its bottom by starting it barHeight above the cached top
                     // plus the full height; drawRows then crops the frame to its bottom barHeight
                     // rows.
                     barY = barPositions[player][1] + GameScreen.stageValue(46) - barHeight;
                     this.drawRows(g, entry[0], 1, barPositions[slot][0], barY, GameScreen.stageValue(45), barHeight);
                     String label = Integer.toString(GameScreen.sessionStats[player * 2 + 1]);
                     g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                     GameScreen.fonts[1].drawText(g, label, barPositions[slot][0] + GameScreen.stageValue(45) / 2, barY - GameScreen.stageValue(48), Graphics.HCENTER | Graphics.VCENTER);
                  } else if(slot == GameScreen.activeIndex && GameScreen.animOpenA) {
                     barHeight = barMax * GameScreen.animOffset[0] / 40;
                     if(barHeight < 0) {
                        barHeight = 0;
                     }

                     barY = barPositions[slot][1] + GameScreen.stageValue(46) - barHeight;
                     this.drawRows(g, entry[0], 1, barPositions[slot][0], barY, GameScreen.stageValue(45), barHeight);
                     String label = Integer.toString(GameScreen.animOffset[0]);
                     g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                     GameScreen.fonts[1].drawText(g, label, barPositions[slot][0] + GameScreen.stageValue(45) / 2, barY - GameScreen.stageValue(48), Graphics.HCENTER | Graphics.VCENTER);
                  }
               }
            }
         } else if(screen == 16 && i == 7) {
            if(markPositions != null) {
               // Same full bar height rule as entry 6, so each mark sits at the top of its bar.
               int barMax = GameScreen.stageValue(46);
               if(GameScreen.layoutMode == 2) {
                  if(GameScreen.screenHeight < 160) {
                     barMax = GameScreen.stageValue(47);
                  } else {
                     barMax -= 2;
                  }
               } else if(GameScreen.layoutMode == 3) {
                  if(GameScreen.screenHeight < 220) {
                     barMax = GameScreen.stageValue(47);
                  }
               } else if(GameScreen.layoutMode == 4) {
                  barMax = GameScreen.stageValue(47);
               } else if(GameScreen.layoutMode == 5) {
                  if(GameScreen.screenHeight < 299) {
                     barMax = GameScreen.stageValue(47);
                  }
               } else if(GameScreen.layoutMode == 6) {
                  barMax = GameScreen.stageValue(47);
               } else if(GameScreen.layoutMode == 8 && GameScreen.screenHeight < 220) {
                  barMax = GameScreen.stageValue(47);
               }

               for(int slot = 0; slot < 3; ++slot) {
                  int player = GameScreen.ranking[slot];
                  int barHeight = barMax * GameScreen.sessionStats[player * 2 + 1] / 40;
                  if(barHeight < 0) {
                     barHeight = 0;
                  }

                  if(GameScreen.cleared[slot]) {
                     if(slot == 0 && player == 0 && (this.tick & 1) == 0 && GameScreen.scored) {
                        // tick rises three times per call, so its parity flips every call and the
                        // first slot's mark bobs by one pixel when GameScreen.scored is set.
                        this.drawRows(g, entry[0], player, markPositions[slot][0], barPositions[slot][1] + GameScreen.stageValue(46) - barHeight - GameScreen.stageValue(49) + 1);
                     } else {
                        this.drawRows(g, entry[0], player, markPositions[slot][0], barPositions[slot][1] + GameScreen.stageValue(46) - barHeight - GameScreen.stageValue(49));
                     }
                  }

                  ++this.tick;
               }
            }
         } else if(screen == 16 && i == 8) {
            for(int slot = 0; slot < 3; ++slot) {
               int player = GameScreen.ranking[slot];
               if(GameScreen.cleared[slot]) {
                  if(GameScreen.sessionStats[player * 2] > 0) {
                     // The frame drawn equals the slot index, and only slots with a positive first
                     // stat get one.
                     this.drawRows(g, entry[0], slot, entry[1], entry[2]);
                  }
               } else if(slot == GameScreen.activeIndex && GameScreen.animOpenB && GameScreen.sessionStats[player * 2] > 0) {
                  this.drawRows(g, entry[0], slot, entry[1], entry[2]);
               }
            }
         } else if(screen == 21 && i == 3) {
            this.drawRows(g, entry[0], GameScreen.menuChoice, entry[1], entry[2]);
         } else {
            // Every other entry plays its own animation from animFrames, except the entries hidden
            // here by link setting, layout mode or screen height.
            if(screen == 7 && !gameMIDlet.gameLinkEnabled && i == 3) {
               visible = false;
            } else if(screen == 4 && i == 4) {
               if(GameScreen.layoutMode == 3 && GameScreen.screenHeight < 220) {
                  visible = false;
               } else if(GameScreen.layoutMode == 5 && GameScreen.screenHeight < 299) {
                  visible = false;
               }
            } else if(screen == 11 && i == 7) {
               if(GameScreen.layoutMode == 5 && GameScreen.screenHeight < 294) {
                  visible = false;
               } else if(GameScreen.layoutMode == 8 && GameScreen.screenHeight < 220) {
                  visible = false;
               }
            }

            if(visible) {
               // Storing the returned frame makes the animation advance one frame per call and
               // loop.
               this.animFrames[i] = this.drawRows(g, entry[0], this.animFrames[i], entry[1], entry[2]);
            }
         }
      }

      // Text records are 10 bytes each: font, text index, x and y shorts, then anchor, align,
      // maxWidth and spacing bytes.
      int textCount = this.readByte();

      for(int i = 0; i < textCount; ++i) {
         int font = this.readByte();
         int textIndex = this.readByte();
         int x = this.readShort();
         int y = this.readShort();
         int anchor = this.readByte();
         int align = this.readByte();
         int maxWidth = this.readByte();
         int spacing = this.readByte();
         // Opens the clip again, since frame drawing above narrowed it.
         g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         if(maxWidth == 232) {
            // A width byte of 232 is replaced by 1000, wide enough that drawWrappedText never
            // wraps.
            maxWidth = 1000;
         }

         // Align values 3 to 5 measure y up from the bottom; 1 and 4 offset x from the centre and
         // 2 and 5 measure it from the right, so align 5 with x 10 on a 240-wide screen gives 230.
         if(align >= 3) {
            y = GameCanvas.screenHeight - y;
         }

         if(align == 1 || align == 4) {
            x += GameCanvas.screenWidth >> 1;
         }

         if(align == 2 || align == 5) {
            x = GameCanvas.screenWidth - x;
         }

         boolean visible = true;
         if(screen == 7 && !gameMIDlet.gameLinkEnabled && i == 0) {
            visible = false;
         }

         String text = GameScreen.texts[textIndex];
         // Screen 4 replaces its first four texts with live totals and the play time.
         if(screen == 4) {
            if(i == 3) {
               text = formatTime(GameScreen.playTime);
            } else if(i == 2) {
               text = Integer.toString(GameScreen.winCount);
            } else if(i == 1) {
               text = Integer.toString(GameScreen.lossCount);
            } else if(i == 0) {
               text = Integer.toString(GameScreen.scoreTotal);
            }
         } else if(screen == 11 && i == 0) {
            if(GameScreen.layoutMode == 5 && GameScreen.screenHeight < 294) {
               visible = false;
            } else if(GameScreen.layoutMode == 8 && GameScreen.screenHeight < 220) {
               visible = false;
            }
         } else if(screen == 16 && i < 3) {
            // Slots that are not cleared show text only while their own animation is running.
            int player = GameScreen.ranking[i];
            if(GameScreen.cleared[i]) {
               if(GameScreen.sessionStats[player * 2] > 0) {
                  text = Integer.toString(GameScreen.sessionStats[player * 2]);
               } else {
                  visible = false;
               }
            } else if(i == GameScreen.activeIndex && GameScreen.animOpenB && GameScreen.sessionStats[player * 2] > 0) {
               text = Integer.toString(GameScreen.animOffset[1]);
            } else {
               visible = false;
            }
         } else if(screen == 21 && i == 0) {
            // The text is picked by offset from index 69 by menuChoice.
            text = GameScreen.texts[69 + GameScreen.menuChoice];
         }

         if(visible) {
            this.drawWrappedText(g, text, font, x, y, anchor, maxWidth, spacing);
         }
      }

      if(screen == 13) {
         this.drawInput(g, 72);
      }

      // pos now sits just after the text records, where the ten target bytes are stored.
      if(this.firstFrame) {
         for(int i = 0; i < 10; ++i) {
            this.targets[i] = this.readByte();
         }

         this.firstFrame = false;
      }

      // targets[8] holds the next state (255 = none), targets[9] the countdown
      if(this.targets[8] != 255) {
         --this.targets[9];
         if(this.targets[9] <= 0) {
            // Once the countdown reaches 0, setState is called again on every later frame this
            // screen is drawn with the same targets.
            GameScreen.setState(this.targets[8]);
         }
      }

      this.lastScreen = screen;
      this.pos = saved;
   }

   public void setTarget(int x, int y) {
      // Setting the follow point too stops updateCamera from easing toward this position.
      this.targetX = x;
      this.targetY = y;
      this.followX = x;
      this.followY = y;
   }

   /**
    * The follow point snaps only when easing is 0. A new align recomputes where animX heads: with
    * screen 240 and view 100, mode 0 gives 70, mode 1 gives 125 and mode 2 gives 15. Subtraction
    * binds before the shift, so mode 0 centres the view.
    */
   public void updateTarget(int x, int y, int align) {
      if(this.easing == 0) {
         this.targetX = x;
         this.targetY = y;
         this.followX = x;
         this.followY = y;
      } else {
         this.targetX = x;
         this.targetY = y;
      }

      if(this.alignMode != align) {
         this.alignMode = align;
         if(this.alignMode == 0) {
            this.alignTargetX = GameScreen.screenWidth - this.viewWidth >> 1;
         } else if(this.alignMode == MODE_ONE) {
            this.alignTargetX = GameScreen.screenWidth - EDGE_MARGIN - this.viewWidth;
         } else if(this.alignMode == MODE_TWO) {
            this.alignTargetX = EDGE_MARGIN;
         }
      }

   }

   public void setViewport(int width, int height, int easing, int align) {
      this.viewWidth = width;
      this.viewHeight = height;
      this.easing = easing;
      // alignTargetX is not recomputed here, so a later updateTarget with this same align leaves
      // it unchanged.
      this.alignMode = align;
   }

   /**
    * Moves current toward target by at most step: (10, 25, 6) gives 16, (10, 12, 6) gives 12 and
    * (10, 4, 3) gives 7. A step of 0 never moves.
    */
   public static int clampStep(int current, int target, int step) {
      if(target == current) {
         return target;
      } else if(target > current) {
         return target > current + step?current + step:target;
      } else if(target < current) {
         return target < current - step?current - step:target;
      } else {
         return target;
      }
   }

   /**
    * Returns true once both axes have reached limitX and limitY, so callers can repeat it each
    * frame until it reports arrival.
    */
   public boolean approach(int step) {
      this.camX = clampStep(this.camX, this.limitX, step);
      this.camY = clampStep(this.camY, this.limitY, step);
      return this.camX == this.limitX && this.camY == this.limitY;
   }

   /**
    * Eases animX and the follow point, then places the camera so the follow point sits at the
    * aligned view position. With screen 240, view 100, animX 70 and followX 300, camX is 300 - 70
    * = 230. Vertically, the view is centred in the screen height less 1 and stageValue(7) and
    * stageValue(8). Returns true when the camera did not move.
    */
   public boolean updateCamera() {
      int oldX = this.camX;
      int oldY = this.camY;
      if(this.animX != this.alignTargetX) {
         this.animX = clampStep(this.animX, this.alignTargetX, ALIGN_STEP);
      }

      if(this.followX != this.targetX) {
         this.followX = clampStep(this.followX, this.targetX, this.easing);
      }

      this.camX = this.followX - (GameScreen.screenWidth - this.viewWidth - this.animX);
      // Clamps camX to the range 0 to worldWidth minus screenWidth.
      if(this.camX < 0) {
         this.camX = 0;
      }

      if(this.camX > worldWidth - GameScreen.screenWidth) {
         this.camX = worldWidth - GameScreen.screenWidth;
      }

      if(this.followY != this.targetY) {
         this.followY = clampStep(this.followY, this.targetY, this.easing);
      }

      this.camY = this.followY - (GameScreen.screenHeight - 1 - GameScreen.stageValue(7) - GameScreen.stageValue(8) - this.viewHeight >> 1);
      if(this.camY < 0) {
         this.camY = 0;
      }

      if(this.camY > worldHeight - (GameScreen.screenHeight - 1 - GameScreen.stageValue(7) - GameScreen.stageValue(8))) {
         this.camY = worldHeight - (GameScreen.screenHeight - GameScreen.stageValue(7) - GameScreen.stageValue(8));
      }

      // A world narrower than the screen is centred with a negative camera: worldWidth 200 on a
      // 240 screen gives -20.
      if(worldWidth < GameScreen.screenWidth) {
         this.camX = worldWidth - GameScreen.screenWidth >> 1;
      }

      // Same centring for a world shorter than the usable height.
      if(worldHeight < GameScreen.screenHeight - 1 - GameScreen.stageValue(7) - GameScreen.stageValue(8)) {
         this.camY = worldHeight - (GameScreen.screenHeight - 1 - GameScreen.stageValue(7) - GameScreen.stageValue(8)) >> 1;
      }

      return oldX == this.camX && oldY == this.camY;
   }

   public int[] interpolate(int x, int y, int originX, int originY, int total, int step) {
      // Returns the point step/total of the way from the origin to x, y; from (0, 0) toward (100,
      // 50) with total 4 and step 1 this gives (25, 12), since integer division truncates.
      return new int[]{(x - originX) * step / total + originX, (y - originY) * step / total + originY};
   }

   /**
    * Splits the text at each '%' into paragraphs, which splitLine word-wraps into lines; text
    * after the last '%' is not added. Afterwards a leading tag sets the style of its line, and
    * that style carries over to the following lines until another tag changes it; an empty "<>"
    * restores left alignment and config[15].
    */
   public void wrapText(String text, int mode, int maxWidth) {
      this.lineCount = 0;

      while(true) {
         int separator = text.indexOf("%");
         if(separator == -1) {
            this.lineStyles = new byte[this.lineCount][2];
            byte align = 0;
            byte color = (byte)this.config[15];

            for(int i = 0; i < this.lineCount; ++i) {
               int open = this.lines[i].indexOf("<");
               int close = this.lines[i].indexOf(">");
               // a leading <...> tag sets alignment (C, R) and color (1, 2)
               if(open != -1 && close != -1) {
                  // The end index is close minus open, which matches the tag only when it starts
                  // the line.
                  String tag = this.lines[i].substring(open + 1, close - open);
                  this.lines[i] = this.lines[i].substring(close + 1, this.lines[i].length());
                  if(tag.length() == 0) {
                     align = 0;
                     color = (byte)this.config[15];
                  } else {
                     // When both letters are present R is checked last and wins, just as 2 wins
                     // over 1.
                     if(tag.indexOf("C") != -1) {
                        align = 1;
                     }

                     if(tag.indexOf("R") != -1) {
                        align = 2;
                     }

                     if(tag.indexOf("1") != -1) {
                        color = (byte)this.config[16];
                     }

                     if(tag.indexOf("2") != -1) {
                        color = (byte)this.config[17];
                     }
                  }
               }

               this.lineStyles[i][0] = align;
               this.lineStyles[i][1] = color;
            }

            return;
         }

         this.splitLine(text.substring(0, separator), mode, maxWidth);
         // splitLine stores the last piece without counting it, so this increment makes it part of
         // lineCount.
         ++this.lineCount;
         text = text.substring(separator + 1, text.length());
      }
   }

   /**
    * Greedy wrap using font 3: each full line is stored and counted, while the last piece is
    * stored at lines[lineCount] for the caller to count. A single word wider than maxWidth stays
    * whole because a line is only cut after an earlier space.
    */
   private void splitLine(String line, int mode, int maxWidth) {
      boolean lastWord = false;
      int searchFrom = 0;

      while(true) {
         int lineEnd = searchFrom;
         int space = line.indexOf(" ", searchFrom);
         if(space == -1) {
            space = line.length();
            lastWord = true;
         }

         String head = line.substring(0, space);
         if(GameScreen.fonts[3].getStringWidth(head) > maxWidth && lineEnd > 0) {
            this.lines[this.lineCount++] = line.substring(0, lineEnd - 1);
            line = line.substring(lineEnd, line.length());
            space = -1;
         } else if(lastWord) {
            this.lines[this.lineCount] = line.substring(0, space);
            return;
         }

         searchFrom = space + 1;
      }
   }

   /**
    * Must run before drawPanel or scrollBy, since it sets config and lineStyles. It first wraps
    * the body with the scrollbar width reserved; if every line then fits, it wraps again at full
    * width and turns scrolling off. config[12] is the divisor for the visible line count.
    */
   public void setConfig(int[] values) {
      this.config = values;
      this.textX = this.config[0] + this.config[4] + 2 + this.config[8];
      this.textY = this.config[1] + this.config[4] + 2 + this.config[5] + this.config[9];
      this.textWidth = this.config[2] - (this.config[8] + this.config[10] + this.config[4] * 2 + 2 + this.config[13]);
      this.textAreaHeight = this.config[3] - this.config[4] * 2 - this.config[5] - 6;
      this.visibleLines = (this.config[3] - this.config[4] * 2 - this.config[5] - 4 - this.config[9] - this.config[11]) / this.config[12];
      this.wrapText(GameScreen.texts[this.config[14]], MODE_ONE, this.textWidth);
      if(this.visibleLines > this.lineCount) {
         this.textAreaHeight = 0;
         this.textWidth = this.config[2] - (this.config[8] + this.config[10] + this.config[4] * 2 + 2);
         this.lineCount = 0;
         this.wrapText(GameScreen.texts[this.config[14]], MODE_NONE, this.textWidth);
         this.scrollable = false;
      } else {
         this.scrollable = true;
      }

      if(this.scrollable) {
         // Thumb length in proportion to the visible share: track 100, 5 visible and 20 lines give
         // 25.
         this.lineHeight = this.textAreaHeight * this.visibleLines / this.lineCount;
      }

      this.scrollIndex = 0;
      this.scrollOffset = 0;
      loaded = true;
   }

   /**
    * Key 2 moves up and key 3 moves down one line within 0 to lineCount minus visibleLines; the
    * thumb offset follows, so index 5 of 20 lines on a 100 track gives 25.
    */
   public void scrollBy(int key) {
      if(this.scrollable) {
         if(key == 2 && this.scrollIndex > 0) {
            --this.scrollIndex;
         }

         if(key == 3 && this.scrollIndex < this.lineCount - this.visibleLines) {
            ++this.scrollIndex;
         }

         this.scrollOffset = this.textAreaHeight * this.scrollIndex / this.lineCount;
      }
   }

   /**
    * Paints the background, the border bands when config[4] is set, the title bar when config[5]
    * is set, the scrollbar when scrolling, and then the visible lines from scrollIndex, positioned
    * by each line's alignment byte.
    */
   public void drawPanel(Graphics g) {
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColor(COLOR_BG);
      g.fillRect(this.config[0], this.config[1], this.config[2], this.config[3]);
      if(this.config[4] != 0) {
         g.setColor(COLOR_BORDER);
         g.drawLine(this.config[0], this.config[1], this.config[0], this.config[1] + this.config[3] - 1);
         g.drawLine(this.config[0], this.config[1], this.config[0] + this.config[2] - 1, this.config[1]);
         g.setColor(COLOR_BORDER);
         g.drawLine(this.config[0] + this.config[2] - 1, this.config[1], this.config[0] + this.config[2] - 1, this.config[1] + this.config[3] - 1);
         g.drawLine(this.config[0], this.config[1] + this.config[3] - 1, this.config[0] + this.config[2] - 1, this.config[1] + this.config[3] - 1);
         g.setColor(COLOR_BORDER);
         g.fillRect(this.config[0] + 1, this.config[1] + 1, this.config[2] - 2, this.config[4]);
         g.fillRect(this.config[0] + 1, this.config[1] + this.config[3] - this.config[4] - 1, this.config[2] - 2, this.config[4]);
         g.fillRect(this.config[0] + this.config[2] - this.config[4] - 1, this.config[1] + 1, this.config[4], this.config[3] - 2);
         g.fillRect(this.config[0] + 1, this.config[1] + 1, this.config[4], this.config[3] - 2);
         g.setColor(COLOR_BORDER);
         g.drawLine(this.config[0] + this.config[4] + 1, this.config[1] + this.config[4] + 1, this.config[0] + this.config[4] + 1, this.config[1] + this.config[3] - 2 - this.config[4]);
         g.drawLine(this.config[0] + this.config[4] + 1, this.config[1] + this.config[4] + 1, this.config[0] + this.config[2] - 2 - this.config[4], this.config[1] + this.config[4] + 1);
         g.setColor(COLOR_BORDER);
         g.drawLine(this.config[0] + this.config[2] - 2 - this.config[4], this.config[1] + this.config[4] + 1, this.config[0] + this.config[2] - 2 - this.config[4], this.config[1] + this.config[3] - 2 - this.config[4]);
         g.drawLine(this.config[0] + this.config[4] + 1, this.config[1] + this.config[3] - this.config[4] - 2, this.config[0] + this.config[2] - 2 - this.config[4], this.config[1] + this.config[3] - this.config[4] - 2);
      }

      if(this.config[5] != 0) {
         g.setColor(COLOR_BAR);
         g.fillRect(this.config[0] + this.config[4] + 2, this.config[1] + this.config[4] + 2, this.config[2] - 4 - this.config[4] * 2, this.config[5]);
         g.setColor(COLOR_BORDER);
         g.drawLine(this.config[0] + this.config[4] + 1, this.config[1] + this.config[4] + 1 + this.config[5], this.config[0] + this.config[2] - 2 - this.config[4], this.config[1] + this.config[4] + 1 + this.config[5]);
         this.drawWrappedText(g, GameScreen.texts[this.config[6]], 0, this.config[0] + this.config[4] + this.config[2] / 2, this.config[1] + this.config[4] + this.config[7], Graphics.TOP | Graphics.HCENTER, 1000, 0);
      }

      if(this.scrollable) {
         g.setColor(COLOR_BAR_DARK);
         g.fillRect(this.config[0] + this.config[2] - 3 - this.config[4] - this.config[13], this.config[1] + this.config[5] + this.config[4] + 3, this.config[13], this.textAreaHeight);
         g.setColor(COLOR_BORDER);
         g.fillRect(this.config[0] + this.config[2] - 3 - this.config[4] - this.config[13], this.config[1] + this.config[5] + this.config[4] + 3 + this.scrollOffset, this.config[13], this.lineHeight);
      }

      // Shows at most the lines that exist when fewer than visibleLines were wrapped.
      int shown = this.visibleLines;
      if(shown > this.lineCount) {
         shown = this.lineCount;
      }

      int font = 3;

      for(int row = 0; row < shown; ++row) {
         if(this.lineStyles[row + this.scrollIndex][0] == 0) {
            // Width 1000 stops drawWrappedText from wrapping lines that splitLine has already
            // split.
            this.drawWrappedText(g, this.lines[row + this.scrollIndex], font, this.textX, this.textY + row * this.config[12], Graphics.TOP | Graphics.LEFT, 1000, 0);
         } else if(this.lineStyles[row + this.scrollIndex][0] == 1) {
            this.drawWrappedText(g, this.lines[row + this.scrollIndex], font, this.textX + (this.textWidth >> 1), this.textY + row * this.config[12], Graphics.TOP | Graphics.HCENTER, 1000, 0);
         } else if(this.lineStyles[row + this.scrollIndex][0] == 2) {
            this.drawWrappedText(g, this.lines[row + this.scrollIndex], font, this.textX + this.textWidth, this.textY + row * this.config[12], Graphics.TOP | Graphics.RIGHT, 1000, 0);
         }
      }

   }

   /**
    * Left-pads with zeros to width: (7, 2) gives "07", while "123" is returned unchanged for width
    * 2.
    */
   public static String zeroPad(long value, int width) {
      String digits = Long.toString(value);
      String padding = "";
      if(digits.length() < width) {
         for(int i = 0; i < width - digits.length(); ++i) {
            padding = padding + "0";
         }
      }

      return padding + digits;
   }

   /**
    * Formats as hours and minutes with the seconds dropped: 3725000 ms is 3725 s, giving "01:02".
    * Hours are not wrapped at 24.
    */
   public static String formatTime(long millis) {
      int seconds = (int)(millis / 1000L);
      int hours = seconds / 3600;
      int minutes = (seconds - hours * 3600) / 60;
      return zeroPad(hours, 2) + ":" + zeroPad(minutes, 2);
   }

   /**
    * Returns indices ordered by descending value without changing values. The double loop swaps
    * whenever the value at order[i] exceeds that at order[j]; for {3, 9, 5} it yields {1, 2, 0}.
    */
   public static int[] sortIndices(int[] values) {
      int count = values.length;
      int[] order = new int[count];

      int i;
      int j;
      for(i = 0; i < count; ++i) {
         order[i] = i;
      }

      for(i = 0; i < count; ++i) {
         for(j = 0; j < count; ++j) {
            if(values[order[i]] > values[order[j]]) {
               int swap = order[i];
               order[i] = order[j];
               order[j] = swap;
            }
         }
      }

      return order;
   }
}
