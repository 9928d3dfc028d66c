package base;

/**
 * The bag of tiles still to draw: per species a male, a female and three more animals, two of
 * each stall and eight coins.
 */
public class TileBag {
    public int[] tiles = new int[56];
    public int count;

    public TileBag() {
        for (int s = 0; s < 8; s++) {
            tiles[count++] = 20 + s;
            tiles[count++] = 40 + s;
            for (int i = 0; i < 3; i++) {
                tiles[count++] = s;
            }
        }
        for (int i = 0; i < 8; i++) {
            tiles[count++] = 8 + (i & 3);
        }
        while (count < tiles.length) {
            tiles[count++] = 12;
        }
    }

    // Takes a random tile out; the last tile fills its place.
    public int draw() {
        int i = GameScreen.randomInt(count);
        int tile = tiles[i];
        tiles[i] = tiles[--count];
        return tile;
    }
}
