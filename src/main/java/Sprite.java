import javax.microedition.lcdui.Graphics;

/**
 * A tile map loaded from a game resource.
 */
public final class Sprite extends Entity
{
    public byte type;
    public byte variant;
    public short[] frames;
    public int[] frameOffsets;
    public byte[] frameStates;
    public byte[] pixels;
    public int pixelCount;
    public short offsetX;
    public short offsetY;
    public int tileWidth;
    public int tileHeight;

    /**
     * Loads the sprite from the resource with the given index: type and
     * variant, three frames of six shorts each, two bytes per cell, the
     * offsets, the tile width and the tile height. Every type found marks a flag;
     * the sprite set of each set flag is loaded. Unless the variant is -1 the
     * sprite is placed and set on the game screen, whose tile width and
     * height are then updated.
     */
    public final void setup(int index)
    {
        super.flags = new boolean[12];
        Storage.openResource(index);
        type = Storage.readByte();
        variant = Storage.readByte();
        setFlag(type);
        frames = new short[18];
        frameStates = new byte[3];
        frameOffsets = new int[4];
        pixelCount = 0;
        for (int i = 0; i < 3; i++)
        {
            frames[i * 6 + 0] = Storage.readShort();
            frames[i * 6 + 1] = Storage.readShort();
            frames[i * 6 + 2] = Storage.readShort();
            frames[i * 6 + 3] = Storage.readShort();
            frames[i * 6 + 4] = Storage.readShort();
            frames[i * 6 + 5] = Storage.readShort();
            frameStates[i] = 0;
            // Each frame's cell count is its columns (field 4) times its rows (field 5). The
            // offsets accumulate, so frame i's cells start at frameOffsets[i] and pixelCount ends
            // as the total for all three frames.
            pixelCount = frameOffsets[i + 1] = frameOffsets[i] + frames[i * 6 + 4] * frames[i * 6 + 5];
        }
        // Each cell takes two bytes: a value, then an unsigned count.
        pixels = new byte[pixelCount * 2];
        Storage.readBytes(pixels);
        for (int i = 0; i < pixelCount; i++)
        {
            // Cell values are also treated as flag indices, and values outside 0-11 are ignored by
            // setFlag.
            setFlag(pixels[i * 2 + 0]);
        }
        offsetX = Storage.readShort();
        offsetY = Storage.readShort();
        tileWidth = Storage.readInt2();
        tileHeight = Storage.readInt2();
        Storage.clearReadBuffer();
        for (int i = 0; i < 12; i++)
        {
            if (super.flags[i])
            {
                GameScreen.instance.loadSpriteSet(i);
            }
        }
        // A variant of -1 means the sprite is not placed, but the map's tile size below is still
        // set.
        if (variant != -1)
        {
            GameScreen.instance.placeSprite(type, variant);
            GameScreen.instance.setSprite(type, variant);
        }
        GameScreen.instance.tileW = tileWidth;
        GameScreen.instance.tileH = tileHeight;
    }

    /**
     * Unloads the sprite set of every flag set on this sprite.
     */
    public final void unload()
    {
        for (int i = 0; i < 12; i++)
        {
            if (super.flags[i])
            {
                GameScreen.instance.unloadSpriteSet(i);
            }
        }
    }

    /**
     * Sets the flag with the given index to true if the index is
     * within 0-11.
     */
    private void setFlag(int index)
    {
        if (index >= 0 && index < 12)
        {
            super.flags[index] = true;
        }
    }

    /**
     * Draws the cells of one frame that lie inside the clip area. Type 0
     * selects frame 0, type 2 selects frame 1; other types draw nothing,
     * and neither does a frame whose state is not 0. Cells of value -1 or
     * with a count of 255 are skipped.
     */
    public final void draw(Graphics g, byte type)
    {
        int index = 3;
        if (type == 0)
        {
            index = 0;
        }
        else if (type == 2)
        {
            index = 1;
        }
        if (index != 3)
        {
            if (getFrameState(index) == 0)
            {
                int sx = g.getClipX();
                int sy = g.getClipY();
                int sw = g.getClipWidth();
                int sh = g.getClipHeight();
                int vx = frames[index * 6 + 0];
                int vy = frames[index * 6 + 1];
                int vw = frames[index * 6 + 2];
                int vh = frames[index * 6 + 3];
                if (vw > 0 && vh > 0)
                {
                    // This converts the clip origin into a cell column measured from the frame
                    // origin; a negative result is clamped to 0 further down.
                    int px = (sx - frames[index * 6 + 0]) / vw;
                    int py = (sy - frames[index * 6 + 1]) / vh;
                    // The clip width is rounded up to whole cells and one extra cell is added to
                    // cover a partial cell at the start. A width of 10 with cells of 4 gives 3 + 1
                    // = 4.
                    int pxn = px + (sw + (vw - 1)) / vw + 1;
                    int pyn = py + (sh + (vh - 1)) / vh + 1;
                    int spxn = Math.min(frames[index * 6 + 4], pxn);
                    int spyn = Math.min(frames[index * 6 + 5], pyn);
                    px = Math.max(0, px);
                    py = Math.max(0, py);
                    for (int y = py; y < spyn; y++)
                    {
                        // Cells are stored row by row, so the index is the frame start plus the
                        // row times the column count plus the first column.
                        int pixelIndex = frameOffsets[index] + y * frames[index * 6 + 4] + px;
                        int cx = vx + px * vw;
                        int cy = vy + y * vh;
                        for (int x = px; x < spxn; x++)
                        {
                            byte pixel = pixels[pixelIndex * 2 + 0];
                            int count = pixels[pixelIndex * 2 + 1] & 255;
                            pixelIndex++;
                            if (pixel == -1 || count == 255)
                            {
                                cx += vw;
                                continue;
                            }
                            // cy is passed both as the y position and as the last argument.
                            GameScreen.instance.queueDraw(g, pixel, count, cx, cy, cy);
                            cx += vw;
                        }
                    }
                }
            }
        }
    }

    /**
     * Always returns 0.
     */
    public final byte getTile(int a, int b, int c)
    {
    	return 0;
    }

    /**
     * Returns the state of the frame at the specified index.
     */
    public final byte getFrameState(int index)
    {
        return frameStates[index];
    }
}
