/*
 * MIDlet entry point that owns the single GameScreen and passes the platform's start and pause
 * calls on to it.
 */
package base;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet {
   private static gameMIDlet instance;
   private GameScreen canvas;
   public static boolean gameLinkEnabled = false;
   public static String linkText = "";
   public static int counter = 0;

   public gameMIDlet() {
      instance = this;

      try {
         // Only the exact value TRUE enables the link. A missing property makes getAppProperty
         // return null, and the caught exception leaves the flag false.
         gameLinkEnabled = this.getAppProperty("GameLinkEnabled").equals("TRUE");
         
      } catch (Exception e) {
      }

      this.canvas = new GameScreen(this);
   }


   public void startApp() {
      // Resumes a paused game before showing the canvas again.
      if (GameScreen.paused) {
         this.canvas.resumeGame();
      }

      Display.getDisplay(this).setCurrent(this.canvas);
   }

   public void pauseApp() {
      this.canvas.pauseGame();
   }

   public void destroyApp(boolean unconditional) {
      System.gc();
      try {
         Thread.sleep(200L);
      } catch (InterruptedException e) {
      }

      this.notifyDestroyed();
   }


   public void openUrl(String url) {
      try {
         this.platformRequest(url);
      } catch (ConnectionNotFoundException e) {
      }

   }


}
