/*
 * Runs the money actions through the real MIDlet: each test starts a new game, waits until it
 * expects input, then edits the human's zoo (units[0]) or another player's state directly before
 * driving the menu with keys. choose opens the money menu from hand slot 0, and endOfTurn steps
 * frames until unit 1 moves. Taken together, the tests show the human starts with two coins: the
 * buy-out leaves 1, while discarding and buying from another barn leave 0.
 */
package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Money actions: the human's menu panel (hand slot 0) and a CPU player's choice. */
public class MoneyTest {
    /**
     * Captured after awaitInput, so the state edits below land before the first key is handled.
     */
    private GameDriver d;
    private GameState game;
    private SaveState zoo;

    @Before
    public void start() {
        d = GameDriver.newGame();
        d.awaitInput();
        game = d.game();
        zoo = game.units[0];
    }

    @After
    public void stop() {
        // Stops the harness frame thread so it does not outlive the test.
        d.h.stop();
    }

    // Hand slot 0 (left of the bag) opens the menu; down to the entry, fire.
    private void choose(int entry) {
        d.refresh();
        d.key(d.h.LEFT);
        d.key(d.h.FIRE);
        // The entry index is the number of DOWN presses; for example, choose(2) presses DOWN twice
        // to reach the exchange.
        for (int i = 0; i < entry; i++) {
            d.key(d.h.DOWN);
        }
        d.key(d.h.FIRE);
    }

    private void endOfTurn() {
        // The 400-frame bound turns a turn that never ends into a failed assertion instead of a
        // hang.
        for (int i = 0; i < 400 && game.currentUnit == 0; i++) {
            d.h.frame();
        }
        assertEquals(1, game.currentUnit);
    }

    @Test
    public void expandingCostsThreeCoinsAndOpensRowFour() {
        // Exactly the price, so the assertion that coins end at 0 also checks that all three were
        // taken.
        zoo.coins = 3;
        choose(0);
        endOfTurn();
        assertTrue(zoo.extended);
        assertEquals(0, zoo.coins);
    }

    @Test
    public void aBarnTileIsBoughtOutForOneCoinAndPlaced() {
        zoo.addItem(5);
        choose(1);
        assertArrayEquals(new int[]{5}, game.barnTiles);
        // The two FIRE presses take the offered tile and place it on place 0.
        d.key(d.h.FIRE);
        d.key(d.h.FIRE);
        endOfTurn();
        assertEquals(5, zoo.slots[0][0]);
        assertEquals(0, zoo.itemCount);
        assertEquals(1, zoo.coins);
    }

    @Test
    public void aFullBarnGivesUpItsFirstTile() {
        for (int i = 0; i < 30; i++) {
            // This gives 30 distinct tiles: i = 29 yields 29 % 8 + 3 * 20 = 65, the last one. The
            // {65, 1} at index 28 is therefore that tile after the first one left.
            zoo.addItem(i % 8 + i / 8 * 20);
        }
        choose(1);
        d.key(d.h.FIRE);
        d.key(d.h.FIRE);
        endOfTurn();
        assertEquals(0, zoo.slots[0][0]);
        assertEquals(29, zoo.itemCount);
        assertArrayEquals(new int[]{65, 1}, zoo.items[28]);
    }

    @Test
    public void twoRowsExchangeTheirAnimalsForOneCoin() {
        // Places 0 and 1 fill row 0, and places 4 to 6 fill row 1; -1 marks an empty place after
        // the swap.
        zoo.setSlot(0, 1);
        zoo.setSlot(1, 21);
        zoo.setSlot(4, 2);
        zoo.setSlot(5, 2);
        zoo.setSlot(6, 42);
        choose(2);
        d.key(d.h.FIRE);
        d.key(d.h.DOWN);
        d.key(d.h.FIRE);
        endOfTurn();
        assertArrayEquals(new int[]{2, 2, 42, -1}, zoo.slots[0]);
        assertArrayEquals(new int[]{1, 21, -1, -1, -1}, zoo.slots[1]);
        assertEquals(1, zoo.coins);
    }

    @Test
    public void aRowExchangesWithTheBarnsAnimalsOfAnotherKind() {
        zoo.setSlot(0, 1);
        zoo.setSlot(1, 21);
        zoo.addItem(3);
        zoo.addItem(43);
        choose(2);
        d.key(d.h.FIRE);
        d.key(d.h.DOWN);
        d.key(d.h.FIRE);
        endOfTurn();
        assertArrayEquals(new int[]{3, 43, -1, -1}, zoo.slots[0]);
        assertEquals(2, zoo.itemCount);
        assertEquals(2, zoo.countGroup(1));
    }

    @Test
    public void rowsOfOneKindHaveNothingToExchange() {
        // Places 9 to 14 all hold kind 5. Every other row holds a single tile, so the exchange
        // flag (entry 2) stays 0.
        for (int i = 9; i < 15; i++) {
            zoo.setSlot(i, 5);
        }
        zoo.setSlot(0, 1);
        zoo.setSlot(4, 1);
        zoo.extended = true;
        zoo.setSlot(20, 21);
        assertEquals(0, game.getMoneyFlags()[2]);
    }

    @Test
    public void aTileFromAnotherBarnCostsTwoCoinsOneToItsOwner() {
        game.units[2].addItem(46);
        choose(3);
        // The offer pairs the tile with its price of 2, and the owner's coins end at 3.
        assertArrayEquals(new int[]{46, 2}, game.buyOffers[0]);
        d.key(d.h.FIRE);
        d.key(d.h.FIRE);
        endOfTurn();
        assertEquals(46, zoo.slots[0][0]);
        assertEquals(0, zoo.coins);
        assertEquals(3, game.units[2].coins);
        assertEquals(0, game.units[2].itemCount);
    }

    @Test
    public void discardingCostsTwoCoinsAndDropsTheRarestBarnTile() {
        zoo.addItem(7);
        zoo.addItem(7);
        zoo.addItem(3);
        // The single 3 is the rarest tile, so only the pair of 7s stays in the barn.
        choose(4);
        endOfTurn();
        assertEquals(1, zoo.itemCount);
        assertArrayEquals(new int[]{7, 2}, zoo.items[0]);
        assertEquals(0, zoo.coins);
    }

    @Test
    public void aCpuPlayerWithCoinsExpandsItsZoo() {
        SaveState cpu = game.units[1];
        cpu.coins = 3;
        cpu.setSlot(0, 1);
        cpu.setSlot(4, 2);
        cpu.setSlot(9, 3);
        d.key(d.h.FIRE);
        d.key(d.h.FIRE);
        // The wait continues until unit 2 is current, so the CPU at unit 1 has completed its whole
        // turn.
        for (int i = 0; i < 400 && game.currentUnit != 2; i++) {
            d.h.frame();
        }
        assertTrue(cpu.extended);
        assertEquals(0, cpu.coins);
    }

    @Test
    public void moneyActionsNeedTheirCoinsAndSomethingToActOn() {
        // The flags follow the menu entries 0 to 4. With one coin, only the one-coin buy-out stays
        // possible.
        assertArrayEquals(new int[]{0, 0, 0, 0, 0}, game.getMoneyFlags());
        zoo.addItem(4);
        game.units[1].addItem(9);
        game.units[2].addItem(43);
        assertArrayEquals(new int[]{0, 1, 0, 1, 1}, game.getMoneyFlags());
        zoo.coins = 1;
        assertArrayEquals(new int[]{0, 1, 0, 0, 0}, game.getMoneyFlags());
        // the own barn is not for sale, and a stall fits only a stall row with room
        assertEquals(2, game.getBuyOffers().length);
        // Filling stall places 15 to 19 leaves tile 9 no room, so only the offer of 43 remains.
        for (int i = 15; i < 20; i++) {
            zoo.setSlot(i, 8);
        }
        assertArrayEquals(new int[]{43, 2}, game.getBuyOffers()[0]);
        assertEquals(1, game.getBuyOffers().length);
    }
}
