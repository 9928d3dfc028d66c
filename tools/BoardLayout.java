import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes /a.l, the game board layout (phase 1, read by base.ui.UiScene, drawn by base.BoardView) for
 * the 240x320 screen of STAGE 5, and its flat placeholder sheet /img/d.png (image byte 3).
 * Build and run from the project root: javac -d /tmp/tools tools/*.java && java -cp /tmp/tools BoardLayout
 * Every frame is a flat rectangle cut from one colour block of the sheet; build() runs twice, first to
 * measure the blocks, then to write.
 */
public class BoardLayout {
    static final String RES = "src/main/resources/";
    static final int WORLD_W = 240, WORLD_H = 269;
    // tile kinds 0..12: species 0..7, stalls 8..11, coin 12; young species 0..7
    static final int[] KIND = {0xE53935, 0xFB8C00, 0xC0CA33, 0x2E7D32, 0x00ACC1, 0x1E88E5, 0x8E24AA, 0x795548,
            0x00695C, 0x827717, 0x880E4F, 0x1A237E, 0xFFD600};
    static final int[] YOUNG = {0xEF9A9A, 0xFFCC80, 0xE6EE9C, 0xA5D6A7, 0x80DEEA, 0x90CAF9, 0xCE93D8, 0xBCAAA4};
    static final int[] PLAYER = {0xC62828, 0x1565C0, 0x2E7D32}, PLAYER_DARK = {0x7F1515, 0x0B3C78, 0x1B5E20},
            PLAYER_LIGHT = {0xEF9A9A, 0x90CAF9, 0xA5D6A7};
    static final int[] ENCLOSURE = {0xD7CCC8, 0xFFE0B2, 0xDCEDC8, 0, 0xB3E5FC};
    static final int GRASS = 0x8BC34A, PLACE = 0xF5F5F5, STALL_BASE = 0x607D8B, STALL_PLACE = 0xB0BEC5, BARN = 0x8D6E63,
            BARN_FLOOR = 0xA1887F, COVER = 0x4E342E, STRIPE = 0xFFB300, COIN = 0xFFD600, WHITE = 0xFFFFFF,
            FEMALE = 0xFF4081, MALE = 0x2962FF, PANEL = 0xFFE0B2, BORDER = 0xE65100, TITLE = 0x5978AE, HILITE = 0xFFF59D,
            GREY = 0x9E9E9E, GREY_DARK = 0x616161, BAR = 0x3E2723, BAR_HI = 0x8D6E63, HAND = 0xA1887F, SLOT = 0x4E342E,
            DECK = 0x283593, MONEY = 0xB28704, MONEY_HI = 0xFFC400, CAB = 0xEF6C00, BED = 0xFFA726, ALLOW = 0x00E676,
            SELECT = 0xFFEA00, CURSOR = 0xFF3D00, HINT = 0x00E5FF, LAMP = 0xFFEE58, POST = 0x5D4037, FACE = 0xFFCC80, LABEL = 0xFFF8E1;
    // zoo view grid {col, line} of places 0..24: rows 0, 1, 2 on lines 0..2, the stalls (row 3) in the
    // right columns next to the rows they score for, the extension (row 4) on line 3. The board adds
    // a column for the bonus labels of rows 0, 1, 2, 4 (at col + length), so its stalls sit one further right.
    static final int[][] GRID = new int[25][];
    static final int[][] ENCLOSURES = {{0, 0, 4, 0}, {0, 1, 5, 1}, {0, 2, 6, 2}, {1, 3, 5, 4}}; // col, line, length, row
    static final int[] LABEL_COINS = {1, 1, 2, 2}; // GameState.rowBonusCoins, drawn on the labels
    static final int[] BARN_NODE = {4, 140};

    static {
        int n = 0;
        for (int[] e : ENCLOSURES)
            if (e[3] < 3) for (int c = 0; c < e[2]; c++) GRID[n++] = new int[]{e[0] + c, e[1]};
        for (int[] s : new int[][]{{6, 1}, {5, 0}, {6, 0}, {6, 2}, {6, 3}}) GRID[n++] = s;
        for (int c = 0; c < 5; c++) GRID[n++] = new int[]{1 + c, 3};
    }

    static int bx(int col) { return 5 + 29 * col; }      // board place x (world)
    static int by(int line) { return 4 + 34 * line; }    // board place y (world)
    static int dx(int col) { return 1 + 30 * col; }      // zoo view slot x (anim 45, cards draw 2 px in)
    static int dy(int line) { return 5 + 34 * line; }

    static LayoutWriter w;
    static boolean measuring;
    static Map<Integer, int[]> blocks = new HashMap<Integer, int[]>(); // rgb (+ strip kind) -> {x, y, w, h}
    static Map<String, Integer> frames = new HashMap<String, Integer>();
    static int sheetW = 256, sheetH;

    /** A part: a flat rgb rectangle of w x h at (x, y). */
    static int[] p(int rgb, int x, int y, int wd, int h) {
        // thin strips (ring sides, arrows) get blocks of their own, so no big block is made of them
        int id = rgb | (Math.min(wd, h) > 4 ? 0 : wd > h ? 1 << 24 : 2 << 24);
        int[] b = blocks.get(id);
        if (measuring) {
            if (b == null) blocks.put(id, b = new int[4]);
            b[2] = Math.max(b[2], wd);
            b[3] = Math.max(b[3], h);
            return new int[]{0, 0, x, y};
        }
        String key = rgb + ":" + wd + "x" + h;
        Integer f = frames.get(key);
        if (f == null) frames.put(key, f = w.frame(0, b[0], b[1], wd, h, rgb));
        return new int[]{0, f, x, y};
    }

    static int[][] parts(List<int[]> l) { return l.toArray(new int[0][]); }

    static int[][] ring(int rgb, int x, int y, int wd, int h, int t) {
        return new int[][]{p(rgb, x, y, wd, t), p(rgb, x, y + h - t, wd, t), p(rgb, x, y + t, t, h - 2 * t), p(rgb, x + wd - t, y + t, t, h - 2 * t)};
    }

    /** A triangle of 2 px strips, n * 2 px across its base, pointing 0 right, 1 left, 2 up, 3 down. */
    static int[][] tri(int rgb, int dir, int x, int y, int n) {
        int m = (n + 1) / 2;
        int[][] r = new int[m][];
        for (int i = 0; i < m; i++) {
            int len = (n - 2 * i) * 2, a = dir == 1 || dir == 2 ? 2 * (m - 1 - i) : 2 * i;
            r[i] = dir < 2 ? p(rgb, x + a, y + 2 * i, 2, len) : p(rgb, x + 2 * i, y + a, len, 2);
        }
        return r;
    }

    static int[][] cat(Object... items) {
        List<int[]> l = new ArrayList<int[]>();
        for (Object o : items)
            if (o instanceof int[][]) for (int[] q : (int[][]) o) l.add(q);
            else l.add((int[]) o);
        return parts(l);
    }

    /** Hotspots: one part per point, of frame 0. */
    static int[][][] points(int[][] pts) {
        int[][] r = new int[pts.length][];
        for (int i = 0; i < pts.length; i++) r[i] = p(WHITE, pts[i][0], pts[i][1], 1, 1);
        return new int[][][]{r};
    }

    /** Tile kinds 0..12 as size x size at (o, o), then the female (13) and male (14) marks. */
    static int[][][] tiles(int size, int o, int mark, int young) {
        int[][][] f = new int[15 + young][][];
        for (int k = 0; k < 13; k++) f[k] = new int[][]{p(KIND[k], o, o, size, size)};
        int mx = o + size - mark - 2, my = o + 2, in = mark / 4;
        f[13] = new int[][]{p(WHITE, mx, my, mark, mark), p(FEMALE, mx + in, my + in, mark - 2 * in, mark - 2 * in)};
        f[14] = new int[][]{p(WHITE, mx, my, mark, mark), p(MALE, mx + in, my + in, mark - 2 * in, mark - 2 * in)};
        for (int s = 0; s < young; s++) f[15 + s] = new int[][]{p(YOUNG[s], o, o, size, size), p(WHITE, o + 2, o + size - 10, 8, 8)};
        return f;
    }

    static void build() {
        w = new LayoutWriter(1, 3);
        int[][] node = new int[26][];
        for (int i = 0; i < 25; i++) node[i] = new int[]{bx(GRID[i][0] + (i >= 15 && i < 20 ? 1 : 0)), by(GRID[i][1])};
        node[25] = BARN_NODE;
        int[][] labels = new int[4][];

        // group 0: the board (world coordinates)
        List<int[]> g = new ArrayList<int[]>();
        g.add(p(GRASS, 0, 0, WORLD_W, WORLD_H));
        for (int l = 0; l < 4; l++) {
            int[] e = ENCLOSURES[l];
            int x = bx(e[0] + e[2]), y = by(e[1]);
            g.add(p(ENCLOSURE[e[3]], bx(e[0]) - 2, y - 2, 29 * e[2] + 30, 30));
            g.add(p(LABEL, x, y, 26, 26));
            for (int c = 0; c < LABEL_COINS[l]; c++) g.add(p(COIN, x + (LABEL_COINS[l] == 1 ? 8 : 2 + 12 * c), y + 8, 10, 10));
            labels[l] = new int[]{x + 13, y + 5};
        }
        for (int i = 0; i < 25; i++) {
            boolean stall = i >= 15 && i < 20;
            if (stall) g.add(p(STALL_BASE, node[i][0] - 2, node[i][1] - 2, 30, 30));
            g.add(p(stall ? STALL_PLACE : PLACE, node[i][0], node[i][1], 26, 26));
        }
        g.add(p(BARN, 4, 140, 92, 126));
        g.add(p(BARN_FLOOR, 12, 160, 76, 100));
        g.add(p(POST, 208, 150, 4, 20));
        w.group(0, parts(g));

        // 0: top bar per player (0..2), zoo view top per player (3..5), zoo view coin (6)
        int[][][] a0 = new int[7][][];
        for (int i = 0; i < 3; i++) {
            a0[i] = new int[][]{p(PLAYER[i], 0, 0, 240, 39), p(PLAYER_LIGHT[i], 4, 4, 30, 31)};
            a0[i + 3] = new int[][]{p(PLAYER[i], 0, 0, 240, 75), p(PLAYER_LIGHT[i], 100, 8, 40, 34),
                    p(PLAYER_DARK[i], 8, 50, 78, 22), p(PLAYER_DARK[i], 134, 50, 70, 22), p(WHITE, 14, 55, 12, 12)};
        }
        a0[6] = new int[][]{p(COIN, 140, 55, 12, 12)};
        w.anim(0, a0);
        // 1: bottom bar (drawn at 320 - 99), 1 = highlighted
        w.anim(1, new int[][][]{{p(BAR, 0, 87, 240, 12), p(GREY, 212, 89, 24, 8)}, {p(BAR_HI, 0, 87, 240, 12), p(SELECT, 212, 89, 24, 8)}});
        // 2: lamp light, drawn at world (203, 109)
        int[] lamp = {LAMP, HILITE, WHITE, HILITE};
        int[][][] a2 = new int[4][][];
        for (int f = 0; f < 4; f++) a2[f] = new int[][]{p(lamp[f], 2, 31, 10, 10)};
        w.anim(2, a2);
        // 3: cover of the extension (row 4) at world (27, 95) with its price; 1..6 a stripe sweeping over it
        int[][][] a3 = new int[7][][];
        a3[0] = new int[][]{p(COVER, 5, 9, 146, 30), p(COIN, 59, 19, 10, 10), p(COIN, 73, 19, 10, 10), p(COIN, 87, 19, 10, 10)};
        for (int f = 1; f < 7; f++) a3[f] = new int[][]{p(STRIPE, 5 + 26 * (f - 1), 9, 16, 30)};
        w.anim(3, a3);
        // 5: hand panel at (95, 122): 0 panel with money, deck and drawn-tile slot; 1..3 truck i
        // available, 4..6 truck i taken; 7 money actions available
        int[][][] a5 = new int[8][][];
        a5[0] = new int[][]{p(HAND, 0, 0, 145, 198), p(MONEY, 14, 12, 24, 32), p(DECK, 50, 12, 28, 32), p(SLOT, 82, 22, 30, 30)};
        for (int i = 0; i < 3; i++) {
            a5[i + 1] = new int[][]{p(CAB, 14, 85 + 36 * i, 16, 26), p(BED, 32, 83 + 36 * i, 102, 30)};
            a5[i + 4] = new int[][]{p(GREY_DARK, 14, 85 + 36 * i, 16, 26), p(GREY, 32, 83 + 36 * i, 102, 30)};
        }
        a5[7] = new int[][]{p(MONEY_HI, 14, 12, 24, 32)};
        w.anim(5, a5);
        // 6: hand slot points (cursor), relative to the hand panel: money, deck, trucks 0..2
        w.anim(6, points(new int[][]{{4, 21}, {40, 21}, {4, 91}, {4, 127}, {4, 163}}));
        // tiles: 7 hand/zoo view cards, 9 drawn tile, 34 highlighted card (26 px, 2 px in), 11 board
        // tiles (26 px, 15.. young), 26 small icons (22 px), 37 row groups in the top bar (18 px)
        w.anim(7, tiles(26, 2, 8, 0));
        w.anim(9, tiles(26, 2, 8, 0));
        w.anim(34, tiles(26, 2, 8, 0));
        w.anim(11, tiles(26, 0, 8, 8));
        w.anim(26, tiles(22, 0, 6, 0));
        w.anim(37, tiles(18, 0, 6, 0));
        // 8: 1 = a tile can be drawn (mark in the drawn-tile slot)
        w.anim(8, new int[][][]{{}, {p(WHITE, 9, 9, 14, 14)}});
        // 10: board nodes (26), 12: bonus labels of rows 0, 1, 2, 4 (text 22 is centred on them)
        w.anim(10, points(node));
        w.anim(12, points(labels));
        // 14: board cursor, drawn at node + (14, 27): a pointer up-left to the tile's bottom centre
        w.anim(14, new int[][][]{{p(CURSOR, 0, 0, 12, 3), p(CURSOR, 0, 3, 3, 9), p(CURSOR, 3, 3, 3, 3), p(CURSOR, 6, 6, 3, 3), p(CURSOR, 9, 9, 3, 3)}});
        // 15: hand/menu/info cursor, an arrow pointing right: 0 dim, 1 bright, 2 white
        w.anim(15, new int[][][]{tri(GREY, 0, 0, 0, 7), tri(CURSOR, 0, 0, 0, 7), tri(WHITE, 0, 0, 0, 7)});
        // 16: money menu at (22, 57), 195x205: 0 panel, 1..6 entry i selected, 7..11 entry 0..4 not possible
        int[][][] a16 = new int[12][][];
        a16[0] = cat(p(PANEL, 0, 0, 195, 205), ring(BORDER, 0, 0, 195, 205, 3), p(TITLE, 4, 18, 187, 21));
        int[][] entry = new int[6][];
        for (int i = 0; i < 6; i++) {
            entry[i] = new int[]{8, 44 + 26 * i};
            a16[i + 1] = new int[][]{p(HILITE, 22, entry[i][1], 166, 19)};
            if (i < 5) a16[i + 7] = new int[][]{p(GREY_DARK, 24, entry[i][1] + 9, 150, 2), p(GREY_DARK, 176, entry[i][1] + 3, 12, 13)};
        }
        w.anim(16, a16);
        w.anim(17, points(entry));
        // 18: coin in the top bar
        w.anim(18, new int[][][]{{p(COIN, 0, 0, 14, 14)}});
        // 19: drawn tile turning over, 20: the taken truck (at its first card - 24, row - 5)
        int[] flip = {26, 16, 6, 16, 26};
        int[][][] a19 = new int[5][][];
        for (int f = 0; f < 5; f++) a19[f] = new int[][]{p(DECK, 2 + (26 - flip[f]) / 2, 2, flip[f], 26)};
        w.anim(19, a19);
        w.anim(20, new int[][][]{{p(HILITE, 0, 0, 130, 36), p(CAB, 6, 7, 16, 26), p(BED, 24, 5, 102, 30)}});
        // 21: spinning coin, 27: two spinning coins (flying to the top bar)
        int[][][] a21 = new int[4][][], a27 = new int[4][][];
        for (int f = 0; f < 4; f++) {
            int cw = new int[]{14, 10, 4, 10}[f];
            a21[f] = new int[][]{p(COIN, (14 - cw) / 2, 0, cw, 14)};
            a27[f] = new int[][]{p(COIN, (14 - cw) / 2, 0, cw, 14), p(COIN, 16 + (14 - cw) / 2, 0, cw, 14)};
        }
        w.anim(21, a21);
        w.anim(27, a27);
        // 22: sparkle ring growing over a board tile (7 frames)
        int[][][] a22 = new int[8][][];
        for (int f = 0; f < 8; f++) {
            int s = 5 + 3 * f;
            a22[f] = ring(f % 2 == 0 ? WHITE : SELECT, (26 - s) / 2, (26 - s) / 2, s, s, 2);
        }
        w.anim(22, a22);
        // 23: three coins leaving the purse (extension bought), 30: one coin (other money actions)
        int[][][] a23 = new int[9][][], a30 = new int[10][][];
        for (int f = 0; f < 9; f++) a23[f] = new int[][]{p(COIN, 46, 2 + 5 * f, 12, 12), p(COIN, 62, 2 + 5 * f, 12, 12), p(COIN, 78, 2 + 5 * f, 12, 12)};
        for (int f = 0; f < 10; f++) a30[f] = new int[][]{p(COIN, 62, 2 + 4 * f, 12, 12)};
        w.anim(23, a23);
        w.anim(30, a30);
        // 24: allowed node (0), selected node blinking (0..3); 28/29 the same for the barn at node 25 + (8, 20)
        w.anim(24, new int[][][]{ring(ALLOW, 0, 0, 26, 26, 2), ring(SELECT, 0, 0, 26, 26, 2), ring(SELECT, 0, 0, 26, 26, 3), ring(SELECT, 0, 0, 26, 26, 2)});
        w.anim(28, new int[][][]{ring(ALLOW, 0, 0, 76, 100, 2)});
        w.anim(29, new int[][][]{ring(SELECT, 0, 0, 76, 100, 3), ring(SELECT, 0, 0, 76, 100, 3), ring(ALLOW, 0, 0, 76, 100, 2), ring(ALLOW, 0, 0, 76, 100, 2)});
        // 25: first-game helper at (0, 215), 88x105; 38: its speech box at (79, 200), frame 10 - lines
        w.anim(25, new int[][][]{{p(TITLE, 0, 0, 88, 105), p(FACE, 19, 12, 50, 50)}});
        int[][][] a38 = new int[10][][];
        for (int f = 0; f < 10; f++) {
            int top = 111 - 11 * (10 - f);
            a38[f] = new int[][]{p(PANEL, 12, top, 149, 120 - top), p(PANEL, 0, 100, 12, 10)};
        }
        w.anim(38, a38);
        w.anim(39, new int[][][]{tri(HINT, 0, 0, 0, 9)});
        // 31: log panel (17, 136) 205x47 with five small icons: 0 panel, 1 middle icon frame, 2/3 arrows
        w.anim(31, new int[][][]{cat(p(PANEL, 0, 0, 205, 47), ring(BORDER, 0, 0, 205, 47, 2)), ring(SELECT, 87, 8, 26, 26, 2),
                tri(BORDER, 1, 4, 14, 9), tri(BORDER, 0, 191, 14, 9)});
        // 32: round title (14, 145) 212x29
        w.anim(32, new int[][][]{cat(p(PANEL, 0, 0, 212, 29), ring(BORDER, 0, 0, 212, 29, 2))});
        // 33, 35, 36: blinking frame around a 26 px card (bonus glyph, first card of the taken truck)
        int[][] on = ring(SELECT, 0, 0, 30, 30, 2), off = ring(WHITE, 0, 0, 30, 30, 2);
        w.anim(33, new int[][][]{on, on, off, off});
        w.anim(35, new int[][][]{ring(ALLOW, 0, 0, 30, 30, 2), ring(ALLOW, 0, 0, 30, 30, 2), off, off});
        w.anim(36, new int[][][]{ring(CAB, 0, 0, 30, 30, 2), ring(CAB, 0, 0, 30, 30, 2), off, off});
        // 40: message box (17, 133) 206 wide for 1..3 lines
        int[][][] a40 = new int[3][][];
        for (int l = 1; l <= 3; l++) {
            int y = ((324 - 13 * l) >> 1) - 138, h = 13 * (l - 1) + 25;
            a40[l - 1] = cat(p(PANEL, 0, y, 206, h), ring(BORDER, 0, y, 206, h, 2));
        }
        w.anim(40, a40);
        // 41: in-game menu (22, 82) 195x155: 0 panel, 1..5 button i selected; 42: button points
        int[][][] a41 = new int[6][][];
        a41[0] = cat(p(PANEL, 0, 0, 195, 155), ring(BORDER, 0, 0, 195, 155, 3));
        int[][] button = new int[5][];
        for (int i = 0; i < 5; i++) {
            button[i] = new int[]{8, 14 + 28 * i};
            a41[i + 1] = new int[][]{p(HILITE, 22, button[i][1], 166, 19)};
        }
        w.anim(41, a41);
        w.anim(42, points(button));
        // 43: zoo view left/right arrows at (0, 11); 46: up (0..3) / down (4..7) arrow at (111, 300)
        int[] pulse = {0, 0, 1, 1, 2, 2, 1, 1};
        int[][][] a43 = new int[8][][], a46 = new int[8][][];
        for (int f = 0; f < 8; f++) {
            a43[f] = cat(tri(WHITE, 1, 4 - pulse[f], 8, 9), tri(WHITE, 0, 226 + pulse[f], 8, 9));
            a46[f] = tri(WHITE, f < 4 ? 2 : 3, 0, pulse[f % 4 * 2], 9);
        }
        w.anim(43, a43);
        w.anim(46, a46);
        // 44: a zoo in the zoo view, 212x143: 0 without, 1 with the extension; 45: its 25 card slots
        int[][] slot = new int[25][];
        List<int[]> zoo = new ArrayList<int[]>();
        zoo.add(p(GRASS, 0, 0, 212, 143));
        for (int[] e : ENCLOSURES) zoo.add(p(ENCLOSURE[e[3]], dx(e[0]) - 1, dy(e[1]) - 1, 30 * e[2] + 2, 32));
        for (int i = 0; i < 25; i++) {
            slot[i] = new int[]{dx(GRID[i][0]), dy(GRID[i][1])};
            boolean stall = i >= 15 && i < 20;
            if (stall) zoo.add(p(STALL_BASE, slot[i][0] - 1, slot[i][1] - 1, 32, 32));
            zoo.add(p(stall ? STALL_PLACE : PLACE, slot[i][0] + 1, slot[i][1] + 1, 28, 28));
        }
        int[][] open = parts(zoo);
        zoo.add(p(COVER, dx(1) - 1, dy(3) - 1, 152, 32));
        w.anim(44, new int[][][]{parts(zoo), open});
        w.anim(45, points(slot));
        w.world(WORLD_W, WORLD_H);
    }

    /** Shelf-packs the measured colour blocks into the sheet. */
    static void pack() {
        List<int[]> order = new ArrayList<int[]>(blocks.values());
        order.sort((a, b) -> b[3] - a[3]);
        int x = 0, y = 0, shelf = 0;
        for (int[] b : order) {
            if (x + b[2] > sheetW) { x = 0; y += shelf; shelf = 0; }
            b[0] = x;
            b[1] = y;
            x += b[2];
            shelf = Math.max(shelf, b[3]);
        }
        sheetH = y + shelf;
    }

    public static void main(String[] args) throws Exception {
        measuring = true;
        build();
        pack();
        measuring = false;
        build();
        w.write(RES + "a.l");
        w.sheet(0, RES + "img/d.png", sheetW, sheetH);
        System.out.println("img/d.png: " + sheetW + "x" + sheetH + ", " + frames.size() + " frames");
    }
}
