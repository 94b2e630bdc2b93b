import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Build step: writes the game's resource pack (/restable and /0) and its placeholder music (/N.mid)
 * into the directory given as argument. Resources 0..13 are sprite sets (flat one-colour
 * placeholder art), 14..19 the three waves' maps and level data, 31 the tables that
 * GameScreen.serializeData reads. Run by Maven (exec-maven-plugin) with the compiled game classes
 * on the class path: resource 31 is written through DataStreamIO and Tower.serialize.
 */
public class PackBuilder {

    static final int TABLES = 31;
    static final int FIRST_WAVE = 14;

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        // Ids run 0..31, one slot per resource; the table written below has 33 offsets because a
        // final one closes the last resource.
        byte[][] resources = new byte[TABLES + 1][];
        // Ids without content (1..13 beyond the sets, 20..30) stay zero-length, so every id still
        // gets an offset and resource i always spans offset i to offset i+1.
        for (int i = 0; i < resources.length; i++) {
            resources[i] = new byte[0];
        }
        for (int set = 0; set < SETS.length; set++) {
            resources[set] = spriteSet(SETS[set]);
        }
        for (int wave = 0; wave < 3; wave++) {
            // Wave w gets map 14 + 2w and level 15 + 2w, so 14..19; the screen rows in tables()
            // name the same ids.
            resources[FIRST_WAVE + 2 * wave] = map(wave);
            resources[FIRST_WAVE + 2 * wave + 1] = level(wave);
        }
        resources[TABLES] = tables();

        ByteArrayOutputStream offsets = new ByteArrayOutputStream();
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(offsets);
        // Each offset is where the resource starts in the pack; empty resources repeat the next
        // offset.
        for (byte[] resource : resources) {
            table.writeInt(pack.size());
            pack.write(resource);
        }
        // The closing offset equals the pack length, so the last resource's size is known without
        // reading the pack.
        table.writeInt(pack.size());
        // Both files carry the length prefix that withLength describes.
        write(new File(dir, "restable"), withLength(offsets.toByteArray()));
        write(new File(dir, "0"), withLength(pack.toByteArray()));
        for (int track : new int[] {11, 13}) {
            write(new File(dir, track + ".mid"), silentMidi());
        }
    }

    /** Storage reads every resource file as a 4-byte big-endian length, then the payload. */
    static byte[] withLength(byte[] payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(payload.length);
        bytes.write(payload);
        return bytes.toByteArray();
    }

    static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** One second of silence: a format 0 MIDI file with a tempo event and the end of track. */
    static byte[] silentMidi() throws IOException {
        byte[] track = {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, (byte) 0x81, 0x40, (byte) 0xFF, 0x2F, 0};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        // Standard MIDI header: a 6-byte body holding format 0, one track and 96 ticks per quarter
        // note.
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        // The track chunk's length counts only the event bytes, here 12.
        out.writeInt(track.length);
        out.write(track);
        return bytes.toByteArray();
    }

    // ---- sprite sets: {colour, image width, image height, then per frame x, y, w, h, anchorX, anchorY}

    static final int[][] SETS = {
        {0x808080, 8, 8, 0, 0, 8, 8, 4, 4},
        // 1 ground tiles, 2 and 3 decorations (map cells, drawn from their top left corner)
        {0x6B8E4E, 32, 16, 0, 0, 16, 16, 0, 0, 16, 0, 16, 16, 0, 0},
        {0x8B5A2B, 16, 16, 0, 0, 16, 16, 0, 0},
        {0x555555, 16, 16, 0, 0, 16, 16, 0, 0},
        // 4 key prompts: badge, blink overlay, current badge, then one icon per key
        {0x3060C0, 76, 12, 0, 0, 12, 12, 6, 6, 12, 0, 12, 12, 6, 6, 24, 0, 12, 12, 6, 6, 36, 0, 8, 8, 4, 4, 44, 0, 8, 8,
            4, 4, 52, 0, 8, 8, 4, 4, 60, 0, 8, 8, 4, 4, 68, 0, 8, 8, 4, 4},
        {0x404040, 8, 8, 0, 0, 8, 8, 4, 4},
        // 6 HUD icons: score, health
        {0xE0C040, 16, 8, 0, 0, 8, 8, 4, 4, 8, 0, 8, 8, 4, 4},
        // 7 menu box corner pieces
        {0xA0A0A0, 36, 24, 0, 0, 12, 24, 6, 12, 12, 0, 12, 24, 6, 12, 24, 0, 12, 24, 6, 12},
        // 8 menu cursor, up arrow, down arrow, menu background (a band at the top of the screen)
        {0x7A1F1A, 176, 16, 0, 0, 6, 6, 3, 3, 6, 0, 8, 5, 4, 2, 14, 0, 8, 5, 4, 2, 0, 0, 176, 16, 0, 0},
        // 9 rank icons
        {0xD4AF37, 36, 12, 0, 0, 12, 12, 6, 6, 12, 0, 12, 12, 6, 6, 24, 0, 12, 12, 6, 6},
        // 10 and 11 the two splash phases
        {0xC03020, 120, 60, 0, 0, 120, 60, 60, 30},
        {0x202080, 140, 40, 0, 0, 140, 40, 70, 20, 0, 0, 100, 30, 50, 15, 0, 0, 60, 20, 30, 10},
        // 12 the player
        {0x20A0FF, 48, 12, 0, 0, 12, 12, 6, 6, 12, 0, 12, 12, 6, 6, 24, 0, 12, 12, 6, 6, 36, 0, 12, 12, 6, 6},
        // 13 the other units: shooter 0-1, key-sequence enemy 2-6, boss 7-8, timed device 9
        {0xD03030, 200, 20, 0, 0, 16, 16, 8, 8, 16, 0, 16, 16, 8, 8, 32, 0, 16, 16, 8, 8, 48, 0, 16, 16, 8, 8, 64, 0, 16,
            16, 8, 8, 80, 0, 16, 16, 8, 8, 96, 0, 16, 16, 8, 8, 112, 0, 20, 20, 10, 10, 132, 0, 20, 20, 10, 10, 152, 0,
            10, 10, 5, 5},
    };

    /** short frame count, six shorts per frame, then the PNG */
    static byte[] spriteSet(int[] set) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Everything after colour, width and height is six values per frame, so the length minus 3
        // must be a multiple of 6; set 0's 9 values give 1 frame and set 1's 15 give 2.
        int frames = (set.length - 3) / 6;
        out.writeShort(frames);
        for (int i = 3; i < set.length; i++) {
            out.writeShort(set[i]);
        }
        // One flat colour fills the whole image; frames differ only by the region they cut from
        // it.
        BufferedImage image = new BufferedImage(set[1], set[2], BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < set[2]; y++) {
            for (int x = 0; x < set[1]; x++) {
                image.setRGB(x, y, set[0]);
            }
        }
        // The PNG follows directly, so a reader finds it 2 + 12 × frames bytes in: 26 for two
        // frames.
        ImageIO.write(image, "png", out);
        return bytes.toByteArray();
    }

    // ---- maps (Sprite.setup): ground on layer 0, decorations on layer 2, 16-pixel cells

    static final int COLUMNS = 30;
    static final int ROWS = 14;

    static byte[] map(int wave) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeByte(-1);
        int[][] frames = {{0, 0, 16, 16, COLUMNS, ROWS}, {0, 0, 16, 16, COLUMNS, ROWS}, {0, 0, 16, 16, 0, 0}};
        for (int[] frame : frames) {
            for (int value : frame) {
                out.writeShort(value);
            }
        }
        // Ground layer, two bytes per cell: set 1 and a frame alternating 0 and 1 in a
        // checkerboard, matching set 1's two tiles.
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                out.writeByte(1);
                out.writeByte((row + column) % 2);
            }
        }
        // Decoration layer: set 2 on the top and bottom rows, set 3 for rocks, -1 for an empty
        // cell.
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                boolean edge = row == 0 || row == ROWS - 1;
                // Rows 5, 7 and 9 carry the player paths (y 80, 112 and 150 fall in them at 16
                // pixels per row), so they stay free of rocks. On wave 0, row 1 gets a rock at
                // column 5, since 7 + 15 = 22 is a multiple of 11.
                boolean rock = (row * 7 + column * 3 + wave) % 11 == 0 && row != 7 && row != 9 && row != 5;
                out.writeByte(edge ? 2 : rock ? 3 : -1);
                out.writeByte(0);
            }
        }
        out.writeShort(0);
        out.writeShort(0);
        out.writeInt(16);
        out.writeInt(16);
        return bytes.toByteArray();
    }

    // ---- level data (GameScreen.loadChunks then readScripts); positions in pixels, stored << 12

    static final int PLAYER = 0;
    static final int SHOOTER = 4;
    static final int DUELIST = 5;
    static final int BOSS = 6;
    static final int DEVICE = 7;

    /** per wave: the player's path, then units {id, type, x, y, unit flags} */
    static final int[][] PATHS = {{24, 112, 200, 112, 424, 112}, {24, 150, 200, 150, 300, 80, 440, 80},
        {24, 112, 440, 112}};
    static final int[][][] UNITS = {
        {{10, SHOOTER, 200, 60, 1}, {11, SHOOTER, 330, 165, 1}, {20, DUELIST, 250, 80, 65}},
        {{10, SHOOTER, 150, 100, 1}, {11, SHOOTER, 380, 130, 1}, {20, DUELIST, 260, 40, 65}},
        {{10, SHOOTER, 150, 60, 1}, {20, DUELIST, 250, 170, 65}, {30, BOSS, 330, 150, 1}, {40, DEVICE, 0, 0, 65}},
    };

    static byte[] level(int wave) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[][] units = UNITS[wave];
        // One chunk per unit plus the player's.
        out.writeShort(units.length + 1);
        int[] path = PATHS[wave];
        // The player starts on the path's first point; the remaining points become waypoints.
        ByteArrayOutputStream player = unit(PLAYER, path[0], path[1], 1);
        DataOutputStream extra = new DataOutputStream(player);
        extra.writeByte(1);
        extra.writeByte(0);
        // Waypoint count is the point count minus the start: wave 1 has 4 points, so 3.
        extra.writeByte(path.length / 2 - 1);
        for (int i = 2; i < path.length; i += 2) {
            extra.writeByte(1);
            // Pixels are stored shifted by 12, so x 200 becomes 819200.
            extra.writeInt(path[i] << 12);
            extra.writeInt(path[i + 1] << 12);
            extra.writeInt(0);
            extra.writeInt(0);
        }
        // The player's chunk id is 0. Its size on wave 0 is 21 unit bytes, 3 path bytes and two
        // 17-byte waypoints, so 58, written as 62.
        chunk(out, 0, player);
        for (int[] unit : units) {
            ByteArrayOutputStream data = unit(unit[1], unit[2], unit[3], unit[4]);
            if (DEVICE == unit[1]) {
                // carried by the boss, 90 seconds on the clock
                extra = new DataOutputStream(data);
                extra.writeByte(1);
                extra.writeInt(30);
                extra.writeByte(1);
                extra.writeInt(90);
            }
            chunk(out, unit[0], data);
        }
        // A real chunk size is never below 4 because it includes the id, so a zero size ends the
        // list.
        out.writeShort(0);

        // The winning zone begins 24 pixels before the last point's x: 424 gives 400..480 on wave
        // 0.
        int end = path[path.length - 2] - 24;
        int[] loaded = new int[units.length];
        for (int i = 0; i < units.length; i++) {
            loaded[i] = units[i][0];
        }
        int[] directions = {0, 2, 1};
        int[] challengeFlags = {0x10000000 | 0x20, 0x10000000 | 0x20 | 0x1000, 0x10000000 | 0x20};
        // Script count: load, challenge and end, plus the duelist's leaving zone on wave 1 only.
        out.writeByte(1 == wave ? 4 : 3);
        // at start: load the units
        out.writeByte(1);
        // One action follows, the id list.
        out.writeShort(1);
        idList(out, 5, loaded);
        // the player enters the challenge zone (on the first wave, right at the start): a key
        // sequence against unit 20
        zone(out, 0 == wave ? 0 : 100, 1);
        out.writeByte(19);
        out.writeInt(20);
        out.writeInt(challengeFlags[wave] | directions[wave]);
        out.writeShort(0 == wave ? 2000 : 3000);
        out.writeByte(wave);
        out.writeByte(2);
        out.writeByte(3);
        out.writeByte(4);
        if (1 == wave) {
            // walking past the duelist ends its challenge, and it leaves
            zone(out, 330, 2);
            out.writeByte(23);
            idList(out, 6, new int[] {20});
        }
        // the end of the path wins the wave
        zone(out, end, 2);
        out.writeByte(11);
        out.writeInt(PLAYER);
        out.writeByte(2);
        out.writeByte(1);
        out.writeByte(1);
        return bytes.toByteArray();
    }

    static ByteArrayOutputStream unit(int type, int x, int y, int flags) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(type);
        out.writeInt(x << 12);
        out.writeInt(y << 12);
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte(0);
        out.writeShort(flags);
        return bytes;
    }

    static void chunk(DataOutputStream out, int id, ByteArrayOutputStream data) throws IOException {
        // The size counts the 4-byte id as well as the unit data.
        out.writeShort(data.size() + 4);
        out.writeInt(id);
        data.writeTo(out);
    }

    /** a kind 3 condition: the player inside x..x+80 (full height), then its action count */
    static void zone(DataOutputStream out, int x, int actions) throws IOException {
        out.writeByte(3);
        // ROWS * 16 << 12 binds as (14 × 16) << 12, i.e. the full 224-pixel map height.
        int[] values = {x << 12, 0, 0, 80 << 12, ROWS * 16 << 12, 0, PLAYER};
        for (int value : values) {
            out.writeInt(value);
        }
        out.writeShort(0);
        out.writeShort(actions);
    }

    static void idList(DataOutputStream out, int action, int[] ids) throws IOException {
        out.writeByte(action);
        out.writeShort(ids.length);
        for (int id : ids) {
            out.writeInt(id);
        }
    }

    // ---- resource 31, in GameScreen.serializeData's order

    static byte[] tables() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataStreamIO out = new DataStreamIO(new DataOutputStream(bytes));
        // One pixel in the same shifted-by-12 units used by the level data.
        int px = 1 << 12;
        out.transferBytes(new byte[] {12, 0, 0, 0, 13, 13, 13, 13});
        out.transferBytes(new byte[] {0, 0, 0, 0, 0, 2, 7, 9});
        // Eight-entry tables are indexed by type id (player 0, then 4..7), so ids 1..3 get null or
        // zero. The values here run 0..13, one per row of the 14-row matrix that follows.
        out.transferByteMatrix(new byte[][] {{0, 1, 2}, null, null, null, {3, 4}, {5, 6, 7, 8, 9}, {10, 11}, {12, 13}});
        // {end: 0 loop, 1 hold, 2 kill; frame time in 10 ms; frames}
        out.transferByteMatrix(new byte[][] {{0, 20, 0, 1}, {1, 30, 2}, {1, 30, 3}, {0, 50, 0}, {1, 40, 1}, {0, 50, 0},
            {1, 40, 1}, {0, 20, 2}, {2, 30, 3}, {0, 20, 4}, {0, 50, 0}, {1, 50, 1}, {0, 50, 0}, {1, 40, 0}});
        int[] small = {-6 * px, -6 * px};
        int[] medium = {-8 * px, -8 * px};
        // Each offset is minus half the matching size below, so boxes are centred: -6 with 12, -10
        // with 20.
        out.transferIntMatrix(new int[][] {small, null, null, null, medium, medium, {-10 * px, -10 * px}, medium});
        int[] smallSize = {12 * px, 12 * px};
        int[] mediumSize = {16 * px, 16 * px};
        out.transferIntMatrix(new int[][] {smallSize, null, null, null, mediumSize, mediumSize, {20 * px, 20 * px},
            mediumSize});
        out.transferInts(new int[] {50 * px, 0, 0, 0, 0, 0, 0, 0});
        out.transferInts(new int[] {64 * px, 0, 0, 0, 72 * px, 0, 80 * px, 0});
        out.transferBytes(new byte[] {0, -1, -1, -1, 1, -1, 2, -1});
        out.transferInts(new int[] {600, 0, 0, 0, 1500, 0, 1000, 0});
        // {speed, type spawned on hit, damage, knock-back}
        out.transferIntMatrix(new int[][] {{240 * px, -1, 10, 0}, {200 * px, -1, 4, 0}, {200 * px, -1, 8, 3 * px}});
        // {typeId, flags, dataFlags, baseHealth, size, deathSpawn}
        int[][] types = {{PLAYER, 1, 4, 100, 6 * px, -1}, {SHOOTER, 0x2000, 0, 30, 8 * px, -1},
            {DUELIST, 16, 0, 50, 8 * px, -1}, {BOSS, 4, 0, 120, 10 * px, -1}, {DEVICE, 2, 3, 10, 5 * px, -1}};
        // The entry count comes first so the reader knows how many Tower records follow.
        out.transferShort((short) types.length);
        for (int[] row : types) {
            Tower tower = new Tower();
            tower.typeId = (byte) row[0];
            tower.flags = row[1];
            tower.dataFlags = row[2];
            tower.baseHealth = row[3];
            tower.size = row[4];
            tower.deathSpawn = row[5];
            tower.serialize(out);
        }
        // {screen, title text id (ids from 87 are stored 9 lower), map, level}
        out.transferIntMatrix(new int[][] {{35, 87, 14, 15}, {35, 90, 16, 17}, {35, 93, 18, 19}});
        // score rates per wave: score, seconds, penalties, bonus
        out.transferIntMatrix(new int[][] {{10, -2, -100, 5}, {10, -2, -100, 5}, {10, -2, -100, 5}});
        // In 16.16 fixed point (GameCanvas.toFixed), 65536 is 1.0, 98304 is 1.5 and 49152 is 0.75.
        out.transferInts(new int[] {98304, 65536, 49152});
        out.transferInts(new int[] {49152, 65536, 98304});
        out.transferInts(new int[] {49152, 65536, 98304});
        out.transferInts(new int[] {600, 1200, 800, 1600, 1000, 2000});
        out.transferInts(new int[] {65536, 65536, 65536});
        // Four 18-pixel steps: up, right, down, left.
        out.transferByteMatrix(new byte[][] {{0, -18}, {18, 0}, {0, 18}, {-18, 0}});
        // keys: up, down, left, right, fire (Canvas game actions), their labels and icons
        out.transferInts(new int[] {1, 6, 2, 5, 8});
        out.transferStrings(new String[] {"^", "v", "<", ">", "o"});
        // Every value is 0..4, an index into the five keys above.
        out.transferByteCube(new byte[][][] {{{0, 4}, {3, 2}, {1, 0}}, {{0, 3, 4}, {2, 1, 4}}, {{4, 0, 3, 1}}});
        // Icon frames for the five keys; set 4 has its badges at frames 0..2, so the icons are
        // frames 3..7.
        out.transferBytes(new byte[] {3, 4, 5, 6, 7});
        // Closing flushes the data stream before the bytes are taken.
        out.close();
        return bytes.toByteArray();
    }
}
