import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Build and run: javac -d /tmp/tools tools/*.java && java -cp /tmp/tools MenuLayout (from the project root).
 * Writes a layout file in the binary format that base.ui.UiScene.load reads, and flat placeholder
 * sheets. Used by tools/MenuLayout.java (/m.n) and tools/BoardLayout.java (/a.l).
 *
 * <pre>
 * LayoutWriter w = new LayoutWriter(phase, 0, 1, 2);  // phase byte, then one letter per image (0 = /img/a.png)
 * int f = w.frame(img, x, y, w, h);            // frame record of image img, returns its number
 * int f = w.frame(img, x, y, w, h, 0xRRGGBB);  // same, and remembers a flat fill for sheet(img, ...)
 * w.group(n, new int[][]{{img, frame, dx, dy}, ...});        // table 1 entry n
 * w.anim(n, new int[][][]{{{img, frame, dx, dy}, ...}, ...}); // table 2 entry n: frames of parts (dx, dy >= 0)
 * w.screen(n, new LayoutWriter.Screen()                    // table 4 entry n
 *       .group(id, fromBottom, height, x, y).anim(id, fromBottom, height, x, y)
 *       .text(font, textIndex, x, y, anchor, align, maxWidth, spacing)
 *       .targets(t0, ..., t9));                            // 10 bytes, 255 = none (the default)
 * w.world(width, height);                      // table 5 entry 0 (read in phase 1 only)
 * w.write("src/main/resources/m.n");           // fails if over 12000 bytes
 * w.sheet(img, "src/main/resources/img/a.png", width, height); // the remembered fills of img
 * LayoutWriter.sheet(path, width, height, new int[][]{{x, y, w, h, 0xRRGGBB}, ...});
 * </pre>
 * Unfilled indices below the highest one get harmless entries: an empty group, a one-frame
 * animation with no parts, a screen with nothing and all targets 255. Tables 3 and 6 stay empty.
 */
public class LayoutWriter {
    public static final int NONE = 255;
    private final int phase;
    private final int[] letters;
    private final List<List<int[]>> frames = new ArrayList<List<int[]>>();
    private final List<List<int[]>> fills = new ArrayList<List<int[]>>();
    private final TreeMap<Integer, byte[]> groups = new TreeMap<Integer, byte[]>();
    private final TreeMap<Integer, byte[]> anims = new TreeMap<Integer, byte[]>();
    private final TreeMap<Integer, byte[]> screens = new TreeMap<Integer, byte[]>();
    private byte[] world;

    public LayoutWriter(int phase, int... letters) {
        this.phase = phase;
        this.letters = letters;
        for (int i = 0; i < letters.length; i++) {
            frames.add(new ArrayList<int[]>());
            fills.add(new ArrayList<int[]>());
        }
    }

    public int frame(int image, int x, int y, int w, int h) {
        frames.get(image).add(new int[]{x, y, w, h});
        return frames.get(image).size() - 1;
    }

    public int frame(int image, int x, int y, int w, int h, int rgb) {
        fills.get(image).add(new int[]{x, y, w, h, rgb});
        return frame(image, x, y, w, h);
    }

    public void group(int index, int[][] items) {
        Bytes b = new Bytes().b(items.length);
        for (int[] it : items) b.b(it[0]).b(it[1]).s(it[2]).s(it[3]);
        groups.put(index, b.get());
    }

    public void anim(int index, int[][][] framesOfParts) {
        Bytes head = new Bytes().b(framesOfParts.length).b(0);
        Bytes parts = new Bytes();
        int first = 0;
        for (int[][] f : framesOfParts) {
            head.b(first).b(f.length);
            for (int[] p : f) parts.b(p[0]).b(p[1]).s(p[2]).s(p[3]);
            first += f.length;
        }
        if (first > 255) throw new IllegalArgumentException("anim " + index + ": more than 255 parts");
        anims.put(index, head.add(parts.get()).get());
    }

    public void screen(int index, Screen s) {
        screens.put(index, s.bytes());
    }

    public void world(int w, int h) {
        world = new Bytes().s(w).s(h).get();
    }

    /** A screen record: groups, animations, 10-byte texts, then the 10 target bytes. */
    public static class Screen {
        private final Bytes groups = new Bytes(), anims = new Bytes(), texts = new Bytes();
        private int groupCount, animCount, textCount;
        private int[] targets = {NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE};

        public Screen group(int id, int fromBottom, int height, int x, int y) {
            groupCount++;
            groups.b(id).b(fromBottom).s(height).s(x).s(y);
            return this;
        }

        public Screen anim(int id, int fromBottom, int height, int x, int y) {
            animCount++;
            anims.b(id).b(fromBottom).s(height).s(x).s(y);
            return this;
        }

        public Screen anim(int id, int x, int y) {
            return anim(id, 0, 0, x, y);
        }

        public Screen text(int font, int textIndex, int x, int y, int anchor, int align, int maxWidth, int spacing) {
            textCount++;
            texts.b(font).b(textIndex).s(x).s(y).b(anchor).b(align).b(maxWidth).b(spacing);
            return this;
        }

        public Screen targets(int... t) {
            if (t.length != 10) throw new IllegalArgumentException("10 target bytes");
            targets = t;
            return this;
        }

        /** Sets targets[k] = target for key action k (0 right 1 left 2 up 3 down 4 fire 6 right soft, 7 forced, 8/9 countdown). */
        public Screen on(int k, int target) {
            targets[k] = target;
            return this;
        }

        byte[] bytes() {
            Bytes b = new Bytes().b(groupCount).add(groups.get()).b(animCount).add(anims.get()).b(textCount).add(texts.get());
            for (int t : targets) b.b(t);
            return b.get();
        }
    }

    public byte[] toBytes() {
        byte[] emptyGroup = {0};
        byte[] emptyAnim = {1, 0, 0, 0};
        byte[] emptyScreen = new Screen().bytes();
        List<List<byte[]>> tables = new ArrayList<List<byte[]>>();
        List<byte[]> t0 = new ArrayList<byte[]>();
        for (List<int[]> fl : frames) {
            Bytes b = new Bytes();
            for (int[] f : fl) b.b(0).s(f[0]).s(f[1]).s(f[2]).s(f[3]);
            t0.add(b.get());
        }
        tables.add(t0);
        tables.add(dense(groups, emptyGroup));
        tables.add(dense(anims, emptyAnim));
        tables.add(new ArrayList<byte[]>());
        tables.add(dense(screens, emptyScreen));
        List<byte[]> t5 = new ArrayList<byte[]>();
        if (world != null) t5.add(world);
        tables.add(t5);
        tables.add(new ArrayList<byte[]>());

        int header = 2 + letters.length;
        for (List<byte[]> t : tables) {
            if (t.size() > 255) throw new IllegalArgumentException("table with more than 255 entries");
            header += 1 + 2 * t.size();
        }
        Bytes head = new Bytes().b(phase).b(letters.length);
        for (int l : letters) head.b(l);
        Bytes body = new Bytes();
        for (List<byte[]> t : tables) {
            head.b(t.size());
            for (byte[] rec : t) {
                head.s(header + body.size());
                body.add(rec);
            }
        }
        byte[] out = head.add(body.get()).get();
        if (out.length > 12000) throw new IllegalStateException("layout is " + out.length + " bytes, UiScene reads 12000");
        return out;
    }

    private static List<byte[]> dense(TreeMap<Integer, byte[]> map, byte[] empty) {
        List<byte[]> list = new ArrayList<byte[]>();
        int n = map.isEmpty() ? 0 : map.lastKey() + 1;
        for (int i = 0; i < n; i++) list.add(map.containsKey(i) ? map.get(i) : empty);
        return list;
    }

    public void write(String path) throws Exception {
        byte[] out = toBytes();
        File f = new File(path);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(f);
        o.write(out);
        o.close();
        System.out.println(path + ": " + out.length + " bytes");
    }

    /** Writes the fills remembered by frame(image, ..., rgb) as a w x h sheet. */
    public void sheet(int image, String path, int w, int h) throws Exception {
        sheet(path, w, h, fills.get(image).toArray(new int[0][]));
    }

    /** A w x h PNG, transparent except for flat-filled cells {x, y, w, h, 0xRRGGBB}. */
    public static void sheet(String path, int w, int h, int[][] cells) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int[] c : cells)
            for (int y = c[1]; y < c[1] + c[3] && y < h; y++)
                for (int x = c[0]; x < c[0] + c[2] && x < w; x++)
                    img.setRGB(x, y, 0xFF000000 | c[4]);
        File f = new File(path);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    static class Bytes {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes b(int v) {
            if (v < 0 || v > 255) throw new IllegalArgumentException("byte out of range: " + v);
            out.write(v);
            return this;
        }

        Bytes s(int v) {
            if (v < 0 || v > 65535) throw new IllegalArgumentException("short out of range: " + v);
            out.write(v >> 8);
            out.write(v);
            return this;
        }

        Bytes add(byte[] a) {
            out.write(a, 0, a.length);
            return this;
        }

        int size() {
            return out.size();
        }

        byte[] get() {
            return out.toByteArray();
        }
    }
}
