import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: boots the MIDlet once, headless and in-process (MicroEmulator), and drives it
 * through keyPressed as a player would.
 */
public final class Game {

    /** MicroEmulator's key codes */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * The game boots once per JVM; every later call returns the same game.
     */
    private static boolean booted;
    /** time the splash took once keys were pressed */
    public static long splashMillis;

    public static synchronized GameScreen boot() throws Exception {
        if (!booted) {
            booted = true;
            // The emulator runs on its own thread so this one can poll for the game.
            new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Scarface"}))
                    .start();
            waitFor(() -> Storage.game != null && null != Storage.display, 20000);
            long start = System.currentTimeMillis();
            // a key skips a splash phase; '0' does nothing on the menu that follows
            while (3 != Storage.game.loadPhase && System.currentTimeMillis() - start < 20000) {
                Storage.game.keyPressed(48);
                Thread.sleep(250);
            }
            splashMillis = System.currentTimeMillis() - start;
            waitFor(() -> 17 == GameScreen.screenId && Storage.game.frameCount > 2, 20000);
        }
        return Storage.game;
    }

    public static GameScreen game() {
        return Storage.game;
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static void frames(int count) throws InterruptedException {
        int target = game().frameCount + count;
        waitFor(() -> game().frameCount >= target, 10000);
    }

    /** one key press, seen by the game's next frame */
    public static void press(int code) throws InterruptedException {
        // A frame first, so the previous release has been seen before this press.
        frames(1);
        game().keyPressed(code);
        // the frame after the press takes it; a menu choice is carried out one frame later
        frames(3);
        game().keyReleased(code);
    }

    public static int[] items() {
        return (int[]) game().viewStack.peek();
    }

    /** moves the menu selection to the item and selects it with fire */
    public static void choose(int item) throws InterruptedException {
        int index = -1;
        for (int i = 0; i < items().length; i++) {
            // This keeps the last index that holds the item, or -1 if no index does.
            index = items()[i] == item ? i : index;
        }
        assertTrue("menu item " + item + " shown", index >= 0);
        // Each press moves the selection one step.
        while (game().menuSel != index) {
            press(game().menuSel < index ? DOWN : UP);
        }
        press(FIRE);
    }

    public static boolean mainMenu() {
        return 17 == GameScreen.screenId && game().pendingScreen == 17 && !game().pauseOpen && 0 == game().modalDepth
                && null == game().screenArgs && 1 == game().viewStack.size();
    }

    /** waits for a wave's briefing and closes it */
    public static void startWave() throws InterruptedException {
        // Fire is pressed only once the briefing's modal timer has reached 1000.
        waitFor(() -> 35 == GameScreen.screenId && game().modalDepth > 0 && game().modalTimer >= 1000, 20000);
        while (game().modalDepth > 0) {
            press(FIRE);
        }
        waitFor(() -> null != game().player, 5000);
    }

    /** the raw key for a game action of the key sequences */
    public static int keyFor(int action) {
        // Action 1 is up, 6 down, 2 left and 5 right; every other action maps to fire.
        return 1 == action ? UP : 6 == action ? DOWN : 2 == action ? LEFT : 5 == action ? RIGHT : FIRE;
    }

    /** the key-sequence entry waiting for a key, or null */
    public static int[] waitingSpawn() {
        java.util.Vector queue = game().spawnQueue;
        for (int i = 0; null != queue && i < queue.size(); i++) {
            int[] spawn = (int[]) queue.elementAt(i);
            // Byte 8 equal to 3 marks an entry waiting for a key. Bytes 3 and 4 select its
            // sequence, and byte 10 gives the next key in it.
            if (3 == spawn[8]) {
                return spawn;
            }
        }
        return null;
    }

    /** plays the running wave to the debrief (or the end of one key sequence), typing every key right */
    public static void winWave(boolean oneSequence) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        // With oneSequence set, the loop also ends once the spawn queue is empty.
        while (21 != GameScreen.screenId && !(oneSequence && game().spawnQueue.isEmpty())) {
            assertTrue("wave won in time", System.currentTimeMillis() < end);
            int[] spawn = waitingSpawn();
            if (null != spawn) {
                byte[] keys = GameScreen.keySequences[spawn[3]][spawn[4]];
                press(keyFor(GameScreen.keyCodes[keys[spawn[10]]]));
            } else {
                Thread.sleep(20);
            }
        }
    }
}
