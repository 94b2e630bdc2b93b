/*
 * Checks the game's rules one at a time against a GameScreen built for each test, with a few tests
 * calling the helper classes directly. setUp boots the game, loads a separate screen from level
 * stream 31 and installs it as GameScreen.instance, so the units a test spawns report to that
 * screen. tearDown puts the booted screen back. The tests cover the high-score table and ranks,
 * debrief scoring, stream and record round trips, IntList, TextBundle, scripted and delayed
 * events, back-buffer scrolling, text ids, unit movement, hit tests, damage, the invulnerability
 * cheat, text wrapping and fixed-point angle math.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules the jobs rest on, each checked on a GameScreen of its own (the running game is left
 * alone) or on the classes directly.
 */
public class RulesTest {

    /**
     * The screen under test; a new one is loaded before every test, so state never carries from
     * one test to the next.
     */
    private GameScreen screen;
    /**
     * The screen returned by Game.boot, kept only so tearDown can put it back as
     * GameScreen.instance.
     */
    private GameScreen running;

    @Before
    public void setUp() throws Exception {
        running = Game.boot();
        screen = new GameScreen();
        // Loads the test screen's data before any test reads its tables.
        screen.serializeData(GameScreen.openLevelStream(31));
        // units reach their screen through GameScreen.instance
        GameScreen.instance = screen;
    }

    @After
    public void tearDown() {
        // Without this, GameScreen.instance would keep pointing at a discarded test screen after
        // the test.
        GameScreen.instance = running;
    }

    @Test
    public void insertScoreKeepsTheTenBestInOrderOlderFirstOnTies() {
        // Eleven entries with two ties (500 for P0 and P2, 900 for P1 and P6). Sorted high to low
        // with the older entry first on a tie, they give 900 P1, 900 P6, 800 P8, 700 P4, 600 P10,
        // 500 P0, 500 P2, 400 P9, 300 P5, 200 P7, and 100 P3 falls off as the eleventh.
        int[] values = {500, 900, 500, 100, 700, 300, 900, 200, 800, 400, 600};
        int[] positions = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            // insertScore returns the row the entry lands in at the moment of insertion, not its
            // final row.
            positions[i] = screen.insertScore("P" + i, new int[] {values[i], 0, 0, 0});
        }
        // Eleven inserts still leave ten rows.
        assertEquals(10, screen.scores.length);
        assertArrayEquals(new String[] {"P1", "P6", "P8", "P4", "P10", "P0", "P2", "P9", "P5", "P7"},
                screen.scoreNames);
        // When P6 (900) arrives, P1's older 900 is already at row 0, so P6 lands at row 1 below
        // it.
        assertEquals(1, positions[6]);
        // P10 (600) comes after four higher scores (900, 900, 800, 700), so it lands at row 4.
        assertEquals(4, positions[10]);
        // The rank stored in column 3 comes from the score divided by the number of waves, not
        // from the raw score.
        assertEquals("the rank of the average per wave", screen.rankOf(900 / screen.waves.length),
                screen.scores[0][3]);
        // lower than all ten: not kept
        screen.insertScore("low", new int[] {50, 0, 0, 0});
        // 50 is below the lowest kept score of 200, so the table is unchanged.
        assertEquals("P7", screen.scoreNames[9]);
    }

    @Test
    public void rankOfUsesTheDifficultysTwoThresholds() {
        // thresholds holds a pair per difficulty at indices 2d and 2d+1. A score below the first
        // gets rank 0, a score from the first up to one below the second gets rank 1, and the
        // second or above gets rank 2.
        for (byte difficulty = 0; difficulty < 3; difficulty++) {
            screen.difficulty = difficulty;
            int low = screen.thresholds[difficulty * 2];
            int high = screen.thresholds[difficulty * 2 + 1];
            assertEquals(0, screen.rankOf(low - 1));
            assertEquals(1, screen.rankOf(low));
            assertEquals(1, screen.rankOf(high - 1));
            assertEquals(2, screen.rankOf(high));
        }
        // a replayed wave ranks by the difficulty chosen for the replay
        screen.forcedWave = 0;
        screen.forcedIdx = 2;
        // Under difficulty 0, thresholds[1] would rank 2. Expecting 1 here shows that the replay's
        // chosen difficulty, not the difficulty field left at 2 by the loop, picks the thresholds.
        assertEquals(1, screen.rankOf(screen.thresholds[1]));
    }

    @Test
    public void debriefScoreIsWeightedAndScaledByDifficulty() {
        screen.forcedWave = 0;
        screen.curWave = 1;
        // The weights come from the scoreRates row of curWave, one weight per factor.
        int[] rates = screen.scoreRates[1];
        // Each weight multiplies its factor: score 100, elapsed time 12000 ms counted as 12, one
        // penalty and a bonus of 20.
        int base = rates[0] * 100 + rates[1] * 12 + rates[2] * 1 + rates[3] * 20;
        // The base must be positive, or the three scaled results could not be told apart.
        assertTrue(base > 0);
        // Difficulties 0, 1 and 2 scale the base by 1, 1.5 and 2 with integer division; a base of
        // 1000 would give 1000, 1500 and 2000.
        int[] expected = {base, base * 3 / 2, base * 2};
        for (byte difficulty = 0; difficulty < 3; difficulty++) {
            screen.forcedIdx = difficulty;
            screen.score = 100;
            screen.elapsedTime = 12000;
            screen.penalties = 1;
            screen.bonus = 20;
            screen.openDebrief();
            assertEquals(expected[difficulty], screen.debriefScore);
            // debriefLines[3] shows the rank of the scaled score as text.
            assertEquals(Integer.toString(screen.rankOf(expected[difficulty])), screen.debriefLines[3]);
            // Each debrief is closed before the next one opens with fresh inputs.
            screen.closeDebrief();
        }
        screen.score = 0;
        // With no score and 50 penalties the weighted sum would fall below zero, so openDebrief
        // must clamp it.
        screen.penalties = 50;
        screen.openDebrief();
        assertEquals("never below 0", 0, screen.debriefScore);
    }

    private static DataStreamIO writer(ByteArrayOutputStream bytes) {
        // DataStreamIO writes when built on an output stream and reads when built on an input
        // stream. The same transfer calls do both.
        return new DataStreamIO(new DataOutputStream(bytes));
    }

    private static DataStreamIO reader(ByteArrayOutputStream bytes) {
        // Reads back exactly the bytes the writer has put into the buffer so far.
        return new DataStreamIO(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void dataStreamRoundTripsIncludingNullAndEmptyArrays() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataStreamIO out = writer(bytes);
        // 70000 is outside the short range, so the ints must keep all 32 bits. Later values add a
        // null row, empty rows, a non-ASCII string, a null array, an empty array and a negative
        // short.
        out.transferInts(new int[] {1, -2, 70000});
        out.transferIntMatrix(new int[][] {{5}, null, {}});
        out.transferStrings(new String[] {"a", "é"});
        out.transferByteCube(new byte[][][] {{{1, 2}}, {}});
        out.transferInts(null);
        out.transferBytes(new byte[0]);
        out.transferShort((short) -3);
        out.close();
        DataStreamIO in = reader(bytes);
        // When reading, the argument is the caller's current value. The stream's value replaces it
        // when one was written.
        assertArrayEquals(new int[] {1, -2, 70000}, in.transferInts(null));
        int[][] matrix = in.transferIntMatrix(null);
        assertArrayEquals(new int[] {5}, matrix[0]);
        // A null row and an empty row are written the same way, so both come back null.
        assertNull("an empty row comes back null", matrix[1]);
        assertNull(matrix[2]);
        assertArrayEquals(new String[] {"a", "é"}, in.transferStrings(null));
        byte[][][] cube = in.transferByteCube(null);
        assertArrayEquals(new byte[] {1, 2}, cube[0][0]);
        assertNull(cube[1]);
        int[] kept = {9};
        // A null written to the stream reads back as the caller's own array, returned as the same
        // reference.
        assertSame("null read back keeps the caller's value", kept, in.transferInts(kept));
        // The empty byte array written earlier reads back as null.
        assertNull(in.transferBytes(null));
        assertEquals(-3, in.transferShort((short) 0));
    }

    @Test
    public void gameStateRoundTripsWithItsOptionalFields() throws IOException {
        GameState state = new GameState();
        state.levelVersion = 7;
        state.lifes = 3;
        state.score = 12345;
        // The flag bits decide which optional fields serialize writes and reads. rotY's field is
        // not among those these two bits turn on.
        state.flags = 0x1000000 | 0x80000000;
        state.rotX = 11;
        state.rotY = 22;
        state.bit31Value = 33;
        state.map = new byte[][][] {{{1, 2}, {3}}};
        state.level = new int[] {4, 5};
        state.mechZ = -6;
        state.objectType2 = 8;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        state.serialize(writer(bytes));
        GameState copy = new GameState();
        // The same serialize method reads, because it is handed a reader.
        copy.serialize(reader(bytes));
        assertEquals(7, copy.levelVersion);
        assertEquals(3, copy.lifes);
        assertEquals(12345, copy.score);
        assertEquals(11, copy.rotX);
        assertEquals("rotY has no flag: not stored", 0, copy.rotY);
        assertEquals(33, copy.bit31Value);
        assertArrayEquals(new byte[] {3}, copy.map[0][1]);
        assertArrayEquals(new int[] {4, 5}, copy.level);
        assertEquals(-6, copy.mechZ);
        assertEquals(8, copy.objectType2);
        // slotFlags was null on the writing side, and the reading side leaves its own value
        // untouched.
        assertNull("empty slot flags stay as they were", copy.slotFlags);
    }

    @Test
    public void storageBuffersAreBigEndianAndRecordsAreCachedCopies() throws Exception {
        // Seven bytes: two for the short, one for the byte, four for the array.
        Storage.allocWriteBuffer(7);
        Storage.writeShort((short) 0x1234);
        Storage.writeByte((byte) -1);
        Storage.writeBytes(new byte[] {0, 0, 1, 2});
        // Values are written big-endian, so 0x1234 becomes 0x12 then 0x34.
        assertArrayEquals(new byte[] {0x12, 0x34, -1, 0, 0, 1, 2}, Storage.writeBuffer);
        Storage.setReadBuffer(new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 0xFE, 0, 0, 1, 2});
        // 0xFFFE is read as a signed short (-2), then the same pattern unsigned (65534). readInt2
        // then takes the last four bytes 00 00 01 02 as 0x102 = 258.
        assertEquals(-2, Storage.readShort());
        assertEquals(65534, Storage.readUnsignedShort());
        assertEquals(258, Storage.readInt2());
        Storage.clearWriteBuffer();

        byte[] data = {9, 8, 7, 6};
        // Stores bytes 1 and 2 of data ({8, 7}) as record 6.
        Storage.setRecordData(6, data, 1, 2);
        // Changing the source afterwards must not reach the record, which shows setRecordData kept
        // its own copy.
        data[1] = 0;
        assertArrayEquals(new byte[] {8, 7}, Storage.getRecord(6));
        // Record 6 being set forces the records below it to exist, each with no bytes.
        assertArrayEquals("a gap is filled with empty records", new byte[0], Storage.getRecord(5));
        // An id past the stored records gives null, not an empty record.
        assertNull(Storage.getRecord(40));
        // dropping the cache reads the records back from the record store
        Field records = Storage.class.getDeclaredField("records");
        records.setAccessible(true);
        // Clearing the static cache field by reflection makes the next getRecord fetch from the
        // record store, which shows the data was persisted there.
        records.set(null, null);
        assertArrayEquals(new byte[] {8, 7}, Storage.getRecord(6));
    }

    @Test
    public void intListInsertAndRemoveShiftTheRest() {
        IntList list = new IntList();
        for (int i = 0; i < 20; i++) {
            list.add(i);
        }
        // insert(3, 5) opens three zeroed slots at index 5. Entries 0 to 4 stay, zeros fill 5 to
        // 7, old value 5 moves to 8 and old 19 to 22.
        list.insert(3, 5);
        assertEquals(23, list.size);
        assertEquals(4, list.data[4]);
        assertEquals(0, list.data[5]);
        assertEquals(0, list.data[7]);
        assertEquals(5, list.data[8]);
        assertEquals(19, list.data[22]);
        // remove(3, 5) takes the same three slots out, and the original order returns.
        list.remove(3, 5);
        for (int i = 0; i < 20; i++) {
            assertEquals(i, list.data[i]);
        }
        // 3 is already present, so addUnique does not add it.
        list.addUnique(3);
        assertEquals(20, list.size);
        assertTrue(list.removeValue(3));
        // The only 3 is gone, so a second remove finds nothing.
        assertFalse(list.removeValue(3));
        assertEquals(-1, list.indexOf(3));
        // Removing the value 3 moved 4 down from index 4 to index 3.
        assertEquals(3, list.indexOf(4));
    }

    @Test
    public void textBundleSectionsKeepEmptyEntries() throws IOException {
        TextBundle bundle = new TextBundle("bundle.txt");
        // An empty entry in a section is kept as "", not dropped.
        assertArrayEquals(new String[] {"a", "", "b"}, bundle.getSection("one"));
        assertArrayEquals(new String[] {"c"}, bundle.getSection("two"));
        assertNull(bundle.getSection("three"));
        try {
            // The constructor reports a missing resource by throwing IOException rather than
            // returning an empty bundle.
            new TextBundle("/missing.txt");
            fail("a missing resource throws");
        } catch (IOException expected) {
        }
    }

    /** scripts: kind 1 adds a key sequence against unit 7; kind 3 removes unit 7 inside its zone */
    private void readScripts(int zoneX) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeByte(1);
        out.writeShort(1);
        out.writeByte(19);
        out.writeInt(7);
        out.writeInt(0);
        out.writeShort(1000);
        out.write(new byte[] {0, 2, 3, 4});
        out.writeByte(3);
        // These seven ints describe the kind-3 zone and end with unit id 7. Moving zoneX to 60 <<
        // 12 puts the unit's x of 50 << 12 outside it.
        for (int value : new int[] {zoneX, 0, 0, 100 << 12, 100 << 12, 0, 7}) {
            out.writeInt(value);
        }
        out.writeShort(0);
        out.writeShort(1);
        out.writeByte(6);
        out.writeShort(1);
        out.writeInt(7);
        // readScripts takes its input from Storage's read buffer, so the bytes have to be placed
        // there first.
        Storage.setReadBuffer(bytes.toByteArray());
        screen.readScripts();
    }

    @Test
    public void runEventsFiresEachConditionOnceOnItsTrigger() throws IOException {
        screen.initUnitLists();
        screen.createTables();
        screen.beginWave();
        screen.spawnAt(4, true, 7, 50 << 12, 50 << 12, 0);
        readScripts(0);
        screen.runEvents((byte) 1);
        // The second run with the same trigger must not fire the kind-1 condition again; the
        // single queued spawn shows it fired once.
        screen.runEvents((byte) 1);
        assertEquals(1, screen.spawnQueue.size());
        // Adding the key sequence leaves unit 7 in place.
        assertNotNull(screen.findUnitById(7));
        // Trigger 3 runs the zone condition, and unit 7 at (50, 50) << 12 lies inside the zone
        // that starts at x 0.
        screen.runEvents((byte) 3);
        assertNull(screen.findUnitById(7));

        // outside the zone nothing happens
        screen.createTables();
        screen.spawnAt(4, true, 7, 50 << 12, 50 << 12, 0);
        readScripts(60 << 12);
        screen.runEvents((byte) 3);
        assertNotNull(screen.findUnitById(7));

        // kind 4 listing unit 7 removes unit 9 once 7 has died, not when another tracked unit dies
        screen.initUnitLists();
        screen.createTables();
        screen.initEventLog();
        // One script of kind 4 that tracks unit 7 and removes unit 9 when it fires.
        Storage.setReadBuffer(new byte[] {1, 4, 0, 1, 0, 0, 0, 7, 0, 1, 6, 0, 1, 0, 0, 0, 9});
        screen.readScripts();
        Unit listed = screen.spawnUnit(4, true, 7);
        Unit other = screen.spawnUnit(4, true, 8);
        screen.spawnUnit(4, true, 9);
        // Damage equal to the unit's health kills it, and removeDeadUnits processes the death.
        // Unit 8 is not listed, so nothing fires yet.
        other.applyDamage(other.health, 0);
        screen.removeDeadUnits();
        assertNotNull(screen.findUnitById(9));
        listed.applyDamage(listed.health, 0);
        screen.removeDeadUnits();
        assertNull(screen.findUnitById(9));
    }

    @Test
    public void tickEventsFiresWhenTheDelayRunsOut() {
        screen.initUnitLists();
        screen.initEventLog();
        Unit unit = screen.spawnUnit(4, true, 7);
        Unit gone = screen.spawnUnit(4, true, 8);
        // The delays are 100 for unit and 30 for gone. Each entry takes six ints in the log.
        screen.logEvent(Unit.EVENT_REMOVE, unit, 100, 0, 0, 0);
        screen.logEvent(Unit.EVENT_REMOVE, gone, 30, 0, 0, 0);
        screen.removeUnit(gone);
        // After 60 the gone unit's event would be due, but it is dropped because its unit was
        // removed. That leaves one entry (six ints), with 40 still to run.
        screen.tickEvents(60);
        assertEquals("the event of a unit gone is dropped", 6, screen.eventLog.size);
        assertEquals(0, unit.flags & 0x10000);
        // 50 more exceeds the remaining 40, so the remove event sets flag 0x10000 on the unit and
        // empties the log.
        screen.tickEvents(50);
        assertEquals(0x10000, unit.flags & 0x10000);
        assertEquals(0, screen.eventLog.size);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so the result compares with plain RGB colours.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void backBufferWrapsAndRedrawsOnlyTheExposedStrips() {
        screen.mapWidth = 40;
        screen.mapHeight = 30;
        screen.flags = 0x101;
        screen.bgColor = 0xFF0000;
        screen.createBackBuffer();
        // A full draw paints the whole 40 by 30 buffer red.
        screen.updateBackBuffer(false);
        screen.bgColor = 0x00FF00;
        screen.viewX = 8;
        // Scrolling 8 right only repaints the 8 exposed columns. They reuse buffer columns 0 to 7,
        // so wrapX becomes 8 and column 8 keeps the old red.
        screen.updateBackBuffer(true);
        assertEquals(8, screen.wrapX);
        assertEquals(0x00FF00, pixel(screen.backBuffer, 0, 10));
        assertEquals(0x00FF00, pixel(screen.backBuffer, 7, 10));
        assertEquals(0xFF0000, pixel(screen.backBuffer, 8, 10));
        screen.bgColor = 0x0000FF;
        // Scrolling 5 up wraps the row origin to -5 mod 30 = 25, so buffer rows 25 to 29 are
        // repainted blue and row 24 keeps red.
        screen.viewY = -5;
        screen.updateBackBuffer(true);
        assertEquals(25, screen.wrapY);
        assertEquals(0x0000FF, pixel(screen.backBuffer, 20, 25));
        assertEquals(0x0000FF, pixel(screen.backBuffer, 3, 29));
        assertEquals(0xFF0000, pixel(screen.backBuffer, 20, 24));

        // the view: new rows on top, the new column on the right, the rest kept
        Image view = Image.createImage(40, 30);
        Graphics g = view.getGraphics();
        g.translate(-8, 5);
        // The buffer is drawn as four pieces split at the wrap point. Buffer rows 25 to 29 appear
        // at the view's top (rows 0 to 4), and buffer columns 0 to 7 appear at the right edge
        // (columns 32 to 39).
        screen.drawBackBuffer(g);
        assertEquals(0x0000FF, pixel(view, 0, 0));
        assertEquals(0x0000FF, pixel(view, 39, 4));
        assertEquals(0xFF0000, pixel(view, 0, 5));
        assertEquals(0xFF0000, pixel(view, 31, 29));
        assertEquals(0x00FF00, pixel(view, 32, 5));
        assertEquals(0x00FF00, pixel(view, 39, 29));

        // a jump of a whole buffer redraws everything unwrapped
        screen.viewX = 100;
        // A move of more than the buffer's width cannot be covered by strips, so everything is
        // redrawn and both wrap offsets return to 0.
        screen.updateBackBuffer(true);
        assertEquals(0, screen.wrapX);
        assertEquals(0, screen.wrapY);
    }

    @Test
    public void getTextMapsIdsOntoSections() {
        GameScreen.setLanguage(GameScreen.langIndex);
        TextBundle texts = GameScreen.textBundle;
        // Ids map onto sections by offset: ids 0 to 12 index "cmd" directly, 13 is menu 0, 50 is
        // menutext 7 and 125 is objectives 29.
        assertEquals(texts.getSection("cmd")[12], screen.getText(12));
        assertEquals(texts.getSection("menu")[0], screen.getText(13));
        assertEquals(texts.getSection("menutext")[7], screen.getText(50));
        assertEquals(texts.getSection("objectives")[29], screen.getText(125));
        // Some negative ids have fixed meanings: -999 is a language label, -2000 is the literal
        // "OK", and -5 has no text.
        assertEquals(GameScreen.langLabels[1], screen.getText(-999));
        assertEquals("OK", screen.getText(-2000));
        assertNull(screen.getText(-5));
        screen.curWave = 0;
        // Id 71 depends on the current wave: on wave 0 it is message 2, and on the last wave it
        // gives the same text as id 78.
        assertEquals(texts.getSection("message")[2], screen.getText(71));
        screen.curWave = (byte) (screen.waves.length - 1);
        assertEquals(screen.getText(78), screen.getText(71));
        // Id 18 joins menu 5 with text 20 or 21, chosen by the storage status.
        assertEquals(texts.getSection("menu")[5] + " " + screen.getText(1 == Storage.getStatus() ? 20 : 21),
                screen.getText(18));
        assertEquals("wave names are stored 9 lower", 96, screen.waves[0][1]);
    }

    @Test
    public void unitWalksItsPathAtItsSpeed() {
        screen.initUnitLists();
        Unit player = screen.spawnUnit(0, true, 0);
        // Positions are fixed point with 12 fraction bits, so px is one unit.
        int px = 1 << 12;
        player.path = new int[][] {{0, 0, 0, 1}, {30 * px, 0, 0, 1}, {30 * px, 40 * px, 0, 1}};
        player.startPath();
        // The path runs 30 units along x, then 40 along y, 70 in all.
        assertEquals(70 * px, player.measurePath(3));
        player.update(1000);
        int[] position = new int[3];
        player.getPosition(position, 3);
        // After 1000 ms the unit has covered 50 units: the whole first leg plus 20 of the second.
        // That distance is the unit type's speed, as pathProgress confirms.
        assertArrayEquals(new int[] {30 * px, 20 * px, 0}, position);
        assertEquals(Tower.speeds[0], player.pathProgress());
        player.update(5000);
        player.getPosition(position, 3);
        // Further time stops the unit at the last point instead of running past it.
        assertArrayEquals(new int[] {30 * px, 40 * px, 0}, position);
        assertEquals(player.measurePath(3), player.pathProgress());
    }

    @Test
    public void unitHitTestIsASegmentAgainstItsBox() {
        screen.initUnitLists();
        Unit enemy = screen.spawnAt(4, true, 7, 50 << 12, 50 << 12, 0);
        int[] hit = new int[3];
        assertTrue(enemy.hitTest(new int[] {0, 50 << 12, 0}, new int[] {100 << 12, 50 << 12, 0}, hit));
        // The segment enters where x reaches the box's left side: 50 << 12 plus hitBoxes[4][0],
        // allowing 1 for fixed-point rounding.
        assertTrue("enters at the box's left side", Math.abs((50 << 12) + Tower.hitBoxes[4][0] - hit[0]) <= 1);
        // Ending at x 30 << 12 leaves the segment short of the box.
        assertFalse("stops short", enemy.hitTest(new int[] {0, 50 << 12, 0}, new int[] {30 << 12, 50 << 12, 0}, null));
        // y 70 << 12 passes outside the box's vertical extent.
        assertFalse("passes beside", enemy.hitTest(new int[] {0, 70 << 12, 0}, new int[] {100 << 12, 70 << 12, 0},
                null));
        assertTrue("straight down through it", enemy.hitTest(new int[] {50 << 12, 0, 0},
                new int[] {50 << 12, 100 << 12, 0}, null));
    }

    @Test
    public void unitDiesScoresAndIsRemovedAfterItsDeathAnimation() {
        screen.initUnitLists();
        screen.initEventLog();
        Unit enemy = screen.spawnUnit(4, true, 7);
        // Starting health is the type's base health scaled by unitRate.
        assertEquals(screen.unitRate(screen.findTowerType(4).baseHealth), enemy.health);
        enemy.applyDamage(enemy.health - 1, 0);
        // One health point is left, so the death flag 0x800000 is not set.
        assertEquals(0, enemy.flags & 0x800000);
        enemy.applyDamage(5, 1);
        assertEquals(0x800000, enemy.flags & 0x800000);
        // The kill comes from source 1, and it adds the type's unscaled base health to the score.
        assertEquals("a kill by the player scores", screen.findTowerType(4).baseHealth, screen.score);
        enemy.applyDamage(5, 1);
        // Damage to a unit already dead neither scores nor sets anything again.
        assertEquals("scored once", screen.findTowerType(4).baseHealth, screen.score);
        // Enough time for the death animation to finish, after which removeDeadUnits removes the
        // unit.
        screen.tickEvents(1000);
        screen.removeDeadUnits();
        assertNull(screen.findUnitById(7));

        // a key sequence's success animation kills its enemy
        Unit duelist = screen.spawnUnit(5, true, 20);
        // Animation 3 is the success animation; once it has played, the duelist is marked dead.
        duelist.setAnimation(3);
        duelist.update(1000);
        assertEquals(0x800000, duelist.flags & 0x800000);
    }

    @Test
    public void cheatZeroMakesThePlayerInvulnerable() {
        screen.initUnitLists();
        Unit player = screen.spawnUnit(0, true, 0);
        screen.keyPressed('*');
        screen.keyPressed('#');
        // The three keys *, # then 0 enter cheat zero. It sets flag 0x80 on the player and resets
        // cheatCode to -1 for the next cheat.
        screen.keyPressed('0');
        assertEquals(0x80, player.flags & 0x80);
        assertEquals(-1, GameCanvas.cheatCode);
        short health = player.health;
        player.applyDamage(50, 0);
        // With the flag set, damage leaves health unchanged.
        assertEquals(health, player.health);
    }

    @Test
    public void wrapTextBreaksAtTheEscapeAndTheWidth() {
        // "\\n" is a backslash and an n, not a newline; wrapText breaks on it, and two in a row
        // give an empty middle line.
        assertEquals(3, screen.wrapText(0, "one\\n\\nthree", 176).size());
        assertEquals("", screen.wrapText(0, "one\\n\\nthree", 176).elementAt(1));
        // The width fits "aaa bbb" with one pixel to spare, so the break falls at the second
        // space.
        java.util.Vector lines = screen.wrapText(0, "aaa bbb ccc ddd", screen.stringWidth(0, "aaa bbb") + 1);
        assertEquals(2, lines.size());
        assertEquals("ccc ddd", lines.elementAt(1));
    }

    @Test
    public void anglesAndFloorsAgree() {
        // Angles use a 256-step circle. Each angle goes to a velocity and back, and the two must
        // agree within 1 step.
        for (int angle = 0; angle < 256; angle += 16) {
            GameCanvas.computeVelocity(angle, 1000);
            GameCanvas.computeAngle(GameCanvas.velocityX, GameCanvas.velocityY);
            // Adding 128, masking with 255 and subtracting 128 maps the difference into -128..127,
            // so 255 against 0 counts as 1 step apart.
            assertTrue(angle + " -> " + GameCanvas.angle, Math.abs(((GameCanvas.angle - angle + 128) & 255) - 128) <= 1);
        }
        // floorDiv rounds toward minus infinity: -7 / 4 = -1.75 gives -2, not the -1 of Java
        // division.
        assertEquals(-2, GameCanvas.floorDiv(-7, 4));
        // floorMod pairs with floorDiv: -2 * 4 + 1 = -7, so the remainder is 1, not -3.
        assertEquals(1, GameCanvas.floorMod(-7, 4));
        assertEquals(3, GameCanvas.floorMod(7, 4));
    }
}
