/*
 * Drives a game on a Canvas running a fixed-rate loop on its own thread. Each pass copies the keys
 * pressed since the last pass under a lock, calls applyPendingScreen and then updateFrame with the
 * elapsed milliseconds, repaints synchronously and sleeps out the rest of a 40 ms frame. Painting
 * calls paintGame and draws the softkey bar only when that returns true. Sprite sets are read from
 * Storage resources into an image plus a frame table and drawn by frame index around an anchor.
 * initCanvas must run before any text or randomInt call, since it fills the fonts and creates the
 * random source they use.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Engine base of GameScreen: screen, main loop, keys, softkeys, text, sprite sets, math helpers. */
public abstract class GameCanvas extends Canvas implements Runnable {

    // read as GameCanvas.smallFont.height
    public static final class FontInfo {
        public int height;
    }

    /**
     * Target frame length, about 25 frames per second; the loop sleeps whatever part of it the
     * update and paint did not use.
     */
    private static final int FRAME_MSEC = 40;
    private static final int MAX_SETS = 32;
    private static final int MAX_KEYS = 16;

    /**
     * A digit 0..9 once '*', '#' and that digit are pressed in sequence, otherwise -1;
     * consumeCheat sets it back to -1.
     */
    public static int cheatCode = -1;
    public static final FontInfo smallFont = new FontInfo();
    public static int velocityX;
    public static int velocityY;
    public static int angle;
    private static final Font[] fonts = new Font[4];
    private static Random random;

    public int initFlags;
    public int menuOffset;
    public long frameTime;
    public int frameCount;
    public int screenWidth;
    public int screenHeight;
    /**
     * The bottom band kept for the softkey bar, so areaBottom is the screen height minus 12.
     */
    public final int softkeyHeight = 12;
    public int areaRight;
    public int areaBottom;
    public String leftLabel;
    public String rightLabel;
    public int leftCommand = -1;
    public int rightCommand = -1;
    /**
     * Each entry is {left label, right label, Integer left command, Integer right command},
     * restored in last-in, first-out order by popSoftkeys.
     */
    public Stack softkeyStack = new Stack();

    private volatile boolean running = true;
    /**
     * Both arrays are indexed by resource id; setFrames holds six shorts per frame.
     */
    private final Image[] setImages = new Image[MAX_SETS];
    private final short[][] setFrames = new short[MAX_SETS][];
    private int spriteSet = -1;
    private int spriteFrame = -1;

    // keyPressed can run on another thread: presses wait in the pending state under keyLock until
    // the loop takes them for the next frame.
    private final Object keyLock = new Object();
    /**
     * At most 16 raw key codes are kept per frame; later presses in the same frame are dropped
     * from this list but still set their game-action bit.
     */
    private final int[] pendingKeys = new int[MAX_KEYS];
    private int pendingKeyCount;
    private int pendingActions;
    /**
     * The snapshot that isKeyPressed and isActionPressed read during one updateFrame call.
     */
    private final int[] frameKeys = new int[MAX_KEYS];
    private int frameKeyCount;
    private int frameActions;
    private boolean leftActive = true;
    private boolean rightActive = true;
    /**
     * The two codes before the current press, used to spot the '*', '#', digit sequence.
     */
    private int lastKey = -1;
    private int lastKey2 = -1;

    public GameCanvas() {
        setFullScreenMode(true);
        setScreenSize(getWidth(), getHeight());
    }

    protected void sizeChanged(int w, int h) {
        setScreenSize(w, h);
    }

    private void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        areaRight = w;
        areaBottom = h - softkeyHeight;
    }

    public abstract void applyPendingScreen(int elapsed);

    public abstract void updateFrame(int elapsed);

    public abstract boolean paintGame(Graphics g);

    public abstract void drawSoftkeys(Graphics g, int x, int y, int width, int height, String leftText,
            String rightText, boolean leftActive, boolean rightActive);

    public abstract void handleKey(int key);

    public final void launch() {
        new Thread(this).start();
    }

    public final void run() {
        while (running) {
            if (Scarface.paused) {
                sleep(FRAME_MSEC);
                continue;
            }
            // While paused, frameTime is not advanced; resume sets it to the current time so the
            // pause is not counted in the next elapsed value.
            long now = Storage.now();
            int elapsed = (int) (now - frameTime);
            frameTime = now;
            frameCount++;
            // Taking the pending keys under the lock moves every press so far into this frame, and
            // presses arriving during the update wait for the next one.
            synchronized (keyLock) {
                System.arraycopy(pendingKeys, 0, frameKeys, 0, pendingKeyCount);
                frameKeyCount = pendingKeyCount;
                frameActions = pendingActions;
                pendingKeyCount = 0;
                pendingActions = 0;
            }
            applyPendingScreen(elapsed);
            updateFrame(elapsed);
            // Clearing after the update makes each press count for exactly one updateFrame call.
            frameKeyCount = 0;
            frameActions = 0;
            repaint();
            serviceRepaints();
            // If update and paint took 30 ms the loop sleeps 10 ms; if they took 50 ms, 40 - 50 is
            // negative and the sleep is Layout.SLEEP_MIN_MSEC instead.
            sleep(Math.max(Layout.SLEEP_MIN_MSEC, FRAME_MSEC - (int) (Storage.now() - now)));
        }
        // Reached only after stopLoop clears running; the MIDlet is destroyed from the loop
        // thread.
        Storage.midlet.notifyDestroyed();
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Stops the main loop (the MIDlet is then destroyed). */
    public final void stopLoop() {
        running = false;
    }

    public final void pause() {
        checkPause();
    }

    public void checkPause() {
        Storage.setPaused(true);
    }

    public final void resume() {
        Storage.setPaused(false);
        frameTime = Storage.now();
    }

    public void resetState() {
        resetKeys();
    }

    public final void forceRepaint() {
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        if (paintGame(g)) {
            drawSoftkeys(g, 0, screenHeight - softkeyHeight, screenWidth, softkeyHeight, leftLabel, rightLabel,
                    leftActive, rightActive);
        }
    }

    /**
     * getGameAction may throw for a code with no mapping, leaving action 0 so no action bit is
     * set.
     */
    public final void keyPressed(int code) {
        int action = 0;
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        synchronized (keyLock) {
            if (pendingKeyCount < MAX_KEYS) {
                pendingKeys[pendingKeyCount++] = code;
            }
            // Actions 1..31 map to one bit each; for example, game action 8 sets bit 0x100.
            if (action > 0 && action < 32) {
                pendingActions |= 1 << action;
            }
            // cheat entry: '*', '#', then a digit
            if (lastKey2 == KEY_STAR && lastKey == KEY_POUND && code >= KEY_NUM0 && code <= KEY_NUM9) {
                cheatCode = code - KEY_NUM0;
            }
            lastKey2 = lastKey;
            lastKey = code;
        }
        // Codes -6 and -7 are taken as the left and right softkeys; while one is held, its label
        // is passed to drawSoftkeys as inactive until keyReleased.
        if (code == -6) {
            leftActive = false;
        } else if (code == -7) {
            rightActive = false;
        }
        // handleKey runs immediately on the calling thread, apart from the queued copy the loop
        // reads later.
        handleKey(code);
    }

    public final void keyReleased(int code) {
        if (code == -6) {
            leftActive = true;
        } else if (code == -7) {
            rightActive = true;
        }
    }

    /**
     * Only the current frame's snapshot is searched, so this answers true only during the
     * updateFrame of the frame that took the press.
     */
    public final boolean isKeyPressed(int code) {
        for (int i = 0; i < frameKeyCount; i++) {
            if (frameKeys[i] == code) {
                return true;
            }
        }
        return false;
    }

    public final boolean isActionPressed(int action) {
        return action > 0 && action < 32 && (frameActions & (1 << action)) != 0;
    }

    public final boolean anyKeyPressed() {
        return frameKeyCount > 0;
    }

    public final void resetKeys() {
        frameKeyCount = 0;
        frameActions = 0;
        synchronized (keyLock) {
            pendingKeyCount = 0;
            pendingActions = 0;
        }
    }

    public final void consumeCheat(int code) {
        cheatCode = -1;
    }

    public final void pushSoftkeys(String leftText, String rightText, int leftId, int rightId) {
        // Saves the current pair of labels and commands before replacing them, so the matching
        // popSoftkeys brings them back.
        softkeyStack.push(new Object[] {leftLabel, rightLabel, new Integer(leftCommand), new Integer(rightCommand)});
        leftLabel = leftText;
        rightLabel = rightText;
        leftCommand = leftId;
        rightCommand = rightId;
    }

    /** Restores the last pushed softkeys and returns them, or null when none is saved. */
    public final Object[] popSoftkeys() {
        if (softkeyStack.empty()) {
            return null;
        }
        Object[] state = (Object[]) softkeyStack.pop();
        leftLabel = (String) state[0];
        rightLabel = (String) state[1];
        leftCommand = ((Integer) state[2]).intValue();
        rightCommand = ((Integer) state[3]).intValue();
        return state;
    }

    /** Resource id: short frameCount, six shorts per frame (x, y, w, h, anchorX, anchorY), then a PNG. */
    public final void loadSpriteSet(int id) {
        // Loading is skipped for an out-of-range id or an already loaded set; a missing resource
        // or an IOException leaves the set unloaded.
        if (id < 0 || id >= MAX_SETS || setImages[id] != null) {
            return;
        }
        byte[] data = Storage.getResourceBytes(id);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            short[] frames = new short[in.readShort() * 6];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = in.readShort();
            }
            in.close();
            // The PNG starts after the count short and the frame shorts; with 2 frames that is 2 +
            // 12 * 2 = 26 bytes into the data.
            int offset = 2 + frames.length * 2;
            setImages[id] = Image.createImage(data, offset, data.length - offset);
            setFrames[id] = frames;
        } catch (IOException e) {
        }
    }

    public final void unloadSpriteSet(int id) {
        if (id >= 0 && id < MAX_SETS) {
            setImages[id] = null;
            setFrames[id] = null;
        }
    }

    public final void drawSprite(Graphics g, int set, int frame, int x, int y, short transform) {
        if (set < 0 || set >= MAX_SETS || setImages[set] == null) {
            return;
        }
        short[] f = setFrames[set];
        int i = frame * 6;
        // An unloaded set or a frame index outside the table draws nothing.
        if (frame < 0 || i >= f.length) {
            return;
        }
        // Subtracting the anchor places that point of the frame at (x, y); a 12x12 frame anchored
        // at (6, 6) is drawn from (x - 6, y - 6).
        g.drawRegion(setImages[set], f[i], f[i + 1], f[i + 2], f[i + 3], transform, x - f[i + 4], y - f[i + 5],
                Graphics.TOP | Graphics.LEFT);
    }

    public final void placeSprite(int set, int frame) {
        loadSpriteSet(set);
    }

    public final void setSprite(int set, int frame) {
        spriteSet = set;
        spriteFrame = frame;
    }

    public final void drawScrollArrows(Graphics g, int x, int upY, int downY, boolean up, boolean down) {
        if (up) {
            // Frames 1 and 2 of sprite set 8 are the up and down arrows, each drawn with its own
            // anchor at the given position.
            drawSprite(g, 8, 1, x, upY, (short) 0);
        }
        if (down) {
            drawSprite(g, 8, 2, x, downY, (short) 0);
        }
    }

    public final void drawBorder(Graphics g, int top, int bottom, int color) {
        g.setColor(color);
        // drawRect covers width + 1 pixels, so the minus one keeps the outline within columns
        // 0..screenWidth-1 and rows top..bottom-1.
        g.drawRect(0, top, screenWidth - 1, bottom - top - 1);
    }

    // font id: bit 0x10000 small size, bit 4 bold
    private static Font font(int id) {
        // Index = 2 for small plus 1 for bold, matching the order initCanvas fills; id 0x10004
        // gives index 3, small bold.
        return fonts[((id & 0x10000) != 0 ? 2 : 0) | ((id & 4) != 0 ? 1 : 0)];
    }

    public final int fontHeight(int font) {
        return font(font).getHeight();
    }

    public final int stringWidth(int font, String s) {
        return s == null ? 0 : font(font).stringWidth(s);
    }

    public final int charsWidth(int font, char[] chars) {
        return font(font).charsWidth(chars, 0, chars.length);
    }

    public final void drawText(Graphics g, int font, StringBuffer text, int x, int y, int anchor, int color) {
        drawText(g, font, text == null ? null : text.toString(), x, y, anchor, color);
    }

    public final void drawText(Graphics g, int font, String text, int x, int y, int anchor, int color) {
        if (text == null) {
            return;
        }
        Font f = font(font);
        if ((anchor & Graphics.VCENTER) != 0) {
            // drawString refuses VCENTER
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            // With a 14-pixel font, y moves up by 7 so the text is centred on the given y.
            y -= f.getHeight() / 2;
        }
        g.setFont(f);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Lines of text: breaks at the two-character escape backslash-n and between words at width. */
    public final Vector wrapText(int font, String text, int width) {
        // A null text gives no lines, and an empty text gives one empty line.
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        Font f = font(font);
        int start = 0;
        while (true) {
            int end = text.indexOf("\\n", start);
            wrapParagraph(f, text.substring(start, end < 0 ? text.length() : end), width, lines);
            if (end < 0) {
                return lines;
            }
            // Skips both characters of the backslash-n escape.
            start = end + 2;
        }
    }

    private static void wrapParagraph(Font f, String text, int width, Vector lines) {
        int n = text.length();
        int lineStart = 0;
        int lineEnd = 0;
        for (int pos = 0; pos <= n;) {
            int space = text.indexOf(' ', pos);
            if (space < 0) {
                space = n;
            }
            // a word that overflows starts a new line, unless the line is still empty
            if (lineEnd > lineStart && f.substringWidth(text, lineStart, space - lineStart) > width) {
                lines.addElement(text.substring(lineStart, lineEnd));
                lineStart = pos;
            }
            lineEnd = space;
            pos = space + 1;
        }
        lines.addElement(text.substring(lineStart, lineEnd));
    }

    public static final void initCanvas() {
        random = new Random();
        for (int i = 0; i < 4; i++) {
            // Bit 0 picks bold and bit 1 picks the small size, the same layout font() builds from
            // a font id.
            fonts[i] = Font.getFont(Font.FACE_SYSTEM, (i & 1) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                    (i & 2) != 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        }
        smallFont.height = fonts[2].getHeight();
    }

    public static final int floorDiv(int a, int b) {
        int q = a / b;
        // The quotient is rounded down: floorDiv(-7, 2) gives q = -3 with a nonzero remainder and
        // signs that differ, so -4.
        return (a % b != 0 && (a ^ b) < 0) ? q - 1 : q;
    }

    public static final int floorMod(int a, int b) {
        int m = a % b;
        // The result takes the divisor's sign: floorMod(-7, 2) gives m = -1, whose sign differs
        // from 2, so 1.
        return (m != 0 && (m ^ b) < 0) ? m + b : m;
    }

    public static final void copyVec(int[] dst, int[] src) {
        // Copies only the first three elements, so both arrays need at least three.
        System.arraycopy(src, 0, dst, 0, 3);
    }

    public static final int sign(int x) {
        return x > 0 ? 1 : x < 0 ? -1 : 0;
    }

    public static final int randomInt(int n) {
        if (n <= 0) {
            return 0;
        }
        // Masking the sign bit keeps the value non-negative, so the result lies in 0..n-1.
        return (random.nextInt() & 0x7fffffff) % n;
    }

    public static final void appendNumber(StringBuffer sb, int n) {
        sb.append(n);
    }

    public static final int interpolate(int a, int b, int t0, int t1, int t) {
        // The product is taken in long to avoid overflow; a=0, b=100, t0=0, t1=40, t=10 gives 25.
        return (int) (a + (long) (b - a) * (t - t0) / (t1 - t0));
    }

    public static final int toFixed(int x) {
        // Values are 16.16 fixed point: toFixed(3) is 196608, and fixedMul(0x18000, 0x20000), 1.5
        // times 2, is 0x30000.
        return x << 16;
    }

    public static final int fromFixed(int x) {
        return x >> 16;
    }

    public static final int fixedMul(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    public static final int fixedDiv(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    // Angles: 256 units per turn, 0 along +x, 64 along +y.
    public static final void computeVelocity(int angle, int speed) {
        // Angle 64 gives r = pi/2, so velocity is (0, speed); both parts round half up.
        double r = angle * Math.PI / 128;
        velocityX = (int) Math.floor(speed * Math.cos(r) + 0.5);
        velocityY = (int) Math.floor(speed * Math.sin(r) + 0.5);
    }

    public static final void computeAngle(int dx, int dy) {
        double ax = Math.abs((double) dx);
        double ay = Math.abs((double) dy);
        if (ax == 0 && ay == 0) {
            angle = 0;
            return;
        }
        // atan(t) for t in [0, 1] is about pi/4 t + 0.273 t (1 - t); in units that is 32 t + 11.12 t (1 - t)
        double t = ax >= ay ? ay / ax : ax / ay;
        double a = 32 * t + 11.12 * t * (1 - t);
        // Octant folding: dx=10, dy=10 gives t=1 and a=32; dx=0, dy=-5 gives 64, then 256 - 64 =
        // 192.
        if (ay > ax) {
            a = 64 - a;
        }
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        // The mask wraps a value that rounds up to 256 back to 0.
        angle = (int) (a + 0.5) & 255;
    }

    /** out = start plus every layer's x, y offset; reset zeroes the layers first. */
    public static final void accumulateOffsets(int[][] layers, int[] start, int[] out, boolean reset) {
        out[0] = start[0];
        out[1] = start[1];
        for (int i = 0; i < layers.length; i++) {
            int[] layer = layers[i];
            // Reset clears the first three entries of every layer, so out then equals start.
            if (reset) {
                layer[0] = 0;
                layer[1] = 0;
                layer[2] = 0;
            }
            out[0] += layer[0];
            out[1] += layer[1];
        }
    }
}
