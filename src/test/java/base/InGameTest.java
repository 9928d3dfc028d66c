/*
 * Checks, during a game, the five buttons of the info panel, the zoo view, a hint shown only once,
 * sound handling and the touch buttons below the board. info(button) opens the panel with right
 * soft, steps down to the button with ten frames after each step, and fires it. Button 0 resumes,
 * 1 opens the zoo view, 2 the rules, 3 saves and leaves, and 4 abandons the game.
 */
package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/** In a game: the info panel and its five buttons, the zoo view, hints, sounds, touch buttons. */
public class InGameTest {
    private GameDriver d;

    @After
    public void stop() {
        d.h.stop();
    }

    // Right soft opens the info panel; down to the button, fire.
    private void info(int button) {
        d.key(MidletHarness.RIGHT_SOFT);
        assertTrue(d.game().infoOpen);
        for (int i = 0; i < button; i++) {
            d.h.press(d.h.DOWN);
            d.h.frames(10);
        }
        d.h.press(d.h.FIRE);
    }

    @Test
    public void resumeClosesTheInfoPanel() {
        d = GameDriver.newGame();
        info(0);
        assertFalse(d.game().infoOpen);
        assertEquals(1, GameScreen.phase);
    }

    @Test
    public void rulesShowState8AndRightSoftGoesBackIntoTheSameGame() {
        d = GameDriver.newGame();
        GameState game = d.game();
        info(2);
        d.h.frame();
        // State 8 is the rules panel; phase 0 means the game is set aside while its GameState
        // object is kept.
        assertEquals(8, GameScreen.state);
        assertEquals(0, GameScreen.phase);
        d.h.frames(2);
        // a panel keeps a held key for scrolling; the released key acts on the next frame
        d.h.press(MidletHarness.RIGHT_SOFT);
        d.h.frame();
        assertEquals(1, GameScreen.phase);
        assertSame(game, d.game());
    }

    @Test
    public void saveAndLeaveThenContinueResumesTheGame() {
        d = GameDriver.newGame();
        GameState game = d.game();
        info(3);
        d.h.frame();
        // Save and leave lands on state 23 (Continue), with a record longer than the 38 bytes of a
        // run that has no game. FIRE there resumes the very same GameState.
        assertEquals(23, GameScreen.state);
        byte[] record = d.h.record();
        assertTrue(record.length > 38);
        d.h.press(d.h.FIRE);
        assertEquals(1, GameScreen.phase);
        assertSame(game, d.game());
    }

    @Test
    public void abandoningDropsTheGameAndItsSave() {
        d = GameDriver.newGame();
        info(4);
        d.h.frame();
        // Abandoning drops both the game and its saved copy and goes back to phase 0.
        assertNull(d.game());
        assertNull(d.h.screen.getSavedState());
        assertEquals(0, GameScreen.phase);
    }

    @Test
    public void zooViewGoesRoundTheThreeZoosAndBack() {
        d = GameDriver.newGame();
        info(1);
        GameState game = d.game();
        assertTrue(game.detailMode);
        int[] seen = new int[3];
        for (int i = 0; i < 3; i++) {
            d.h.press(d.h.RIGHT);
            // Thirty frames let each change of zoo finish before detailUnit is read. RIGHT goes
            // from 0 to 1, 2 and back to 0, and LEFT from 0 wraps to 2.
            d.h.frames(30);
            seen[i] = game.detailUnit;
        }
        assertArrayEquals(new int[]{1, 2, 0}, seen);
        d.h.press(d.h.LEFT);
        d.h.frames(30);
        assertEquals(2, game.detailUnit);
        d.h.press(d.h.FIRE);
        assertFalse(game.detailMode);
    }

    @Test
    public void aHintShowsOnceAndIsRemembered() {
        // Unlike newGame, toMenu leaves hintsSeen untouched, so hint 0 is due on the first turn.
        // DOWN leaves the hint open; only FIRE closes it and marks it seen, and that mark survives
        // a restart.
        d = GameDriver.toMenu();
        d.h.press(d.h.FIRE);
        GameState game = d.game();
        d.awaitInput();
        d.h.frames(15);
        assertEquals(0, game.hintIndex());
        d.h.press(d.h.DOWN);
        assertEquals(0, game.hintIndex());
        d.h.press(d.h.FIRE);
        assertEquals(-1, game.hintIndex());
        assertEquals(1, GameScreen.hintsSeen[0]);
        d.awaitInput();
        d.h.frames(15);
        assertEquals(-1, game.hintIndex());
        d.h.midlet.pauseApp();
        d.h = d.h.restart();
        assertEquals(1, GameScreen.hintsSeen[0]);
    }

    @Test
    public void aHintWordWiderThanItsBoxStandsOnItsOwnLine() {
        d = GameDriver.toMenu();
        // Hint 0 shows texts[48]. A word wider than the box followed by a short word gives two
        // lines, with the long word left unsplit.
        GameScreen.texts[48] = "Tierpflegerinnenausbildungszentrumsleitung hilft";
        d.h.press(d.h.FIRE);
        d.awaitInput();
        d.h.frames(15);
        assertEquals(0, d.game().hintIndex());
        assertEquals(2, MidletHarness.get(d.game().board, "textLines"));
    }

    @Test
    public void aNewBoardPaintsBeforeAnythingIsQueued() {
        d = GameDriver.newGame();
        // A freshly built BoardView must paint without anything queued.
        new BoardView(d.game()).paint(d.h.g, 0, 0);
    }

    @Test
    public void soundsReachTheScreenOnlyWhenSoundIsOn() {
        d = GameDriver.newGame();
        GameState game = d.game();
        d.awaitInput();
        // {-56, -56} is what pollEvents returns when nothing is queued. It reads the same after
        // the frame, so the screen has taken the sound.
        assertArrayEquals(new byte[]{-56, -56}, game.pollEvents());
        game.playSound((byte) 2);
        d.h.frame();
        assertEquals(4, MidletHarness.get(d.h.screen, "cooldown"));
        assertArrayEquals(new byte[]{-56, -56}, game.pollEvents());
        // Five frames let the cooldown of 4 run out. Sound is then switched off with settings[0] =
        // 0, after which a sound leaves cooldown at 0.
        d.h.frames(5);
        GameScreen.settings[0] = 0;
        game.playSound((byte) 2);
        d.h.frame();
        assertEquals(0, MidletHarness.get(d.h.screen, "cooldown"));
    }

    @Test
    public void touchButtonsUnderTheGameAreaActAsKeys() throws Exception {
        d = GameDriver.newGame();
        // cfg.d KEYBOARD 1 with HEIGHT 280: the buttons sit in the 40 rows below
        GameScreen.screenHeight = 280;
        GameScreen.touchEnabled = true;
        // initTouchButtons is private, so it is called by reflection to lay the buttons out for
        // the new height.
        Method init = GameScreen.class.getDeclaredMethod("initTouchButtons");
        init.setAccessible(true);
        init.invoke(d.h.screen);
        d.awaitInput();
        // A press and release at (10, 290), in the leftmost button below the 280 game rows, acts
        // as FIRE and draws a tile.
        d.h.screen.pointerPressed(10, 290);
        d.h.frame();
        d.h.screen.pointerReleased(10, 290);
        assertTrue(d.game().drawnTile() >= 0);
        assertNotNull(MidletHarness.get(d.h.screen, "buttonRects"));
    }
}
