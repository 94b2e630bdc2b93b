import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * One test for each job the game offers, played through keys on one running game, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * The same GameScreen instance for every test; its state carries from one test to the next.
     */
    private static GameScreen game;

    @BeforeClass
    public static void boot() throws Exception {
        // Game.boot starts the emulator only on its first call and waits until the main menu has
        // drawn a few frames.
        game = Game.boot();
    }

    /**
     * Reads and parses the whole resource on each call; a missing section makes getSection return
     * null and this line throw NullPointerException, and an index past the section's lines throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String text(String language, String section, int index) throws Exception {
        return new TextBundle("/text__" + language + ".txt").getSection(section)[index];
    }

    @Test
    public void a01_startSkipsTheSplashToTheLanguageChoice() throws Exception {
        // Game.boot pressed '0' every 250 ms until loadPhase reached 3, so splashMillis is the
        // time that took; staying under 4000 shows the keys cut the splash short.
        assertTrue("keys skip the 5 s splash", Game.splashMillis < 4000);
        assertEquals(3, game.loadPhase);
        // On a first run the menu offers only the items -1000 and -999, before any main menu
        // exists.
        assertArrayEquals(new int[] {-1000, -999}, Game.items());
        assertEquals("OK", game.leftLabel);
    }

    @Test
    public void a02_firstRunLanguageChoiceThenOptionsSwitch() throws Exception {
        // After this first-run choice, the main menu's labels must match the "en" resource.
        Game.choose(-1000);
        Game.waitFor(Game::mainMenu, 5000);
        assertArrayEquals(new int[] {25, 31, 15, 22, 23, 13}, Game.items());
        assertEquals(text("en", "menu", 12), game.getText(25));
        assertEquals(text("en", "cmd", 0), game.leftLabel);
        assertEquals(text("en", "menu", 0), game.rightLabel);

        Game.choose(15);
        // The options menu lists sound (18) and one language item: -1000 before the switch, -999
        // after it.
        assertArrayEquals(new int[] {18, -1000}, Game.items());
        Game.choose(-1000);
        // The switch must be saved too, since a14 expects langIndex 1 after a restart.
        assertEquals(1, GameScreen.langIndex);
        assertEquals(1, Storage.getLanguage());
        assertEquals(text("fr", "menu", 12), game.getText(25));
        assertArrayEquals(new int[] {18, -999}, Game.items());
        // The right soft key leaves options without choosing anything.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(Game::mainMenu, 5000);
    }

    @Test
    public void a03_soundToggle() throws Exception {
        // Item 18 flips Storage.getStatus between 1 and 0, and its label ends with text 21 for 0
        // and text 20 for 1; three choices leave it at 0.
        assertEquals(1, Storage.getStatus());
        Game.choose(15);
        Game.choose(18);
        assertEquals(0, Storage.getStatus());
        assertTrue(game.getText(18).endsWith(game.getText(21)));
        Game.choose(18);
        assertEquals(1, Storage.getStatus());
        assertTrue(game.getText(18).endsWith(game.getText(20)));
        // left off: the restart test finds it kept
        Game.choose(18);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(Game::mainMenu, 5000);
    }

    @Test
    public void a04_helpAndAboutPages() throws Exception {
        // Both pages use screen 23; screenArgs[1] tells them apart, 43 for help and 44 for about.
        for (int item : new int[] {22, 23}) {
            Game.choose(item);
            Game.waitFor(() -> 23 == GameScreen.screenId, 5000);
            assertEquals(game.getText(item), game.menuTitle);
            assertEquals(item == 22 ? 43 : 44, game.screenArgs[1]);
            assertTrue(game.menuLines.size() > 1);
            Game.press(Game.RIGHT_SOFT);
            Game.waitFor(Game::mainMenu, 5000);
        }
    }

    @Test
    public void a05_newGameWaveWonLeadsToDebriefAndNextWave() throws Exception {
        Game.choose(25);
        // Item 25 opens a difficulty list; item 27 gives difficulty 0, as asserted below.
        assertArrayEquals(new int[] {27, 28, 29}, Game.items());
        assertEquals(game.getText(35), game.menuTitle);
        Game.choose(27);
        Game.startWave();
        assertEquals(0, game.curWave);
        assertEquals(0, game.difficulty);
        // Unit 20 is looked up only once a key sequence waits, and the same object is checked for
        // its death flag afterwards.
        Game.waitFor(() -> null != Game.waitingSpawn(), 5000);
        Unit duelist = game.findUnitById(20);
        // winWave(true) returns once the spawn queue is empty, so this loop types every sequence
        // the wave queues.
        while (!game.spawnQueue.isEmpty()) {
            Game.winWave(true);
        }
        // 0x800000 is Unit's dead flag; Unit.die adds the type's baseHealth to score when the
        // player kills it, hence score above zero.
        Game.waitFor(() -> 0 != (duelist.flags & 0x800000), 2000);
        assertTrue("its kill scores", game.score > 0);
        // playerRate of baseHealth is the full health Unit.init gives a player; once a hit lands,
        // the HUD's healthBar must be within 10 of the real health.
        int full = game.playerRate(game.player.type.baseHealth);
        Game.waitFor(() -> game.player.health < full, 10000);
        assertEquals("the health bar follows", game.player.health, game.healthBar, 10);
        Game.winWave(false);
        assertTrue(game.debriefScore > 0);
        assertEquals(1, game.waveReached);
        assertTrue(game.waveStats[0][0] > 0);
        // Retry, then No: the debrief opens again and the wave still counts once
        int total = game.runStats[0];
        // The right soft key on the debrief asks for confirmation (screenArgs[1] 50), and a second
        // right soft key declines it, returning to debrief screen 21 with runStats[0] unchanged.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> 23 == GameScreen.screenId && 50 == game.screenArgs[1], 5000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> 21 == GameScreen.screenId, 5000);
        assertEquals(1, game.waveReached);
        assertEquals(total, game.runStats[0]);
        // Fire on the debrief moves on to the next wave's briefing, screen 35 with curWave 1.
        Game.press(Game.FIRE);
        Game.waitFor(() -> 35 == GameScreen.screenId && 1 == game.curWave, 20000);
    }

    @Test
    public void a06_pauseMenuAndHostPause() throws Exception {
        Game.startWave();
        Game.press(Game.LEFT_SOFT);
        assertTrue(game.pauseOpen);
        assertArrayEquals(GameScreen.pauseMenuIds, Game.items());
        Game.press(Game.RIGHT_SOFT);
        assertFalse(game.pauseOpen);

        ((Scarface) Storage.midlet).pauseApp();
        assertTrue("the host's pause opens the pause menu", game.pauseOpen);
        int frame = game.frameCount;
        Thread.sleep(300);
        assertTrue(game.frameCount <= frame + 1);
        ((Scarface) Storage.midlet).startApp();
        Game.frames(3);
        assertFalse(Scarface.paused);
        assertEquals(1, game.curWave);
        Game.choose(14);
        assertFalse(game.pauseOpen);

        // Item 16 opens the quit menu and item 34 confirms the quit to the main menu.
        Game.press(Game.LEFT_SOFT);
        Game.choose(16);
        assertArrayEquals(GameScreen.quitMenuIds, Game.items());
        Game.choose(34);
        Game.waitFor(Game::mainMenu, 5000);
    }

    @Test
    public void a07_continueStartsTheReachedWave() throws Exception {
        // Since a05 reached wave 1, Continue (24) heads the main menu and resumes at curWave 1.
        assertEquals(24, Game.items()[0]);
        Game.choose(24);
        Game.startWave();
        assertEquals(1, game.curWave);
    }

    /** types wrong keys at the key sequences until the lives are gone */
    private static void loseWave() throws Exception {
        // Each poll types a wrong key: keyFor maps only action 1 to UP, so the lambda sends DOWN
        // when the right action is 1 and UP otherwise, never the right key.
        Game.waitFor(() -> {
            int[] spawn = Game.waitingSpawn();
            if (null != spawn && !game.pauseOpen) {
                int right = GameScreen.keyCodes[GameScreen.keySequences[spawn[3]][spawn[4]][spawn[10]]];
                try {
                    Game.press(Game.keyFor(1 == right ? 6 : 1));
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Running out of lives opens the pause menu with the failed-wave items, which ends the
            // wait.
            return game.pauseOpen;
        }, 30000);
        assertTrue(game.livesLeft <= 0);
        assertArrayEquals(GameScreen.failedMenuIds, Game.items());
    }

    @Test
    public void a08_waveLostOffersRetryAndQuit() throws Exception {
        loseWave();
        // Retry (30) restarts the same wave with lives back at 5; quitting afterwards leaves
        // waveReached at 1.
        Game.choose(30);
        Game.startWave();
        assertEquals(5, game.livesLeft);
        assertEquals(1, game.curWave);
        loseWave();
        Game.choose(16);
        Game.choose(34);
        Game.waitFor(Game::mainMenu, 5000);
        assertEquals(1, game.waveReached);
    }

    @Test
    public void a09_waveListReplaysAWave() throws Exception {
        Game.choose(32);
        Game.waitFor(() -> 26 == GameScreen.screenId, 5000);
        // With waveReached 1 the list shows only wave 0; fire opens its details, and a second fire
        // opens the difficulty menu with forcedWave 0.
        assertArrayEquals(new byte[] {0}, game.visibleIdx);
        Game.press(Game.FIRE);
        assertTrue(game.detailOpen);
        Game.press(Game.FIRE);
        Game.waitFor(() -> 17 == GameScreen.screenId && GameScreen.difficultyMenuIds == game.screenArgs, 5000);
        assertEquals(0, game.forcedWave);
        Game.choose(28);
        Game.startWave();
        assertEquals(0, game.curWave);
        assertEquals(1, game.currentDifficulty());
        Game.winWave(false);
        Game.press(Game.FIRE);
        // A replayed wave's debrief leads to a page with screenArgs[2] 52, not to the next wave,
        // and the left soft key returns to the wave list.
        Game.waitFor(() -> 23 == GameScreen.screenId && 52 == game.screenArgs[2], 5000);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(() -> 26 == GameScreen.screenId, 5000);
        assertEquals("a replay unlocks nothing", 1, game.waveReached);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(Game::mainMenu, 5000);
    }

    @Test
    public void a10_newGameConfirmationThenLastWaveToNameEntryAndScores() throws Exception {
        Game.choose(25);
        Game.choose(27);
        Game.waitFor(() -> 23 == GameScreen.screenId, 5000);
        // With saved progress, a new game first asks for confirmation (screenArgs[1] 47); the left
        // soft key accepts it.
        assertEquals(47, game.screenArgs[1]);
        Game.press(Game.LEFT_SOFT);
        Unit boss = null;
        for (int wave = 0; wave < 3; wave++) {
            Game.startWave();
            assertEquals(wave, game.curWave);
            if (2 == wave) {
                boss = game.boss;
                assertTrue("boss bar", boss.type.isBoss());
                // Wave 2 has a boss and a timed target whose timeLeft Unit.update lowers each
                // frame.
                int time = game.targetUnit.timeLeft;
                Game.frames(5);
                assertTrue("timer runs", game.targetUnit.timeLeft < time);
            }
            Game.winWave(false);
            if (2 == wave) {
                // bossRate of baseHealth is the boss's full health from Unit.init, so the bonus is
                // the health it lost.
                assertEquals("the boss's lost health, counted once", game.bossRate(boss.type.baseHealth) - boss.health,
                        game.bonus);
            }
            Game.press(Game.FIRE);
        }
        Game.waitFor(() -> 24 == GameScreen.screenId, 10000);
        // Keys 50 and 51 are the digits 2 and 3. Two presses of 2 leave 'B' pending; 3 commits it
        // and starts a new pending letter, which after more than a second idle is committed too,
        // giving "BD".
        Game.press(50);
        Game.press(50);
        assertEquals('B', game.pendingChar);
        Game.press(51);
        assertEquals("B", game.nameText);
        Thread.sleep(1100);
        Game.frames(2);
        assertEquals("BD", game.nameText);
        // The left soft key saves the name and opens the score list with the new entry selected.
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(() -> 25 == GameScreen.screenId, 5000);
        assertEquals("BD", game.scoreNames[game.menuSel]);
    }

    @Test
    public void a11_highScoreDetailsAndClearing() throws Exception {
        // a11 starts on the score list left by a10; fire opens the selected entry's detail, whose
        // first line is its score.
        Game.press(Game.FIRE);
        assertTrue(game.inDetail);
        assertEquals(Integer.toString(game.scores[0][0]), game.debriefLines[0]);
        Game.press(Game.RIGHT_SOFT);
        assertFalse(game.inDetail);
        // Moving the selection past the last name reaches the clear item; fire asks for
        // confirmation (screenArgs[2] 49) and the left soft key empties the list.
        while (game.menuSel < game.scoreNames.length) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitFor(() -> 23 == GameScreen.screenId && 49 == game.screenArgs[2], 5000);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(Game::mainMenu, 5000);
        assertEquals(0, game.scoreNames.length);
        Game.choose(31);
        // Item 31 opens a page with screenArgs[1] 37.
        Game.waitFor(() -> 23 == GameScreen.screenId && 37 == game.screenArgs[1], 5000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(Game::mainMenu, 5000);
    }

    @Test
    public void a12_demoStopsAfterTheFirstWave() throws Exception {
        // The static demo flag is reset in finally so a failure here cannot leave later tests in
        // demo mode.
        GameScreen.demo = true;
        try {
            Game.choose(25);
            Game.choose(27);
            Game.waitFor(() -> 23 == GameScreen.screenId, 5000);
            Game.press(Game.LEFT_SOFT);
            Game.startWave();
            Game.winWave(false);
            Game.press(Game.FIRE);
            // After the first wave's debrief, demo mode shows the demoIds page; the right soft key
            // keeps it open and only the left soft key leaves.
            Game.waitFor(() -> 23 == GameScreen.screenId && GameScreen.demoIds == game.screenArgs, 10000);
            Game.press(Game.RIGHT_SOFT);
            assertEquals(23, GameScreen.screenId);
            Game.press(Game.LEFT_SOFT);
            Game.waitFor(Game::mainMenu, 5000);
        } finally {
            GameScreen.demo = false;
        }
    }

    @Test
    public void a13_exitOnceConfirmedClosesTheGame() throws Exception {
        Game.choose(13);
        // The first exit is declined with the right soft key; the second is accepted.
        Game.waitFor(() -> 23 == GameScreen.screenId && 46 == game.screenArgs[1], 5000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(Game::mainMenu, 5000);
        Game.choose(13);
        Game.waitFor(() -> 23 == GameScreen.screenId, 5000);
        // keyPressed is called directly because press waits for frames afterwards, which never
        // come once the loop stops.
        game.keyPressed(Game.LEFT_SOFT);
        Game.waitFor(() -> null == game.eventLog, 5000);
        int frame = game.frameCount;
        Thread.sleep(300);
        assertEquals("the loop has stopped", frame, game.frameCount);
    }

    @Test
    public void a14_progressAndSettingsKeptAcrossARestart() throws Exception {
        // a new class loader gives the restarted MIDlet fresh statics, as a new run has; the
        // emulator and its record store stay
        URL classes = Scarface.class.getProtectionDomain().getCodeSource().getLocation();
        // Class names without a dot, the game's own classes, are defined again by this loader so
        // the restarted MIDlet gets fresh statics; dotted names such as the emulator's and the
        // JDK's go to the parent. findLoadedClass avoids defining a class twice, which would throw
        // LinkageError.
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, JobsTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    if (name.indexOf('.') >= 0) {
                        return super.loadClass(name, resolve);
                    }
                    Class<?> loaded = findLoadedClass(name);
                    return null != loaded ? loaded : findClass(name);
                }
            }
        };
        // Reflection is needed because these classes differ from the ones the test was compiled
        // against; a cast to Scarface would throw ClassCastException.
        Class<?> midletClass = loader.loadClass("Scarface");
        Object midlet = midletClass.getConstructor().newInstance();
        midletClass.getMethod("startApp").invoke(midlet);
        Class<?> screen = loader.loadClass("GameScreen");
        Object restarted = loader.loadClass("Storage").getField("game").get(null);
        assertEquals(17, screen.getField("screenId").get(null));
        // The stored language skips the language choice, and waveReached 1 adds Continue (24) and
        // Waves (32) to the menu.
        Object items = ((java.util.Stack) screen.getField("viewStack").get(restarted)).peek();
        assertEquals("no language choice; Continue and Waves shown", "[24, 32, 25, 31, 15, 22, 23, 13]",
                Arrays.toString((int[]) items));
        assertEquals(1, screen.getField("langIndex").get(null));
        assertEquals((byte) 1, screen.getField("waveReached").get(restarted));
        assertEquals((byte) 0, loader.loadClass("Storage").getMethod("getStatus").invoke(null));
        // Stops the restarted game's loop so it does not run on after the test.
        screen.getMethod("stopLoop").invoke(restarted);
    }
}
