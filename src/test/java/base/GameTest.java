/*
 * Plays phase 1 through the MIDlet, with GameDriver pressing the keys. Covers player setup,
 * drawing a tile onto a truck, taking a loaded truck and placing its tiles, a row bonus, the
 * change of round, the last round and its results, a game of three CPUs, and a paused game kept
 * across a restart. Trucks are preloaded with GameDriver.load so the outcome of a turn is known in
 * advance. Each test builds its own driver, and stop() ends the harness only when one was built.
 */
package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The game (phase 1) played through the real MIDlet: turns, rounds, the end, saving, CPU players. */
public class GameTest {
    private GameDriver d;

    @After
    public void stop() {
        // d stays null when a test fails before building its driver.
        if (d != null) {
            d.h.stop();
        }
    }

    @Test
    public void newGameHasOneHumanAndTwoCpuPlayers() {
        d = GameDriver.newGame();
        GameState game = d.game();
        assertEquals(1, GameScreen.phase);
        assertFalse(game.units[0].cpu);
        assertTrue(game.units[1].cpu && game.units[2].cpu);
        // 56 is the full TileBag: eight species of five animals, eight stalls and eight coins.
        assertEquals(56, game.deck.count);
        assertEquals(0, game.currentUnit);
    }

    @Test
    public void customGameTakesThePlayersOfScreen11() {
        d = GameDriver.customGame(new boolean[]{false, false, true});
        GameState game = d.game();
        assertFalse(game.units[0].cpu || game.units[1].cpu);
        assertTrue(game.units[2].cpu);
    }

    @Test
    public void drawnTileGoesOnAChosenTruckAndTheTurnPasses() {
        d = GameDriver.newGame();
        assertTrue(d.awaitInput());
        d.key(d.h.FIRE);
        int tile = d.game().drawnTile();
        assertTrue(tile >= 0);
        assertEquals(55, d.game().deck.count);
        assertTrue(d.awaitInput());
        // After the draw, one DOWN and FIRE set the tile on truck 1, as the checks below confirm.
        d.key(d.h.DOWN);
        d.awaitInput();
        d.key(d.h.FIRE);
        // Runs frames until the next player's turn begins (at most 200), so the checks see the
        // finished move.
        for (int i = 0; i < 200 && d.game().currentUnit == 0; i++) {
            d.h.frame();
        }
        assertArrayEquals(new int[]{-1, -1, -1}, d.game().trucks[0].places);
        assertEquals(tile, d.game().trucks[1].places[0]);
        assertEquals(1, d.game().currentUnit);
        assertFalse(d.game().units[0].finished);
    }

    @Test
    public void takenTruckIsPlacedWithYoungAndCoinsThenThePlayerSitsOut() {
        d = GameDriver.newGame();
        assertTrue(d.awaitInput());
        // Truck 0 now holds tiles 20, 40 and a coin (12). One DOWN and FIRE take the truck, and
        // each later FIRE places the tile in hand.
        d.load(0, 20, 40, 12);
        d.key(d.h.DOWN);
        d.awaitInput();
        d.key(d.h.FIRE);
        assertTrue(d.awaitInput());
        d.key(d.h.FIRE);
        assertTrue(d.awaitInput());
        // the female can go beside the male, in the same row
        assertEquals(1, d.game().flags[1]);
        assertEquals(0, d.game().flags[15]);
        d.key(d.h.FIRE);
        for (int i = 0; i < 400 && d.game().currentUnit == 0; i++) {
            d.h.frame();
        }
        SaveState zoo = d.game().units[0];
        // The coin lifts the zoo from the 2 coins it starts with to 3. Taking a truck marks the
        // zoo finished and the truck unavailable for the rest of the round.
        assertArrayEquals(new int[]{0, 0, 60, -1}, zoo.slots[0]);
        assertEquals(3, zoo.coins);
        assertTrue(zoo.finished);
        assertFalse(d.game().trucks[0].available);
        assertEquals(1, d.game().currentUnit);
    }

    @Test
    public void pairFillingARowPaysItsBonusWhenTheYoungGoesToTheBarn() {
        d = GameDriver.newGame();
        assertTrue(d.awaitInput());
        SaveState zoo = d.game().units[0];
        // Row 0 already holds tile 20, so placing the 40 from truck 0 is the pair case. Afterwards
        // the row reads all zeros, the barn holds {60, 1} and the zoo has 2 plus rowBonusCoins[0]
        // coins.
        zoo.slots[0] = new int[]{20, 0, 0, -1};
        d.load(0, 40, -1, -1);
        d.key(d.h.DOWN);
        d.key(d.h.FIRE);
        assertTrue(d.awaitInput());
        d.key(d.h.FIRE);
        for (int i = 0; i < 400 && d.game().currentUnit == 0; i++) {
            d.h.frame();
        }
        assertArrayEquals(new int[]{0, 0, 0, 0}, zoo.slots[0]);
        assertArrayEquals(new int[]{60, 1}, zoo.items[0]);
        assertEquals(2 + GameState.rowBonusCoins[0], zoo.coins);
    }

    // Players 0, 1 and 2 in turn each take truck 0, 1 and 2, loaded with a coin.
    private void takeCoinTrucks() {
        // Player p reaches truck p with p + 1 DOWN presses, because the first DOWN lands on truck
        // 0.
        for (int p = 0; p < 3; p++) {
            d.awaitInput();
            d.load(p, 12, -1, -1);
            for (int k = 0; k <= p; k++) {
                d.key(d.h.DOWN);
            }
            d.key(d.h.FIRE);
        }
    }

    @Test
    public void roundEndsWhenEveryoneHoldsATruckAndTheLastTakerOpensTheNext() {
        // new boolean[3] is all false, so all three players are human and every turn waits for
        // keys.
        d = GameDriver.customGame(new boolean[3]);
        takeCoinTrucks();
        assertTrue(d.awaitInput());
        GameState game = d.game();
        // Player 2 took the last truck and so opens the next round. Every truck is emptied and
        // made available again, and each zoo has gained one coin.
        assertEquals(2, game.currentUnit);
        for (int p = 0; p < 3; p++) {
            assertEquals(3, game.units[p].coins);
            assertFalse(game.units[p].finished);
            assertTrue(game.trucks[p].available);
            assertEquals(-1, game.trucks[p].places[0]);
        }
    }

    @Test
    public void lowBagMakesTheLastRoundAndItsEndShowsTheResults() {
        d = GameDriver.customGame(new boolean[3]);
        assertTrue(d.awaitInput());
        // draw only looks at count, so setting it to 10 makes the bag nearly empty.
        d.game().deck.count = 10;
        // round 1: three coin trucks; 10 tiles left is not yet the last round
        takeCoinTrucks();
        assertTrue(d.awaitInput());
        assertFalse(d.game().lastRoundTitle);
        // round 2 starts with player 2, who draws the 10th tile: now the last round comes next
        d.key(d.h.FIRE);
        d.awaitInput();
        d.key(d.h.FIRE);
        takeCoinTrucks();
        assertTrue(d.awaitInput());
        assertTrue(d.game().lastRoundTitle);
        // the last round: players draw until the bag is empty, then only trucks can be taken
        while (!d.game().bagEmpty) {
            // Each pass is one draw (FIRE) and one placement (FIRE), repeated until bagEmpty is
            // set.
            d.awaitInput();
            d.key(d.h.FIRE);
            d.awaitInput();
            d.key(d.h.FIRE);
        }
        d.awaitInput();
        assertEquals(0, d.game().flags[1]);
        GameState game = d.game();
        for (int p = 0; p < 3; p++) {
            d.awaitInput();
            int player = game.currentUnit;
            // flaggedTrucks gives truck indices, and the cursor position of truck t is t + 2; FIRE
            // then takes that truck.
            game.jumpTo(game.flaggedTrucks(game.flags)[0] + 2);
            d.awaitInput();
            d.key(d.h.FIRE);
            // FIRE keeps placing the taken tiles while the same player is still being asked for
            // keys.
            while (d.awaitInput() && game.currentUnit == player) {
                d.key(d.h.FIRE);
            }
        }
        d.playToEnd();
        int won = game.getResult();
        // State 16 is the results screen and the game has been dropped. The human player 0 gets a
        // win only if getResult names player 0, and a loss otherwise.
        assertEquals(16, GameScreen.state);
        assertNull(d.game());
        assertEquals(won == 0 ? 1 : 0, GameScreen.winCount);
        assertEquals(won == 0 ? 0 : 1, GameScreen.lossCount);
    }

    @Test
    public void threeCpuPlayersPlayAGameToItsEnd() {
        d = GameDriver.customGame(new boolean[]{true, true, true});
        GameState game = d.game();
        d.playToEnd();
        assertEquals(16, GameScreen.state);
        // Nine or fewer tiles are left, so the game reached its last round before it ended.
        assertTrue(game.deck.count <= 9);
        for (int p = 0; p < 3; p++) {
            // sessionStats keeps, for each player p, the coins at p * 2 and the rating at p * 2 +
            // 1, with a negative rating raised to 0.
            assertEquals(game.units[p].coins, GameScreen.sessionStats[p * 2]);
            assertEquals(Math.max(0, game.units[p].computeRating()[1]), GameScreen.sessionStats[p * 2 + 1]);
        }
        // A finished game adds exactly one win or one loss, even when every player is a CPU.
        assertEquals(1, GameScreen.winCount + GameScreen.lossCount);
        // the result bars start rising after half a second; fire shows them all at once
        d.h.frame();
        // Real time, not frame count, starts the bars, which is why the test sleeps past half a
        // second.
        MidletHarness.sleep(600);
        d.h.frames(3);
        assertTrue(GameScreen.animOpenA);
        d.h.press(d.h.FIRE);
        d.h.frame();
        assertTrue(GameScreen.cleared[0] && GameScreen.cleared[1] && GameScreen.cleared[2]);
    }

    @Test
    public void pausedGameIsStoredAndContinuedAfterARestart() throws Exception {
        d = GameDriver.newGame();
        d.key(d.h.FIRE);
        d.key(d.h.FIRE);
        // the CPU players move, then it is player 0's turn again
        assertTrue(d.awaitInput());
        GameState before = d.game();
        // The 20 ms sleep makes playTime reach at least 20 before pauseApp stores the game.
        MidletHarness.sleep(20);
        d.h.midlet.pauseApp();
        assertNotNull(d.h.screen.getSavedState());
        assertTrue(GameScreen.playTime >= 20);
        // startApp resumes the same game
        d.h.midlet.startApp();
        d.h.halt();
        assertFalse(GameScreen.paused);
        assertSame(before, d.game());
        d.h.midlet.pauseApp();
        // The restart reads the stored record. State 19 is the sound prompt and FIRE ends it; the
        // splash ends on 23 (Continue), where FIRE rebuilds the game from the save.
        d.h = d.h.restart();
        assertEquals(19, GameScreen.state);
        d.h.press(d.h.FIRE);
        d.until(23);
        d.h.press(d.h.FIRE);
        GameState after = d.game();
        assertNotNull(after);
        // The rebuilt game is a new object, so it is compared field by field: bag size, current
        // turn, serialized zoos and truck places.
        assertEquals(before.deck.count, after.deck.count);
        assertEquals(before.currentUnit, after.currentUnit);
        for (int p = 0; p < 3; p++) {
            assertArrayEquals(before.units[p].serialize(), after.units[p].serialize());
            assertArrayEquals(before.trucks[p].places, after.trucks[p].places);
        }
    }
}
