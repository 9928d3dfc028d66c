/*
 * Checks placement, scoring, ranking, copying, planner storage and truck choice on a GameState
 * that GameDriver.newGame builds through the MIDlet. start() gives each test a fresh game, and
 * stop() ends the harness afterwards.
 */
package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the game rests on, checked on a game started through the MIDlet. */
public class GameRulesTest {
    private GameDriver d;
    private GameState game;

    @Before
    public void start() {
        d = GameDriver.newGame();
        game = d.game();
    }

    @After
    public void stop() {
        d.h.stop();
    }

    /**
     * Puts the tile alone on the scratch truck and returns getCandidates(2, 3): 26 slot flags,
     * with 1 wherever the tile may go.
     */
    private int[] placesFor(int tile) {
        game.scratchTruck.startAt(tile);
        return game.getCandidates(2, 3);
    }

    @Test
    public void eachTileKindGoesWhereItMay() {
        SaveState zoo = game.scratchZoo;
        zoo.reset();
        // Slot 0 holds an animal of species 3. Tile 23 (20 + 3) may join it at slots 1, 4 and 25
        // but not at 15 or 20, and tile 5, another species, may not take slot 1.
        zoo.setSlot(0, 3);
        int[] animal = placesFor(23);
        assertEquals(1, animal[1]);
        assertEquals(1, animal[4]);
        assertEquals(0, animal[15]);
        assertEquals(0, animal[20]);
        assertEquals(1, animal[25]);
        assertEquals(0, placesFor(5)[1]);
        int[] stall = placesFor(9);
        assertEquals(1, stall[15]);
        assertEquals(0, stall[4]);
        assertArrayEquals(new int[26], placesFor(12));
        // Setting extended opens slot 20 to tile 5. flaggedSlots turns the 26 flags for tile 43
        // into the 19 allowed slot indices, the first of which is slot 1.
        zoo.extended = true;
        assertEquals(1, placesFor(5)[20]);
        int[] moves = game.flaggedSlots(placesFor(43));
        assertEquals(19, moves.length);
        assertEquals(1, moves[0]);
    }

    @Test
    public void scoreCountsFullAndNearlyFullRowsAndRankingUsesCoinsOnTies() {
        SaveState[] zoo = game.units;
        for (int i = 0; i < 4; i++) {
            zoo[0].setSlot(i, 2);
        }
        for (int i = 4; i < 8; i++) {
            zoo[1].setSlot(i, 5);
        }
        assertEquals(5, zoo[0].computeRating()[1]);
        assertEquals(5, zoo[1].computeRating()[1]);
        assertEquals(5, new StrategyPlanner(game).evaluate(zoo[0])[1]);
        zoo[1].coins = 4;
        // getStats interleaves coins and rating per player: player 0 has 2 coins and 5, player 1
        // has 4 and 5, player 2 has 2 and 0. With ratings tied at 5, getResult names player 1 for
        // its 4 coins, and player 0 once it has 5.
        int[] stats = game.getStats();
        assertArrayEquals(new int[]{2, 5, 4, 5, 2, 0}, stats);
        assertEquals(1, game.getResult());
        zoo[0].coins = 5;
        assertEquals(0, game.getResult());
    }

    @Test
    public void plannerTrialsLeaveTheRealBarnAlone() {
        SaveState zoo = game.units[1];
        zoo.addItem(4);
        zoo.copyTo(game.scratchZoo);
        game.scratchZoo.addItem(4);
        assertEquals(1, zoo.items[0][1]);
    }

    @Test
    public void plannerReadsBackWhatItStored() {
        StrategyPlanner planner = new StrategyPlanner(game);
        planner.deactivate();
        byte[] stored = planner.serialize();
        assertArrayEquals(stored, new StrategyPlanner(game, stored).serialize());
    }

    @Test
    public void trucksCanBeTakenWhenLoadedOrOnceTheBagIsEmpty() {
        assertNull(game.flaggedTrucks(game.getCandidates(1, 0)));
        game.bagEmpty = true;
        assertArrayEquals(new int[]{0, 1, 2}, game.flaggedTrucks(game.getCandidates(1, 0)));
        game.bagEmpty = false;
        game.trucks[2].places[0] = 7;
        assertArrayEquals(new int[]{2}, game.flaggedTrucks(game.getCandidates(1, 0)));
        game.trucks[2].available = false;
        assertNull(game.flaggedTrucks(game.getCandidates(1, 0)));
    }
}
