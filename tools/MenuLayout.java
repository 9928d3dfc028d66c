/**
 * Writes the menu layout /m.n (phase 0) and its flat placeholder sheets /img/a.png (most menus),
 * /img/b.png (states 4, 11, 16), /img/c.png (state 21), the more-games backgrounds /m/g1.png and
 * /m/g2.png and the touch button strip /img/k.png, laid out for 240x320 (STAGE 5).
 * Run from the project root: javac -d /tmp/tools tools/*.java && java -cp /tmp/tools MenuLayout
 * Text indices refer to /t0.txt../t6.txt; targets: 0 right, 1 left, 2 up, 3 down, 4 fire,
 * 6 right soft, 7 forced, 8 next state after targets[9] frames; targets 100-105 as GameScreen reads them.
 */
public class MenuLayout {
    /**
     * Ends in a slash because file names are appended to it directly.
     */
    static final String RES = "src/main/resources/";
    /**
     * A, B and C are image indices 0..2 of the writer, matching the sheets a, b and c written at
     * the end. W is the sheet width used for packing, and N equals LayoutWriter.NONE.
     */
    static final int A = 0, B = 1, C = 2, W = 240, N = 255;
    // fonts 0..2 are white with a shadow, 3 is dark; anchors TOP|LEFT 20, TOP|HCENTER 17, TOP|RIGHT 24
    static final int L = 20, CT = 17, R = 24;
    // carousel order and its texts: name 87.., description 97..
    static final int[] ORDER = {0, 1, 23, 22, 20, 2, 3, 4, 5, 6};
    /**
     * FIRE[k] is the fire target of carousel page ORDER[k]. N at position 7 (state 4, statistics)
     * leaves that page's fire target at the default none.
     */
    static final int[] FIRE = {7, 17, 17, 11, 21, 9, 12, N, 8, 105};
    /**
     * Phase byte 0 with letters 0, 1 and 2, so frame image indices 0..2 are the three sheets.
     */
    static LayoutWriter w = new LayoutWriter(0, 0, 1, 2);
    /**
     * Packing cursor per image: px and py are where the next cell goes, and rowH is the tallest
     * cell in the current row.
     */
    static int[] px = new int[3], py = new int[3], rowH = new int[3];

    // packs a flat cell into the sheet of image img, returns its frame number
    static int cell(int img, int cw, int ch, int rgb) {
        // Shelf packing starts a new row when a cell would cross x 240. On sheet a, the 240-wide
        // title fills row 0, so the soft bar wraps to (0, 36) and the arrow to (0, 60).
        if (px[img] + cw > W) {
            px[img] = 0;
            py[img] += rowH[img];
            rowH[img] = 0;
        }
        // Frame numbers count up per image in call order, and the cell also becomes a fill of that
        // image's sheet.
        int f = w.frame(img, px[img], py[img], cw, ch, rgb);
        px[img] += cw;
        rowH[img] = Math.max(rowH[img], ch);
        return f;
    }

    static int[] p(int img, int frame, int dx, int dy) {
        return new int[]{img, frame, dx, dy};
    }

    /**
     * All cell calls come first, because groups and anims need their frame numbers, and the sheet
     * heights at the end need the final py and rowH.
     */
    public static void main(String[] args) throws Exception {
        // One frame number per sheet for each shared cell, since a part can only name frames of
        // its own image.
        int[] title = new int[3], soft = new int[3], arrowL = new int[3], arrowR = new int[3], dotOff = new int[3], dotOn = new int[3];
        for (int i = 0; i < 3; i++) {
            // Made first on each sheet, so these six cells are frames 0..5 of every image.
            title[i] = cell(i, 240, 36, 0x2E6B2E);
            soft[i] = cell(i, 240, 24, 0x4A2A10);
            arrowL[i] = cell(i, 16, 32, 0xE16214);
            arrowR[i] = cell(i, 16, 32, 0xB8400C);
            dotOff[i] = cell(i, 8, 8, 0xB08050);
            dotOn[i] = cell(i, 8, 8, 0x2E6B2E);
        }
        int[] icon = new int[10];
        int[] iconRgb = {0x8E44AD, 0x27AE60, 0x2980B9, 0xD35400, 0x16A085, 0x7F8C8D, 0xC0392B, 0xF39C12, 0x2C3E50, 0x6D4C41};
        // The 72-pixel icons pack three to a row (216 ≤ 240), so ten icons take four rows.
        for (int k = 0; k < 10; k++) icon[k] = cell(A, 72, 72, iconRgb[k]);
        int plate = cell(A, 200, 36, 0x7A4A22);
        int row = cell(A, 200, 28, 0x7A4A22), rowSel = cell(A, 200, 28, 0x2F5FA0);
        int lang = cell(A, 160, 26, 0x7A4A22), langSel = cell(A, 160, 26, 0x2F5FA0);
        int track = cell(A, 40, 12, 0x5A3A1A), knobOff = cell(A, 16, 16, 0xC03020), knobOn = cell(A, 16, 16, 0x30A030);
        int logo = cell(A, 160, 100, 0x3C8A3C), stripe = cell(A, 160, 12, 0xF0E0A0);
        int link = cell(A, 200, 28, 0x2F5FA0);

        int meterOn = cell(B, 14, 10, 0xE0A020), meterOff = cell(B, 14, 10, 0x9A7A5A);
        int statRow = cell(B, 184, 20, 0x7A4A22), rule = cell(B, 184, 2, 0x7A4A22);
        int cgRow = cell(B, 220, 48, 0x7A4A22), cgSel = cell(B, 220, 48, 0x2F5FA0);
        int cgTrack = cell(B, 60, 12, 0x5A3A1A), cgHuman = cell(B, 16, 16, 0xF0C040), cgMid = cell(B, 16, 16, 0xA0A0A0), cgCpu = cell(B, 16, 16, 0x40C0F0);
        int cgInfo = cell(B, 220, 46, 0xF0E0B0);
        int barTrack = cell(B, 27, 137, 0xE8C8A0), coin = cell(B, 14, 14, 0xF0C020);
        int[] mark = new int[3], legend = new int[3];
        int[] playerRgb = {0xC03020, 0x2F5FA0, 0x30A030};
        for (int k = 0; k < 3; k++) mark[k] = cell(B, 40, 50, playerRgb[k]);
        for (int k = 0; k < 3; k++) legend[k] = cell(B, 12, 12, playerRgb[k]);
        int barFill = cell(B, 27, 240, 0x3F6FB0);

        int[] pic = new int[8];
        int[] picRgb = {0x795548, 0xE67E22, 0x27AE60, 0xF1C40F, 0x9B59B6, 0xF0C020, 0x8D6E63, 0x2980B9};
        for (int k = 0; k < 8; k++) pic[k] = cell(C, 120, 100, picRgb[k]);

        // groups: 0..5 title and soft bars of a, b, c; 6..15 carousel pages; 16 options rows;
        // 17 language rows; 18 splash; 19 prompt plate; 20 statistics rows; 21 custom game rows; 22 legend
        for (int i = 0; i < 3; i++) {
            // Groups 2i and 2i+1 are the title and soft bar of sheet i: 0 and 1 for a, 2 and 3 for
            // b, 4 and 5 for c.
            w.group(2 * i, new int[][]{p(i, title[i], 0, 0)});
            w.group(2 * i + 1, new int[][]{p(i, soft[i], 0, 0)});
        }
        for (int k = 0; k < 10; k++) {
            // The statistics page (state 4) draws from sheet b, so its page group holds only the
            // ten dots, with no icon or plate.
            int img = ORDER[k] == 4 ? B : A;
            int[][] items = new int[img == A ? 12 : 10][];
            // Dots are 14 pixels apart from x 53 to 179 at y 262, and the dot at position k is
            // lit.
            for (int d = 0; d < 10; d++) items[d] = p(img, d == k ? dotOn[img] : dotOff[img], 53 + d * 14, 262);
            if (img == A) {
                items[10] = p(A, icon[k], 84, 52);
                items[11] = p(A, plate, 20, 136);
            }
            w.group(6 + k, items);
        }
        w.group(16, new int[][]{p(A, row, 20, 60), p(A, row, 20, 100), p(A, row, 20, 140)});
        int[][] langRows = new int[7][];
        // Rows are 32 apart from y 44, so the last starts at 236.
        for (int k = 0; k < 7; k++) langRows[k] = p(A, lang, 40, 44 + k * 32);
        w.group(17, langRows);
        w.group(18, new int[][]{p(A, logo, 40, 80), p(A, stripe, 40, 136)});
        w.group(19, new int[][]{p(A, plate, 20, 120)});
        w.group(20, new int[][]{p(B, statRow, 28, 46), p(B, statRow, 28, 70), p(B, statRow, 28, 94), p(B, statRow, 28, 118)});
        w.group(21, new int[][]{p(B, cgRow, 10, 48), p(B, cgRow, 10, 104), p(B, cgRow, 10, 160)});
        w.group(22, new int[][]{p(B, legend[0], 34, 265), p(B, legend[1], 114, 265), p(B, legend[2], 194, 265)});

        // animations
        w.anim(0, new int[][][]{{}});
        // Arrows fall from dy 0 to 72 in integer steps of 72k/11; frame 5, for example, is at 32.
        // Anim 0, just above, is one empty frame that screens use as filler.
        for (int a = 1; a <= 2; a++) {                // 1, 2: carousel arrows of a, b dropping in over 12 frames
            int img = a == 1 ? A : B;
            int[][][] fr = new int[12][][];
            for (int k = 0; k < 12; k++) fr[k] = new int[][]{p(img, arrowL[img], 4, 72 * k / 11), p(img, arrowR[img], 220, 72 * k / 11)};
            w.anim(a, fr);
        }
        // These are the same seven positions as group 17, as a single frame of seven parts.
        int[][] langHot = new int[7][];              // 3: language hotspots, 4: language cursor
        for (int k = 0; k < 7; k++) langHot[k] = p(A, lang, 40, 44 + k * 32);
        w.anim(3, new int[][][]{langHot});
        w.anim(4, new int[][][]{{p(A, langSel, 0, 0)}});
        // Frame 0 shows the knob off at the left and frame 1 shows it on at x 24. The 12-pixel
        // track is moved down 2 to centre it on the 16-pixel knob.
        w.anim(5, new int[][][]{{p(A, track, 0, 2), p(A, knobOff, 0, 0)}, {p(A, track, 0, 2), p(A, knobOn, 24, 0)}});
        // Frame n lights the first n of ten cells spaced 16 apart. That is 110 parts in all, under
        // the 255 that anim accepts.
        int[][][] meter = new int[11][10][];          // 6: meter 0..10 of b
        for (int n = 0; n <= 10; n++)
            for (int k = 0; k < 10; k++) meter[n][k] = p(B, k < n ? meterOn : meterOff, k * 16, 0);
        w.anim(6, meter);
        w.anim(7, new int[][][]{{p(B, rule, 0, 0)}});
        // The frames step down by 56, matching the custom-game rows of group 21 at y 48, 104 and
        // 160.
        w.anim(8, new int[][][]{{p(B, cgSel, 0, 0)}, {p(B, cgSel, 0, 56)}, {p(B, cgSel, 0, 112)}});
        int[] knob = {cgHuman, cgMid, cgCpu};
        int[][][] sw = new int[3][][];
        // Knob k sits at x 22k, so the last one (44 plus 16 wide) ends at the track's 60-pixel
        // edge.
        for (int k = 0; k < 3; k++) sw[k] = new int[][]{p(B, cgTrack, 0, 2), p(B, knob[k], k * 22, 0)};
        w.anim(9, sw);
        w.anim(10, new int[][][]{{p(B, cgInfo, 0, 0)}});
        w.anim(11, new int[][][]{{p(B, barTrack, 37, 100), p(B, barTrack, 107, 100), p(B, barTrack, 177, 100)}});
        w.anim(12, new int[][][]{{p(B, mark[0], 30, 0), p(B, mark[0], 100, 0), p(B, mark[0], 170, 0)}});
        w.anim(13, new int[][][]{{p(B, barTrack, 0, 0)}, {p(B, barFill, 0, 0)}});
        w.anim(14, new int[][][]{{p(B, mark[0], 0, 0)}, {p(B, mark[1], 0, 0)}, {p(B, mark[2], 0, 0)}});
        w.anim(15, new int[][][]{{p(B, coin, 34, 246)}, {p(B, coin, 104, 246)}, {p(B, coin, 174, 246)}});
        // Eight frames of nine parts (72 parts): a 120-wide picture centred at x 60, then page
        // dots from x 68 with the current one lit.
        int[][][] pedia = new int[8][9][];            // 16: picture and page dots of c
        for (int k = 0; k < 8; k++) {
            pedia[k][0] = p(C, pic[k], 60, 44);
            for (int d = 0; d < 8; d++) pedia[k][d + 1] = p(C, d == k ? dotOn[C] : dotOff[C], 68 + d * 14, 150);
        }
        w.anim(16, pedia);
        w.anim(17, new int[][][]{{p(C, arrowL[C], 8, 78), p(C, arrowR[C], 216, 78)}});
        w.anim(18, new int[][][]{{p(A, link, 20, 262)}});
        w.anim(19, new int[][][]{{p(A, rowSel, 0, 0)}});

        // carousel pages
        for (int k = 0; k < 10; k++) {
            int s = ORDER[k];
            // Right goes to the next page in ORDER and left to the previous one, both wrapping
            // because (k + 9) % 10 is k - 1 mod 10. For k = 0, right is 1 and left is ORDER[9] =
            // 6.
            LayoutWriter.Screen sc = new LayoutWriter.Screen().on(0, ORDER[(k + 1) % 10]).on(1, ORDER[(k + 9) % 10]).on(4, FIRE[k]);
            if (s == 4) {
                // statistics: texts 0..3 are replaced by the numbers, anims 6, 7 and 9 are the meters
                sc.group(2, 0, 0, 0, 0).group(3, 1, 24, 0, 0).group(6 + k, 0, 0, 0, 0).group(20, 0, 0, 0, 0)
                        .anim(0, 0, 0).anim(2, 0, 0).anim(0, 0, 0).anim(0, 0, 0).anim(7, 28, 144).anim(0, 0, 0)
                        .anim(6, 41, 170).anim(6, 41, 206).anim(0, 0, 0).anim(6, 41, 242)
                        .text(1, 124, 208, 96, R, 0, 232, 0).text(1, 123, 208, 72, R, 0, 232, 0)
                        .text(1, 122, 208, 48, R, 0, 232, 0).text(1, 125, 208, 120, R, 0, 232, 0)
                        .text(0, 94, 0, 9, CT, 1, 232, 0)
                        .text(1, 122, 34, 48, L, 0, 232, 0).text(1, 123, 34, 72, L, 0, 232, 0)
                        .text(1, 124, 34, 96, L, 0, 232, 0).text(1, 125, 34, 120, L, 0, 232, 0)
                        .text(3, 126, 41, 153, L, 0, 232, 0).text(3, 127, 41, 189, L, 0, 232, 0)
                        .text(3, 128, 41, 225, L, 0, 232, 0);
            } else {
                // The name 87 + k and the description 97 + k are chosen by carousel position, not
                // by state number.
                sc.group(0, 0, 0, 0, 0).group(1, 1, 24, 0, 0).group(6 + k, 0, 0, 0, 0)
                        .anim(0, 0, 0).anim(1, 0, 0)
                        .text(0, 85, 0, 9, CT, 1, 232, 0).text(0, 87 + k, 0, 145, CT, 1, 232, 0)
                        .text(3, 97 + k, 0, 184, CT, 1, 200, 2).text(1, 107, 6, 20, L, 3, 232, 0);
            }
            // The screen entry index is the state number.
            w.screen(s, sc);
        }
        // 7 more games: anim 3 and text 0 only with a link
        w.screen(7, new LayoutWriter.Screen().group(0, 0, 0, 0, 0).group(1, 1, 24, 0, 0)
                .anim(0, 0, 0).anim(0, 0, 0).anim(0, 0, 0).anim(18, 0, 0)
                .text(1, 136, 0, 268, CT, 1, 232, 0).text(0, 87, 0, 9, CT, 1, 232, 0).text(1, 108, 6, 20, R, 5, 232, 0)
                .on(6, 0));
        // 8 rules and about (also the in-game rules) and 12 help: the panel is drawn by GameScreen
        w.screen(8, panel(2).on(6, 5));
        // panel() gives each of these screens only the bars, a title and the right soft label.
        w.screen(12, panel(93).on(6, 3));
        // 9, 10, 24 options (sound, language, reset): anim 0 the cursor, anim 1 the sound switch
        int[] opt = {9, 10, 24};
        // Up goes to opt[(k + 2) % 3] and down to opt[(k + 1) % 3], so state 9 has up 24 and down
        // 10. The cursor anim at y 60 + 40k lines up with the option rows of group 16.
        for (int k = 0; k < 3; k++) {
            w.screen(opt[k], new LayoutWriter.Screen().group(0, 0, 0, 0, 0).group(1, 1, 24, 0, 0).group(16, 0, 0, 0, 0)
                    .anim(19, 20, 60 + 40 * k).anim(5, 176, 66)
                    .text(0, 92, 0, 9, CT, 1, 232, 0)
                    .text(1, 113, 30, 66, L, 0, 232, 0).text(1, 114, 30, 106, L, 0, 232, 0).text(1, 115, 30, 146, L, 0, 232, 0)
                    .text(3, 116 + k, 0, 190, CT, 1, 200, 2)
                    .text(1, 107, 6, 20, L, 3, 232, 0).text(1, 108, 6, 20, R, 5, 232, 0)
                    .on(2, opt[(k + 2) % 3]).on(3, opt[(k + 1) % 3]).on(4, k == 0 ? 102 : k == 1 ? 14 : 15).on(6, 2));
        }
        // 11 custom game: anim 0 cursor, 1..3 the switches, 7 and text 0 the hint box
        LayoutWriter.Screen cg = new LayoutWriter.Screen().group(2, 0, 0, 0, 0).group(3, 1, 24, 0, 0).group(21, 0, 0, 0, 0)
                .anim(8, 10, 48).anim(9, 90, 74).anim(9, 90, 130).anim(9, 90, 186)
                .anim(0, 0, 0).anim(0, 0, 0).anim(0, 0, 0).anim(10, 10, 222)
                .text(3, 134, 0, 228, CT, 1, 210, 1).text(0, 90, 0, 9, CT, 1, 232, 0);
        // Each custom-game row is 56 pixels lower: the label at 52 + 56k, and the two captions at
        // 72 + 56k on either side of the switch anims at x 90.
        for (int k = 0; k < 3; k++)
            cg.text(1, 129 + k, 20, 52 + 56 * k, L, 0, 232, 0).text(2, 132, 84, 72 + 56 * k, R, 0, 232, 0).text(2, 133, 156, 72 + 56 * k, L, 0, 232, 0);
        // The right soft and fire texts complete the screen before it is stored as state 11.
        w.screen(11, cg.text(1, 111, 6, 20, L, 3, 232, 0).text(1, 108, 6, 20, R, 5, 232, 0).on(4, 101).on(6, 22));
        // 14 language: anim 0 the seven hotspots, anim 1 the cursor; fire is handled by GameScreen
        LayoutWriter.Screen ls = new LayoutWriter.Screen().group(0, 0, 0, 0, 0).group(1, 1, 24, 0, 0).group(17, 0, 0, 0, 0)
                .anim(3, 0, 0).anim(4, 0, 0).text(0, 114, 0, 9, CT, 1, 232, 0);
        // Language names 137..143 sit 5 pixels below each hotspot row, which starts at 44 + 32k.
        for (int k = 0; k < 7; k++) ls.text(1, 137 + k, 0, 49 + 32 * k, CT, 1, 232, 0);
        w.screen(14, ls.text(1, 107, 6, 20, L, 3, 232, 0));
        // 15 reset progress and 17 new game over a saved game: confirmations
        w.screen(15, confirm(115, 119).on(4, 104).on(6, 24));
        // The same confirm layout serves states 15 and 17 and differs only in title, message and
        // targets.
        w.screen(17, confirm(88, 120).on(4, 100).on(6, 1));
        // 16 results: anims 0, 1 the hotspots, 6 bars, 7 player markers, 8 coin icons; texts 0..2 coins
        w.screen(16, new LayoutWriter.Screen().group(2, 0, 0, 0, 0).group(3, 1, 24, 0, 0).group(22, 0, 0, 0, 0)
                .anim(11, 0, 0).anim(12, 0, 0).anim(0, 0, 0).anim(0, 0, 0).anim(0, 0, 0).anim(0, 0, 0)
                .anim(13, 0, 0).anim(14, 0, 0).anim(15, 0, 0)
                .text(1, 0, 52, 244, L, 0, 232, 0).text(1, 0, 122, 244, L, 0, 232, 0).text(1, 0, 192, 244, L, 0, 232, 0)
                .text(0, 135, 0, 9, CT, 1, 232, 0)
                .text(3, 129, 40, 279, CT, 0, 232, 0).text(3, 130, 120, 279, CT, 0, 232, 0).text(3, 131, 200, 279, CT, 0, 232, 0)
                .text(1, 112, 6, 20, R, 5, 232, 0).on(6, 1));
        // 18 splash counts down into 1 (23 with a saved game), 19 sound prompt
        w.screen(18, new LayoutWriter.Screen().group(18, 0, 0, 0, 0)
                .text(0, 85, 0, 106, CT, 1, 232, 0).text(3, 86, 0, 196, CT, 1, 200, 2).on(8, 1).on(9, 40));
        // Fire and right soft both lead to 18, the splash.
        w.screen(19, new LayoutWriter.Screen().group(0, 0, 0, 0, 0).group(1, 1, 24, 0, 0).group(19, 0, 0, 0, 0)
                .text(0, 85, 0, 9, CT, 1, 232, 0).text(1, 121, 0, 130, CT, 1, 232, 0)
                .text(1, 109, 6, 20, L, 3, 232, 0).text(1, 110, 6, 20, R, 5, 232, 0).on(4, 18).on(6, 18));
        // 21 encyclopedia entry: text 0 is the title 69 + entry, anim 3 the picture; the panel is drawn by GameScreen
        w.screen(21, new LayoutWriter.Screen().group(4, 0, 0, 0, 0).group(5, 1, 24, 0, 0)
                .anim(17, 0, 0).anim(0, 0, 0).anim(0, 0, 0).anim(16, 0, 0)
                .text(0, 69, 0, 9, CT, 1, 232, 0).text(1, 108, 6, 20, R, 5, 232, 0).on(6, 20));
        // The layout is written before the sheets, so if it exceeds 12000 bytes write throws and
        // no sheet is produced.
        w.write(RES + "m.n");

        // The sheet height py + rowH is the bottom edge of the last packed row of that image.
        w.sheet(A, RES + "img/a.png", W, py[A] + rowH[A]);
        w.sheet(B, RES + "img/b.png", W, py[B] + rowH[B]);
        w.sheet(C, RES + "img/c.png", W, py[C] + rowH[C]);
        // Cells are painted in order, so the later panels cover the full-size background fill; the
        // two sheets differ only in that background colour.
        for (int g = 1; g <= 2; g++)
            LayoutWriter.sheet(RES + "m/g" + g + ".png", 200, 200, new int[][]{{0, 0, 200, 200, g == 1 ? 0x3C6E8C : 0x6E3C8C},
                    {20, 20, 160, 100, 0xE8D8A0}, {20, 136, 74, 44, 0xD35400}, {106, 136, 74, 44, 0x27AE60}});
        int[][] keys = new int[8][];
        int[] keyRgb = {0x505050, 0x909090, 0x30A030, 0xC03020, 0x2F5FA0, 0xE16214, 0x2F8F8F, 0x8E44AD};
        // The strip has eight 40-pixel slots: the first two are filled whole, and the others get a
        // 20x14 block at (k*40 + 10, 8), so key 2 covers x 90..109.
        for (int k = 0; k < 8; k++) keys[k] = k < 2 ? new int[]{k * 40, 0, 40, 30, keyRgb[k]} : new int[]{k * 40 + 10, 8, 20, 14, keyRgb[k]};
        LayoutWriter.sheet(RES + "img/k.png", 320, 30, keys);
    }

    static LayoutWriter.Screen panel(int title) {
        return new LayoutWriter.Screen().group(0, 0, 0, 0, 0).group(1, 1, 24, 0, 0)
                .text(0, title, 0, 9, CT, 1, 232, 0).text(1, 108, 6, 20, R, 5, 232, 0);
    }

    /**
     * Title and a font-3 message 200 wide, with the left and right soft labels 109 and 110.
     */
    static LayoutWriter.Screen confirm(int title, int message) {
        return new LayoutWriter.Screen().group(0, 0, 0, 0, 0).group(1, 1, 24, 0, 0)
                .text(0, title, 0, 9, CT, 1, 232, 0).text(3, message, 0, 110, CT, 1, 200, 2)
                .text(1, 109, 6, 20, L, 3, 232, 0).text(1, 110, 6, 20, R, 5, 232, 0);
    }
}
