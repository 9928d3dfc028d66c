/*
 * Drives the menu screens from the MIDlet's start with key presses and checks GameScreen.state
 * after each one. 14 is the language list, 19 the sound prompt, 18 the splash and 1 the main menu;
 * the menu's carousel also holds 0, 2 to 6, 20, 22 and, when a game is saved, 23. menu() brings a
 * first run to state 1. go() and walk() press a key toward a state or record the states passed,
 * and withSavedGame() fakes a stored game so that Continue appears after a restart. Each test
 * stops the harness it made.
 */
package base;

import static org.junit.Assert.*;

import base.ui.ResourceReader;
import base.ui.UiScene;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The menu screens, each driven by key presses from the MIDlet's start. */
public class MenuTest {
    private MidletHarness h;

    @After
    public void stop() {
        if (h != null) {
            h.stop();
        }
    }

    /** A first run: German, sound on, the splash, up to the main menu (state 1). */
    private void menu() {
        // FIRE picks the language already marked, FIRE again turns sound on, and 45 frames cover
        // the splash.
        h = MidletHarness.start();
        h.press(h.FIRE);
        h.press(h.FIRE);
        h.frames(45);
        assertEquals(1, GameScreen.state);
    }

    /** Presses key until the menu shows state target (at most ten times). */
    private void go(int key, int target) {
        // Stops as soon as target shows; the assert fails if ten presses were not enough.
        for (int i = 0; i < 10 && GameScreen.state != target; i++) {
            h.press(key);
        }
        assertEquals(target, GameScreen.state);
    }

    /** Presses each key and returns the states reached. */
    private List<Integer> walk(int key, int n) {
        List<Integer> seen = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            h.press(key);
            seen.add(GameScreen.state);
        }
        return seen;
    }

    private static String text(int language, int index) throws Exception {
        // Reads entry T<index> straight from the language file as UTF-8, so it can be compared
        // with the texts the screen loaded.
        return new ResourceReader("/t" + language + ".txt", true).readString("T" + index);
    }

    /** The first run's record with a saved game of three bytes appended. */
    private byte[] withSavedGame(byte[] rec) {
        // Adds three zero bytes and sets the record's former last byte to 3; a restart then finds
        // a saved game.
        byte[] r = Arrays.copyOf(rec, rec.length + 3);
        r[rec.length - 1] = 3;
        return r;
    }

    @Test
    public void firstRunShowsLanguagesLaterRunsTheSoundPrompt() {
        h = MidletHarness.start();
        // A first run opens the language list and writes a 38-byte record at once. With that
        // record in place, a restart opens the sound prompt instead.
        assertEquals(14, GameScreen.state);
        assertEquals(38, h.record().length);
        h = h.restart();
        assertEquals(19, GameScreen.state);
    }

    @Test
    public void recordShorterThan38BytesIsAFirstRun() throws Exception {
        h = MidletHarness.start();
        byte[] rec = h.record();
        // Byte 2 holds the language, as settings[2] shows below. Cut to 37 bytes, the record
        // counts as a first run: the language falls back to 0 and 38 bytes are written again.
        rec[2] = 3;
        h.putRecord(Arrays.copyOf(rec, 37));
        h = h.restart();
        assertEquals(14, GameScreen.state);
        assertEquals(0, GameScreen.settings[2]);
        assertEquals(38, h.record().length);
        h.putRecord(rec);
        h = h.restart();
        assertEquals(19, GameScreen.state);
        assertEquals(3, GameScreen.settings[2]);
    }

    @Test
    public void languageChoiceLoadsItsTextsAndIsSaved() throws Exception {
        h = MidletHarness.start();
        h.frame();
        assertEquals(text(0, 88), GameScreen.texts[88]);
        // The language list stops at both ends: UP from 0 stays at 0 and eight DOWN presses stop
        // at 6. Three UP presses then reach 3.
        h.press(h.UP);
        assertEquals(0, GameScreen.settings[2]);
        for (int i = 0; i < 8; i++) {
            h.press(h.DOWN);
        }
        assertEquals(6, GameScreen.settings[2]);
        h.press(h.UP);
        h.press(h.UP);
        h.press(h.UP);
        assertEquals(14, GameScreen.state);
        h.press(h.FIRE);
        assertEquals(19, GameScreen.state);
        // Choosing a language loads its texts, including a language name at texts[140]. The choice
        // is stored in record byte 2, which a restart reads back.
        assertEquals(text(3, 88), GameScreen.texts[88]);
        assertEquals("Русский", GameScreen.texts[140]);
        assertEquals(3, h.record()[2]);
        h = h.restart();
        assertEquals(3, GameScreen.settings[2]);
        assertEquals(text(3, 88), GameScreen.texts[88]);
    }

    @Test
    public void soundPromptThenSplashCountsDownIntoTheMenu() throws Exception {
        h = MidletHarness.start();
        h.press(h.FIRE);
        // Right soft on the sound prompt turns sound off and starts the splash, which lasts
        // between 30 and 45 frames.
        h.press(MidletHarness.RIGHT_SOFT);
        assertEquals(0, GameScreen.settings[0]);
        assertEquals(18, GameScreen.state);
        int n = 0;
        while (GameScreen.state == 18 && n < 100) {
            h.frame();
            n++;
        }
        assertEquals(1, GameScreen.state);
        assertTrue("splash frames " + n, n >= 30 && n <= 45);
        // a later run with a saved game: fire turns sound on, the splash ends on Continue
        h.putRecord(withSavedGame(h.record()));
        h = h.restart();
        assertEquals(19, GameScreen.state);
        GameScreen.settings[0] = 0;
        // settings[0] is cleared first, so the test can see FIRE turn sound on.
        h.press(h.FIRE);
        assertEquals(1, GameScreen.settings[0]);
        h.frames(45);
        assertEquals(23, GameScreen.state);
    }

    @Test
    public void carouselOrderAndSkips() throws Exception {
        menu();
        // nothing to resume: 23 is skipped both ways
        assertEquals(Arrays.asList(22, 20, 2, 3, 4, 5, 6, 0, 1), walk(h.RIGHT, 9));
        assertEquals(Arrays.asList(0, 6, 5, 4, 3, 2, 20, 22, 1), walk(h.LEFT, 9));
        // MOREGAMES 0 and PEDIA 0
        MidletHarness.set(h.screen, "moreGamesEnabled", 0);
        MidletHarness.set(h.screen, "pediaEnabled", 0);
        assertEquals(Arrays.asList(6, 5, 4, 3, 2, 22, 1), walk(h.LEFT, 7));
        assertEquals(Arrays.asList(22, 2), walk(h.RIGHT, 2));
        go(h.RIGHT, 6);
        h.press(h.RIGHT);
        assertEquals(1, GameScreen.state);
        // a saved game to continue: 23 sits between 1 and 22
        h.putRecord(withSavedGame(h.record()));
        h = h.restart();
        h.press(h.FIRE);
        h.frames(45);
        assertEquals(23, GameScreen.state);
        // The arguments are evaluated left to right. RIGHT from 23 gives 22, LEFT returns to 23,
        // LEFT again gives 1, and RIGHT from 1 gives 23.
        assertEquals(Arrays.asList(22, 23, 1, 23), Arrays.asList(step(h.RIGHT), step(h.LEFT), step(h.LEFT), step(h.RIGHT)));
    }

    private Integer step(int key) {
        h.press(key);
        return GameScreen.state;
    }

    @Test
    public void moreGamesOpensTheDescriptorsLink() throws Exception {
        menu();
        assertTrue(gameMIDlet.gameLinkEnabled);
        // LEFT from the main menu reaches 0, and FIRE there opens state 7, whose image is loaded
        // on the next frame.
        h.press(h.LEFT);
        assertEquals(0, GameScreen.state);
        h.press(h.FIRE);
        assertEquals(7, GameScreen.state);
        h.frame();
        assertNotNull(h.screen.scene.image);
        assertEquals(200, h.screen.scene.image.getWidth());
        assertNull(h.lastUrl);
        h.press(h.FIRE);
        String jad = null;
        // The expected link is the descriptor's SG_BUYURL_GAME1_DE value, taken from after its
        // first comma, with its last character dropped.
        BufferedReader r = new BufferedReader(new FileReader(MidletHarness.JAD));
        for (String line; (line = r.readLine()) != null; ) {
            if (line.startsWith("SG_BUYURL_GAME1_DE:")) {
                jad = line.substring(line.indexOf(',') + 1, line.length() - 1);
            }
        }
        r.close();
        assertEquals(jad, h.lastUrl);
        assertTrue(h.lastUrl.startsWith("http"));
        h.press(MidletHarness.RIGHT_SOFT);
        assertEquals(0, GameScreen.state);
        h.frame();
        // Leaving state 7 frees the image after one frame.
        assertNull(h.screen.scene.image);
    }

    @Test
    public void optionsToggleSoundAndChangeLanguage() throws Exception {
        menu();
        go(h.RIGHT, 2);
        h.press(h.FIRE);
        assertEquals(9, GameScreen.state);
        // FIRE on state 9 toggles sound and writes it to record byte 0 at once: first off, then on
        // again.
        h.press(h.FIRE);
        assertEquals(9, GameScreen.state);
        assertEquals(0, GameScreen.settings[0]);
        assertEquals(0, h.record()[0]);
        h.press(h.FIRE);
        assertEquals(1, h.record()[0]);
        h.press(h.DOWN);
        assertEquals(10, GameScreen.state);
        // DOWN moves to the language item (10), and FIRE there opens the language list. A choice
        // in the list returns to the main menu, not to the options.
        h.press(h.FIRE);
        assertEquals(14, GameScreen.state);
        h.press(h.DOWN);
        h.press(h.FIRE);
        assertEquals(1, GameScreen.state);
        assertEquals(text(1, 88), GameScreen.texts[88]);
        assertEquals(1, h.record()[2]);
        go(h.RIGHT, 2);
        h.press(h.FIRE);
        // UP from the first option wraps to the reset item (24), and UP again reaches 10.
        h.press(h.UP);
        assertEquals(24, GameScreen.state);
        h.press(h.UP);
        assertEquals(10, GameScreen.state);
        h.press(MidletHarness.RIGHT_SOFT);
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void resetProgressClearsStatisticsButKeepsSettings() throws Exception {
        menu();
        // Language 4 is a setting that must survive the reset; the other fields are statistics
        // that must be cleared.
        GameScreen.settings[2] = 4;
        GameScreen.scoreTotal = 120;
        GameScreen.winCount = 3;
        GameScreen.lossCount = 2;
        GameScreen.streak = 2;
        GameScreen.stars[1] = 6;
        GameScreen.playTime = 90000;
        go(h.RIGHT, 2);
        h.press(h.FIRE);
        h.press(h.UP);
        assertEquals(24, GameScreen.state);
        // FIRE on 24 asks for confirmation in state 15. Right soft cancels and keeps the values,
        // while FIRE twice confirms and returns to the main menu.
        h.press(h.FIRE);
        assertEquals(15, GameScreen.state);
        h.press(MidletHarness.RIGHT_SOFT);
        assertEquals(24, GameScreen.state);
        assertEquals(120, GameScreen.scoreTotal);
        h.press(h.FIRE);
        h.press(h.FIRE);
        assertEquals(1, GameScreen.state);
        assertEquals(0, GameScreen.scoreTotal + GameScreen.winCount + GameScreen.lossCount + GameScreen.streak
                + GameScreen.stars[1] + GameScreen.playTime);
        // After the restart the language is still 4 and the statistics are still zero, so both
        // were stored.
        h = h.restart();
        assertEquals(4, GameScreen.settings[2]);
        assertEquals(0, GameScreen.scoreTotal + GameScreen.winCount + GameScreen.stars[1]);
    }

    @Test
    public void statisticsShowEachValueInItsOwnRow() {
        menu();
        go(h.LEFT, 4);
        h.frames(30);
        // value rows: won, lost, coins from wins, play time; then the meters of both CPUs and the streak
        int[][] rows = {{110, 48, 100, 20}, {110, 72, 100, 20}, {110, 96, 100, 20}, {110, 120, 100, 20},
                {41, 170, 160, 10}, {41, 206, 160, 10}, {41, 242, 160, 10}};
        // Each rectangle in rows is the x, y, width and height of one value on state 4. Each pass
        // changes one value and draws one frame; only row v may differ from the pixels captured
        // before, and every other row must stay the same.
        for (int v = 0; v < rows.length; v++) {
            int[][] before = new int[rows.length][];
            for (int r = 0; r < rows.length; r++) {
                before[r] = h.pixels(rows[r][0], rows[r][1], rows[r][2], rows[r][3]);
            }
            switch (v) {
                case 0: GameScreen.winCount = 17; break;
                case 1: GameScreen.lossCount = 5; break;
                case 2: GameScreen.scoreTotal = 1234; break;
                // Three hours and 25 minutes in milliseconds.
                case 3: GameScreen.playTime = 3L * 3600000 + 25 * 60000; break;
                case 4: GameScreen.stars[0] = 14; break;
                case 5: GameScreen.stars[1] = 8; break;
                default: GameScreen.streak = 6; break;
            }
            h.frame();
            for (int r = 0; r < rows.length; r++) {
                boolean same = Arrays.equals(before[r], h.pixels(rows[r][0], rows[r][1], rows[r][2], rows[r][3]));
                assertEquals("value " + v + " row " + r, r != v, same);
            }
        }
        assertEquals(4, GameScreen.state);
    }

    @Test
    public void helpAndAboutPanelsScrollAndGoBack() {
        menu();
        go(h.RIGHT, 3);
        h.press(h.FIRE);
        assertEquals(12, GameScreen.state);
        h.frame();
        assertTrue(UiScene.loaded);
        // On the help panel (12), each DOWN or UP moves scrollIndex by one, and right soft returns
        // to item 3 after a frame.
        h.press(h.DOWN);
        h.press(h.DOWN);
        assertEquals(2, MidletHarness.get(h.screen.scene, "scrollIndex"));
        h.press(h.UP);
        assertEquals(1, MidletHarness.get(h.screen.scene, "scrollIndex"));
        h.press(MidletHarness.RIGHT_SOFT);
        h.frame();
        assertEquals(3, GameScreen.state);
        go(h.RIGHT, 5);
        // About is item 5, and FIRE opens its panel in state 8.
        h.press(h.FIRE);
        assertEquals(8, GameScreen.state);
        h.frame();
        assertTrue(UiScene.loaded);
        h.press(h.DOWN);
        assertEquals(1, MidletHarness.get(h.screen.scene, "scrollIndex"));
        h.press(MidletHarness.RIGHT_SOFT);
        h.frame();
        assertEquals(5, GameScreen.state);
    }

    @Test
    public void encyclopediaPagesThroughEightEntries() {
        menu();
        go(h.RIGHT, 20);
        h.press(h.FIRE);
        assertEquals(21, GameScreen.state);
        h.frame();
        assertTrue(UiScene.loaded);
        assertEquals(0, GameScreen.menuChoice);
        // the panel keeps the key: it moves on the frame after the release, the panel follows
        h.press(h.LEFT);
        h.frames(2);
        // LEFT from entry 0 wraps to 7. Nine RIGHT presses from 7 come to 16, which wraps to entry
        // 0 of the eight entries.
        assertEquals(7, GameScreen.menuIndex);
        assertEquals(7, GameScreen.menuChoice);
        for (int i = 0; i < 9; i++) {
            h.press(h.RIGHT);
            h.frames(2);
        }
        assertEquals(0, GameScreen.menuChoice);
        h.press(MidletHarness.RIGHT_SOFT);
        h.frame();
        assertEquals(20, GameScreen.state);
    }

    @Test
    public void exitDestroysTheMidlet() {
        menu();
        go(h.LEFT, 6);
        assertFalse(h.destroyed);
        h.press(h.FIRE);
        // FIRE on Exit (6) destroys the MIDlet.
        assertTrue(h.destroyed);
    }

    @Test
    public void customGameChoosesHumanOrCpuPerPlayer() {
        menu();
        go(h.RIGHT, 22);
        h.press(h.FIRE);
        assertEquals(11, GameScreen.state);
        // The player rows stop at 2, so three DOWN presses from 0 end there. LEFT makes a player
        // human (0) and RIGHT makes it a CPU (1); presses beyond that change nothing.
        assertEquals(0, GameScreen.selectedPlayer);
        h.press(h.DOWN);
        h.press(h.DOWN);
        h.press(h.DOWN);
        assertEquals(2, GameScreen.selectedPlayer);
        h.press(h.LEFT);
        h.press(h.LEFT);
        assertArrayEquals(new int[]{0, 1, 0}, GameScreen.playerTypes);
        h.press(h.UP);
        h.press(h.UP);
        h.press(h.UP);
        h.press(h.RIGHT);
        h.press(h.RIGHT);
        assertArrayEquals(new int[]{1, 1, 0}, GameScreen.playerTypes);
        h.press(MidletHarness.RIGHT_SOFT);
        assertEquals(22, GameScreen.state);
    }

    @Test
    public void pauseAndResumeInTheMenusKeepTheState() throws Exception {
        menu();
        go(h.RIGHT, 3);
        // Pausing through MIDletAccess stops the game thread and clears running. startApp starts a
        // new thread, and after halt the menu is still on 3 and still reacts to keys.
        MIDletAccess access = MIDletBridge.getMIDletAccess(h.midlet);
        access.pauseApp();
        assertTrue(GameScreen.paused);
        assertNull(MidletHarness.get(h.screen, "gameThread"));
        assertFalse(GameScreen.running);
        access.startApp();
        assertFalse(GameScreen.paused);
        assertNotNull(MidletHarness.get(h.screen, "gameThread"));
        h.halt();
        assertEquals(3, GameScreen.state);
        h.press(h.RIGHT);
        assertEquals(4, GameScreen.state);
    }
}
