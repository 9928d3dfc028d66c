package base;

/**
 * Plays through the real MIDlet on a {@link MidletHarness}: from the first start to the main menu,
 * into a game, and frame by frame until the current (human) player is asked for a key.
 */
class GameDriver {
    MidletHarness h;

    GameDriver(MidletHarness h) {
        this.h = h;
    }

    /** A first run: language (fire), sound prompt (fire), then the splash counts down into 1. */
    static GameDriver toMenu() {
        GameDriver d = new GameDriver(MidletHarness.start());
        d.h.press(d.h.FIRE);
        d.h.press(d.h.FIRE);
        d.until(1);
        return d;
    }

    /** From the main menu: a new game (fire on 1), with every hint already seen. */
    static GameDriver newGame() {
        GameDriver d = toMenu();
        for (int i = 0; i < GameScreen.hintsSeen.length; i++) {
            GameScreen.hintsSeen[i] = 1;
        }
        d.h.press(d.h.FIRE);
        return d;
    }

    /** From the main menu: custom game (right, fire), players set to CPU where cpu[i], fire. */
    static GameDriver customGame(boolean[] cpu) {
        GameDriver d = toMenu();
        for (int i = 0; i < GameScreen.hintsSeen.length; i++) {
            GameScreen.hintsSeen[i] = 1;
        }
        d.h.press(d.h.RIGHT);
        d.h.press(d.h.FIRE);
        for (int i = 0; i < 3; i++) {
            d.h.press(cpu[i] ? d.h.RIGHT : d.h.LEFT);
            d.h.press(d.h.DOWN);
        }
        d.h.press(d.h.FIRE);
        return d;
    }

    GameState game() {
        return h.screen.gameState;
    }

    /** Frames until GameScreen.state is the given one (at most 2000). */
    void until(int state) {
        for (int i = 0; i < 2000 && GameScreen.state != state; i++) {
            h.frame();
        }
    }

    /** Frames until a human player is asked for a key (at most 3000); false if it never came. */
    boolean awaitInput() {
        for (int i = 0; i < 3000 && game() != null; i++) {
            h.frame();
            if (game() != null && game().barHighlighted) {
                return true;
            }
        }
        return false;
    }

    /** Frames until the game is over and the results screen shows (at most 30000). */
    void playToEnd() {
        for (int i = 0; i < 30000 && game() != null; i++) {
            h.frame();
        }
    }

    /** Waits for the human's turn to ask, then presses the key. */
    void key(int code) {
        awaitInput();
        h.press(code);
    }

    int phase() {
        return ((Integer) MidletHarness.get(game(), "phase")).intValue();
    }

    /** Puts tiles on truck t (-1 leaves a place empty) and lets the hand slots see them. */
    void load(int t, int a, int b, int c) {
        game().trucks[t].places = new int[]{a, b, c};
        refresh();
    }

    /** Lets the hand slots see changes made to the zoos. */
    void refresh() {
        game().flags = game().getCandidates(1, game().currentUnit);
    }
}
