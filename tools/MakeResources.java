/*
 * Generates the game's resource archives with Java AWT and java.util.zip. main fills three sorted
 * maps from id to bytes through strings, images, font, levels and a loop of short MIDI notes, and
 * then write stores each map as an indexed archive file named 2, 3 or 8; the maps must be complete
 * before write runs, because each index is computed from a map's final contents. Every binary
 * record is built by data over a DataOutputStream, so all numbers are big-endian. Images are small
 * indexed PNGs drawn from pixel predicates, and colour variants are written as patches that
 * overwrite the palette of such a PNG.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Writes the packed archives the game reads (/2 images, palettes, levels, font, sounds; /3 English
 * text; /8 boot table and id lists) as plain placeholders for a 176x220 screen.
 * Usage: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {
    /**
     * A pixel predicate: true draws the pixel in the image's second palette colour, false leaves
     * palette index 0.
     */
    interface Px { boolean on(int x, int y); }

    /**
     * TreeMap keeps ids in ascending order, so each archive index lists them in order.
     */
    static final Map<Integer, byte[]> A2 = new TreeMap<>(), A3 = new TreeMap<>(), A8 = new TreeMap<>();
    /**
     * Six ball colours as 0xRRGGBB, written as palette patches under ids 428 to 433.
     */
    static final int[] BALL = {0xE02020, 0x20C020, 0x2060F0, 0xF0D020, 0xB040E0, 0x20C0C0};

    public static void main(String[] args) throws IOException {
        // Falls back to src/main/resources when no argument is given.
        Path dir = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
        Files.createDirectories(dir);
        // /8: three empty id lists and the boot table (no aliases, one language, text archive 3)
        for (int id : new int[] {494, 495, 497}) A8.put(id, new byte[2]);
        A8.put(498, data(o -> { o.writeInt(0); o.writeByte(1); o.writeUTF("en"); o.writeUTF("English"); o.writeInt(3); }));
        strings();
        images();
        font();
        levels();
        for (int i = 0; i < 15; i++) { // one short note each
            // Ids 368 to 382 get notes 60, 62 and so on up to 88.
            int n = 60 + 2 * i;
            A2.put(368 + i, data(o -> {
                // The MIDI header chunk MThd: length 6, format 0, one track, 96 ticks per quarter
                // note.
                o.writeInt(0x4D546864); o.writeInt(6); o.writeShort(0); o.writeShort(1); o.writeShort(96);
                // The MTrk track chunk holds 12 bytes, three 4-byte events.
                o.writeInt(0x4D54726B); o.writeInt(12);
                // A note-on at delta 0 with velocity 0x60, a note-off 0x30 ticks later, then end
                // of track; for n = 60 the first word is 0x00903C60.
                for (int v : new int[] {0x00900060 | n << 8, 0x30800000 | n << 8, 0x00FF2F00}) o.writeInt(v);
            }));
        }
        write(dir.resolve("2"), A2);
        write(dir.resolve("3"), A3);
        write(dir.resolve("8"), A8);
    }

    // index: u16 flags (0x4000 = s32 offsets), u16 count, count x {u16 id, s32 offset}, s32 end
    static void write(Path p, Map<Integer, byte[]> m) throws IOException {
        Files.write(p, data(o -> {
            // Data starts after 4 bytes of flags and count, 6 per entry and 4 for the end offset;
            // with 3 entries the first one starts at byte 26.
            int off = 8 + 6 * m.size();
            o.writeShort(0x4000);
            o.writeShort(m.size());
            // Offsets build up in the map's order, the same order in which the values are written
            // below, so each offset points at its own bytes.
            for (Map.Entry<Integer, byte[]> e : m.entrySet()) { o.writeShort(e.getKey()); o.writeInt(off); off += e.getValue().length; }
            // The end offset gives the reader the size of the last entry.
            o.writeInt(off);
            for (byte[] b : m.values()) o.write(b);
        }));
    }

    interface Out { void to(DataOutputStream o) throws IOException; }

    static byte[] data(Out w) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Turns IOException into an unchecked exception so that writers can be lambdas.
        try { w.to(new DataOutputStream(b)); } catch (IOException e) { throw new UncheckedIOException(e); }
        return b.toByteArray();
    }

    static void strings() {
        String[] s = {
            "383=Easy", "384=Medium", "385=Hard", "501=About", "505=More Games", "509=Options",
            "512=Quit", "521=Sound", "522=On", "511=Off", "630=Vibration", "645=Reset Game",
            "528=Buy Full Game", "620=Start Demo", "641=Play", "632=Help", "559=Exit", "580=High Scores",
            "595=Resume", "534=How to Play", "577=Controls", "536=Scoring", "514=Yes", "529=No",
            "510=OK", "642=Back", "537=Change", "579=Start", "578=Exit", "613=Menu", "638=Buy",
            "503=This demo has %0s levels.", "553=Time limit: %0s seconds.", "504=Demo Version",
            "508=All progress will be lost.", "523=Well Done", "530=Loading...", "538=Enable sound?",
            "541=Exit game?", "544=Quit to main menu?", "547=Select Difficulty", "555=Try again?",
            "571=Game Over", "590=Level Complete", "607=Paused", "598=Player",
            "535=Level", "654=Best", "614=--", "546=Combo", "558=Chain", "601=Bonus",
            "518=Path", "520=Miss", "527=Great", "542=Super", "564=Extra", "569=Info",
            "622=Level", "605=Bonus", "652=Time", "570=Best time", "589=Balls", "653=Score", "651=Total",
            "557=Ready", "574=Go", "610=Well done", "560=Under par time", "584=This level has more than one cannon spot.",
            "572=Power Ball", "526=Hit it to power up your cannon for a short time.",
            "499=Stop Ball", "586=Hit it to stop the chain for a few seconds.",
            "597=Blast Ball", "506=Hit it and balls burst at random for a few seconds.",
            "596=Reverse Ball", "594=Hit it to push the chain back for a few seconds.",
            "545=Welcome", "636=Shoot balls into the chain. Three or more of one colour together vanish.",
            "592=Walls", "563=Shots bounce off walls. Use them to reach awkward spots.",
            "603=Tip", "582=Press Up to swap your shot with the next ball.",
            "550=Hint", "552=Clear groups with shot after shot to build a chain bonus.",
            "611=Cannon Spots",
            "608=Balls roll along a track towards the hole. Shoot balls into the chain: three or more"
                + " of one colour together vanish. Clear the level before a ball reaches the hole.",
            "573=Left and Right or 4 and 6 aim. Fire or 5 shoots. Up or 2 swaps the next two balls."
                + " Down or 8 turns the cannon around. The right soft key pauses.",
            "647=A group scores 50 points plus 10 for each extra ball. Chain reactions multiply the"
                + " score. Finish inside the par time for a bigger bonus.",
            "627=A puzzle game about matching coloured balls.",
            "634=Match three or more balls of one colour before the chain reaches the hole.",
            "581=The pictures, sounds, texts and levels in this build are simple placeholders.",
            "585=More games|are coming soon.", "615=Thank you for playing the demo.",
            "540=Get the full game to play every level.", "633=Buy the full game to play every level.",
        };
        // Each entry is split at its first '=' into id and text, and the text is stored as raw
        // UTF-8 without a length prefix, its bounds coming from the archive index.
        for (String e : s) {
            int k = e.indexOf('=');
            // A repeated id throws instead of overwriting the earlier text.
            if (A3.put(Integer.parseInt(e.substring(0, k)), e.substring(k + 1).getBytes(java.nio.charset.StandardCharsets.UTF_8)) != null) throw new IllegalStateException(e);
        }
    }

    /**
     * Palette index 0 is black and transparent, index 1 is rgb.
     */
    static void img(int id, int w, int h, int rgb, Px px) { A2.put(id, png(w, h, 0, rgb, true, px)); }

    static Px all = (x, y) -> true;

    static Px disc(int w, int h) {
        // Tests the pixel centre, scaled to the unit square, against a circle of radius 0.5, so
        // unequal w and h give an ellipse; at 12 x 12 the corner pixel (0,0) falls outside.
        return (x, y) -> { double dx = (x + .5) / w - .5, dy = (y + .5) / h - .5; return dx * dx + dy * dy <= .25; };
    }

    /**
     * A border 2 px thick.
     */
    static Px frame(int w, int h) { return (x, y) -> x < 2 || y < 2 || x >= w - 2 || y >= h - 2; }

    /** A round cannon base with a barrel pointing at the given angle (degrees, y down). */
    static Px cannon(int s, double deg) {
        // The base disc is s - 6 wide and drawn 3 px in from each edge.
        Px d = disc(s - 6, s - 6);
        double c = Math.cos(Math.toRadians(deg)), n = Math.sin(Math.toRadians(deg)), m = s / 2.0;
        return (x, y) -> {
            // along is the distance from the centre in the barrel's direction and across the
            // distance from that line; 0 degrees points right and 90 points down, since y grows
            // downwards.
            double px = x + .5 - m, py = y + .5 - m, along = px * c + py * n, across = Math.abs(py * c - px * n);
            // The barrel covers points within 2 px of the line, from the centre out to m, which is
            // half the image size.
            return (x >= 3 && y >= 3 && x < s - 3 && y < s - 3 && d.on(x - 3, y - 3)) || (along >= 0 && along <= m && across <= 2);
        };
    }

    static void images() {
        int[] tileBase = {0x203020, 0x202838, 0x302020};
        int[] tileIds = {269, 319, 339};
        for (int t = 0; t < 3; t++)
            for (int i = 0; i < 20; i++) img(tileIds[t] + i, 16, 16, tileBase[t] + (i % 2) * 0x101010, all);
        // Pairs of id and colour, each written as a palette patch.
        int[] variants = {426, 0x303018, 427, 0x182830, 359, 0x282040, 360, 0x203040, 267, 0x402818, 268, 0x301830};
        for (int i = 0; i < variants.length; i += 2) A2.put(variants[i], patch(variants[i + 1]));
        for (int i = 0; i < 6; i++) A2.put(428 + i, patch(BALL[i]));
        A2.put(551, patch(0x808080));
        img(646, 12, 12, 0xE0E0E0, disc(12, 12)); // ball: width 12 gives radius 6
        for (int j = 0; j < 4; j++) img(451 + j, 12, 12, 0xE0E0E0, disc(12, 12));
        img(587, 8, 8, 0xE0E0E0, disc(8, 8));
        img(631, 6, 6, 0xE0E0E0, disc(6, 6));
        for (int i = 0; i < 3; i++) img(445 + i, 12, 12, 0x909090, disc(12, 12));
        for (int i = 0; i < 7; i++) img(473 + i, 8, 8, 0xFFFFFF, all);
        for (int i = 480; i <= 486; i++) img(i, 8, 8, 0xFFFFFF, all);
        img(440, 16, 16, 0x808080, all);
        img(441, 16, 16, 0x808080, all);
        img(500, 6, 6, 0x806040, disc(6, 6)); // path dots, drawn every 3 px
        img(626, 2, 2, 0x403020, all);
        img(532, 16, 16, 0x600000, disc(16, 16));
        img(562, 24, 24, 0xC0C0C0, cannon(24, 0));
        img(619, 24, 24, 0xC0C0C0, cannon(24, 45));
        img(525, 24, 24, 0xC0C0C0, cannon(24, 22.5));
        img(604, 30, 30, 0x505070, disc(30, 30));
        img(567, 20, 18, 0x3050A0, all); // HUD: caps (height sets the text row), top tile, tick
        img(524, 20, 18, 0x3050A0, all);
        img(609, 8, 18, 0x182848, all);
        img(576, 4, 8, 0xF2B700, all);
        img(624, 8, 6, 0x808080, all); // walls: horizontal head, middle, tail
        img(623, 8, 6, 0xA0A0A0, all);
        img(625, 8, 6, 0x808080, all);
        img(566, 6, 8, 0x808080, all); // vertical head, middle, tail
        img(568, 6, 8, 0xA0A0A0, all);
        img(565, 6, 8, 0x808080, all);
        img(549, 12, 12, 0x505050, all); // level cells: locked, open, done
        img(628, 12, 12, 0xF2B700, all);
        img(583, 12, 12, 0x20C020, all);
        img(519, 16, 16, 0xFFFFFF, frame(16, 16));
        img(616, 6, 6, 0xFFFFFF, disc(6, 6));
        img(639, 10, 12, 0xF2B700, all);
        img(643, 10, 12, 0xF2B700, all);
        img(644, 176, 14, 0x182848, all);
        img(649, 160, 40, 0x3050A0, all);
        img(599, 120, 60, 0x3050A0, all);
        A2.put(533, png(28, 14, 0xC02020, 0x20A020, false, (x, y) -> x < 14)); // soft keys: OK, back
    }

    /** Indexed 8-bit PNG with two palette entries, PLTE right after IHDR; index 0 transparent if trns. */
    static byte[] png(int w, int h, int c0, int c1, boolean trns, Px px) {
        // Each row starts with a PNG filter-type byte left at 0 (none), hence w + 1 bytes per row.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) raw[y * (w + 1) + 1 + x] = (byte) (px.on(x, y) ? 1 : 0);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib stream that PNG's IDAT chunk expects.
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw); } catch (IOException e) { throw new UncheckedIOException(e); }
        return data(o -> {
            o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            // Bit depth 8, colour type 3 (indexed), then default compression, default filter and
            // no interlace.
            chunk(o, "IHDR", data(i -> { i.writeInt(w); i.writeInt(h); i.write(new byte[] {8, 3, 0, 0, 0}); }));
            chunk(o, "PLTE", rgb(c0, c1));
            // A one-byte tRNS gives palette index 0 an alpha of 0 and leaves index 1 opaque.
            if (trns) chunk(o, "tRNS", new byte[1]);
            chunk(o, "IDAT", z.toByteArray());
            chunk(o, "IEND", new byte[0]);
        });
    }

    static byte[] rgb(int... c) {
        byte[] b = new byte[3 * c.length];
        // Each colour comes out as red, green and blue bytes: 0xE02020 gives E0 20 20.
        for (int i = 0; i < b.length; i++) b[i] = (byte) (c[i / 3] >> (16 - 8 * (i % 3)));
        return b;
    }

    static void chunk(DataOutputStream o, String type, byte[] d) throws IOException {
        CRC32 crc = new CRC32();
        // The PNG CRC covers the chunk type and data but not the length.
        crc.update(type.getBytes());
        crc.update(d);
        o.writeInt(d.length);
        o.writeBytes(type);
        o.write(d);
        o.writeInt((int) crc.getValue());
    }

    /** Palette patch written at byte 41: the 2 RGB entries of PLTE plus the chunk CRC. */
    static byte[] patch(int c1) {
        // A PNG from png has 8 signature bytes and a 25-byte IHDR chunk, and PLTE's length and
        // type take 8 more, so the palette data starts at byte 41; these 6 colour bytes and the
        // 4-byte CRC line up there only because png writes PLTE right after IHDR with exactly two
        // entries.
        byte[] c = rgb(0, c1);
        return data(o -> { CRC32 crc = new CRC32(); crc.update("PLTE".getBytes()); crc.update(c); o.write(c); o.writeInt((int) crc.getValue()); });
    }

    /** Font atlas 548 (glyph cells in rows 128 px wide) and its metrics 621, as loadFont reads them. */
    static void font() {
        // A 1 x 1 image supplies a Graphics for measuring, because the atlas size is not known
        // until the glyphs are measured.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        int lh = fm.getAscent() + fm.getDescent(), x = 0, y = 0;
        int[][] pos = new int[127][];
        // Characters 33 to 126 (94 printable ASCII characters, space excluded) are packed left to
        // right with 1 px gaps, and a new row of height lh starts when the next glyph would pass x
        // = 128.
        for (char c = 33; c < 127; c++) {
            int w = fm.charWidth(c);
            if (x + w > 128) { x = 0; y += lh; }
            pos[c] = new int[] {x, y, w};
            x += w + 1;
        }
        // The atlas ends with the last row.
        int H = y + lh;
        BufferedImage atlas = new BufferedImage(128, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        // Antialiasing is off so that the alpha threshold below gives solid edges.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(Color.WHITE);
        for (char c = 33; c < 127; c++) {
            // Clipping to the cell keeps a glyph from spilling into its neighbour.
            g.setClip(pos[c][0], pos[c][1], pos[c][2], lh);
            g.drawString(String.valueOf(c), pos[c][0], pos[c][1] + fm.getAscent());
        }
        // A pixel is on where the drawn alpha is above 127.
        A2.put(548, png(128, H, 0, 0xFFF0C0, true, (px, py) -> atlas.getRGB(px, py) >>> 24 > 127));
        A2.put(621, data(o -> {
            o.write(new byte[5]);
            o.writeByte(lh);
            o.writeByte(0); // glyph spacing
            o.writeByte(0);
            // The glyph count, 94, matches the characters listed next.
            o.writeShort(94);
            o.writeShort(1);
            StringBuilder names = new StringBuilder();
            for (char c = 33; c < 127; c++) names.append(c);
            o.writeUTF(names.toString());
            for (char c = 33; c < 127; c++) {
                o.writeShort(pos[c][0]);
                o.writeShort(pos[c][1]);
                // For each glyph the x and y are shorts, then come width, line height, two zeros,
                // the width again and a zero, so widths must fit in a byte.
                o.write(new byte[] {(byte) pos[c][2], (byte) lh, 0, 0, (byte) pos[c][2], 0});
            }
            // The space has no cell in the atlas, only a width.
            o.writeUTF(" ");
            o.write(new byte[] {0, (byte) fm.charWidth(' ')});
        }));
    }

    // Layouts for 176x220 (HUD 18 px at the top): tracks as pixel corner lists, walls, cannon spot.
    static final int[][][] TRACKS = {
        {{8, 32, 168, 32, 168, 208, 8, 208, 8, 64, 136, 64, 136, 176, 40, 176, 40, 96, 104, 96}},
        {{8, 24, 76, 24, 76, 56, 8, 56, 8, 208, 56, 208, 56, 96}, {168, 24, 100, 24, 100, 56, 168, 56, 168, 208, 120, 208, 120, 96}},
        {{8, 28, 168, 28, 168, 60, 8, 60, 8, 92, 168, 92, 168, 124, 40, 124}},
    };
    /**
     * Only layout 2 has walls, both horizontal at y = 156.
     */
    static final int[][][] WALLS = {{}, {}, {{12, 156, 56, 156}, {120, 156, 164, 156}}};
    /**
     * One cannon spot per layout, in pixels.
     */
    static final int[][] CANNON = {{88, 136}, {88, 150}, {88, 184}};

    static void levels() {
        for (int l = 0; l < TRACKS.length; l++) {
            int[][] tr = TRACKS[l], wa = WALLS[l];
            int[] cn = CANNON[l];
            // Record 257 + l holds layout l, and its header carries the track and wall counts.
            A2.put(257 + l, data(o -> {
                for (int v : new int[] {0, 0, tr.length, wa.length, 1, 0, 0}) o.writeInt(v);
                // Coordinates are shifted left by 10, so 1024 is one pixel: (88, 136) becomes
                // (90112, 139264).
                for (int v : new int[] {10, 0, cn[0] << 10, cn[1] << 10}) o.writeInt(v);
                for (int[] w : wa) for (int v : new int[] {20, 0, 0, 0, w[0] << 10, w[1] << 10, w[2] << 10, w[3] << 10}) o.writeInt(v);
                for (int[] t : tr) {
                    // dist adds up segment lengths from the first node.
                    int n = t.length / 2, dist = 0, dir = 0;
                    for (int v : new int[] {30, 0, n, 0}) o.writeInt(v); // nodes: x, y, distance (1/16 px), heading (1/16 deg)
                    for (int i = 0; i < n; i++) {
                        if (i > 0) dist += (int) Math.round(Math.hypot(t[2 * i] - t[2 * i - 2], t[2 * i + 1] - t[2 * i - 1]) * 16);
                        // dir is the heading of the segment that leaves node i, and the last node
                        // keeps the one before it; in layout 0, node 1 gets distance 160 * 16 =
                        // 2560 and heading 90 * 16 = 1440, because the segment from (168,32) to
                        // (168,208) runs straight down.
                        if (i < n - 1) dir = (int) Math.round((Math.toDegrees(Math.atan2(t[2 * i + 3] - t[2 * i + 1], t[2 * i + 2] - t[2 * i])) + 360) % 360 * 16);
                        for (int v : new int[] {t[2 * i] * 16, t[2 * i + 1] * 16, dist, dir}) o.writeShort(v);
                    }
                }
            }));
            // Record 289 + l: the sizes 11 and 14, then cells of 1 and 2 in a checkerboard by the
            // parity of column + row.
            A2.put(289 + l, data(o -> {
                o.write(new byte[] {11, 14, 1});
                for (int i = 0; i < 11 * 14; i++) o.writeByte(1 + (i % 11 + i / 11) % 2);
            }));
        }
        // Level file 256. Records: 30 levels; 9 offsets (layout x tile set); wave groups of 1 or 2
        // entries per colour count 3..6; one spawn setting and one weighted pattern per colour count;
        // then one each of the tuning records with the code's defaults.
        A2.put(256, data(o -> {
            // After the three leading zeros, the counts match the records written below in order:
            // 30, 9, 8, 8, 4 and 4, and then 1 for each of the four tuning records.
            for (int v : new int[] {0, 0, 0, 30, 9, 8, 8, 4, 4, 1, 1, 1, 1}) o.writeInt(v);
            for (int d = 0; d < 3; d++)
                for (int l = 0; l < 10; l++) {
                    // k = min(3, d + l / 5) picks one of four colour counts, 3 to 6; for d = 1 and
                    // l = 7 this gives layout 1, set 2, k = 2, offset 5, wave group 5, goal 2900,
                    // speed 1048 and par 140 s.
                    int layout = l % 3, set = (l + d) % 3, k = Math.min(3, d + l / 5);
                    // offset, wave group, tuning records 0..3, goal score, speed (1024 = 1), par time (s << 10)
                    for (int v : new int[] {110, layout * 3 + set, 2 * k + TRACKS[layout].length - 1, 0, 0, 0, 0,
                            1000 + 200 * l + 500 * d, 960 + 32 * d + 8 * l, (60 + 10 * l + 10 * d) << 10}) o.writeInt(v);
                }
            // Offset record i = layout * 3 + set, the index that level records use, holds layout +
            // 1 and set + 1.
            for (int i = 0; i < 9; i++) for (int v : new int[] {120, i / 3 + 1, i % 3 + 1, 0, 0}) o.writeInt(v);
            // For each k two records, with 2k and 2k + 1; level records pick 2k for layouts with
            // one track and 2k + 1 for layout 1's two tracks.
            for (int k = 0; k < 4; k++) for (int t = 0; t < 2; t++) for (int v : new int[] {130, 2 * k, 2 * k + t}) o.writeInt(v);
            // Eight records, two for each value of i / 2 from 0 to 3.
            for (int i = 0; i < 8; i++) for (int v : new int[] {140, i / 2, 0}) o.writeInt(v);
            for (int k = 0; k < 4; k++) {
                o.writeInt(150);
                o.writeInt(0);
                // Eight colour bytes, 1 up to 3 + k and then zeros; PlayTest compares ball colours
                // against these bytes.
                for (int i = 0; i < 8; i++) o.writeByte(i < 3 + k ? i + 1 : 0);
                for (int v : new int[] {17, 25000, 153, k, 0}) o.writeInt(v);
            }
            for (int k = 0; k < 4; k++) {
                for (int v : new int[] {171, 10, -1, 3 + k}) o.writeInt(v);
                // Equal weights of 100 / (3 + k): 33 each for three colours, 16 each for six.
                for (int i = 0; i < 3 + k; i++) o.writeByte(100 / (3 + k));
            }
            for (int v : new int[] {300, 0, 880, 737, 491, 0, 368, 0, 0, 0, 0, 310, 5000, 15000, 512,
                    320, 10, 40, 163, 327, 655, 1024, 330, 512, 0, 716, 512, 819, 716, 921, 1024, 0, 0, 0, 0, 0, 0, 0, 0}) o.writeInt(v);
        }));
    }
}
