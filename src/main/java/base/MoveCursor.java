package base;

/**
 * One truck of three places (-1 marks an empty place). StrategyPlanner also uses one as its
 * scratch truck.
 */
public class MoveCursor {
    public int[] places = {-1, -1, -1};
    // The truck is still available this round; a taken truck is drawn with its other frame.
    public boolean available = true;

    public int valueAt(int i) {
        return places[i];
    }

    /**
     * 0 gives the three places, 2 gives {first free place} and 3 gives {current tile}, the tile in
     * the first filled place; -1 stands for none.
     */
    public int[] getAllowed(int what) {
        if (what == 0) {
            return new int[]{places[0], places[1], places[2]};
        }
        for (int i = 0; i < 3; i++) {
            if (what == 2 && places[i] == -1 || what == 3 && places[i] != -1) {
                return new int[]{what == 2 ? i : places[i]};
            }
        }
        return new int[]{-1};
    }

    // Empties the place of the current tile.
    public void next() {
        for (int i = 0; i < 3; i++) {
            if (places[i] != -1) {
                places[i] = -1;
                return;
            }
        }
    }

    public void clear() {
        places[0] = -1;
        places[1] = -1;
        places[2] = -1;
    }

    public void startAt(int tile) {
        clear();
        places[0] = tile;
    }

    public void moveTo(MoveCursor other) {
        for (int i = 0; i < 3; i++) {
            other.places[i] = places[i];
        }
        other.available = available;
    }
}
