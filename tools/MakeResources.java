/*
 * Generates placeholder assets. main renders four bitmap fonts from DejaVu TrueType files, writes
 * seven short square-wave tones, and then lists the characters in t0..t6.txt that CHARS lacks.
 * font() measures every CHARS glyph and draws the glyphs side by side in one strip, shadow pass
 * first and then the colour pass one pixel up and left. It then crops the strip to its inked rows
 * and writes a .dat table whose widths follow the strip order. wav() builds 8-bit PCM and puts a
 * little-endian RIFF header in front of it.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder fonts /f0../f3 (font_0.png + font_0.dat, the format BitmapFont.load reads)
 * from DejaVu Sans, and the placeholder tones /s/0../s/6.wav. Run from the project root:
 * java tools/MakeResources.java
 */
public class MakeResources {
    static final String RES = "src/main/resources";
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";
    // ASCII, then the letters of DE PL RU ES IT FR and a few typographic marks (at most 255)
    static final String CHARS = ascii() + "ÄÖÜäöüß" + "ąćęłńóśźżĄĆĘŁŃÓŚŹŻ"
            + "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя"
            + "ñÑáéíúÁÉÍÚ¡¿" + "àèìòùÀÈÌÒÙ" + "âçêëîïôûÿœæÂÇÊËÎÏÔÛŸŒÆ" + "«»–—…’‘“”„°€·×";

    static String ascii() {
        StringBuilder sb = new StringBuilder();
        // Codes 33..126 are the printable ASCII characters without the space, which gets no glyph
        // cell; its width goes into the .dat header instead.
        for (char c = 33; c < 127; c++) sb.append(c);
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        // font, size, text colour, shadow colour (0 = none)
        font(0, "DejaVuSansCondensed-Bold.ttf", 13, 0xFFFFFF, 0x202020);
        font(1, "DejaVuSansCondensed-Bold.ttf", 12, 0xFFFFFF, 0x202020);
        font(2, "DejaVuSansCondensed-Bold.ttf", 11, 0xFFFFFF, 0x202020);
        font(3, "DejaVuSans.ttf", 10, 0x3A2000, 0);
        // Row i becomes s/i.wav, and each frequency in Hz is one 90 ms note, so tone 0 with four
        // notes lasts 360 ms.
        int[][] tones = {{523, 659, 784, 1047}, {880}, {660}, {440, 330}, {784, 988}, {262, 196}, {1175}};
        for (int i = 0; i < tones.length; i++) wav(i, tones[i]);
        // report characters of the texts that no font covers
        for (int i = 0; i < 7; i++) {
            Path t = Paths.get(RES, "t" + i + ".txt");
            if (!Files.exists(t)) continue;
            String s = new String(Files.readAllBytes(t), "UTF-8");
            // Characters at or below the space are skipped, and each uncovered occurrence is
            // printed, so a repeated character is reported once per occurrence.
            for (char c : s.toCharArray())
                if (c > ' ' && CHARS.indexOf(c) < 0) System.out.println(t + ": no glyph for '" + c + "' U+" + Integer.toHexString(c));
        }
    }

    static void font(int n, String file, int size, int rgb, int shadow) throws Exception {
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU + file)).deriveFont((float) size);
        // The glyph count is written as a single byte at the start of font_0.dat, so more than 255
        // would not fit.
        if (CHARS.length() > 255) throw new IllegalStateException("too many glyphs");
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        // A shadow is drawn one pixel right of the glyph, so each cell gets one extra column for
        // it.
        int extra = shadow != 0 ? 1 : 0;
        int[] w = new int[CHARS.length()];
        int total = 0;
        for (int i = 0; i < w.length; i++) total += w[i] = fm.charWidth(CHARS.charAt(i)) + extra;
        // The baseline sits at twice the size on a canvas three sizes tall; for size 13 that is
        // row 26 of 39, which leaves room for accents above and descenders below.
        int base = size * 2, h = size * 3;
        BufferedImage img = new BufferedImage(total, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(f);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (int pass = shadow != 0 ? 0 : 1; pass < 2; pass++) {
            g.setColor(new Color(pass == 0 ? shadow : rgb));
            for (int i = 0, x = 0; i < w.length; x += w[i++]) {
                // The clip keeps a glyph that overhangs its advance width out of the neighbouring
                // cells.
                g.setClip(x, 0, w[i], h);
                g.drawString(String.valueOf(CHARS.charAt(i)), x + 1 - pass, base + 1 - pass);
            }
        }
        // crop to the rows that hold ink
        int top = h, bottom = 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < total; x++)
                if ((img.getRGB(x, y) >>> 24) != 0) { top = Math.min(top, y); bottom = Math.max(bottom, y); }
        BufferedImage strip = img.getSubimage(0, top, total, bottom - top + 1);
        File dir = new File(RES + "/f" + n);
        dir.mkdirs();
        ImageIO.write(strip, "png", new File(dir, "font_0.png"));
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "font_0.dat")));
        out.writeByte(w.length);
        out.writeByte(0);                        // spacing
        out.writeByte(fm.charWidth(' '));        // space width
        // This is the number of strip rows from the baseline down. For example, with base 26 and
        // the last inked row at 29 it is 4.
        out.writeByte(bottom - base + 1);        // rows at and below the baseline
        for (int i = 0; i < w.length; i++) {
            // writeUTF stores a two-byte length and modified UTF-8. Entries follow the strip
            // order, so a glyph's x offset is the sum of the widths before it.
            out.writeUTF(String.valueOf(CHARS.charAt(i)));
            out.writeByte(w[i]);
        }
        out.close();
        System.out.println("f" + n + ": " + w.length + " glyphs, " + total + "x" + strip.getHeight());
    }

    // 8 kHz 8-bit mono square-ish tone, 90 ms per note, with a short fade out
    static void wav(int n, int[] notes) throws Exception {
        // A 90 ms note at 8000 Hz is 720 samples.
        int rate = 8000, len = rate * 90 / 1000;
        byte[] pcm = new byte[len * notes.length];
        for (int k = 0; k < notes.length; k++)
            for (int i = 0; i < len; i++) {
                // The amplitude stays at 40 until the last quarter (180 samples) and then ramps
                // down linearly; at 90 samples before the end it is 20.
                double a = 40.0 * Math.min(1, (len - i) / (len / 4.0));
                // The sine's sign gives -1, 0 or +1 around the unsigned 8-bit midpoint 128, so
                // samples lie between 88 and 168.
                pcm[k * len + i] = (byte) (128 + (int) (a * Math.signum(Math.sin(2 * Math.PI * notes[k] * i / rate))));
            }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // DataOutputStream writes big-endian, so reverseBytes gives the little-endian fields WAV
        // needs. 36 plus the data length is the RIFF size of the 44-byte header plus the samples.
        d.writeBytes("RIFF"); d.writeInt(Integer.reverseBytes(36 + pcm.length)); d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16)); d.writeShort(Short.reverseBytes((short) 1)); d.writeShort(Short.reverseBytes((short) 1));
        // The sample rate and the byte rate are both 8000, because mono 8-bit uses one byte per
        // sample.
        d.writeInt(Integer.reverseBytes(rate)); d.writeInt(Integer.reverseBytes(rate));
        d.writeShort(Short.reverseBytes((short) 1)); d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data"); d.writeInt(Integer.reverseBytes(pcm.length)); d.write(pcm);
        // Files.write does not create directories, so s/ is made first.
        new File(RES + "/s").mkdirs();
        Files.write(Paths.get(RES, "s", n + ".wav"), b.toByteArray());
    }
}
