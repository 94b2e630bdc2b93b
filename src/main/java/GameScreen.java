import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    /**
     * init assigns this object here; static helpers such as loadLanguages reach the class through
     * it to open resources, so it must be set before they run.
     */
    public static GameScreen instance;
    /**
     * Scratch vectors shared by many methods (unit positions, tracer steps, focus sums, prompt
     * anchors). Each use overwrites them, so a caller must read a result before calling anything
     * else that uses them; moveTracer relies on pickTarget leaving the hit point in tmpVec.
     */
    public static int[] tmpPos = new int[3];
    public static int[] tmpVec = new int[3];
    /**
     * Screen behaviour bits, cleared by resetState on every screen change and set again by open
     * handlers: 0x1 uses the wrapping back buffer, 0x2 stops incremental back buffer updates and
     * draws it unwrapped, 0x100 fills the background with bgColor, 0x1000 adds gridCells offsets
     * to the focus, 0x10000 skips the weighted focus, 0x20000 skips unit updates and 0x80000 skips
     * screen logic; applyCamera sets and clears the last two together.
     */
    public int flags;
    public int bgColor;
    public static StringBuffer textBuffer = new StringBuffer();
    /**
     * The level map; ensureMap creates it as a Sprite, and closeWave unloads it and sets it back
     * to null.
     */
    public Entity map;
    /**
     * World point the camera follows, recomputed by updateFocus from the units' camera weights;
     * offY is subtracted from it vertically in applyCamera.
     */
    public int focusX;
    public int focusY;
    public int offY;
    /**
     * One row of three ints per Layout.shakeLayers entry, handed to GameCanvas.accumulateOffsets
     * in updateFocus when flag 0x1000 is set.
     */
    public int[][] gridCells = new int[Layout.shakeLayers][3];
    /**
     * Top-left world coordinate of the visible area; applyCamera moves it in 128-pixel steps and
     * paintGame translates world drawing by it.
     */
    public int viewX;
    public int viewY;
    /**
     * Size of the back buffer and of the camera's centring area; resetState and openWave set it to
     * the screen size.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * Rectangle on screen that paintGame clips world drawing to.
     */
    public int viewportX;
    public int viewportY;
    public int viewportW;
    public int viewportH;
    /**
     * Offset of the view from the focus, worked out by applyCamera.
     */
    public int camOffX;
    public int camOffY;
    /**
     * Drawing mode for queueDraw, set on each drawLayers call: clip without depth draws at once,
     * depth keeps the queue sorted.
     */
    public boolean useClip;
    public boolean useDepth;
    /**
     * Sprite draws waiting for drawLayers, five ints each: sprite set, frame, x, y, depth.
     */
    public IntList drawQueue = new IntList();
    public int tileW;
    public int tileH;
    /**
     * Index into langNames and langLabels of the active language; it also picks the demo message.
     */
    public static int langIndex = 0;
    public static int langCount;
    public static String[] langNames;
    public static String[] langLabels;
    /**
     * Shared text source. loadLanguages and loadDemoMessage replace it with lang.txt and then null
     * it, so setLanguage has to run after them for getText to return text.
     */
    public static TextBundle textBundle = null;
    public static boolean firstRun;
    public static boolean demo = false;
    public static String demoMessage;
    public static final int[] textSections = {13, 43, 55, 66, 69, 82, 91, 94, 96, 126};
    public static final String[] sectionNames = {"cmd", "menu", "menutext", "menuinput", "menuscores", "message", "debrief",
            "hud", "loading", "objectives"};
    /**
     * Unit type table filled by serializeData; findTowerType looks entries up by the low byte of a
     * type id.
     */
    public Tower[] towers;
    /**
     * Next id given to units spawned without a fixed id; initUnitLists restarts it at 1000.
     */
    public int nextUnitId;
    /**
     * Units alive on the current screen, in update and draw order.
     */
    public Vector units = new Vector();
    public Unit player;
    public Unit boss;
    public Unit targetUnit;
    public boolean hasTarget = false;
    /**
     * Parallel vectors of equal size: unitPool holds every allocated Unit, and unitUsed holds the
     * same object at the same index while it is in use, or null while the slot is free.
     */
    public Vector unitPool;
    public Vector unitUsed;
    /**
     * Level chunk table filled by loadChunks: chunkData holds every chunk body back to back,
     * chunkOffsets[i] is where chunk i starts and chunkIds[i] is the unit id it describes.
     */
    public short[] chunkOffsets;
    public int[] chunkIds;
    public byte[] chunkData;
    /**
     * Delayed unit events, six ints each: event code, unit id, remaining delay in ms and three
     * arguments. While it is null, logging and ticking do nothing.
     */
    public IntList eventLog;
    /**
     * Off-screen image the map is drawn into when flag 0x1 is set; bufW and bufH are its size and
     * wrapX/wrapY mark where the view's top-left corner sits inside it, since scrolling rotates
     * the contents rather than moving them.
     */
    public Image backBuffer;
    public Graphics backGraphics;
    /**
     * World position the back buffer content currently matches; updateBackBuffer compares it with
     * viewX/viewY to find the strips a move exposed.
     */
    public int lastViewX;
    public int lastViewY;
    public int bufW;
    public int bufH;
    public int wrapX;
    public int wrapY;
    /**
     * Static because the static projection methods screenX and screenY switch on it; enterScreen
     * holds it at 0 while a screen is being built.
     */
    public static int screenId = 0;
    /**
     * Screen requested by setScreenArgs; when it differs from screenId, or loadedArgs differs by
     * reference from screenArgs, applyPendingScreen enters it.
     */
    public int pendingScreen = 0;
    public int[] screenArgs = null;
    public int[] loadedArgs = null;
    /**
     * Set on every screen entry; finishWave only acts on a win while it is true.
     */
    public boolean firstFrame = true;
    /**
     * True while the last wave's closing message counts down; updateFrame then only ticks that
     * countdown and calls tickWave until it runs out.
     */
    public boolean finalWave = false;
    public boolean introShown = false;
    public boolean treeReady;
    /**
     * Script tables read by readScripts. condIndex lists where each condition starts in condData;
     * a condition is a four-int header (kind, fired mark, first and end positions in actionIndex)
     * followed by kind-specific data. actionIndex lists where each action starts in actionData.
     */
    private IntList condIndex;
    private IntList condData;
    private IntList actionIndex;
    private IntList actionData;
    /**
     * Ids of live units the scripts watch; kind 4 conditions wait for their listed ids to leave
     * it.
     */
    public IntList flagSet;
    /**
     * Messages shown one at a time, oldest first; messageTimer is the head's remaining time in ms
     * and wrapLines caches its wrapped lines.
     */
    public Vector messageQueue;
    public int messageTimer;
    public Vector wrapLines;
    public boolean messagePaused;
    /**
     * Live projectiles as int[13]: 0-2 position, 3-4 velocity, 5-6 screen point after the first
     * step, 7 owner id, 8 kind, 9 damage, 10 damage type, 11 ms lived, 12 knockback force.
     */
    public Vector tracers = new Vector();
    public byte difficulty;
    public int score;
    public int penalties;
    public long elapsedTime;
    public int bonus;
    /**
     * Number of waves completed and counted; saved with the settings and used by menu item 24 to
     * resume.
     */
    public byte waveReached;
    public int[] rateA;
    public int[] rateB;
    public int[] rateC;
    public int[] rateD;
    public int[] thresholds;
    /**
     * Running totals for the whole run: score, penalties and bonus, with the difficulty at index 3
     * when created; insertScore later turns it into a high-score row.
     */
    public int[] runStats;
    /**
     * Per wave, the last counted result: score, penalties, bonus, rank. A positive score marks the
     * wave as played.
     */
    public int[][] waveStats;
    /**
     * High-score rows (score, penalties, bonus, rank), best first and at most ten, with scoreNames
     * holding the matching names.
     */
    public int[][] scores = new int[0][4];
    public String[] scoreNames = new String[0];
    /**
     * Per wave, four weights applied in openDebrief to score, elapsed seconds, penalties and
     * bonus.
     */
    public int[][] scoreRates;
    /**
     * One row per wave: element 0 is the screen to enter and the rest become its screen arguments.
     * Argument 0 is a text id the loading page uses as menu title, with the next id as heading and
     * the one after as body; argument 1 is the map setup value and argument 2 the level resource.
     */
    public int[][] waves;
    /**
     * waveIndex counts progress through the waves; curWave is the wave actually played, which is
     * forcedWave instead during a replay.
     */
    public byte waveIndex;
    public byte curWave;
    /**
     * Menu lists as text ids; negative ids are special entries resolved by getText: -1000 plus n
     * for language n, -2000 and -4000/-4001 for fixed labels.
     */
    public static int[] mainMenuIds = {24, 32, 25, 31, 15, 22, 23, 13};
    public static int[] difficultyMenuIds = {27, 28, 29};
    public static int[] pauseMenuIds = {14, 15, 16};
    public static int[] quitMenuIds = {34, 36};
    public static int[] failedMenuIds = {30, 16};
    public static int[] optionsMenuIds = {18};
    public static int[] pauseOptionsIds = {18};
    public static int[] langIds;
    public static int[] demoIds = {-4000, -4001, -4000};
    /**
     * Stack of visible item arrays, one per open menu level; savedSel keeps the selected row for
     * each depth.
     */
    public Stack viewStack = new Stack();
    public int menuSel = 0;
    public int menuTop = 0;
    /**
     * Menu item chosen this frame; applyPendingScreen acts on it and resets it to -1.
     */
    public int pendingKey = -1;
    public Vector savedSel = new Vector();
    public int menuFlags;
    public String menuTitle;
    /**
     * 2 right after the main menu opens, 1 once it has been drawn, 0 after the first key handling,
     * which is when menu music starts.
     */
    public byte menuState;
    public boolean hasTitle;
    /**
     * Digits of the mm:ss text built by drawTimer.
     */
    public char[] timeChars = new char[5];
    /**
     * Health shown in the HUD, eased toward player.health by updateScoreDelta; -1 hides the bar
     * when there is no player.
     */
    public short healthBar;
    /**
     * hudScore trails score; scoreDelta is the last change floating on screen and scoreDeltaTime
     * its age in ms, up to 1000.
     */
    public int hudScore;
    public int scoreDelta;
    public int scoreDeltaTime;
    /**
     * Length of the player's route, measured in openWave and used as the progress bar's
     * denominator.
     */
    public int routeLength;
    /**
     * Key prompt data from serializeData: keyCodes maps a key index to the game action tested,
     * keyNames and keyIcons label it, and keySequences[set][n] is one sequence of key indices.
     */
    public static byte[][] dirOffsets;
    public static int[] keyCodes;
    public static String[] keyNames;
    public static byte[] keyIcons;
    public static byte[][][] keySequences;
    /**
     * Key-sequence prompts as int[12]: 0 unit id, 1 flag bits, 2 step time in ms, 3 key set, 4
     * chosen sequence, 5-7 step, success and failure animations, 8 state, 9 step countdown, 10
     * keys done, 11 times activated.
     */
    public Vector spawnQueue;
    /**
     * Ms left before an activated prompt accepts keys; boostTimer is the gauge level of a boosted
     * prompt, from 0 up to the player's maximum energy.
     */
    public int spawnDelay;
    public int boostTimer;
    public int livesLeft;
    /**
     * Heights and colours of the up to nine gauge bars drawn by drawGauge, shortest first.
     */
    public static final int[] barHeights = {3, 3, 4, 5, 6, 8, 10, 13, 16};
    public static final int[] barColors = {16711680, 16729088, 16746496, 16763904, 16776960, 13434624, 8978176, 4521728,
            65280};
    /**
     * Nesting count of the loading and briefing page; modalTimer is its progress from 0 to 1000,
     * and only at 1000 does the page accept input.
     */
    public int modalDepth = 0;
    public int modalTimer;
    public String modalTitle;
    public boolean pauseOpen;
    public int[] pauseMenu;
    /**
     * Debrief strings: total, bonus, penalties and rank as text; drawDebrief parses the rank back
     * to pick its sprite.
     */
    public String[] debriefLines;
    public int debriefScore;
    /**
     * Set once the current debrief's result is recorded, so commitScore records it only once.
     */
    public boolean scoreCommitted;
    /**
     * Wrapped text of the open page; menuScroll is its first visible line and linesPerPage the
     * lines that fit.
     */
    public Vector menuLines;
    public int menuScroll;
    public int linesPerPage;
    /**
     * Command run when the text page is confirmed, or -1 for a page that only scrolls.
     */
    public int selCmd;
    /**
     * Name entry state: nameBuffer holds committed letters and nameText a copy for drawing;
     * pendingChar is the letter being cycled by multi-tap, and lastKey/lastKeyTime the last digit
     * key and when it came.
     */
    public StringBuffer nameBuffer;
    public String nameText;
    public int lastKey;
    public long lastKeyTime;
    public int maxNameLen;
    public char pendingChar;
    /**
     * True while the score table shows one row's details through drawDebrief.
     */
    public boolean inDetail;
    public byte[] visibleIdx;
    public String[] detailText;
    /**
     * -1 in normal play; otherwise the wave picked from the wave list for a replay, with forcedIdx
     * holding the difficulty chosen for it.
     */
    public byte forcedWave = -1;
    public boolean detailOpen;
    public byte forcedIdx;
    /**
     * Splash progress: 0 before the first check, 1 and 2 for the two splash images, 3 once loading
     * may end.
     */
    public int loadPhase = 0;

    /**
     * Startup run once: shows the splash while shared data, messages and the event log load, waits
     * for the splash to finish, then loads languages and saved settings and enters the main menu,
     * or a language picker on first run.
     */
    public final void init() {
        instance = this;
        super.initFlags = 51472;
        loadSpriteSet(10);
        loadSpriteSet(11);
        // Each updateLoadPhase call between loading steps advances the splash from the time
        // elapsed since frameTime, which is set right after the canvas is shown.
        updateLoadPhase(0L);
        Storage.display.setCurrent(this);
        super.frameTime = Storage.now();
        GameCanvas.initCanvas();
        try {
            updateLoadPhase(Storage.now() - super.frameTime);
            // Reads the shared tables (unit types, waves, rates, key data); a read failure is
            // ignored and keeps whatever was read before it.
            serializeData(openLevelStream(31));
        } catch (Exception e) {
        }
        updateLoadPhase(Storage.now() - super.frameTime);
        loadSpriteSet(8);
        updateLoadPhase(Storage.now() - super.frameTime);
        initMessages();
        initEventLog();
        // Waits until updateLoadPhase reports phase 3, at least 5000 ms after frameTime; a key
        // press during the splash moves frameTime back and so shortens the wait.
        while (!updateLoadPhase(Storage.now() - super.frameTime)) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
        // The splash sprite sets are freed only now, since drawSplash uses them until phase 3.
        unloadSpriteSet(10);
        unloadSpriteSet(11);
        // Languages must be known before loadDemoMessage, which looks up langNames[langIndex].
        loadLanguages();
        loadDemoMessage(0);
        // openRecordStore's result marks a first run; resetScore runs before readSettings so saved
        // progress overrides the defaults.
        firstRun = Storage.openRecordStore();
        resetScore();
        readSettings();
        // On a first run (no saved records) with more than one language, the player chooses a
        // language first; otherwise the saved or only language is used and added to the options list.
        if (firstRun && langCount > 1) {
            langIds = new int[langCount];
            for (int i = 0; i < langCount; i++) {
                // Language n becomes menu id -1000 + n, which getText resolves to langLabels[n].
                langIds[i] = -1000 + i;
            }
            enterScreen(17, null);
            pushMenuItems(langIds);
            showMenuText(-2000, -1);
        } else {
            if (langCount == 1) {
                langIndex = 0;
            } else {
                langIndex = Storage.getLanguage();
                // Inserting at the array's length appends the current language's id as the last
                // options entry; selectMenuItem replaces that last entry when the language
                // changes.
                optionsMenuIds = insertId(-1000 + langIndex, optionsMenuIds.length, optionsMenuIds);
            }
            setLanguage(langIndex);
            enterScreen(17, null);
        }
        Storage.initMusic();
    }

    /**
     * Quitting while the debrief is open records its result and counts the wave as passed before
     * the settings are saved, so the next start resumes after it.
     */
    public final void shutdown() {
        if (21 == screenId) {
            commitScore();
            waveIndex++;
        }
        writeSettings();
        disposeMessages();
        releaseEventLog();
        Storage.stopMusic(true);
    }

    /**
     * Of the screen ids handled here only 35 has bit 0x10 clear, so losing focus opens the pause
     * menu only during wave play, and only when it is not already open.
     */
    public final void checkPause() {
        super.checkPause();
        if (instance != null && 0 == (screenId & 0x10) && !pauseOpen) {
            togglePause();
        }
    }

    /**
     * Reads settings record 1; if reading fails part way, fields read before the failure keep
     * their new values and the rest stay as they were.
     */
    public final void readSettings() {
        try {
            serialize(new DataStreamIO(new DataInputStream(new ByteArrayInputStream(Storage.getRecord(1)))));
        } catch (Exception e) {
        }
    }

    /**
     * A failed write is ignored and the stored record keeps its previous contents.
     */
    public final void writeSettings() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            serialize(new DataStreamIO(new DataOutputStream(stream)));
            byte[] bytes = stream.toByteArray();
            Storage.setRecordData(1, bytes, 0, bytes.length);
        } catch (Exception e) {
        }
    }

    /**
     * The same transfer sequence serves reading and writing, so adding or reordering fields
     * changes the record format for both. The first byte is a format tag: when reading, a stored
     * tag other than 3 leaves every field unchanged.
     */
    public final void serialize(DataStreamIO stream) throws IOException {
        if (3 == stream.transferByte((byte) 3)) {
            waveIndex = stream.transferByte(waveIndex);
            difficulty = stream.transferByte(difficulty);
            runStats = stream.transferInts(runStats);
            scores = stream.transferIntMatrix(scores);
            scoreNames = stream.transferStrings(scoreNames);
            waveReached = stream.transferByte(waveReached);
            waveStats = stream.transferIntMatrix(waveStats);
        }
        stream.close();
    }

    public final void ensureMap() {
        if (null == map) {
            map = new Sprite();
        }
    }

    /**
     * Builds the language list from the "lang" section of lang.txt, one "name,label" pair per
     * line, stopping at the first empty line.
     */
    public static final void loadLanguages() {
        try {
            textBundle = new TextBundle("lang.txt");
        } catch (Exception e) {
            return;
        }
        try {
            String[] lines = textBundle.getSection("lang");
            // The bundle is dropped before the scan, so textBundle is null when this returns;
            // setLanguage loads the real text later.
            textBundle.sections.clear();
            textBundle = null;
            System.gc();
            langNames = new String[lines.length];
            langLabels = new String[lines.length];
            int found = 0;
            Vector labels = new Vector();
            for (int i = 0; i < lines.length && lines[i].length() != 0; i++) {
                int comma = lines[i].indexOf(",");
                // A line "en,English" gives name "en" and label "English", and is kept only if
                // /text__en.txt can be opened.
                langNames[found] = lines[i].substring(0, comma);
                langLabels[found] = lines[i].substring(comma + 1, lines[i].length());
                try {
                    // only languages whose text file exists are offered
                    DataInputStream stream = new DataInputStream(instance.getClass()
                            .getResourceAsStream("/text__" + langNames[found] + ".txt"));
                    // getResourceAsStream gives null for a missing resource, so this close throws
                    // and the catch skips the language.
                    stream.close();
                    System.gc();
                } catch (Exception e) {
                    // found is not advanced for a skipped line, so the next language overwrites
                    // its slot and langNames stays aligned with the labels collected below.
                    continue;
                }
                labels.addElement(langLabels[found]);
                found++;
            }
            langCount = found;
            // langLabels is rebuilt at the exact count so its length equals langCount.
            langLabels = new String[langCount];
            int index = 0;
            Enumeration enumeration = labels.elements();
            while (enumeration.hasMoreElements()) {
                langLabels[index] = (String) enumeration.nextElement();
                index++;
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Loads /text__<name>.txt for the language at index, releasing the previous bundle first. If
     * loading fails, textBundle stays null and getText returns empty strings.
     */
    public static final void setLanguage(int index) {
        // The demo message is loaded for langIndex, not for the index argument.
        loadDemoMessage(langIndex);
        String suffix = "__" + langNames[index];
        try {
            if (textBundle != null) {
                textBundle.sections.clear();
                textBundle = null;
                System.gc();
            }
            textBundle = new TextBundle("/text" + suffix + ".txt");
        } catch (Exception e) {
        }
    }

    /**
     * Searches the "demo" section of lang.txt for a line containing msg__ plus the current
     * language name; the text after its '=' becomes demoMessage, and a non-empty value turns demo
     * mode on. Demo mode is never turned off here. The lang.txt bundle is released at the end on
     * every path that loaded it, leaving textBundle null.
     */
    public static final void loadDemoMessage(int index) {
        try {
            textBundle = new TextBundle("lang.txt");
        } catch (Exception e) {
            return;
        }
        try {
            String[] lines = textBundle.getSection("demo");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].indexOf("msg__" + langNames[langIndex]) != -1) {
                    demoMessage = valueAfter(lines[i]);
                    if (demoMessage.length() > 0) {
                        demo = true;
                    }
                }
            }
        } catch (Exception e) {
            if (demoMessage == null) {
                demoMessage = "Demo is over.";
            }
        }
        if (textBundle != null) {
            textBundle.sections.clear();
            textBundle = null;
            System.gc();
        }
    }

    /**
     * Everything after the first '=': "a=b=c" gives "b=c", and a line without '=' comes back whole
     * because indexOf gives -1.
     */
    public static final String valueAfter(String line) {
        return line.substring(line.indexOf("=") + 1, line.length());
    }

    /**
     * Resolves a text id: special negative ids first, then the section lookup in textBundle. Other
     * negative ids give null, and an id at or past the last bound gives an empty string.
     */
    public final String getText(int id) {
        // Ids from -1000 up to -1000 + langCount are language entries, so they map onto
        // langLabels.
        if (id >= -1000 && id < -1000 + langCount) {
            return langLabels[id + 1000];
        }
        if (id == -2000) {
            return "OK";
        }
        if (id == -4000) {
            return "DEMO";
        }
        if (id == -4001) {
            return demoMessage;
        }
        // On the last wave, text 71 is swapped for text 78.
        if (id == 71 && curWave >= waves.length - 1) {
            id = 78;
        }
        if (id < 0) {
            return null;
        }
        String text = "";
        try {
            int local = id;
            // The first range whose bound is above id is used; textSections shows a worked lookup.
            for (int section = 0; section < sectionNames.length; section++) {
                if (id < textSections[section]) {
                    if (section > 0) {
                        local -= textSections[section - 1];
                    }
                    // Text 44 gets a heading and, when the application property is set, a version
                    // line; breaks are written as the two-character sequence backslash n.
                    if (id == 44) {
                        String version = ((Scarface) Storage.midlet).getAppProperty("MIDlet-Version");
                        text = text + "Scarface" + (version == null ? "" : "\\nv" + version) + "\\n\\n";
                    }
                    text = text + textBundle.getSection(sectionNames[section])[local];
                    break;
                }
            }
        } catch (Exception e) {
        }
        // Text 18 gets a suffix: text 20 when Storage.getStatus() is 1, otherwise text 21;
        // choosing item 18 flips that status.
        if (id == 18) {
            int suffixId = 21;
            switch (Storage.getStatus()) {
                case 1:
                    suffixId = 20;
                    break;
                default:
                    break;
            }
            return text + " " + getText(suffixId);
        }
        return text;
    }

    /**
     * Pushes a softkey pair whose texts come from getText and whose commands are the ids
     * themselves.
     */
    public final void showMenuText(int leftId, int rightId) {
        pushSoftkeys(getText(leftId), getText(rightId), leftId, rightId);
    }

    /**
     * Compares only the low byte of typeId, so 300 (low byte 44) finds the type whose typeId is
     * 44; returns null when none matches.
     */
    public final Tower findTowerType(int typeId) {
        for (int i = 0; i < towers.length; i++) {
            Tower type = towers[i];
            if (type.typeId == (byte) (typeId & 0xff)) {
                return type;
            }
        }
        return null;
    }

    public final void resetTowers() {
        for (int i = 0; i < towers.length; i++) {
            towers[i].reset();
        }
    }

    /**
     * Extends both vectors by count and fills only the new slots with fresh Units;
     * unitUsed.setSize pads with null, so the new slots start free.
     */
    public final void growUnitPool(int count) {
        System.gc();
        unitPool.setSize(unitPool.size() + count);
        for (int i = unitUsed.size(); i < unitPool.size(); i++) {
            unitPool.setElementAt(new Unit(), i);
        }
        unitUsed.setSize(unitPool.size());
    }

    /**
     * Takes the free slot with the highest index. When none is free the pool grows by
     * Defaults.poolGrowth and the first new slot, at the old size, is used. The Unit may still
     * hold data from earlier use; spawnUnit calls init on it.
     */
    public final Unit acquireUnit() {
        int i;
        for (i = unitUsed.size() - 1; i >= 0 && null != unitUsed.elementAt(i); i--) {
        }
        if (-1 == i) {
            i = unitPool.size();
            growUnitPool(Defaults.poolGrowth);
        }
        Unit unit = (Unit) unitPool.elementAt(i);
        unitUsed.setElementAt(unit, i);
        return unit;
    }

    /**
     * Frees the slot holding this exact object; a unit not in use is ignored, and the object stays
     * in unitPool for reuse.
     */
    public final void releaseUnit(Unit unit) {
        int i;
        for (i = unitUsed.size() - 1; i >= 0 && unit != unitUsed.elementAt(i); i--) {
        }
        if (-1 == i) {
            return;
        }
        unitUsed.setElementAt(null, i);
    }

    /**
     * Fresh pool and empty unit list for a new screen; ids handed out by spawnUnit restart at
     * 1000.
     */
    public final void initUnitLists() {
        unitPool = new Vector();
        unitUsed = new Vector();
        units.removeAllElements();
        nextUnitId = 1000;
    }

    /**
     * Drops the pool and every role reference; hasTarget is cleared too, so hasWon stops reporting
     * a win.
     */
    public final void clearUnits() {
        unitUsed = null;
        unitPool = null;
        units.removeAllElements();
        player = null;
        boss = null;
        targetUnit = null;
        hasTarget = false;
    }

    public final int unitCount() {
        return units.size();
    }

    /**
     * Gives null for an index at or past the end.
     */
    public final Unit unitAt(int index) {
        if (index < unitCount()) {
            return (Unit) units.elementAt(index);
        }
        return null;
    }

    /**
     * Linear search returning the first match; units spawned with keepId can share an id.
     */
    public final Unit findUnitById(int id) {
        for (int i = 0; i < units.size(); i++) {
            Unit unit = unitAt(i);
            if (unit.id == id) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Also registers the unit's id with the script id set when the tables exist.
     */
    public final void addUnit(Unit unit) {
        units.addElement(unit);
        flagUnit(unit);
    }

    public final void removeUnit(Unit unit) {
        releaseUnit(unit);
        units.removeElement(unit);
    }

    /**
     * Creates a unit of a type, taking a new id unless keepId is set, and records it as player,
     * boss or timed target according to its type. Returns null without using an id when the type
     * is unknown.
     */
    public final Unit spawnUnit(int typeId, boolean keepId, int id) {
        Tower type;
        if ((type = findTowerType(typeId)) != null) {
            if (!keepId) {
                id = nextUnitId++;
            }
            Unit unit = acquireUnit();
            unit.init(type, id);
            addUnit(unit);
            if (unit.type.isPlayer()) {
                player = unit;
            }
            if (unit.type.isBoss()) {
                boss = unit;
            }
            // Type flag 2 marks the timed target; hasTarget stays true after that unit is removed,
            // and hasWon counts that as a win.
            if ((unit.type.flags & 2) != 0) {
                targetUnit = unit;
                hasTarget = true;
            }
            return unit;
        }
        return null;
    }

    /**
     * Spawns like spawnUnit, then moves the new unit to source's position through tmpPos.
     */
    public final Unit spawnLinked(int typeId, boolean keepId, int id, Unit source) {
        Unit unit;
        if ((unit = spawnUnit(typeId, keepId, id)) != null) {
            source.getPosition(tmpPos, 3);
            unit.setPosition(tmpPos);
        }
        return unit;
    }

    public final Unit spawnAt(int typeId, boolean keepId, int id, int x, int y, int z) {
        Unit unit;
        if ((unit = spawnUnit(typeId, keepId, id)) != null) {
            unit.placeAt(x, y, z);
        }
        return unit;
    }

    /**
     * A null position spawns nothing.
     */
    public final Unit spawnWithPath(int typeId, boolean keepId, int id, int[] position) {
        if (null == position) {
            return null;
        }
        Unit unit;
        if ((unit = spawnUnit(typeId, keepId, id)) != null) {
            unit.setPosition(position);
        }
        return unit;
    }

    /**
     * Clears the one role this unit held (first match in this order), removes it, and spawns its
     * type's deathSpawn, if any, with a fresh id through spawnLinked.
     */
    public final void destroyUnit(Unit unit) {
        if (unit == player) {
            player = null;
        } else if (unit == boss) {
            boss = null;
        } else if (unit == targetUnit) {
            targetUnit = null;
        }
        removeUnit(unit);
        if (unit.type.deathSpawn != -1) {
            spawnLinked(unit.type.deathSpawn, false, 0, unit);
        }
    }

    /**
     * Won when the timed target's time has run out, or when a target existed and is now gone.
     */
    public final boolean hasWon() {
        if (targetUnit != null && targetUnit.timeLeft <= 0 || targetUnit == null && hasTarget) {
            return true;
        }
        return false;
    }

    /**
     * Reads the level's chunk table from the open Storage stream: a short count, then per chunk a
     * short size that counts the four-byte id, the id and the body, then a closing short. Bodies
     * are joined into chunkData: sizes 14 and 10 give bodies of 10 and 6 bytes at offsets 0 and
     * 10, 16 bytes in all. Offsets and total are shorts, so the joined data must stay under 32768
     * bytes.
     */
    public final void loadChunks() {
        System.gc();
        short count = Storage.readShort();
        chunkOffsets = new short[count];
        chunkIds = new int[count];
        byte[][] chunks = new byte[count][];
        short total = 0;
        for (int i = 0; i < count; i++) {
            short size = (short) (Storage.readShort() - 4);
            chunkOffsets[i] = total;
            chunkIds[i] = Storage.readInt2();
            Storage.readBytes(chunks[i] = new byte[size]);
            total += size;
        }
        chunkData = new byte[total];
        for (int i = 0; i < count; i++) {
            System.arraycopy(chunks[i], 0, chunkData, chunkOffsets[i], chunks[i].length);
        }
        // The closing short is read and discarded so the stream is positioned at what follows,
        // which readScripts reads next in openWave.
        Storage.readShort();
    }

    public final void unloadChunks() {
        chunkOffsets = null;
        chunkIds = null;
        chunkData = null;
    }

    /**
     * An unknown id gives 0, the first chunk.
     */
    public final int chunkIndexOf(int id) {
        for (int i = 0; i < chunkIds.length; i++) {
            if (chunkIds[i] == id) {
                return i;
            }
        }
        return 0;
    }

    public final Unit loadUnit(int id) {
        return readUnit(chunkIndexOf(id), id);
    }

    /**
     * Decodes one chunk: type short, x, y, z, direction, camera weight byte and flag short, then
     * parts chosen by the type's dataFlags: bit 1 an optional link (present byte, linked id,
     * mode), bit 2 a timer, bit 4 paths. An unknown type reads nothing further and gives null. The
     * read buffer is cleared on every path.
     */
    private Unit readUnit(int chunkIndex, int id) {
        int chunk = chunkIndexOf(id);
        Unit unit = null;
        Storage.setReadBufferAt(chunkData, chunkOffsets[chunk]);
        short typeId = Storage.readShort();
        Tower type;
        if ((type = findTowerType(typeId)) != null) {
            int x = Storage.readInt2();
            int y = Storage.readInt2();
            int z = Storage.readInt2();
            int direction = Storage.readInt2();
            byte weight = Storage.readByte();
            short unitFlags = Storage.readShort();
            // keepId true keeps the chunk's id on the unit, so script actions and conditions can
            // refer to it.
            if ((unit = spawnAt(typeId, true, id, x, y, z)) != null) {
                unit.setDirection(direction);
                unit.cameraWeight = weight;
                unit.flags |= unitFlags;
                if ((type.dataFlags & 1) != 0 && Storage.readByte() != 0) {
                    unit.linkedId = Storage.readInt2();
                    unit.linkMode = Storage.readByte();
                }
                if ((type.dataFlags & 2) != 0) {
                    // Stored in seconds, kept in ms: 30 becomes 30000.
                    unit.timeLeft = Storage.readInt2() * 1000;
                }
                if ((type.dataFlags & 4) != 0) {
                    byte pathCount = Storage.readByte();
                    for (int p = 0; p < pathCount; p++) {
                        // Only path records of kind 0 are decoded.
                        if (0 == Storage.readByte()) {
                            // the path starts at the spawn position
                            unit.path = new int[Storage.readByte() + 1][4];
                            int[] start = unit.path[0];
                            start[3] = 1;
                            start[0] = x;
                            start[1] = y;
                            start[2] = z;
                            for (int j = 1; j < unit.path.length; j++) {
                                int[] node = unit.path[j];
                                node[3] = Storage.readByte();
                                node[0] = Storage.readInt2();
                                node[1] = Storage.readInt2();
                                node[2] = Storage.readInt2();
                                // Each stored node carries a fifth value that is read and dropped
                                // to keep the read position aligned.
                                Storage.readInt2();
                            }
                            unit.startPath();
                        }
                    }
                }
            }
        }
        Storage.clearReadBuffer();
        return unit;
    }

    /**
     * Walks backward so destroying a unit, which removes it and may append a death spawn, does not
     * shift entries still to be visited.
     */
    public final void removeUnitsById(int id) {
        for (int i = unitCount() - 1; i >= 0; i--) {
            Unit unit = unitAt(i);
            if (unit.id == id) {
                destroyUnit(unit);
            }
        }
    }

    public final void initEventLog() {
        eventLog = new IntList();
    }

    public final void releaseEventLog() {
        eventLog = null;
    }

    /**
     * Clears the delayed event log despite the name; resetState calls it on each screen entry, so
     * events never outlive their screen.
     */
    public final void flushDrawQueue() {
        if (eventLog != null) {
            eventLog.clear();
        }
    }

    /**
     * Appends one six-int record; unit must not be null since its id is stored. The event fires
     * after delay ms of game time, through tickEvents.
     */
    public final void logEvent(byte event, Unit unit, int delay, int arg1, int arg2, int arg3) {
        if (eventLog != null) {
            eventLog.add(event);
            eventLog.add(unit.id);
            eventLog.add(delay);
            eventLog.add(arg1);
            eventLog.add(arg2);
            eventLog.add(arg3);
        }
    }

    /**
     * Counts every event down by elapsed and fires those at or below zero on their unit; an event
     * whose unit is gone is dropped. Walking backward keeps removals from shifting unvisited
     * records, and records appended by a handler wait for the next tick. A 250 ms delay seen with
     * ticks of 100 and 200 ms is left at 150, then fires.
     */
    public final void tickEvents(int elapsed) {
        if (eventLog != null) {
            for (int i = eventLog.size - 6; i >= 0; i -= 6) {
                int[] data = eventLog.data;
                int remaining = data[i + 2] - elapsed;
                if (remaining <= 0) {
                    Unit unit;
                    if ((unit = findUnitById(data[i + 1])) != null) {
                        unit.handleEvent((byte) data[i + 0], data[i + 3], data[i + 4], data[i + 5]);
                    }
                    eventLog.remove(6, i);
                } else {
                    data[i + 2] = remaining;
                }
            }
        }
    }

    /**
     * The buffer takes the map size, which openWave sets to the screen size.
     */
    public final void createBackBuffer() {
        bufW = mapWidth;
        bufH = mapHeight;
        backBuffer = Image.createImage(bufW, bufH);
        backGraphics = backBuffer.getGraphics();
    }

    public final void releaseBackBuffer() {
        backBuffer = null;
        backGraphics = null;
    }

    /**
     * Brings the back buffer in line with viewX/viewY. A full redraw resets the wrap when asked
     * for or when the move is at least a buffer width or height; otherwise the wrap origin shifts
     * by the move and only the exposed column and row strips are drawn. With bufW 176 and a move
     * of 10 to the right, wrapX advances by 10 mod 176 and a 10-pixel column at newX + 166 is
     * redrawn.
     */
    public final void updateBackBuffer(boolean incremental) {
        if (incremental && 0 != (flags & 2)) {
            return;
        }
        int newX = viewX;
        int newY = viewY;
        int oldX = lastViewX;
        int oldY = lastViewY;
        if (!incremental || oldX != newX || oldY != newY) {
            // lastViewX/Y are updated before drawing because redrawRegion maps world positions to
            // buffer positions from them.
            lastViewX = newX;
            lastViewY = newY;
            int dx = newX - oldX;
            int dy = newY - oldY;
            int absX = Math.abs(dx);
            int absY = Math.abs(dy);
            if (!incremental || absX >= bufW || absY >= bufH) {
                wrapX = 0;
                wrapY = 0;
                redrawRect(newX, newY, bufW, bufH);
                return;
            }
            wrapX = GameCanvas.floorMod(wrapX + dx, bufW);
            wrapY = GameCanvas.floorMod(wrapY + dy, bufH);
            if (newX < oldX) {
                redrawRect(newX, newY, absX, bufH);
            }
            if (newX > oldX) {
                redrawRect(newX + bufW - absX, newY, absX, bufH);
            }
            if (newY < oldY) {
                // Row strips start at the larger x and span bufW - absX, skipping the columns the
                // column strip already drew, so the corner is drawn once.
                redrawRect(Math.max(newX, oldX), newY, bufW - absX, absY);
            }
            if (newY > oldY) {
                redrawRect(Math.max(newX, oldX), newY + bufH - absY, bufW - absX, absY);
            }
        }
    }

    public final void redrawRect(int x, int y, int width, int height) {
        redrawRegion(x, y, x + width, y + height, null);
    }

    /**
     * Draws a world rectangle into the wrapped back buffer. The buffer's world area is split where
     * the wrap falls into up to four tiles (top-left, top-right, bottom-left, bottom-right), and
     * each overlap is drawn at its rotated buffer position. With bufW 100, wrapX 30 and lastViewX
     * 0 the split is at x 70: world x 0 to 70 lands at buffer x 30 to 100, and world x 70 to 100
     * at buffer x 0 to 30.
     */
    public final void redrawRegion(int left, int top, int right, int bottom, Image image) {
        int splitX = lastViewX + bufW - wrapX;
        int splitY = lastViewY + bufH - wrapY;
        // the wrapped buffer is made of up to four tiles
        for (int part = 0; part < 4; part++) {
            int partLeft = splitX;
            int partRight = splitX;
            int partTop = splitY;
            int partBottom = splitY;
            if (part != 0 && part != 2) {
                partRight = lastViewX + bufW;
            } else {
                partLeft = lastViewX;
            }
            if (part != 0 && part != 1) {
                partBottom = lastViewY + bufH;
            } else {
                partTop = lastViewY;
            }
            int clipLeft = Math.max(left, partLeft);
            int clipRight = Math.min(right, partRight);
            int clipTop = Math.max(top, partTop);
            int clipBottom = Math.min(bottom, partBottom);
            if (clipLeft < clipRight && clipTop < clipBottom) {
                int bufX = (wrapX + clipLeft - lastViewX) % bufW;
                int bufY = (wrapY + clipTop - lastViewY) % bufH;
                // The translation makes world coordinate clipLeft land on buffer column bufX, so
                // the map draws in world coordinates; it is undone and the clip reset after each
                // tile.
                backGraphics.translate(bufX - clipLeft, bufY - clipTop);
                backGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                // With an image, that image is drawn at the rectangle's corner in place of the
                // map; without one, the background fill (flag 0x100) and map layer 0 are drawn.
                if (image != null) {
                    backGraphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
                } else {
                    if ((flags & 0x100) != 0) {
                        backGraphics.setColor(bgColor);
                        backGraphics.fillRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    }
                    drawLayers(backGraphics, (byte) 0, true, false);
                }
                backGraphics.translate(clipLeft - bufX, clipTop - bufY);
                backGraphics.setClip(0, 0, bufW, bufH);
            }
        }
    }

    /**
     * Copies the wrapped back buffer onto g in world coordinates, undoing the rotation in up to
     * four pieces; pieces of zero width or height are skipped, so with no wrap only the first is
     * drawn. With wrapX 30 and bufW 100, buffer x 30 onward goes to lastViewX, and buffer x 0 to
     * 30 goes to lastViewX + 70. With flag 0x2 the buffer is drawn unwrapped at the clip origin.
     */
    public final void drawBackBuffer(Graphics g) {
        if (null == backBuffer) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (0 != (flags & 2)) {
            g.drawImage(backBuffer, clipX, clipY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int part = 0; part < 4; part++) {
            int srcX;
            int destX;
            int width;
            if (part != 0 && part != 2) {
                srcX = 0;
                destX = lastViewX + bufW - wrapX;
                width = wrapX;
            } else {
                srcX = wrapX;
                destX = lastViewX;
                width = bufW - wrapX;
            }
            int srcY;
            int destY;
            int height;
            if (part != 0 && part != 1) {
                srcY = 0;
                destY = lastViewY + bufH - wrapY;
                height = wrapY;
            } else {
                srcY = wrapY;
                destY = lastViewY;
                height = bufH - wrapY;
            }
            if (width > 0 && height > 0) {
                // Each piece narrows the clip to its destination, and the caller's clip is
                // restored afterward.
                g.clipRect(destX, destY, width, height);
                g.drawImage(backBuffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Moves the loading page progress to 100; introShown keeps this to the first wave loaded.
     */
    public final void showIntro() {
        setModalPos(50);
        setModalPos(100);
        introShown = true;
    }

    /**
     * Switches screens; ignored while the loading page is open. The old screen is torn down and
     * screenId is 0 while the new one is built. The wave screen, with bit 0x10 clear, first opens
     * the loading page, and finishModal(true) leaves it open, so it becomes the briefing page the
     * player dismisses.
     */
    public final void enterScreen(int id, int[] args) {
        if (modalDepth > 0) {
            return;
        }
        leaveScreen();
        screenId = 0;
        if (0 == (id & 0x10)) {
            // args must not be null here; for a wave, args[0] is the wave's first text id, see
            // waves.
            openModal(args[0], args[0] + 1);
            if (!introShown) {
                showIntro();
            }
        }
        resetState();
        pendingScreen = id;
        this.screenArgs = args;
        loadedArgs = args;
        initScreen(id);
        screenId = id;
        if (0 == (id & 0x10)) {
            finishModal(true);
        }
        // smooth true and incremental false place the camera and redraw the whole back buffer at
        // once.
        updateFocus(true);
        applyCamera(0, false);
        if ((flags & 1) != 0) {
            updateBackBuffer(false);
        }
    }

    /**
     * Only records the request; applyPendingScreen performs it. A new args array counts as a
     * change even for the current screen id, because arguments are compared by reference.
     */
    public final void setScreenArgs(int id, int[] args) {
        pendingScreen = id;
        this.loadedArgs = args;
    }

    /**
     * Clears per-screen state before a screen opens; every pushed softkey pair is popped.
     */
    public final void resetState() {
        super.resetState();
        flags = 0;
        viewportX = 0;
        viewportY = 0;
        focusX = 0;
        focusY = 0;
        mapWidth = viewportW = super.screenWidth;
        mapHeight = viewportH = super.screenHeight;
        resetCountdown();
        flushDrawQueue();
        while (null != popSoftkeys()) {
        }
        pauseOpen = false;
        firstFrame = true;
    }

    /**
     * Unit lists, tracers and the draw queue are reset before the open handler so it can spawn
     * into them; the back buffer comes after, because openWave is what sets flag 0x1 and the map
     * size.
     */
    public final void initScreen(int id) {
        initUnitLists();
        clearTracers();
        drawQueue.clear();
        if (id == 17) {
            openMainMenu();
        } else if (id == 35) {
            openWave();
        } else if (id == 21) {
            openDebrief();
        } else if (id == 23) {
            openInput();
        } else if (id == 24) {
            openHighScore();
        } else if (id == 25) {
            openScores();
        } else if (id == 26) {
            openWaveList();
        }
        if ((flags & 1) != 0) {
            createBackBuffer();
        }
    }

    /**
     * The back buffer is released first, while flags still describe the screen being left; units
     * are cleared last, after the close handler.
     */
    public final void leaveScreen() {
        if ((flags & 1) != 0) {
            releaseBackBuffer();
        }
        if (screenId == 17) {
            closeMenu();
        } else if (screenId == 35) {
            closeWave();
        } else if (screenId == 21) {
            closeDebrief();
        } else if (screenId == 23) {
            closeInput();
        } else if (screenId == 24) {
            closeHighScore();
        } else if (screenId == 25) {
            closeScores();
        } else if (screenId == 26) {
            closeWaveList();
        }
        drawQueue.clear();
        clearTracers();
        clearUnits();
    }

    /**
     * Does nothing while a screen switch is pending; while the loading or briefing page is open,
     * it takes all input.
     */
    public final void updateScreen(int elapsed) {
        if (pendingScreen != screenId) {
            return;
        }
        if (modalDepth > 0) {
            handleModalKeys();
            return;
        }
        switch (screenId) {
            case 17:
                handleMenuKeys();
                return;
            case 21:
                updateDebrief();
                return;
            case 23:
                updateInput();
                return;
            case 24:
                updateHighScore();
                return;
            case 25:
                updateScores();
                return;
            case 26:
                updateWaveList();
                break;
            case 35:
                updateWave(elapsed);
                return;
            default:
                break;
        }
    }

    public final void drawScreen(Graphics g) {
        if (modalDepth > 0) {
            drawModal(g);
        } else {
            switch (screenId) {
                case 17:
                    drawMenu(g);
                    break;
                case 21:
                    drawDebrief(g);
                    break;
                case 23:
                    drawInput(g);
                    break;
                case 24:
                    drawHighScore(g);
                    break;
                case 25:
                    drawScores(g);
                    break;
                case 26:
                    drawWaveList(g);
                    break;
                case 35:
                    drawWaveHud(g);
                    break;
                default:
                    break;
            }
        }
        if (pauseOpen && (pauseMenu == failedMenuIds || pauseMenu == pauseMenuIds)) {
            drawBorder(g, Layout.pauseBarHeight, super.screenHeight,
                    pauseMenu == failedMenuIds ? 16711680 : 6579300);
        }
    }

    /**
     * handleModalKeys calls this when the briefing page is dismissed. On the wave screen it zeroes
     * the wave's score counters and shows the softkey with command 11, which updateFrame treats as
     * the pause key; then it fires every script condition of trigger 1.
     */
    public final void restartLevel() {
        if (35 == screenId) {
            score = 0;
            penalties = 0;
            elapsedTime = 0L;
            bonus = 0;
            hudScore = score;
            scoreDelta = 0;
            scoreDeltaTime = 0;
            showMenuText(11, -1);
        }
        runEvents((byte) 1);
    }

    public final void tickWave(boolean won) {
        finishWave(won, 69);
    }

    public final void finishWave(boolean won, int unused) {
        if (won) {
            if (null != boss && !finalWave) {
                // The bonus grows by the health the boss lost, measured against its scaled full
                // health, once: not again when the last wave's message ends.
                bonus += bossRate(boss.type.baseHealth) - boss.health;
            }
            if (firstFrame) {
                // On the last wave the first win shows a message for 6000 ms and returns;
                // updateFrame keeps calling tickWave until that timer runs out, and only then
                // does the wave end.
                if (curWave == waves.length - 1) {
                    if (!finalWave) {
                        resetCountdown();
                        showMessage(getText(78));
                        messageTimer = 6000;
                        finalWave = true;
                        popSoftkeys();
                        return;
                    }
                    if (messageTimer > 0) {
                        return;
                    }
                    resetCountdown();
                }
                // Wave screen 35 has bit 0x20 set, so a won wave goes to the debrief (screen 21)
                // here; nextWave and the save below run only for screens without that bit.
                if (0 != (0x20 & screenId)) {
                    setScreenArgs(21, null);
                    finalWave = false;
                    return;
                }
                nextWave();
                writeSettings();
            }
        } else {
            // A loss opens the pause menu with the wave-failed items.
            openPause(failedMenuIds);
        }
    }

    /**
     * Fresh script tables for a wave; treeReady lets flagUnit and runEvents use them, so they must
     * exist before units load.
     */
    public final void createTables() {
        condIndex = new IntList();
        condData = new IntList();
        actionIndex = new IntList();
        actionData = new IntList();
        flagSet = new IntList();
        treeReady = true;
    }

    public final void clearTables() {
        condIndex = null;
        condData = null;
        actionIndex = null;
        actionData = null;
        flagSet = null;
        treeReady = false;
    }

    /**
     * Reads the wave's script records. Each has a kind byte and data: kind 3 is an area (x, y,
     * width, height, with two stored values skipped), a unit id and an id list; kind 4 is an id
     * list; other kinds have none. Then come its actions, each a type byte and type-specific
     * values. The header reserved first is filled once the action range is known.
     */
    public final void readScripts() {
        byte count = Storage.readByte();
        for (int i = 0; i < count; i++) {
            int start = condData.size;
            // Reserves the four header ints so the kind data follows at start + 4, where
            // checkCondition reads it.
            condData.extend(4);
            byte kind;
            switch (kind = Storage.readByte()) {
                case 3: {
                    condData.add(Storage.readInt2());
                    condData.add(Storage.readInt2());
                    Storage.readInt2();
                    condData.add(Storage.readInt2());
                    condData.add(Storage.readInt2());
                    Storage.readInt2();
                    condData.add(Storage.readInt2());
                    short idCount = Storage.readShort();
                    condData.add(idCount);
                    for (int j = 0; j < idCount; j++) {
                        condData.add(Storage.readInt2());
                    }
                    break;
                }
                case 4: {
                    short idCount = Storage.readShort();
                    condData.add(idCount);
                    for (int j = 0; j < idCount; j++) {
                        condData.add(Storage.readInt2());
                    }
                    break;
                }
                default:
                    break;
            }
            short actionCount = Storage.readShort();
            for (int j = 0; j < actionCount; j++) {
                // Each action's start in actionData is recorded before its values, and runAction
                // is later given that position.
                actionIndex.add(actionData.size);
                byte action = Storage.readByte();
                actionData.add(action);
                switch (action) {
                    case 1:
                        actionData.add(Storage.readByte());
                        break;
                    case 5:
                    case 6: {
                        short idCount = Storage.readShort();
                        actionData.add(idCount);
                        for (int k = 0; k < idCount; k++) {
                            actionData.add(Storage.readInt2());
                        }
                        break;
                    }
                    case 7:
                        actionData.add(Storage.readShort());
                        break;
                    case 8:
                        actionData.add(Storage.readShort());
                        break;
                    case 11:
                        actionData.add(Storage.readInt2());
                        actionData.add(Storage.readByte());
                        break;
                    case 19:
                        actionData.add(Storage.readInt2());
                        actionData.add(Storage.readInt2());
                        actionData.add(Storage.readUnsignedShort());
                        actionData.add(Storage.readByte());
                        actionData.add(Storage.readByte());
                        actionData.add(Storage.readByte());
                        actionData.add(Storage.readByte());
                        break;
                    default:
                        break;
                }
            }
            condIndex.add(start);
            condData.data[start + 0] = kind;
            condData.data[start + 1] = 0;
            // The condition's actions are the actionCount entries just added: a first record with
            // two actions gets positions 0 up to 2.
            condData.data[start + 2] = actionIndex.size - actionCount;
            condData.data[start + 3] = actionIndex.size;
        }
    }

    /**
     * Tracks a unit id in the script set, once per id; id -1 is never tracked.
     */
    public final void flagUnit(Unit unit) {
        if (treeReady && unit.id != -1) {
            flagSet.addUnique(unit.id);
        }
    }

    /**
     * Runs the actions of every unfired condition of this trigger whose test passes. Trigger 1
     * comes from restartLevel, 3 from each wave update and 4 when the tracked id set shrinks. The
     * fired mark is set before the actions run, so a condition fires at most once per wave even
     * when an action calls runEvents again.
     */
    public final void runEvents(byte trigger) {
        if (treeReady) {
            for (int i = 0; i < condIndex.size; i++) {
                int offset = condIndex.data[i];
                if (condData.data[offset + 0] == trigger && condData.data[offset + 1] == 0 && checkCondition(offset)) {
                    condData.data[offset + 1] = 1;
                    int first = condData.data[offset + 2];
                    int end = condData.data[offset + 3];
                    for (int j = first; j < end; j++) {
                        runAction(actionIndex.data[j]);
                    }
                }
            }
        }
    }

    /**
     * Tests one condition at its offset in condData; unknown kinds are false.
     */
    public final boolean checkCondition(int offset) {
        switch (condData.data[offset + 0]) {
            case 1:
                return true;
            case 3: {
                Unit unit = findUnitById(condData.data[offset + 4 + 4]);
                if (null == unit) {
                    return false;
                }
                // widens one specific trigger zone
                if (condData.data[offset + 4 + 0] == 1001226 && condData.data[offset + 4 + 2] == 327680) {
                    condData.data[offset + 4 + 2] = 347680;
                }
                // Area tests include the low edge and exclude the high one: with x 100 and width
                // 50, positions 100 to 149 are inside.
                int x = condData.data[offset + 4 + 0];
                int y = condData.data[offset + 4 + 1];
                int width = condData.data[offset + 4 + 2];
                int height = condData.data[offset + 4 + 3];
                unit.getPosition(tmpPos, 3);
                if (tmpPos[0] >= x && tmpPos[1] >= y && tmpPos[0] < x + width && tmpPos[1] < y + height) {
                    return true;
                }
                return false;
            }
            case 4: {
                if (null == flagSet) {
                    return false;
                }
                // Kind 4 is true only when no listed id is left in flagSet; an empty list is
                // always true.
                int count = condData.data[offset + 4 + 0];
                for (int i = 0; i < count; i++) {
                    int id = condData.data[offset + 4 + 1 + i];
                    if (-1 != flagSet.indexOf(id)) {
                        return false;
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Performs one action: type 1 ends the wave (nonzero value for a win), 5 loads units from
     * level chunks, 6 destroys units by id, 11 sets a unit's animation, 19 queues a key prompt and
     * 23 ends the active prompt. Other types do nothing. An exception is printed and swallowed, so
     * runEvents still goes on to the next action.
     */
    public final void runAction(int offset) {
        try {
            switch (actionData.data[offset + 0]) {
                case 1:
                    tickWave(0 != actionData.data[offset + 1 + 0]);
                    break;
                case 5: {
                    int count = actionData.data[offset + 1 + 0];
                    for (int i = 0; i < count; i++) {
                        int id = actionData.data[offset + 1 + 1 + i];
                        // Id 0 is skipped. When loading gives no unit and removeValue reports the
                        // id was tracked, trigger 4 fires at once.
                        if (0 != id && null == loadUnit(id) && flagSet.removeValue(id)) {
                            runEvents((byte) 4);
                        }
                    }
                    break;
                }
                case 6: {
                    int count = actionData.data[offset + 1 + 0];
                    for (int i = 0; i < count; i++) {
                        removeUnitsById(actionData.data[offset + 1 + 1 + i]);
                    }
                    break;
                }
                case 11: {
                    Unit unit = findUnitById(actionData.data[offset + 1 + 0]);
                    if (null != unit) {
                        unit.setAnimation(actionData.data[offset + 1 + 1]);
                    }
                    break;
                }
                case 19:
                    addSpawn(actionData.data[offset + 1 + 0], actionData.data[offset + 1 + 1],
                            actionData.data[offset + 1 + 2], actionData.data[offset + 1 + 3],
                            actionData.data[offset + 1 + 4], actionData.data[offset + 1 + 5],
                            actionData.data[offset + 1 + 6]);
                    break;
                case 23:
                    updateLives();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void initMessages() {
        messageQueue = new Vector();
        wrapLines = null;
        messagePaused = false;
    }

    public final void disposeMessages() {
        messageQueue = null;
        wrapLines = null;
    }

    /**
     * Empties the queue and stops the countdown, also ending the paused state.
     */
    public final void resetCountdown() {
        if (messageQueue != null) {
            messageQueue.removeAllElements();
        }
        messageTimer = 0;
        wrapLines = null;
        messagePaused = false;
    }

    /**
     * Queues a message and sets the countdown to 3000 ms, which also restarts the time of the
     * message already showing. Ignored when no queue exists.
     */
    public final void showMessage(String text) {
        if (messageQueue != null) {
            messageQueue.addElement(text);
            messageTimer = 3000;
        }
    }

    /**
     * While paused the time still runs down but the head stays. When it reaches zero the head is
     * dropped and the next message, if any, gets 3000 ms. With two messages and 50 ms frames, the
     * second appears after 60 frames and leaves after 60 more.
     */
    public final void tickCountdown(int elapsed) {
        if (messageTimer > 0) {
            messageTimer -= elapsed;
            if (messagePaused) {
                return;
            }
            if (messageTimer <= 0) {
                wrapLines = null;
                if (!messageQueue.isEmpty()) {
                    messageQueue.removeElementAt(0);
                }
                if (!messageQueue.isEmpty()) {
                    messageTimer = 3000;
                }
            }
        }
    }

    /**
     * Shows only the head message, wrapped to the screen width once and cached in wrapLines until
     * the head changes; it is centred on the screen, or placed under the title on the main menu.
     */
    public final void drawMessages(Graphics g) {
        if (messageQueue != null && !messageQueue.isEmpty()) {
            int x = g.getClipX() + super.screenWidth / 2;
            String text = (String) messageQueue.elementAt(0);
            if (wrapLines == null) {
                wrapLines = wrapText(65536, text, super.screenWidth);
            }
            int lineHeight = fontHeight(65536);
            // With three lines, 3/2 is 1, so the block starts one line above the centre.
            int y = g.getClipY() + super.screenHeight / 2 - wrapLines.size() / 2 * lineHeight;
            if (17 == screenId) {
                y = Layout.titleY + wrapLines.size() / 2 * lineHeight;
            }
            int i = 0;
            while (i < wrapLines.size()) {
                drawText(g, 65536, (String) wrapLines.elementAt(i), x, y, 65, 16777215);
                i++;
                y += lineHeight;
            }
        }
    }

    public final void clearTracers() {
        tracers.removeAllElements();
    }

    /**
     * Creates a projectile at origin heading at angle with its kind's speed. The first move covers
     * 1000 * range / speed ms of flight in one hit-tested step; if that already ends it, the
     * tracer is never stored. Range 100 at speed 400 gives a 250 ms first step, leaving 750 ms of
     * life.
     */
    public final void spawnTracer(int kind, int[] origin, int angle, int ownerId, int range, int damage, int damageType,
            int force) {
        int[] tracer = new int[13];
        GameCanvas.copyVec(tracer, origin);
        int speed = Tower.projectiles[kind][0];
        GameCanvas.computeVelocity(angle, speed);
        tracer[3] = GameCanvas.velocityX;
        tracer[4] = GameCanvas.velocityY;
        tracer[7] = ownerId;
        tracer[8] = kind;
        tracer[9] = damage;
        tracer[10] = damageType;
        tracer[12] = force;
        if (!moveTracer(tracer, 1000 * range / speed)) {
            // The screen point after the first step becomes the fixed anchor drawTracer measures
            // the trail from.
            tracer[5] = screenXOf(tracer);
            tracer[6] = screenYOf(tracer);
            tracers.addElement(tracer);
        }
    }

    /**
     * A removed tracer's index is not advanced because the next tracer moves into it.
     */
    public final void updateTracers(int elapsed) {
        int i = 0;
        while (i < tracers.size()) {
            if (moveTracer((int[]) tracers.elementAt(i), elapsed)) {
                tracers.removeElementAt(i);
                continue;
            }
            i++;
        }
    }

    public final void drawTracers(Graphics g) {
        for (int i = 0; i < tracers.size(); i++) {
            drawTracer((int[]) tracers.elementAt(i), g);
        }
    }

    /**
     * Moves a tracer and returns true once its life is over. It travels at twice its velocity per
     * ms while its age grows by elapsed, and it lives 1000 ms: elapsed 50 with velocity 300 moves
     * it 30 and adds 50 ms. On wave 1 ownerless tracers pass 16 and owned ones 1 as excluded type
     * flags; other waves exclude none.
     */
    public final boolean moveTracer(int[] tracer, int elapsed) {
        int step = elapsed << 1;
        tmpPos[0] = tracer[0] + step * tracer[3] / 1000;
        tmpPos[1] = tracer[1] + step * tracer[4] / 1000;
        tmpPos[2] = tracer[2];
        boolean noOwner = 0 == tracer[7];
        Object hit = pickTarget(tracer, tmpPos, tmpVec, tracer[7], curWave == 1 ? noOwner ? 16 : 1 : 0);
        if (null != hit) {
            int spawnType = Tower.projectiles[tracer[8]][1];
            if (-1 != spawnType) {
                // Kind 5 attaches its spawn to the unit it hit; other kinds, and kind 5 on the
                // map, spawn at the hit point, and spawnWithPath does nothing if it is null.
                if (5 == tracer[8] && hit instanceof Unit) {
                    spawnLinked(spawnType, false, 0, (Unit) hit);
                } else {
                    spawnWithPath(spawnType, false, 0, tmpVec);
                }
            }
            // The knockback angle comes from the tracer's velocity, so the target is pushed along
            // the line of travel.
            if (hit instanceof Unit) {
                if (tracer[12] > 0) {
                    GameCanvas.computeAngle(tracer[3], tracer[4]);
                    ((Unit) hit).knockBack(GameCanvas.angle, tracer[12]);
                }
                ((Unit) hit).applyDamage(tracer[9], tracer[10]);
            }
            // Damage is zeroed after a hit, so later hits in the same flight pass 0 to
            // applyDamage; the tracer still moves to the new point.
            tracer[9] = 0;
        }
        GameCanvas.copyVec(tracer, tmpPos);
        tracer[11] += step >> 1;
        if (tracer[11] >= 1000) {
            return true;
        }
        return false;
    }

    /**
     * Draws the trail as a line from the current screen point back toward the anchor; when its
     * squared length passes 1000, each component is rescaled through GameCanvas.interpolate
     * against that squared length.
     */
    public final void drawTracer(int[] tracer, Graphics g) {
        tmpVec[0] = screenXOf(tracer);
        tmpVec[1] = screenYOf(tracer);
        tmpPos[0] = tmpVec[0] - tracer[5];
        tmpPos[1] = tmpVec[1] - tracer[6];
        int lengthSquared;
        if ((lengthSquared = tmpPos[0] * tmpPos[0] + tmpPos[1] * tmpPos[1]) > 1000) {
            tmpPos[0] = GameCanvas.interpolate(0, tmpPos[0], 0, lengthSquared, 1000);
            tmpPos[1] = GameCanvas.interpolate(0, tmpPos[1], 0, lengthSquared, 1000);
        }
        g.setColor(16763747);
        g.drawLine(tmpVec[0] - tmpPos[0], tmpVec[1] - tmpPos[1], tmpVec[0], tmpVec[1]);
    }

    /**
     * Adds a wave's score, penalties and bonus to the run totals and stores all four values, rank
     * included, as that wave's record, then saves. The run totals are created on first use with
     * the current difficulty at index 3.
     */
    public final void recordWaveStats(int[] stats) {
        if (null == runStats) {
            runStats = new int[4];
            runStats[3] = currentDifficulty();
        }
        for (int i = 0; i < 3; i++) {
            runStats[i] += stats[i];
            waveStats[curWave][i] = stats[i];
        }
        waveStats[curWave][3] = stats[3];
        writeSettings();
    }

    /**
     * Merges the entry into the best-first table and returns its row; rows scoring the same or
     * more stay above it and at most ten rows are kept. Scores [900, 500] and an entry of 700 give
     * [900, 700, 500] and row 1. When ten rows all score at least as much, the entry is not kept
     * and 0 is returned. entry[3] becomes the rank of the average score per wave.
     */
    public final int insertScore(String name, int[] entry) {
        int position = 0;
        int[][] newScores = new int[Math.min(10, scores.length + 1)][4];
        String[] newNames = new String[newScores.length];
        entry[3] = rankOf(entry[0] / waves.length);
        int source = 0;
        for (int i = 0; i < newScores.length; i++) {
            // source < i means the entry has been placed already, so the remaining rows are copied
            // after it.
            if (source < scores.length && (scores[source][0] >= entry[0] || source < i)) {
                newScores[i] = scores[source];
                newNames[i] = scoreNames[source];
                source++;
            } else {
                newScores[i] = entry;
                newNames[i] = name;
                position = i;
            }
        }
        scores = newScores;
        scoreNames = newNames;
        return position;
    }

    /**
     * A replay uses the difficulty picked for it, not the saved one.
     */
    public final byte currentDifficulty() {
        if (forcedWave != -1) {
            return forcedIdx;
        }
        return difficulty;
    }

    /**
     * Multiplies value by factor through GameCanvas.toFixed, fixedMul and fromFixed; the rate
     * tables hold one factor per difficulty.
     */
    public final int scaleCost(int value, int factor) {
        return GameCanvas.fromFixed(GameCanvas.fixedMul(GameCanvas.toFixed(value), factor));
    }

    public final int playerRate(int value) {
        return scaleCost(value, rateA[currentDifficulty()]);
    }

    public final int bossRate(int value) {
        return scaleCost(value, rateB[currentDifficulty()]);
    }

    public final int unitRate(int value) {
        return scaleCost(value, rateC[currentDifficulty()]);
    }

    public final void countPenalty(Unit unit) {
        if (null != unit && (unit.type.flags & 0x400) != 0) {
            penalties++;
        }
    }

    /**
     * Two thresholds per difficulty d: rank 2 at or above thresholds[2d + 1], rank 1 at or above
     * thresholds[2d], else 0. Difficulty 1 uses entries 2 and 3.
     */
    public final int rankOf(int value) {
        if (value >= thresholds[currentDifficulty() * 2 + 1]) {
            return 2;
        }
        if (value >= thresholds[currentDifficulty() * 2 + 0]) {
            return 1;
        }
        return 0;
    }

    /**
     * Starts progress over; waveStats and the saved scores are not touched.
     */
    public final void resetScore() {
        waveIndex = 0;
        curWave = 0;
        runStats = null;
        waveReached = 0;
        forcedWave = -1;
    }

    /**
     * After a replayed wave the game goes back to the wave list instead of advancing.
     */
    public final void nextWave() {
        if (-1 != forcedWave) {
            setScreenArgs(26, null);
            return;
        }
        waveIndex++;
        goToWave();
    }

    /**
     * Requests the screen for curWave with the rest of its row as arguments. Past the last wave it
     * goes to name entry with title 55 and screen 25 to follow. In demo mode every wave after the
     * first is replaced by the demo page.
     */
    public final void goToWave() {
        curWave = waveIndex;
        if (-1 != forcedWave) {
            curWave = forcedWave;
        }
        if (curWave >= waves.length) {
            setScreenArgs(24, new int[]{55, 25});
            return;
        }
        int[] wave = waves[curWave];
        int nextScreen = wave[0];
        // A new args array on each call makes applyPendingScreen re-enter even when the wave
        // screen is showing, which is how a retry restarts the wave.
        int[] args = new int[wave.length - 1];
        System.arraycopy(wave, 1, args, 0, args.length);
        if (demo && curWave >= 1) {
            setScreenArgs(23, demoIds);
            return;
        }
        setScreenArgs(nextScreen, args);
    }

    /**
     * Opens the main menu, or with arguments that list instead under title 35; the wave list
     * passes the difficulty list this way for a replay. Without arguments a pending replay is
     * cancelled.
     */
    public final void openMainMenu() {
        System.gc();
        flags |= 0x100;
        bgColor = 0;
        setMenuFlags(3, null);
        if (screenArgs != null) {
            pushMenu(screenArgs);
            setMenuTitle(35);
        } else {
            pushMenu(mainMenuIds);
            setMenuTitle(-1);
        }
        showMenuText(0, 13);
        menuState = 2;
        if (screenArgs == null) {
            forcedWave = -1;
        }
    }

    /**
     * Undoes openMainMenu's menu level, flags and softkeys.
     */
    public final void closeMenu() {
        popMenu();
        clearMenuFlags();
        popSoftkeys();
    }

    public final void drawMenuBg(Graphics g) {
        drawSprite(g, 8, 3, 0, 0, (short) 0);
    }

    public final void drawMenuTitle(Graphics g) {
        int y = Layout.titleY;
        drawText(g, 4, menuTitle, Layout.marginX, y, 36, 16777215);
        if (null != modalTitle && 0 != modalTitle.length()) {
            // An extra line is left when a page heading is set.
            y += fontHeight(4);
        }
        y += 3;
        g.setColor(14234153);
        g.setStrokeStyle(1);
        g.drawLine(Layout.marginX, y, super.screenWidth - Layout.marginX, y);
        g.setStrokeStyle(0);
    }

    /**
     * Bit 1 draws the split box using sprite set 7, loaded here; bit 2 draws the background sprite
     * and bit 8 the title with its rule line.
     */
    public final void setMenuFlags(int newFlags, String title) {
        menuFlags = newFlags;
        this.menuTitle = title;
        if ((menuFlags & 1) != 0) {
            loadSpriteSet(7);
        }
    }

    /**
     * Clears and sets the same flags and title again, so sprite set 7 is unloaded and loaded anew.
     */
    public final void refreshMenuItem() {
        int savedFlags = menuFlags;
        String savedTitle = this.menuTitle;
        clearMenuFlags();
        setMenuFlags(savedFlags, savedTitle);
    }

    public final void clearMenuFlags() {
        menuFlags = 0;
        menuTitle = null;
        super.menuOffset = 0;
        unloadSpriteSet(7);
        System.gc();
    }

    public final void drawMenuOverlay(Graphics g) {
        if ((menuFlags & 2) != 0) {
            drawMenuBg(g);
        }
        if ((menuFlags & 8) != 0) {
            drawMenuTitle(g);
        }
    }

    /**
     * In box mode the left half is cleared and the right half filled as two stacked rectangles, in
     * a dimmer colour when a title shows or the screen is not the main menu, with sprite set 7 at
     * the centre; otherwise the whole clip is filled with colour 0.
     */
    public final void drawMenuBox(Graphics g) {
        if ((menuFlags & 1) != 0) {
            boolean dimmed = hasTitle || screenId != 17;
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setColor(0);
            g.fillRect(g.getClipX(), g.getClipY(), clipWidth / 2, clipHeight);
            g.setColor(dimmed ? 8487297 : 16777215);
            g.fillRect(clipWidth / 2 - 6 - 3, g.getClipY(), clipWidth / 2 + 6 + 3, clipHeight / 2);
            g.fillRect(clipWidth / 2 - 6 - 2, g.getClipY() + clipHeight / 2, clipWidth / 2 + 6 + 2,
                    clipHeight / 2);
            drawSprite(g, 7, dimmed ? 2 : 0, super.screenWidth / 2 - 6,
                    super.screenHeight / 2, (short) 0);
        } else {
            g.setColor(0);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
        drawMenuOverlay(g);
    }

    /**
     * Draws up to five rows of the top menu level, right-aligned and anchored to the bottom,
     * raised by a softkey row and, outside pause, by Layout.menuBottomPad. Arrows appear when rows
     * are hidden above or below.
     */
    public final void drawMenuList(Graphics g) {
        int[] items = (int[]) viewStack.peek();
        int visible = Math.min(5, items.length);
        int lineHeight = fontHeight(0);
        int listHeight = visible * lineHeight;
        int top = super.screenHeight - listHeight;
        if (super.rightLabel != null || pauseOpen) {
            top -= fontHeight(0) + 2;
        }
        if (!pauseOpen) {
            top -= Layout.menuBottomPad;
        }
        // Keeps the selected row inside the five-row window: with 8 items, menuSel 6 and menuTop
        // 0, menuTop becomes min(6, max(0, 2)) = 2, showing rows 2 to 6.
        menuTop = Math.min(menuSel, Math.max(menuTop, menuSel - visible + 1));
        g.translate(0, top - menuTop * lineHeight);
        int last = menuTop + Math.min(visible, items.length - menuTop) - 1;
        for (int i = menuTop; i <= last; i++) {
            String label = getText(items[i]);
            int rowY = i * lineHeight;
            int centerY = rowY + lineHeight / 2;
            int width = stringWidth(0, label);
            if (i == menuSel) {
                drawSprite(g, 8, 0,
                        super.screenWidth - width - Layout.cursorGap - Layout.menuRightMargin, centerY, (short) 0);
            }
            int textX = super.screenWidth - Layout.menuRightMargin + 1;
            int textY = rowY + 3;
            int color = i == menuSel ? 14234153 : (menuFlags & 1) != 0 ? 0 : 16777215;
            // In box mode with item 22 in the list, labels longer than eight characters get four
            // offset copies behind them as an outline.
            if ((menuFlags & 1) != 0 && hasMenuItem(22) && label.length() > 8) {
                drawText(g, 0, label, textX + 1, textY + 1, 24, 16777215);
                drawText(g, 0, label, textX + 1, textY - 1, 24, 16777215);
                drawText(g, 0, label, textX - 1, textY + 1, 24, 16777215);
                drawText(g, 0, label, textX - 1, textY - 1, 24, 16777215);
            }
            drawText(g, 0, label, textX, textY, 24, color);
        }
        g.translate(0, -top + menuTop * lineHeight);
        if (menuTop > 0) {
            drawSprite(g, 8, 1, super.screenWidth - Layout.menuRightMargin - 3, top - 4,
                    (short) 0);
        }
        if (last < items.length - 1) {
            drawSprite(g, 8, 2, super.screenWidth - Layout.menuRightMargin - 3,
                    top + listHeight + 1, (short) 0);
        }
    }

    public final void drawMenu(Graphics g) {
        if (menuState == 2) {
            menuState = 1;
        }
        drawMenuBox(g);
        drawMenuList(g);
    }

    /**
     * Reads one frame of menu keys. Up and down move the selection; fire or key -6 stores the
     * row's item in pendingKey for applyPendingScreen. Key -7 counts as back only when its command
     * is 9 or 13: outside pause, with no item 36 shown, it selects 14, else 13, else 17; in pause
     * or on the confirm list it selects 36.
     */
    public final void handleMenuKeys() {
        boolean back = false;
        if (isKeyPressed(-7) && (super.rightCommand == 9 || super.rightCommand == 13)) {
            back = true;
        }
        // Menu music starts on the first handled frame after drawing, unless the language picker's
        // softkey (-2000) is showing.
        if (menuState == 1 && super.leftCommand != -2000) {
            menuState = 0;
            if (!Storage.isTrackPlaying(13)) {
                Storage.stopMusic(true);
                Storage.playMusic(13);
            }
        }
        int[] items = (int[]) viewStack.peek();
        if (isActionPressed(UP)) {
            menuSel--;
        } else if (isActionPressed(DOWN)) {
            menuSel++;
        } else if (!isActionPressed(FIRE) && !isKeyPressed(-6)) {
            if (back) {
                if (!pauseOpen && !hasMenuItem(36)) {
                    if (hasMenuItem(14)) {
                        selectMenuItem(14);
                    } else if (hasMenuItem(13)) {
                        selectMenuItem(13);
                    } else if (hasMenuItem(17) || back) {
                        selectMenuItem(17);
                    }
                } else {
                    selectMenuItem(36);
                }
            }
        } else {
            pendingKey = items[menuSel];
        }
        // The top level is read again because a back action may have pushed or popped a level.
        int[] current = (int[]) viewStack.peek();
        if (menuSel < 0) {
            menuSel = 0;
            return;
        }
        if (menuSel > current.length - 1) {
            menuSel = current.length - 1;
        }
    }

    /**
     * Item 24 needs a passed wave and item 32 a scored first wave; any other item is always shown.
     */
    public final boolean isUnlocked(int item) {
        if (24 == item) {
            if (waveReached > 0) {
                return true;
            }
            return false;
        }
        if (32 == item) {
            if (waveStats[0][0] > 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    public final boolean hasMenuItem(int item) {
        int[] items = (int[]) viewStack.peek();
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts on a chosen menu item; more than one branch can run for one call, since the language
     * and back handling follow the first chain.
     */
    public final void selectMenuItem(int item) {
        if (24 == item) {
            waveIndex = waveReached;
            goToWave();
        } else if (25 == item) {
            popSoftkeys();
            showMenuText(0, 9);
            pushMenuItems(difficultyMenuIds);
            setMenuTitle(35);
        } else if (27 != item && 28 != item && 29 != item) {
            if (13 == item) {
                // The exit page's command 13 ends the application through handleCommand.
                setScreenArgs(23, new int[]{45, 46, item});
            } else if (16 == item) {
                pushMenuItems(quitMenuIds);
            } else if (34 == item) {
                togglePause();
                setScreenArgs(17, null);
            } else if (14 == item) {
                // Keys are reset before resuming so the press does not carry into play.
                resetKeys();
                togglePause();
            } else if (15 == item) {
                if (!pauseOpen) {
                    popSoftkeys();
                } else {
                    menuSel = 0;
                }
                showMenuText(12, 9);
                pushMenuItems(pauseOpen ? pauseOptionsIds : optionsMenuIds);
                setMenuTitle(pauseOpen ? -1 : 15);
                Storage.stopMusic(false);
            } else if (18 == item) {
                // Flips Storage's status and restarts music, playing track 11 when the status is
                // not 0.
                Storage.toggleStatus();
                Storage.stopMusic(true);
                if (Storage.getStatus() != 0) {
                    Storage.playMusic(11);
                }
            }
        } else if (forcedWave != -1) {
            // Items 27 to 29 are difficulties 0 to 2: a replay starts at once; with no progress
            // and no scored wave a new game starts at once; otherwise a confirmation page runs the
            // item as its command, which starts the new game.
            forcedIdx = (byte) (item - 27);
            goToWave();
        } else if (waveIndex <= 0 && !isUnlocked(32)) {
            startNewGame((byte) (item - 27));
        } else {
            setScreenArgs(23, new int[]{45, 47, item});
        }
        // Language items. On first run the chosen language is set, saved and the main menu
        // rebuilt. Later only one language item is shown; choosing it steps to the next language,
        // wrapping to 0, replaces the item with the new id, and rebuilds the main and options
        // levels keeping the selection.
        if (item >= -1000 && item < -1000 + langCount) {
            if (firstRun) {
                langIndex = item + 1000;
                setLanguage(langIndex);
                Storage.setLanguage((byte) langIndex);
                popSoftkeys();
                showMenuText(-1, -1);
                optionsMenuIds = insertId(-1000 + langIndex, optionsMenuIds.length, optionsMenuIds);
                initScreen(17);
                firstRun = false;
            } else {
                langIndex++;
                if (langIndex >= langCount) {
                    langIndex = 0;
                }
                setLanguage(langIndex);
                Storage.setLanguage((byte) langIndex);
                replaceValue(optionsMenuIds[optionsMenuIds.length - 1], -1000 + langIndex, optionsMenuIds);
                int selection = menuSel;
                pushMenu(mainMenuIds);
                pushMenuItems(optionsMenuIds);
                menuSel = selection;
                popSoftkeys();
                showMenuText(12, 9);
                setMenuTitle(15);
            }
        }
        if (36 == item) {
            if (!hasMenuItem(14) && !hasMenuItem(36)) {
                popSoftkeys();
            }
            // Closes the top level; its softkeys are popped only when that level has neither item
            // 14 nor 36.
            popMenu();
            return;
        }
        if (17 == item) {
            // On a replay, back from the difficulty list returns to the wave list.
            if (forcedWave != -1 && !pauseOpen) {
                setScreenArgs(26, null);
                return;
            }
            popMenu();
            popSoftkeys();
            showMenuText(0, 13);
            Storage.playMusic(13);
            if (messagePaused) {
                resetCountdown();
            }
        } else if (22 == item) {
            popSoftkeys();
            showMenuText(0, 9);
            setScreenArgs(23, new int[]{22, 43});
        } else if (23 == item) {
            popSoftkeys();
            showMenuText(0, 9);
            setScreenArgs(23, new int[]{23, 44});
        } else if (30 == item) {
            // Closes the pause menu and reloads the current wave.
            togglePause();
            goToWave();
        } else if (31 == item) {
            popSoftkeys();
            showMenuText(0, 9);
            nameText = null;
            setScreenArgs(25, null);
        } else if (32 == item) {
            popSoftkeys();
            showMenuText(0, 9);
            setScreenArgs(26, null);
        }
    }

    /**
     * Runs a text page's command: 52 records the result and advances, 13 exits, 3 reloads the
     * wave, -4000 goes to the main menu on key -6, 49 erases the score table, and 27 to 29 start a
     * new game at that difficulty.
     */
    public final void handleCommand(int command) {
        if (52 == command) {
            commitScore();
            nextWave();
            return;
        }
        if (27 != command && 28 != command && 29 != command) {
            if (13 == command) {
                Storage.exitGame();
                return;
            }
            if (3 == command) {
                goToWave();
                return;
            }
            if (-4000 == command) {
                if (isKeyPressed(-6)) {
                    setScreenArgs(17, null);
                }
            } else if (49 == command) {
                scores = new int[0][4];
                scoreNames = new String[0];
                menuSel = -1;
                setScreenArgs(17, null);
            }
            return;
        }
        startNewGame((byte) (command - 27));
    }

    /**
     * Also clears every wave's stored result, which hides the wave list until a wave is scored
     * again.
     */
    public final void startNewGame(byte level) {
        resetScore();
        this.difficulty = level;
        waveStats = new int[waves.length][4];
        goToWave();
    }

    /**
     * Replaces every occurrence, in place.
     */
    public final void replaceValue(int oldValue, int newValue, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == oldValue) {
                values[i] = newValue;
            }
        }
    }

    /**
     * Returns a new array with value at position; a position past the end returns values
     * unchanged. insertId(-999, 1, {18}) gives {18, -999}.
     */
    public final int[] insertId(int value, int position, int[] values) {
        if (position > values.length) {
            return values;
        }
        int[] result = new int[values.length + 1];
        for (int i = 0; i < position; i++) {
            result[i] = values[i];
        }
        result[position] = value;
        for (int i = position + 1; i < result.length; i++) {
            result[i] = values[i - 1];
        }
        return result;
    }

    /**
     * With out null it only counts; pushMenuItems calls it twice, first to size the array, then to
     * fill it.
     */
    public final int countVisible(int[] items, int[] out) {
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            if (isUnlocked(items[i])) {
                if (out != null) {
                    out[count] = items[i];
                }
                count++;
            }
        }
        return count;
    }

    /**
     * Replaces all levels with one. savedSel has three slots for depths 0 to 2, so the stack may
     * hold at most two levels; unset slots start at 0.
     */
    public final void pushMenu(int[] items) {
        viewStack.removeAllElements();
        menuTop = 0;
        savedSel.setSize(3);
        for (int i = 0; i < savedSel.size(); i++) {
            if (null == savedSel.elementAt(i)) {
                savedSel.setElementAt(new Integer(0), i);
            }
        }
        pushMenuItems(items);
        menuLines = null;
    }

    /**
     * Saves the selection for the current depth, pushes the unlocked items and restores the
     * selection last used at the new depth, clamped to the last row. The quit list, recognised by
     * identity, also sets its prompt text.
     */
    public final void pushMenuItems(int[] items) {
        savedSel.setElementAt(new Integer(menuSel), viewStack.size());
        int[] visible = new int[countVisible(items, null)];
        countVisible(items, visible);
        viewStack.push(visible);
        menuTop = 0;
        menuSel = (Integer) savedSel.elementAt(viewStack.size());
        int[] current = (int[]) viewStack.peek();
        menuSel = Math.min(menuSel, current.length - 1);
        if (quitMenuIds == items) {
            setMenuLines(getText(48));
        }
    }

    /**
     * Restores the selection remembered for the level below and drops the page text and title.
     */
    public final void popMenu() {
        setMenuTitle(-1);
        savedSel.setElementAt(new Integer(menuSel), viewStack.size());
        viewStack.pop();
        menuTop = 0;
        menuSel = (Integer) savedSel.elementAt(viewStack.size());
        menuLines = null;
    }

    public final void setMenuTitle(int textId) {
        if (textId != -1) {
            hasTitle = true;
            menuTitle = getText(textId);
            menuFlags |= 8;
            return;
        }
        hasTitle = false;
        menuFlags &= ~8;
    }

    /**
     * Fills filled pixels in the colour passed as playerRate and the rest in emptyColor; a width
     * of zero or less draws nothing.
     */
    public final void fillBar(Graphics g, int x, int y, int width, int height, int filled, int playerRate,
            int emptyColor) {
        g.setColor(playerRate);
        g.fillRect(x, y, filled, height);
        g.setColor(emptyColor);
        g.fillRect(x + filled, y, width - filled, height);
    }

    public final void drawBottomBar(Graphics g, int height, int color, int lineColor) {
        g.setColor(color);
        g.fillRect(0, super.screenHeight - height, super.screenWidth, height);
        g.setColor(lineColor);
        g.drawLine(0, super.screenHeight - height, super.screenWidth - 1, super.screenHeight - height);
    }

    /**
     * Scales the displayed health against full health at this difficulty: width 40 and health 50
     * of 100 fill 20 px.
     */
    public final void drawHealthBar(Graphics g, int x, int bottomOffset, int width, int height) {
        if (player != null && healthBar != -1) {
            int y = super.screenHeight - bottomOffset;
            fillBar(g, x, y, width, height, width * healthBar / playerRate(player.type.baseHealth), 320782,
                    166921);
            g.setColor(0);
            g.drawRect(x - 1, y - 1, width + 1, height + 1);
            drawSprite(g, 6, 1, x - 8, y + height / 2, (short) 0);
        }
    }

    /**
     * The boss bar is scaled by bossRate and labelled with text 93; other units use unitRate.
     */
    public final void drawUnitBar(Graphics g, Unit unit, int x, int bottomOffset, int width, int height) {
        if (unit != null) {
            int y = super.screenHeight - bottomOffset;
            if (unit.type.isBoss()) {
                fillBar(g, x, y, width, height, width * unit.health / bossRate(unit.type.baseHealth), 320782, 166921);
            } else {
                fillBar(g, x, y, width, height, width * unit.health / unitRate(unit.type.baseHealth), 16711680,
                        166921);
            }
            g.setColor(0);
            g.drawRect(x - 1, y - 1, width + 1, height + 1);
            if (unit.type.isBoss()) {
                drawText(g, 0, getText(93), x - 4, y + height / 2, 10, 16777215);
            }
        }
    }

    /**
     * While a change floats, the score shows only on even frames. The change rises over
     * Layout.deltaRiseY from Layout.deltaStartY during its 1000 ms, prefixed with text 91 when
     * positive.
     */
    public final void drawScoreDelta(Graphics g, int x, int bottomOffset, int width, int height) {
        int y = super.areaBottom - bottomOffset;
        drawSprite(g, 6, 0, x - 8, y + height / 2, (short) 0);
        if (scoreDelta == 0 || (super.frameCount & 1) == 0) {
            textBuffer.setLength(0);
            GameCanvas.appendNumber(textBuffer, hudScore);
            drawText(g, 0, textBuffer, super.screenWidth - 2, y + height / 2, 10, 16246691);
        }
        if (scoreDelta != 0) {
            textBuffer.setLength(0);
            if (scoreDelta > 0) {
                textBuffer.append(getText(91));
            }
            GameCanvas.appendNumber(textBuffer, scoreDelta);
            drawText(g, 0, textBuffer, super.screenWidth - 4,
                    GameCanvas.interpolate(super.areaBottom - Layout.deltaStartY,
                            super.areaBottom - Layout.deltaStartY - Layout.deltaRiseY, 0, 1000, scoreDeltaTime),
                    24, 16246691);
        }
    }

    /**
     * Eases the displayed health toward the real value at 50 per second: a 40 ms frame gives a
     * step of 2. It snaps instead when the bar was hidden or the step exceeds the player's health.
     * A score change restarts the floating delta with the difference from the last shown score,
     * replacing any delta in progress.
     */
    public final void updateScoreDelta(int elapsed) {
        if (player != null) {
            short step = (short) (50 * elapsed / 1000);
            if (healthBar != -1 && step >= 0 && step <= player.health) {
                if (healthBar < player.health) {
                    healthBar += step;
                    if (healthBar > player.health) {
                        healthBar = player.health;
                    }
                }
                if (healthBar > player.health) {
                    healthBar -= step;
                    if (healthBar < player.health) {
                        healthBar = player.health;
                    }
                }
            } else {
                healthBar = player.health;
            }
        } else {
            healthBar = -1;
        }
        if (scoreDelta != 0) {
            scoreDeltaTime += elapsed;
            if (scoreDeltaTime >= 1000) {
                scoreDelta = 0;
                scoreDeltaTime = 0;
            }
        }
        if (hudScore != score) {
            scoreDelta = score - hudScore;
            scoreDeltaTime = 0;
            hudScore = score;
        }
    }

    /**
     * Shows a time in ms as mm:ss, rounding up to whole seconds: 61500 ms gives 62 s, drawn as
     * "01:02". Minutes wrap after 59.
     */
    public final void drawTimer(Graphics g, int millis, int x, int y) {
        int seconds = (millis + 999) / 1000;
        timeChars[4] = (char) (seconds % 10 + 48);
        int secondTens = seconds / 10;
        timeChars[3] = (char) (secondTens % 6 + 48);
        int minutes = secondTens / 6;
        timeChars[2] = ':';
        timeChars[1] = (char) (minutes % 10 + 48);
        int minuteTens = minutes / 10;
        timeChars[0] = (char) (minuteTens % 6 + 48);
        textBuffer.setLength(0);
        textBuffer.append(timeChars[0]).append(timeChars[1]).append(timeChars[2]).append(timeChars[3])
                .append(timeChars[4]);
        int width = textWidth(charsWidth(0, timeChars));
        int height = textHeight(fontHeight(0));
        drawPanel(g, x - width, y, width, height);
        drawText(g, 0, textBuffer, x - width / 2, y + height / 2, 3, 16777215);
    }

    /**
     * Builds the wave screen: flags 0x1 and 0x1000 turn on the back buffer and grid offsets, and
     * setModalPos steps show loading progress. Script tables exist before units load so flagUnit
     * can track them, and chunks then scripts are read from the same level resource. Unit 0 is
     * loaded as the weight-2 camera anchor; routeLength reads player.path, so that load must have
     * produced a player with a path.
     */
    public final void openWave() {
        System.gc();
        viewportX = 0;
        viewportY = 0;
        viewportW = super.screenWidth;
        mapWidth = viewportW;
        mapHeight = viewportH;
        flags |= 0x1001;
        flags |= 0x100;
        bgColor = 6390323;
        setModalPos(100);
        createTables();
        ensureMap();
        map.setup(screenArgs[1]);
        setModalPos(300);
        setModalPos(400);
        loadSpriteSet(5);
        setModalPos(500);
        loadSpriteSet(6);
        loadSpriteSet(2);
        setModalPos(600);
        loadSpriteSet(3);
        loadSpriteSet(1);
        setModalPos(700);
        beginWave();
        Storage.openResource(screenArgs[2]);
        loadChunks();
        readScripts();
        Storage.clearReadBuffer();
        setModalPos(800);
        findTowerType(0).loadGraphics(12);
        findTowerType(4).loadGraphics(13);
        findTowerType(5).loadGraphics(13);
        loadUnit(0).cameraWeight = 2;
        routeLength = player.measurePath(player.path.length);
        setModalPos(900);
        healthBar = -1;
    }

    /**
     * The map is set to null so the next wave's ensureMap builds a new one.
     */
    public final void closeWave() {
        resetTowers();
        unloadChunks();
        clearTables();
        map.unload();
        map = null;
        endWave();
        unloadSpriteSet(2);
        unloadSpriteSet(3);
        unloadSpriteSet(1);
        unloadSpriteSet(6);
        unloadSpriteSet(5);
    }

    public final void updateWave(int elapsed) {
        updateScoreDelta(elapsed);
        runEvents((byte) 3);
    }

    /**
     * Draws the wave HUD: route progress, health, boss bar, score and, when there is a timed
     * target, its remaining time.
     */
    public final void drawWaveHud(Graphics g) {
        if (null == player) {
            return;
        }
        drawBottomBar(g, Layout.hudBarHeight, 3618615, 6118749);
        int barWidth = super.screenWidth - 2 * Layout.progressInset;
        // Progress is the player's path progress over routeLength in fixed point, times the bar
        // width; half the route fills half the bar.
        int progress = GameCanvas.fromFixed(barWidth * GameCanvas.fixedDiv(player.pathProgress(), routeLength));
        g.setColor(0);
        g.fillRect(0, 0, super.screenWidth, Layout.topBarHeight);
        if (progress > 0) {
            fillBar(g, Layout.progressInset, Layout.progressInset, barWidth, Layout.progressHeight, progress, 65280,
                    16711680);
        }
        drawHealthBar(g, Layout.healthBarX, Layout.healthBarY, Layout.healthBarWidth, Layout.healthBarHeight);
        drawUnitBar(g, boss, Layout.bossBarX, Layout.bossBarY, Layout.bossBarWidth, Layout.bossBarHeight);
        drawScoreDelta(g, Layout.scoreX, Layout.scoreY, Layout.scoreWidth, Layout.scoreHeight);
        if (targetUnit != null) {
            drawTimer(g, targetUnit.timeLeft, super.areaRight, Layout.timerY);
        }
    }

    public final void beginWave() {
        spawnQueue = new Vector();
        loadSpriteSet(4);
        livesLeft = 5;
    }

    public final void endWave() {
        unloadSpriteSet(4);
        spawnQueue = null;
    }

    /**
     * Queues a key prompt for a unit that exists, with a random sequence from the key set; it
     * starts in state 0 until updateSpawns activates it.
     */
    public final void addSpawn(int unitId, int spawnFlags, int stepTime, int pathSet, int stepAnim, int successAnim,
            int failAnim) {
        if (null == findUnitById(unitId)) {
            return;
        }
        int[] spawn = new int[12];
        spawn[0] = unitId;
        spawn[1] = spawnFlags;
        spawn[2] = stepTime;
        spawn[3] = pathSet;
        spawn[4] = GameCanvas.randomInt(keySequences[pathSet].length);
        spawn[5] = stepAnim;
        spawn[6] = successAnim;
        spawn[7] = failAnim;
        spawnQueue.addElement(spawn);
    }

    /**
     * Ends the active prompt as done, without its success or failure animation.
     */
    public final void updateLives() {
        int ready = findReadySpawn();
        if (-1 == ready) {
            return;
        }
        int[] spawn = (int[]) spawnQueue.elementAt(ready);
        spawnQueue.removeElementAt(ready);
        onSpawnDone(spawn);
    }

    /**
     * Index of the first prompt with a nonzero state, or -1.
     */
    public final int findReadySpawn() {
        int found = -1;
        for (int i = 0; i < spawnQueue.size(); i++) {
            if (0 != ((int[]) spawnQueue.elementAt(i))[8]) {
                found = i;
                break;
            }
        }
        return found;
    }

    /**
     * Keeps one prompt active at a time: when none is, the one activated fewest times (earliest on
     * ties) is activated. Every queued prompt then advances, and finished ones are removed and
     * passed to onSpawnDone.
     */
    public final void updateSpawns(int elapsed) {
        if (null == spawnQueue) {
            return;
        }
        int ready = findReadySpawn();
        if (-1 == ready) {
            // activate the least used entry
            int fewest = Integer.MAX_VALUE;
            for (int i = 0; i < spawnQueue.size(); i++) {
                int uses;
                if ((uses = ((int[]) spawnQueue.elementAt(i))[11]) < fewest) {
                    fewest = uses;
                    ready = i;
                }
            }
            if (-1 != ready) {
                onSpawnReady((int[]) spawnQueue.elementAt(ready));
            }
        }
        int i = 0;
        while (i < spawnQueue.size()) {
            int[] spawn = (int[]) spawnQueue.elementAt(i);
            if (advanceSpawn(elapsed, spawn)) {
                spawnQueue.removeElementAt(i);
                onSpawnDone(spawn);
                continue;
            }
            i++;
        }
    }

    public final void drawSpawnQueue(Graphics g) {
        if (null == spawnQueue) {
            return;
        }
        // While the start delay runs, text 75 blinks every 200 ms in place of the prompts.
        if (spawnDelay > 0) {
            if (0L == super.frameTime / 200L % 2L) {
                drawText(g, 65536, getText(75), g.getClipX() + super.screenWidth / 2,
                        g.getClipY() + super.screenHeight / 2, 3, 16777215);
            }
            return;
        }
        for (int i = 0; i < spawnQueue.size(); i++) {
            drawSpawn(g, (int[]) spawnQueue.elementAt(i));
        }
    }

    /**
     * Activates a prompt. Flag 0x100000 delays the first key by 2000 ms. A boosted prompt (flag
     * 0x1000000) sets player flag 0x100 and starts the gauge at half the player's maximum energy.
     */
    public final void onSpawnReady(int[] spawn) {
        if (0 != (spawn[1] & 0x100000)) {
            spawnDelay = 2000;
        }
        spawn[11]++;
        spawn[8] = 1;
        if (null == findUnitById(spawn[0])) {
            return;
        }
        boostTimer = 0;
        if (0 != (spawn[1] & 0x1000000)) {
            player.flags |= 0x100;
            boostTimer = player.maxEnergy() / 2;
        }
    }

    /**
     * Drops the unit's camera weight; for boosted or player-following prompts it clears player
     * flag 0x100 and refills the player's energy, so player must be set for those.
     */
    public final void onSpawnDone(int[] spawn) {
        Unit unit = findUnitById(spawn[0]);
        if (null != unit) {
            unit.cameraWeight = 0;
        }
        if (0 != (spawn[1] & 0x1000000) || 0 != (spawn[1] & 0x10000)) {
            player.flags &= ~0x100;
            player.energy = player.maxEnergy();
        }
    }

    /**
     * Steps a prompt through its states and returns true when it should be removed, which includes
     * its unit being gone. 1 waits out spawnDelay, 2 arms the step timer, 3 waits for keys, 5
     * plays the success animation and ends, 6 plays the failure animation, takes lives, and ends
     * or, with flag 0x10000000, returns to 0 for a later activation.
     */
    public final boolean advanceSpawn(int elapsed, int[] spawn) {
        Unit unit = findUnitById(spawn[0]);
        if (null == unit) {
            return true;
        }
        spawn[9] = Math.max(spawn[9] - elapsed, 0);
        int spawnFlags = spawn[1];
        int state = spawn[8];
        boolean boosted = 0 != (spawnFlags & 0x1000000);
        boolean followsPlayer = 0 != (spawnFlags & 0x10000);
        if (boosted) {
            // The gauge drains by 65536 per second while a boosted prompt runs.
            boostTimer = Math.max(0, boostTimer - 65536 * elapsed / 1000);
            player.energy = unit.energy;
        }
        switch (state) {
            case 1:
                if (spawnDelay > 0) {
                    spawnDelay -= elapsed;
                    break;
                }
                spawn[8]++;
                spawn[10] = 0;
                if (boosted) {
                    unit.energy = unit.maxEnergy();
                }
                break;
            case 2:
                spawn[8]++;
                spawn[9] = spawn[2];
                break;
            case 3: {
                // Only plain prompts time out: when the step timer reaches 0 without the key, the
                // prompt fails.
                if (!followsPlayer && !boosted && 0 == spawn[9]) {
                    spawn[8] = 6;
                    spawn[9] = spawn[2];
                    break;
                }
                byte[] keys = keySequences[spawn[3]][spawn[4]];
                int step = spawn[10];
                // keyCodes maps the sequence's key index to the game action tested.
                if (isActionPressed(keyCodes[keys[step]])) {
                    if (boosted) {
                        // A boosted step counts only once the gauge is full; each frame the key is
                        // held fills it by 327680 per second, and a full gauge also adds 5000 to
                        // the score.
                        boostTimer = Math.min(player.maxEnergy(), boostTimer + 327680 * elapsed / 1000);
                        if (player.maxEnergy() != boostTimer) {
                            break;
                        }
                        score += 5000;
                    }
                    spawn[10]++;
                    if (spawn[10] >= keys.length) {
                        spawn[8] = 5;
                        break;
                    }
                    spawn[9] = spawn[2];
                    unit.setAnimation(spawn[5]);
                    break;
                }
                // With flag 0x1000, any other key fails the prompt.
                if (0 != (spawnFlags & 0x1000) && anyKeyPressed()) {
                    spawn[8] = 6;
                    spawn[9] = spawn[2];
                }
                break;
            }
            case 5:
                unit.setAnimation(spawn[6]);
                return true;
            case 6: {
                unit.setAnimation(spawn[7]);
                int lost;
                // Bits 4 to 7 of the flags are the lives lost: flags 0x20 cost two.
                if ((lost = (spawnFlags & 0xf0) >> 4) > 0) {
                    livesLeft -= lost;
                    resetCountdown();
                    // With 3 lives left the message is text 80, then 2, then text 81; with 1 left
                    // it is text 79 alone.
                    showMessage(livesLeft == 1 ? getText(79)
                            : getText(80) + " " + (livesLeft - 1) + " " + getText(81));
                    // Running out of lives goes through finishWave with won false, which opens the
                    // wave-failed pause menu.
                    if (livesLeft <= 0) {
                        finishWave(false, 69);
                    }
                }
                if (0 == (spawnFlags & 0x10000000)) {
                    return true;
                }
                spawn[8] = 0;
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Draws an active prompt's keys beside its unit, or beside the player for boosted or following
     * prompts. The low four flag bits pick a dirOffsets entry, pushed out by the unit's size
     * shifted down 12. Keys done so far stack up and left 4 px each, and the current one blinks
     * while it waits for input.
     */
    public final void drawSpawn(Graphics g, int[] spawn) {
        if (0 == spawn[8]) {
            return;
        }
        Unit unit = findUnitById(spawn[0]);
        if (null == unit) {
            return;
        }
        int spawnFlags = spawn[1];
        int direction = spawnFlags & 0xf;
        boolean boosted = 0 != (spawnFlags & 0x1000000);
        if (!boosted && 0 == (spawnFlags & 0x10000)) {
            unit.getPosition(tmpPos, 5);
        } else {
            player.getPosition(tmpPos, 5);
        }
        int radius = unit.type.size >> 12;
        byte offsetX = dirOffsets[direction][0];
        byte offsetY = dirOffsets[direction][1];
        int x = tmpPos[0] + offsetX + GameCanvas.sign(offsetX) * radius;
        int y = tmpPos[1] + offsetY + GameCanvas.sign(offsetY) * radius;
        byte[] keys = keySequences[spawn[3]][spawn[4]];
        int step = spawn[10];
        boolean blink = !pauseOpen && super.frameCount % 2 == 0;
        for (int i = 0; i < Math.min(step + 1, keys.length); i++) {
            int style = 2;
            if (i == step) {
                if (3 == spawn[8] && blink) {
                    style = 1;
                } else {
                    style = 0;
                }
            }
            drawKey(g, x - i * 4, y - i * 4, keys[i], style);
        }
        if (boosted) {
            drawGauge(g, x, y, 1000 * boostTimer / player.maxEnergy());
        }
    }

    /**
     * Style 2 is a key already done, 0 the current key and 1 its blink highlight; the name of key
     * 4 is centred, others shift 5 px right of the icon.
     */
    public final void drawKey(Graphics g, int x, int y, int key, int style) {
        drawSprite(g, 4, 2 == style ? 0 : 2, x, y, (short) 0);
        if (1 == style) {
            drawSprite(g, 4, 1, x, y, (short) 0);
        }
        drawText(g, 65536, keyNames[key], x + (key == 4 ? 0 : 5), y, 3, 16777215);
        drawSprite(g, 4, keyIcons[key], x - 5, y, (short) 0);
    }

    /**
     * Turns a level from 0 to 1000 into 0 to 9 bars, rounding to nearest: bars = (level + 55) * 9
     * / 1000, so 500 gives 4 and 1000 gives 9.
     */
    public final void drawGauge(Graphics g, int x, int y, int level) {
        int bars = (level + 500 / barHeights.length) * barHeights.length / 1000;
        for (int i = 0; i < bars; i++) {
            int height = barHeights[i];
            int barX = x + 12 + i * 3;
            int barY = y + 10 - height;
            g.setColor(barColors[i]);
            g.fillRect(barX, barY, 3, height);
            g.setColor(0);
            g.drawRect(barX, barY, 3, height);
        }
    }

    /**
     * Opens the loading page; nested calls only raise modalDepth. The outermost call stops music,
     * computes lines per page (one fewer with a heading) and wraps body text textId + 1. An empty
     * body sets only the background flag; otherwise background and title titleId are shown.
     * Progress restarts at 0 and is repainted.
     */
    public final void openModal(int titleId, int textId) {
        if (modalDepth++ == 0) {
            Storage.stopMusic(false);
            menuScroll = 0;
            linesPerPage = (super.screenHeight - Layout.textMarginY) / fontHeight(0);
            int width = super.screenWidth - Layout.textMarginX * 3 / 5;
            modalTitle = getText(textId);
            if (modalTitle.length() != 0) {
                linesPerPage--;
            }
            if (textId != -1) {
                menuLines = wrapText(0, getText(textId + 1), width);
            } else {
                menuLines = null;
            }
            if (null != menuLines && menuLines.isEmpty()) {
                setMenuFlags(2, null);
            } else {
                setMenuFlags(10, getText(titleId));
            }
            modalTimer = 0;
        }
        setModalPos(0);
    }

    /**
     * Completes progress to 1000; when no softkeys are showing, keys are reset and a left softkey
     * with command 0 confirms the page. With keepOpen the page stays until handleModalKeys closes
     * it.
     */
    public final void finishModal(boolean keepOpen) {
        refreshMenuItem();
        setModalPos(1000);
        if (modalTimer >= 1000 && super.softkeyStack.empty()) {
            resetKeys();
            showMenuText(0, -1);
        }
        if (!keepOpen) {
            closeModal();
        }
    }

    /**
     * Progress only moves forward; each step collects garbage and repaints so the bar shows during
     * long loads.
     */
    public final void setModalPos(int position) {
        if (modalDepth > 0 && position >= modalTimer) {
            modalTimer = position;
            System.gc();
            forceRepaint();
        }
    }

    /**
     * Up and down page by linesPerPage; fire pages down too and, when the last page was already
     * showing and progress is 1000, dismisses the page, as does key -6 with command 0. Dismissing
     * closes the page and starts the level through restartLevel.
     */
    public final void handleModalKeys() {
        boolean atEnd = true;
        boolean confirm = super.leftCommand == 0 && isKeyPressed(-6);
        if (null != menuLines) {
            if (menuScroll + linesPerPage < menuLines.size()) {
                atEnd = false;
            }
            if (isActionPressed(UP)) {
                menuScroll = menuScroll - linesPerPage >= 0 ? menuScroll - linesPerPage : 0;
            } else if (isActionPressed(DOWN) || isActionPressed(FIRE)) {
                menuScroll = menuScroll + linesPerPage < menuLines.size() ? menuScroll + linesPerPage : menuScroll;
            }
        }
        if (modalTimer >= 1000 && (atEnd && isActionPressed(FIRE) || confirm)) {
            super.resetState();
            closeModal();
            restartLevel();
        }
    }

    /**
     * Only the outermost close clears the page state.
     */
    public final void closeModal() {
        if (--modalDepth == 0) {
            popSoftkeys();
            clearMenuFlags();
            menuLines = null;
            modalTitle = null;
        }
    }

    /**
     * Draws the current lines under the heading; scroll arrows appear once loading is complete,
     * the progress bar while it is not.
     */
    public final void drawModal(Graphics g) {
        drawMenuBox(g);
        int y = Layout.modalTop;
        if (null != menuLines && !menuLines.isEmpty()) {
            if (null != modalTitle && 0 != modalTitle.length()) {
                y += fontHeight(4);
                drawText(g, 4, modalTitle, Layout.marginX, y, 36, 16777215);
            }
            for (int i = menuScroll; i < Math.min(menuLines.size(), menuScroll + linesPerPage); i++) {
                drawText(g, 0, (String) menuLines.elementAt(i), Layout.marginX,
                        y + Layout.modalTextOffset + (i - menuScroll) * fontHeight(0), 20,
                        16777215);
            }
            if (1000 == modalTimer) {
                drawScrollArrows(g, super.areaRight - Layout.scrollArrowInset,
                        y + Layout.modalTextOffset,
                        super.areaBottom - Layout.scrollBottomInset + Layout.scrollArrowOffset, menuScroll > 0,
                        menuScroll + linesPerPage < menuLines.size());
            }
        }
        int barWidth = g.getClipWidth() - 2;
        int barHeight = fontHeight(0) - 2;
        int barX = g.getClipX() + 1;
        int barY = g.getClipY() + g.getClipHeight() - 1 - barHeight;
        if (modalTimer < 1000) {
            // At progress 500 with a 100 px bar, filled is 50 and the inner fill 48, less the 2 px
            // border.
            int filled = modalTimer * barWidth / 1000;
            g.setColor(16177936);
            g.fillRect(barX, barY, barWidth, barHeight);
            fillBar(g, barX + 1, barY + 1, barWidth - 2, barHeight - 2, filled - 2, 9585692, 0);
        }
    }

    public final void togglePause() {
        openPause(pauseMenuIds);
    }

    /**
     * Menus open only on the wave screen and not over the loading page.
     */
    public final boolean canOpenMenu() {
        if (0 == (screenId & 0x10) && modalDepth <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Toggles the pause menu with the given items, so the same call closes it. Opening clears
     * messages, pauses music, sets the background colour and shows the list; the failed list gets
     * no right softkey text. Closing restores the wave background colour and the softkeys.
     */
    public final void openPause(int[] menu) {
        if (!canOpenMenu()) {
            return;
        }
        menuLines = null;
        this.pauseMenu = menu;
        pauseOpen = !pauseOpen;
        if (pauseOpen) {
            resetCountdown();
            Storage.stopMusic(false);
            flags |= 0x100;
            bgColor = 0;
            if (this.pauseMenu == failedMenuIds) {
                showMenuText(0, -1);
            } else {
                showMenuText(0, 9);
            }
            setMenuFlags(2, null);
            pushMenu(this.pauseMenu);
            menuSel = 0;
            return;
        }
        popMenu();
        clearMenuFlags();
        flags |= 0x100;
        bgColor = 6390323;
        popSoftkeys();
    }

    public final void updatePause() {
        handleMenuKeys();
    }

    /**
     * The panel rises with the list length: three items fill it and each missing item lowers it by
     * a row. Hint text 54 (failed) or 53 (pause) sits above it unless page text is showing.
     */
    public final void drawPauseOverlay(Graphics g) {
        if (pauseOpen) {
            int base = super.screenHeight - Layout.pauseMenuHeight;
            g.setColor(0);
            g.fillRect(0, 0, super.screenWidth, Layout.pauseBarHeight);
            int panelTop;
            if (null == viewStack.peek()) {
                panelTop = base + 2 * fontHeight(0);
            } else {
                panelTop = base + (3 - ((int[]) viewStack.peek()).length) * (fontHeight(0) + 1);
            }
            drawPanel(g, 0, panelTop, super.screenWidth, super.screenHeight - panelTop);
            if (null == menuLines) {
                int textId = pauseMenu == failedMenuIds ? 54 : 53;
                int font = 65540;
                Vector lines = wrapText(font, getText(textId), super.screenWidth - 6);
                int lineHeight = GameCanvas.smallFont.height + 4;
                int startY = panelTop - Layout.pauseHintGap - lineHeight * lines.size();
                for (int i = 0; i < lines.size(); i++) {
                    drawText(g, font, (String) lines.elementAt(i), super.screenWidth / 2,
                            startY + i * lineHeight, 33, 16777215);
                }
            }
            drawMenuOverlay(g);
            drawMenuList(g);
            if (null != menuLines) {
                for (int i = 0; i < menuLines.size(); i++) {
                    drawText(g, 65536, (String) menuLines.elementAt(i), super.screenWidth / 2,
                            Layout.pauseTextY + i * fontHeight(0), 17, 16777215);
                }
            }
        }
    }

    /**
     * Scores the finished wave as the sum of curWave's four weights times score, elapsed seconds,
     * penalties and bonus, then times 1.5 on difficulty 1 and 2 on difficulty 2, never below 0.
     * Weights {1, -2, -50, 1}, score 1000, 60 s, 2 penalties and bonus 200 give 980, or 1470 on
     * difficulty 1.
     */
    public final void openDebrief() {
        setMenuFlags(11, getText(82));
        loadSpriteSet(9);
        showMenuText(0, 3);
        int total = scoreRates[curWave][0] * score + (int) (scoreRates[curWave][1] * elapsedTime / 1000L)
                + scoreRates[curWave][2] * penalties + scoreRates[curWave][3] * bonus;
        switch (currentDifficulty()) {
            case 1:
                total = total * 3 / 2;
                break;
            case 2:
                total *= 2;
                break;
            default:
                break;
        }
        debriefScore = Math.max(0, total);
        setDebriefLines(debriefScore, bonus, penalties, rankOf(debriefScore));
        // Replayed waves, where forcedWave is set, neither unlock progress nor commit a score; a
        // wave already counted (its debrief opened again after Retry) is not counted again.
        scoreCommitted = -1 == forcedWave && waveReached > waveIndex;
        if (-1 == forcedWave && !scoreCommitted) {
            waveReached++;
            commitScore();
        }
    }

    public final void closeDebrief() {
        debriefLines = null;
        unloadSpriteSet(9);
        clearMenuFlags();
        popSoftkeys();
    }

    public final void setDebriefLines(int total, int bonusValue, int penaltyValue, int rank) {
        debriefLines = new String[4];
        debriefLines[0] = Integer.toString(total);
        debriefLines[1] = Integer.toString(bonusValue);
        debriefLines[2] = Integer.toString(penaltyValue);
        debriefLines[3] = Integer.toString(rank);
    }

    /**
     * Fire or key -6 goes on: in normal play the result is recorded and the next wave requested;
     * on a replay a confirmation page runs command 52. Key -7 opens a retry page whose command 3
     * reloads the wave.
     */
    public final void updateDebrief() {
        if (!isKeyPressed(-6) && !isActionPressed(FIRE)) {
            if (isKeyPressed(-7)) {
                setScreenArgs(23, new int[]{45, 50, 3});
            }
            return;
        }
        if (-1 == forcedWave) {
            commitScore();
            nextWave();
            return;
        }
        setScreenArgs(23, new int[]{45, 52, 52});
    }

    /**
     * Row spacing grows on taller screens: 5 extra px from 150 px high, 1 from 130, otherwise
     * none.
     */
    public final void drawDebrief(Graphics g) {
        int valueX = super.areaRight - Layout.debriefValueInset;
        drawMenuBox(g);
        int spacing = super.screenHeight >= 150 ? 5 : super.screenHeight >= 130 ? 1 : 0;
        int y = Layout.debriefTop + spacing;
        for (int i = 0; i < 3; i++) {
            drawText(g, 0, getText(83 + i), Layout.debriefLabelX, y, 6, 16777215);
            drawText(g, 0, debriefLines[i], valueX, y, 10, 16777215);
            y += Layout.debriefRowSpacing + spacing;
        }
        int rankY = y + (Layout.debriefRowSpacing / 2 + spacing);
        int rank = Integer.parseInt(debriefLines[3]);
        drawText(g, 0, getText(88 + rank), Layout.debriefLabelX, rankY, 6, 16777215);
        drawSprite(g, 9, rank, valueX, rankY, (short) 0);
    }

    /**
     * Records the debrief result once; later calls do nothing until the next debrief resets the
     * flag.
     */
    public final void commitScore() {
        if (!scoreCommitted) {
            recordWaveStats(new int[]{debriefScore, penalties, bonus, rankOf(debriefScore)});
            scoreCommitted = true;
        }
    }

    /**
     * Opens a text page from args: title id, body id and an optional command. The demo page shows
     * only a left softkey, a command page softkeys 7 and 8, and a plain page a softkey 4 only when
     * its text spans more than one page.
     */
    public final void openInput() {
        flags |= 0x100;
        bgColor = 0;
        setMenuFlags(11, getText(screenArgs[0]));
        setMenuLines(getText(screenArgs[1]));
        int leftId;
        int rightId;
        if (screenArgs == demoIds) {
            selCmd = screenArgs[2];
            leftId = 0;
            rightId = -1;
        } else if (screenArgs.length > 2) {
            selCmd = screenArgs[2];
            leftId = 7;
            rightId = 8;
        } else {
            selCmd = -1;
            leftId = menuLines.size() > linesPerPage ? 4 : -1;
            rightId = 9;
        }
        showMenuText(leftId, rightId);
    }

    /**
     * Wraps page text to the screen width less the margin; while paused it uses font 0x10000.
     */
    public final void setMenuLines(String text) {
        menuScroll = 0;
        linesPerPage = (super.screenHeight - Layout.textMarginY) / fontHeight(0);
        int font = 0;
        if (pauseOpen) {
            font = 0x10000;
        }
        menuLines = wrapText(font, text, super.screenWidth - Layout.textMarginX);
    }

    public final void closeInput() {
        menuLines = null;
        clearMenuFlags();
        popSoftkeys();
    }

    /**
     * Key -7 backs out: to the debrief for command 3, the wave list for 52, otherwise the main
     * menu, except on the demo page. Fire or key -6 runs the command. Up goes to the previous page
     * start: 6 lines per page take scroll 12 to 6 and scroll 3 to 0. Down, fire or key -6 move a
     * page on; on the last page of a plain page, fire returns to the main menu.
     */
    public final void updateInput() {
        if (isKeyPressed(-7)) {
            if (selCmd == 3) {
                setScreenArgs(21, null);
            } else if (selCmd == 52) {
                setScreenArgs(26, null);
            } else if (screenArgs != demoIds) {
                setScreenArgs(17, null);
            }
        }
        if (-1 != selCmd && (isActionPressed(FIRE) || isKeyPressed(-6))) {
            handleCommand(selCmd);
        }
        if (isActionPressed(UP)) {
            menuScroll = Math.max(0, linesPerPage * (menuScroll / linesPerPage - 1));
            if (-1 == selCmd && menuScroll + linesPerPage < menuLines.size()) {
                super.leftLabel = getText(4);
            }
        } else if (isActionPressed(DOWN) || isActionPressed(FIRE)
                || isKeyPressed(-6)) {
            int next = menuScroll + linesPerPage < menuLines.size() ? menuScroll + linesPerPage : menuScroll;
            if (-1 == selCmd && next + linesPerPage >= menuLines.size()) {
                super.leftLabel = null;
            }
            if (next != menuScroll) {
                menuScroll = next;
                return;
            }
            if (!isActionPressed(DOWN) && !isKeyPressed(-6) && -1 == selCmd) {
                setScreenArgs(17, null);
            }
        }
    }

    /**
     * Command pages are centred, plain pages left-aligned.
     */
    public final void drawInput(Graphics g) {
        drawMenuBox(g);
        for (int i = menuScroll; i < Math.min(menuLines.size(), menuScroll + linesPerPage); i++) {
            drawText(g, 0, (String) menuLines.elementAt(i),
                    -1 != selCmd ? super.screenWidth / 2 : Layout.textMarginX / 2,
                    Layout.pageTextTop + (i - menuScroll) * fontHeight(0),
                    (-1 != selCmd ? 1 : 4) | 0x10, 16777215);
        }
        drawScrollArrows(g, super.areaRight - Layout.scrollArrowInset,
                Layout.scrollTopY + Layout.scrollArrowOffset - 10,
                super.areaBottom - Layout.scrollBottomInset + Layout.scrollArrowOffset, menuScroll > 0,
                menuScroll + linesPerPage < menuLines.size());
    }

    /**
     * Opens name entry, limited to Layout.maxNameLength characters.
     */
    public final void openHighScore() {
        setMenuFlags(2, null);
        pendingChar = '\0';
        nameBuffer = new StringBuffer();
        nameText = nameBuffer.toString();
        maxNameLen = Layout.maxNameLength;
        showMenuText(0, 6);
    }

    public final void closeHighScore() {
        clearMenuFlags();
        nameBuffer = null;
        popSoftkeys();
    }

    /**
     * Key -6 commits a pending letter and continues to screen screenArgs[1] once the name is not
     * empty. Keys -7 or -8 cancel the pending letter, or else delete the last one. A pending
     * letter is committed after 1000 ms without a digit key.
     */
    public final void updateHighScore() {
        if (isKeyPressed(-6)) {
            appendChar();
            if (nameText.length() > 0) {
                setScreenArgs(screenArgs[1], null);
            }
        } else if (isKeyPressed(-7) || isKeyPressed(-8)) {
            if ('\0' != pendingChar) {
                pendingChar = '\0';
            } else if (nameBuffer.length() > 0) {
                nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                nameText = nameBuffer.toString();
            }
        }
        if ((int) (Storage.now() - lastKeyTime) >= 1000) {
            appendChar();
        }
    }

    /**
     * Commits the pending letter when there is room and reports whether one was added.
     */
    public final boolean appendChar() {
        if (nameBuffer.length() < maxNameLen && '\0' != pendingChar) {
            nameBuffer.append(pendingChar);
            nameText = nameBuffer.toString();
            pendingChar = '\0';
            return true;
        }
        return false;
    }

    public final void handleCharKey(int key) {
        switch (key) {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9: {
                // multi-tap: repeated presses cycle through the key's letters
                String letters = getText(56 + (key - KEY_NUM0));
                // Pressing the same key while its letter is pending moves to the next letter of
                // that key's text (ids 56 to 65, one per digit), wrapping around; any other digit
                // commits the pending letter and starts on the first letter of its own text. With
                // letters "xyz", three presses leave "z" pending and a fourth gives "x".
                if (key == lastKey && '\0' != pendingChar && 1 < letters.length()) {
                    int index = letters.indexOf(pendingChar);
                    pendingChar = letters.charAt(-1 == index ? 0 : (index + 1) % letters.length());
                } else {
                    appendChar();
                    if (nameBuffer.length() < maxNameLen) {
                        pendingChar = letters.charAt(0);
                    }
                }
                lastKey = key;
                lastKeyTime = Storage.now();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The pending letter is drawn after the committed name, 2 px apart when the name is not empty,
     * in its own colour.
     */
    public final void drawHighScore(Graphics g) {
        drawMenuBox(g);
        int boxWidth = super.screenWidth - 34;
        int boxX = (super.screenWidth - boxWidth) / 2;
        int boxY = (super.screenHeight - 20) / 2;
        drawText(g, 4, getText(screenArgs[0]), boxX, boxY - 5, 36, 16777215);
        g.setColor(0);
        g.fillRect(boxX, boxY, boxWidth, 20);
        g.setColor(16777215);
        g.drawRect(boxX, boxY, boxWidth, 20);
        drawText(g, 4, nameText, boxX + 4,
                boxY + (20 - fontHeight(4)) / 2 + 5, 20, 16777215);
        if ('\0' != pendingChar) {
            drawText(g, 4, String.valueOf(pendingChar),
                    boxX + 4 + stringWidth(4, nameText) + (nameText.length() > 0 ? 2 : 0),
                    boxY + (20 - fontHeight(4)) / 2 + 5, 20, 65280);
        }
    }

    /**
     * With no scores and no new name an info page opens instead. A name just entered is inserted
     * with the run totals and selected, and progress is reset.
     */
    public final void openScores() {
        boolean hasScores = scoreNames.length > 0 || nameText != null;
        if (!hasScores) {
            setScreenArgs(23, new int[]{66, 37});
            return;
        }
        setMenuFlags(10, getText(66));
        loadSpriteSet(9);
        menuSel = 0;
        menuTop = 0;
        if (null != nameText) {
            menuSel = insertScore(nameText, runStats);
            resetScore();
            nameText = null;
        }
        showMenuText(0 == scoreNames.length ? -1 : 4, 9);
        inDetail = false;
    }

    public final void closeScores() {
        menuSel = 0;
        menuTop = 0;
        unloadSpriteSet(9);
        clearMenuFlags();
        popSoftkeys();
    }

    /**
     * Rows 0 to length - 1 are scores; row length is an extra entry (text 68) leading to an erase
     * confirmation that runs command 49. The left softkey command is 0 on that entry, 4 on a
     * score, and -1 when the table is empty or a detail is open.
     */
    public final void updateScores() {
        if (inDetail) {
            if (isActionPressed(FIRE) || isKeyPressed(-7)) {
                inDetail = false;
                popSoftkeys();
            }
            return;
        }
        if (isKeyPressed(-7)) {
            setScreenArgs(17, null);
        }
        if (isActionPressed(UP)) {
            menuSel--;
        } else if (isActionPressed(DOWN)) {
            menuSel++;
        } else if (isActionPressed(FIRE) || isKeyPressed(-6)) {
            if (menuSel >= 0 && menuSel < scoreNames.length) {
                int[] entry = scores[menuSel];
                // Score rows hold penalties before bonus, so they are swapped into
                // setDebriefLines' order.
                setDebriefLines(entry[0], entry[2], entry[1], entry[3]);
                inDetail = true;
                showMenuText(-1, 9);
            } else if (scoreNames.length > 0) {
                setScreenArgs(23, new int[]{45, 49, 49});
            }
        }
        if (menuSel < 0) {
            menuSel = 0;
        } else if (menuSel >= scoreNames.length) {
            menuSel = scoreNames.length;
        }
        super.leftCommand = scoreNames.length > 0 && !inDetail ? menuSel == scoreNames.length ? 0 : 4 : -1;
        super.leftLabel = getText(super.leftCommand);
    }

    public final void drawScores(Graphics g) {
        if (inDetail) {
            drawDebrief(g);
            return;
        }
        drawMenuBox(g);
        int rowHeight = fontHeight(4);
        int rowWidth = super.screenWidth - Layout.scoreMarginX * 2;
        int rows = (super.screenHeight - Layout.scoreListTop - super.softkeyHeight) / rowHeight;
        // Keeps the selected row in view, as drawMenuList does.
        menuTop = Math.max(Math.min(menuSel, menuTop), menuSel - rows + 1);
        int count = scoreNames.length > 0 ? scoreNames.length + 1 : 0;
        for (int i = menuTop; i < menuTop + Math.min(rows, count); i++) {
            drawScoreRow(g, i, i == menuSel, Layout.scoreMarginX, Layout.scoreListTop + (i - menuTop) * rowHeight,
                    rowWidth, rowHeight);
        }
    }

    public final void drawScoreRow(Graphics g, int index, boolean selected, int x, int y, int width, int height) {
        if (scoreNames.length > 0 && index == scoreNames.length) {
            drawText(g, 0, getText(68), x, y + height / 2, 6, selected ? 14234153 : 16777215);
            return;
        }
        drawText(g, 0, Integer.toString(index + 1) + ". " + scoreNames[index], x,
                y + height / 2, 6, selected ? 14234153 : 16777215);
        drawText(g, 0, Integer.toString(scores[index][0]), x + width, y + height / 2, 10,
                selected ? 14234153 : 16246691);
    }

    /**
     * Opens the list of replayable waves: among the first played indices, those with a name text,
     * each listed with its name and the next text id as subtitle. Entering the list cancels any
     * replay.
     */
    public final void openWaveList() {
        forcedWave = -1;
        setMenuFlags(11, getText(32));
        loadSpriteSet(9);
        showMenuText(4, 9);
        menuSel = 0;
        menuTop = 0;
        int played = 0;
        for (int i = 0; i < waveStats.length; i++) {
            if (waveStats[i][0] > 0) {
                played++;
            }
        }
        int unnamed = 0;
        for (int i = 0; i < played; i++) {
            if (null == waveName(i)) {
                unnamed++;
            }
        }
        visibleIdx = new byte[played - unnamed];
        detailText = new String[2 * visibleIdx.length];
        int index = 0;
        for (int i = 0; i < played; i++) {
            String name = waveName(i);
            if (null != name) {
                visibleIdx[index] = (byte) i;
                detailText[index * 2 + 0] = name;
                detailText[index * 2 + 1] = getText(waves[i][1] + 1);
                index++;
            }
        }
        detailOpen = false;
    }

    /**
     * An empty title text keeps the wave off the list.
     */
    public final String waveName(int wave) {
        String name = getText(waves[wave][1]);
        if (0 == name.length()) {
            return null;
        }
        return name;
    }

    public final void closeWaveList() {
        visibleIdx = null;
        menuSel = 0;
        menuTop = 0;
        unloadSpriteSet(9);
        clearMenuFlags();
        popSoftkeys();
    }

    /**
     * The list opens a detail view of a wave's stored result; confirming there makes that wave the
     * replay and returns to the main menu with the difficulty list. Both the detail's and the
     * list's softkeys are popped.
     */
    public final void updateWaveList() {
        if (detailOpen) {
            if (isKeyPressed(-7)) {
                detailOpen = false;
                popSoftkeys();
                return;
            }
            if (isActionPressed(FIRE) || isKeyPressed(-6)) {
                popSoftkeys();
                popSoftkeys();
                forcedWave = visibleIdx[menuSel];
                setScreenArgs(17, difficultyMenuIds);
            }
        } else {
            if (isKeyPressed(-7)) {
                setScreenArgs(17, null);
            }
            if (isActionPressed(UP)) {
                menuSel--;
            } else if (isActionPressed(DOWN)) {
                menuSel++;
            } else if ((isActionPressed(FIRE) || isKeyPressed(-6))
                    && menuSel >= 0 && menuSel < visibleIdx.length) {
                int[] stats = waveStats[visibleIdx[menuSel]];
                setDebriefLines(stats[0], stats[2], stats[1], stats[3]);
                detailOpen = true;
                showMenuText(0, 9);
            }
            if (menuSel < 0) {
                menuSel = 0;
                return;
            }
            if (menuSel > visibleIdx.length - 1) {
                menuSel = visibleIdx.length - 1;
            }
        }
    }

    /**
     * Rows are two lines high, the name above and the subtitle below the row's middle, with the
     * stored rank's sprite at the right.
     */
    public final void drawWaveList(Graphics g) {
        if (detailOpen) {
            drawDebrief(g);
            return;
        }
        drawMenuBox(g);
        int top = Layout.waveListTop;
        int left = Layout.marginX;
        int rowHeight = 2 * fontHeight(4) + 3;
        int lineHeight = fontHeight(0);
        int rows = (super.screenHeight - top - super.softkeyHeight) / rowHeight;
        menuTop = Math.max(Math.min(menuSel, menuTop), menuSel - rows + 1);
        for (int i = menuTop; i < menuTop + Math.min(rows, visibleIdx.length); i++) {
            int y = top + (i - menuTop) * rowHeight + rowHeight / 2;
            g.setColor(16777215);
            if (i == menuSel) {
                drawSprite(g, 8, 0, left + 4, y - lineHeight / 2, (short) 0);
            }
            int color = i == menuSel ? 14234153 : 16777215;
            drawText(g, 0, detailText[i * 2 + 0], left + 12, y, 36, color);
            drawText(g, 0, detailText[i * 2 + 1], left + 12, y, 20, color);
            drawSprite(g, 9, waveStats[visibleIdx[i]][3], super.screenWidth - Layout.rankIconInset,
                    y, (short) 0);
        }
        if (menuTop > 0) {
            drawSprite(g, 8, 1, super.areaRight - Layout.scrollArrowInset,
                    Layout.scrollTopY + Layout.scrollArrowOffset - 10, (short) 0);
        }
        if (menuTop + rows < visibleIdx.length) {
            drawSprite(g, 8, 2, super.areaRight - Layout.scrollArrowInset,
                    super.areaBottom - Layout.scrollBottomInset + Layout.scrollArrowOffset, (short) 0);
        }
    }

    /**
     * One frame of logic, in order: game time, unit updates and delayed events (not while paused
     * or on a page), the pause key, menu or screen logic with tracers and prompts, messages, then
     * camera, dead units and back buffer.
     */
    public final void updateFrame(int elapsed) {
        // During the last wave's closing message nothing else runs; once its countdown ends,
        // tickWave(true) completes the win.
        if (finalWave) {
            tickCountdown(elapsed);
            if (messageTimer <= 0) {
                tickWave(true);
            }
            return;
        }
        // While messages are paused only their countdown runs, except on the main menu.
        if (messagePaused) {
            tickCountdown(elapsed);
            if (screenId != 17) {
                return;
            }
        }
        if (!pauseOpen && 0 == modalDepth) {
            elapsedTime += elapsed;
            updateUnits(elapsed);
            tickEvents(elapsed);
        }
        // The pause menu opens with left softkey command 11 in play, and closes with the right
        // softkey at top level, except the wave-failed menu while the wave is won.
        if (!pauseOpen && isKeyPressed(-6) && super.leftCommand == 11
                || pauseOpen && 1 == viewStack.size() && isKeyPressed(-7)
                && super.rightCommand == 9) {
            resetKeys();
            // The wave-failed menu cannot be closed once the wave is won.
            boolean canClose = !(pauseMenu == failedMenuIds && hasWon());
            if (!pauseOpen || pauseOpen && canClose) {
                togglePause();
            }
        }
        if (pauseOpen) {
            updatePause();
        } else if ((flags & 0x80000) == 0) {
            updateScreen(elapsed);
            updateTracers(elapsed);
            updateSpawns(elapsed);
        }
        tickCountdown(elapsed);
        if (!pauseOpen) {
            updateFocus(false);
            applyCamera(elapsed, true);
            removeDeadUnits();
            if ((flags & 1) != 0) {
                updateBackBuffer(true);
            }
        }
    }

    /**
     * Acts on a chosen menu item first, since it may request a screen. Leaving the wave screen
     * shows text 95 with a forced repaint while the next screen loads, and the message is cleared
     * before entering.
     */
    public final void applyPendingScreen(int elapsed) {
        if (-1 != pendingKey) {
            selectMenuItem(pendingKey);
            pendingKey = -1;
        }
        if (pendingScreen != screenId || screenArgs != loadedArgs) {
            if (0 == (screenId & 0x10)) {
                showMessage(getText(95));
                forceRepaint();
                resetCountdown();
            }
            enterScreen(pendingScreen, loadedArgs);
        }
    }

    /**
     * The count is taken first, so units added during updates wait for the next frame.
     */
    public final void updateUnits(int elapsed) {
        if ((flags & 0x20000) == 0) {
            int count = units.size();
            for (int i = 0; i < count; i++) {
                ((Unit) units.elementAt(i)).update(elapsed);
            }
        }
    }

    /**
     * Sets the focus to the weighted mean of units with a camera weight: weight 2 at (100, 40) and
     * weight 1 at (160, 100) give (120, 60). The grid offsets (flag 0x1000) are added only when no
     * unit has weight or flag 0x10000 skips the mean.
     */
    public final void updateFocus(boolean smooth) {
        if ((flags & 0x10000) == 0) {
            focusX = 0;
            focusY = 0;
            int totalWeight = 0;
            tmpPos[0] = 0;
            tmpPos[1] = 0;
            int count = unitCount();
            // the camera follows the weighted centre of the tracked units
            for (int i = 0; i < count; i++) {
                Unit unit = unitAt(i);
                byte weight = unit.cameraWeight;
                if (weight != 0) {
                    unit.getPosition(tmpVec, 5);
                    totalWeight += weight;
                    tmpPos[0] += weight * tmpVec[0];
                    tmpPos[1] += weight * tmpVec[1];
                    if (weight == 2) {
                        focusX = tmpVec[0];
                        focusY = tmpVec[1];
                    }
                }
            }
            if (totalWeight != 0) {
                focusX = tmpPos[0] / totalWeight;
                focusY = tmpPos[1] / totalWeight;
                return;
            }
        }
        if ((flags & 0x1000) != 0) {
            tmpPos[0] = 0;
            tmpPos[1] = 0;
            GameCanvas.accumulateOffsets(gridCells, tmpPos, tmpVec, smooth);
            focusX += tmpVec[0];
            focusY += tmpVec[1];
        }
    }

    /**
     * Snaps the view to a 128-pixel grid around the focus: the focus rounded down to a multiple of
     * 128, less (mapWidth - 128) / 2. With mapWidth 176 and focusX 300, camOffX is 44 + 24 = 68
     * and viewX 232. A view change sets flags 0x20000 and 0x80000, pausing units and screen logic
     * for one frame; the next call clears them without moving.
     */
    public final void applyCamera(int elapsed, boolean incremental) {
        camOffX = GameCanvas.floorMod(focusX, 128);
        camOffY = GameCanvas.floorMod(focusY, 128);
        camOffX += (mapWidth - 128) / 2;
        camOffY += (mapHeight - 128) / 2;
        int newX = focusX - camOffX;
        int newY = focusY - camOffY - offY;
        if (newX == viewX && newY == viewY && incremental || (flags & 0xa0000) != 0) {
            if (0 != (flags & 0x20000)) {
                flags &= ~0xa0000;
            }
            return;
        }
        viewX = newX;
        viewY = newY;
        flags |= 0xa0000;
    }

    /**
     * Walks backward so removals do not skip units. Units with flag 0x800000 whose type has flag
     * 0x2000 leave the tracked id set, and trigger 4 fires once afterward. A unit with flag
     * 0x10000 is destroyed, except the player, whose loss ends the wave.
     */
    public final void removeDeadUnits() {
        boolean triggered = false;
        for (int i = unitCount() - 1; i >= 0; i--) {
            Unit unit = (Unit) units.elementAt(i);
            if ((unit.flags & 0x800000) != 0 && treeReady && unit.id != -1 && 0 != (unit.type.flags & 0x2000)) {
                triggered |= flagSet.removeValue(unit.id);
            }
            if ((unit.flags & 0x10000) != 0) {
                if (unit == player) {
                    tickWave(false);
                } else {
                    destroyUnit(unit);
                }
            }
        }
        if (triggered) {
            runEvents((byte) 4);
        }
    }

    /**
     * Phase 1 before 3000 ms, phase 2 until 5000 ms, then phase 3, which is reached only from
     * phase 2, so both splash images are always shown. Returns true in phase 3; entering phase 1
     * or 2 forces a repaint.
     */
    public final boolean updateLoadPhase(long elapsed) {
        int phase = loadPhase;
        if (elapsed < 3000L) {
            phase = 1;
        } else if (elapsed >= 5000L && phase != 1) {
            if (phase == 2) {
                phase = 3;
            }
        } else {
            phase = 2;
        }
        if (phase != loadPhase) {
            loadPhase = phase;
            if (phase != 3) {
                forceRepaint();
            }
        }
        if (3 == loadPhase) {
            return true;
        }
        return false;
    }

    /**
     * Phase 1 shows sprite set 10 on one background colour, phase 2 the three frames of set 11 on
     * another; drawing errors are ignored.
     */
    public final void drawSplash(Graphics g) {
        g.setColor(1 == loadPhase ? 16777215 : 0);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        try {
            if (1 == loadPhase) {
                drawSprite(g, 10, 0, g.getClipX() + g.getClipWidth() / 2,
                        g.getClipY() + g.getClipHeight() / 2, (short) 0);
            } else if (2 == loadPhase) {
                for (int i = 0; i < 3; i++) {
                    drawSprite(g, 11, i, g.getClipX() + g.getClipWidth() / 2,
                            g.getClipY() + g.getClipHeight() / 2, (short) 0);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws a frame, returning false while the splash runs or a screen switch is pending. The
     * world (back buffer or map layer 0, then layer 2, tracers, prompts) is drawn translated by
     * the view inside the viewport; screen UI, messages and the pause overlay follow in screen
     * coordinates. While the loading page is open the world is not drawn.
     */
    public final boolean paintGame(Graphics g) {
        if (3 != loadPhase) {
            drawSplash(g);
            return false;
        }
        if (modalDepth == 0) {
            if (screenId != pendingScreen) {
                return false;
            }
            g.setClip(viewportX, viewportY, viewportW, viewportH);
            g.translate(viewportX - viewX, viewportY - viewY);
            if ((flags & 1) != 0) {
                drawBackBuffer(g);
            } else {
                if ((flags & 0x100) != 0) {
                    g.setColor(bgColor);
                    g.fillRect(viewX, viewY, viewportW, viewportH);
                }
                drawLayers(g, (byte) 0, true, false);
            }
            drawLayers(g, (byte) 2, true, false);
            drawTracers(g);
            drawSpawnQueue(g);
            g.translate(viewX - viewportX, viewY - viewportY);
            g.setClip(0, 0, super.screenWidth, super.screenHeight);
        }
        drawScreen(g);
        drawMessages(g);
        if (pauseOpen) {
            drawPauseOverlay(g);
        }
        return true;
    }

    /**
     * Layer 0 is the map; layer 2 adds units, and on the wave screen the boss and then the player
     * are drawn after the rest so they are on top. The queue is drained only when both clip and
     * depth are set. Always returns null.
     */
    public final IntList drawLayers(Graphics g, byte layer, boolean useClip, boolean useDepth) {
        this.useClip = useClip;
        this.useDepth = useDepth;
        drawQueue.clear();
        if ((layer == 0 || layer == 2) && map != null) {
            map.draw(g, layer);
        }
        if (layer == 2) {
            for (int i = 0; i < units.size(); i++) {
                Unit unit = (Unit) units.elementAt(i);
                if (35 != screenId || unit != player && unit != boss) {
                    unit.draw(g, layer);
                }
            }
            if (35 == screenId) {
                if (null != boss) {
                    boss.draw(g, layer);
                }
                if (null != player) {
                    player.draw(g, layer);
                }
            }
        }
        if (useClip && useDepth) {
            for (int i = 0; i < drawQueue.size; i += 5) {
                drawQueued(g, drawQueue, i);
            }
        }
        return null;
    }

    /**
     * With clip and no depth the sprite is drawn at once; with depth it goes after every entry of
     * equal or lower depth, keeping the queue sorted; otherwise it is appended. Depths [3, 7] and
     * a new 5 give [3, 5, 7].
     */
    public final void queueDraw(Graphics g, int set, int frame, int x, int y, int depth) {
        if (useClip && !useDepth) {
            drawSprite(g, set, frame, x, y, (short) 0);
            return;
        }
        int index = drawQueue.size;
        if (useDepth) {
            // keep the queue sorted by depth
            for (index = 0; index < drawQueue.size && drawQueue.data[index + 4] <= depth; index += 5) {
            }
        }
        drawQueue.insert(5, index);
        drawQueue.data[index++] = set;
        drawQueue.data[index++] = frame;
        drawQueue.data[index++] = x;
        drawQueue.data[index++] = y;
        drawQueue.data[index] = depth;
    }

    public final void drawQueued(Graphics g, IntList queue, int index) {
        drawSprite(g, queue.data[index + 0], queue.data[index + 1], queue.data[index + 2],
                queue.data[index + 3], (short) 0);
    }

    /**
     * Draws a softkey backing 12 px high whose inner edge slopes one pixel every two rows; on the
     * wave screen outside pause the left one is 32 px wide.
     */
    public final void drawSide(Graphics g, boolean left) {
        int width = left ? Layout.leftSoftkeyWidth : Layout.rightSoftkeyWidth;
        if (screenId == 35 && !pauseOpen && left) {
            width = 32;
        }
        int x = left ? 0 : super.screenWidth - width;
        int edge = left ? x + width : x;
        int y = super.screenHeight - 12;
        g.setColor(0);
        g.fillRect(x, y, width, 12);
        int lineX = edge;
        for (int i = 0; i < 12; i++) {
            g.drawLine(lineX, y + i, lineX, y + 12);
            if (i % 2 == 0) {
                lineX += left ? 1 : -1;
            }
        }
    }

    public final void drawSoftkeys(Graphics g, int unusedX, int unusedY, int unusedWidth, int unusedHeight,
            String leftText, String rightText, boolean leftActive, boolean rightActive) {
        int y = super.screenHeight - Layout.softkeyTextOffset + 1;
        if (leftText != null) {
            drawSide(g, true);
            drawText(g, 0, leftText, Layout.softkeyTextInset * 2, y, 6,
                    leftActive ? 16777215 : 14234153);
        }
        if (rightText != null) {
            drawSide(g, false);
            drawText(g, 0, rightText, super.screenWidth - Layout.softkeyTextInset * 2 + 1, y, 10,
                    rightActive ? 16777215 : 14234153);
        }
    }

    public final void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(6579300);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawLine(x, y + 1, x + width - 1, y + 1);
        g.setColor(8553090);
        g.drawLine(x, y + 2, x + width - 1, y + 2);
    }

    /**
     * Panel size for content of the given width, adding Layout's left and right padding.
     */
    public final int textWidth(int width) {
        return width + (Layout.panelPadLeft + Layout.panelPadRight);
    }

    public final int textHeight(int height) {
        return height + (Layout.panelPadTop + Layout.panelPadBottom);
    }

    public final int tileCenterX(int column) {
        return tileW / 2 + tileW * column;
    }

    public final int tileCenterY(int row) {
        return tileH / 2 + tileH * row;
    }

    /**
     * Snaps to the centre of the containing tile; floorDiv keeps negatives right: tileW 16 and x
     * -1 give column -1, centre -8.
     */
    public final int tileToX(int x) {
        return tileCenterX(GameCanvas.floorDiv(x, tileW));
    }

    public final int tileToY(int y) {
        return tileCenterY(GameCanvas.floorDiv(y, tileH));
    }

    /**
     * A destination on a map tile of value 1 hits the map first, with the hit point set to the
     * destination. Otherwise the first unit in list order that passes the filters and its hitTest
     * is returned.
     */
    public final Object findTarget(int[] from, int[] to, int[] hit, int ignoreId, int requiredFlags,
            int excludedFlags, int excludedTypeFlags) {
        if (map != null && 1 == map.getTile(to[0], to[1], 0)) {
            if (null != hit) {
                GameCanvas.copyVec(hit, to);
            }
            return map;
        }
        int count = units.size();
        for (int i = 0; i < count; i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.id != ignoreId && 0 != (unit.flags & requiredFlags) && 0 == (unit.flags & excludedFlags)
                    && 0 == (unit.type.flags & excludedTypeFlags) && unit.hitTest(from, to, hit)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Any unit with at least one flag bit counts, except those with flag 64.
     */
    public final Object pickTarget(int[] from, int[] to, int[] hit, int ignoreId, int excludedTypeFlags) {
        return findTarget(from, to, hit, ignoreId, -1, 64, excludedTypeFlags);
    }

    /**
     * On the wave screen positions map straight down by 12 bits; elsewhere x and y are combined
     * into a rotated view where z raises the point. x = y = 141 << 12 gives screenX 200 and
     * screenY 0.
     */
    public static final int screenX(int x, int y, int z) {
        if (35 == screenId) {
            return x >> 12;
        }
        return (y + x >> 12) * 100 / 141;
    }

    public static final int screenY(int x, int y, int z) {
        if (35 == screenId) {
            return y >> 12;
        }
        return (y - x - (z << 1) >> 12) * 100 / 141 >> 1;
    }

    public static final int screenXOf(int[] position) {
        return screenX(position[0], position[1], position[2]);
    }

    public static final int screenYOf(int[] position) {
        return screenY(position[0], position[1], position[2]);
    }

    /**
     * Opens a resource as a DataStreamIO for reading.
     */
    public static final DataStreamIO openLevelStream(int id) {
        System.gc();
        return new DataStreamIO(new DataInputStream(Storage.openResourceStream(id)));
    }

    /**
     * Transfers the shared tables in a fixed order; the unit type count comes before the types,
     * and on reading the type array is built from it. waveStats is reset to one row per wave, so
     * this must run before readSettings restores saved results.
     */
    public final void serializeData(DataStreamIO stream) throws IOException {
        Tower.spriteSets = stream.transferBytes(Tower.spriteSets);
        Tower.spriteFrames = stream.transferBytes(Tower.spriteFrames);
        Tower.animations = stream.transferByteMatrix(Tower.animations);
        Tower.animationFrames = stream.transferByteMatrix(Tower.animationFrames);
        Tower.hitBoxes = stream.transferIntMatrix(Tower.hitBoxes);
        Tower.hitBoxSizes = stream.transferIntMatrix(Tower.hitBoxSizes);
        Tower.speeds = stream.transferInts(Tower.speeds);
        Tower.ranges = stream.transferInts(Tower.ranges);
        Tower.weapons = stream.transferBytes(Tower.weapons);
        Tower.weaponRates = stream.transferInts(Tower.weaponRates);
        Tower.projectiles = stream.transferIntMatrix(Tower.projectiles);
        short count = 0;
        if (stream.isWriting()) {
            count = (short) towers.length;
        }
        short total = stream.transferShort(count);
        if (stream.isReading()) {
            towers = new Tower[total];
            for (int i = 0; i < total; i++) {
                towers[i] = new Tower();
            }
        }
        for (int i = 0; i < total; i++) {
            towers[i].serialize(stream);
        }
        waves = stream.transferIntMatrix(waves);
        // text ids from 87 on are shifted past the inserted entries
        for (int i = 0; i < waves.length; i++) {
            if (waves[i][1] >= 87) {
                waves[i][1] += 9;
            }
        }
        scoreRates = stream.transferIntMatrix(scoreRates);
        rateA = stream.transferInts(rateA);
        rateB = stream.transferInts(rateB);
        rateC = stream.transferInts(rateC);
        thresholds = stream.transferInts(thresholds);
        rateD = stream.transferInts(rateD);
        waveStats = new int[waves.length][4];
        dirOffsets = stream.transferByteMatrix(dirOffsets);
        keyCodes = stream.transferInts(keyCodes);
        keyNames = stream.transferStrings(keyNames);
        keySequences = stream.transferByteCube(keySequences);
        keyIcons = stream.transferBytes(keyIcons);
        stream.close();
    }

    /**
     * During the splash a key moves frameTime back 3000 ms to shorten it; on name entry keys feed
     * multi-tap. Cheat code 0 toggles player flag 0x80 and code 1 sets fixed run values and wins
     * the wave; the code is then consumed.
     */
    public final void handleKey(int key) {
        if (loadPhase != 3) {
            super.frameTime -= 3000L;
        } else if (screenId == 24) {
            handleCharKey(key);
        }
        if (GameCanvas.cheatCode >= 0) {
            if (GameCanvas.cheatCode == 0 && player != null) {
                player.flags ^= 0x80;
            }
            if (GameCanvas.cheatCode == 1) {
                score = 10000;
                penalties = 10;
                elapsedTime = 10000L;
                bonus = 0;
                firstFrame = true;
                tickWave(true);
            }
            consumeCheat(GameCanvas.cheatCode);
        }
    }
}
