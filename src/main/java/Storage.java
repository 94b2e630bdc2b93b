import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Manages persistent game storage, loading of the resources listed in
 * restable, the music, and a set of symmetric binary buffer operations.
 * Storage.read* methods read big-endian values sequentially from the read
 * buffer; the corresponding Storage.write* methods write sequentially to the
 * write buffer using the same format.
 */
public final class Storage
{
    /** Global storage instance, set in the Storage constructor. */
    public static Storage instance;

    /** The MIDlet this storage is bound to; set in the constructor. */
    public static MIDlet midlet;

    /** The current GameScreen instance; used to refresh the active game. */
    public static GameScreen game;

    /** The active Display. */
    public static Display display;

    // Resource table offsets read from restable.
    private static int[] resourceOffsets;

    // RMS record store name.
    private static String recordName = "sface";

    // Cached record payloads.
    private static byte[][] records;

    // Defaults for the global status record (length 2).
    private static byte[] defaultStatus = new byte[]{1, 0};

    // Cached status record buffer (Storage.getStatus).
    private static byte[] statusBuffer;

    private static int savedTrack = -1;
    private static boolean paused = false;
    private static Menu menu;

    // Sequential write buffer (all Storage.write* methods).
    public static byte[] writeBuffer;
    public static int writeBase;
    public static int writeIndex;

    // Sequential read buffer (all Storage.read* methods).
    public static byte[] readBuffer;
    public static int readBase;
    public static int readPos;

    // Offset/length information for Storage.loadImage and similar callers.
    public static int imageOffset;
    public static int imageLength;

    // Shared RMS handle; held open only while records are being loaded or saved.
    private static RecordStore recordStore;

    /**
     * Creates the music player with the tracks "0" to "13".
     * Any failure is ignored.
     */
    public static final void initMusic()
    {

        try 
        {
            String[] menuItems = new String[14];       	
            for (int n = 0; n <= 13; n++)
            {
                menuItems[n] = "" + n;
            }       	
            menu = new Menu(menuItems);
        }
        catch (Exception f)
        {
        }
    }	

    /**
     * Plays a music track. Nothing happens while paused or while the status
     * (the sound setting) is 0. Values above 13 are shifted down by 62; values
     * outside 0-13, the value 10, and values not above the current track are
     * ignored. 13 is played looped, every other value is played once.
     */
    public static final void playMusic(int n)
    {
        // A status of 0 blocks all tracks, toggleStatus switches it between 0 and 1, and the
        // status is 1 by default.
        if (paused || (getStatus() == 0))
        {
            return;
        }
        if (n > 13)
        {
            // Values above 13 are shifted down by 62, so 62-75 map onto 0-13.
            n = n - 62;
        }
        if (n < 0 || n > 13)
        {
            return;
        }
        if (n == 10)
        {
            return;
        }
        // getCurrentTrack returns -1 when the player is not STARTED, so then every value from 0 up
        // passes this check.
        if (n <= getCurrentTrack())
        {
            return;
        }
        try
        {
            if (n == 13)
            {
                menu.playLooped(n);
            }
            else
            {
                menu.playOnce(n);
            }
        }
        catch (Throwable t)
        {
            //Ignore
        }
    }

    /**
     * Stops the music. The argument is not used.
     */
    public static final void stopMusic(boolean x)
    {
        menu.stop();
    }

    /**
     * Sets the paused state. When pausing, the current track is remembered
     * and the music is stopped. When resuming, the remembered track is passed
     * back to playMusic() and then forgotten.
     */
    public static final void setPaused(boolean x)
    {
        if (paused == x)
        {
            return;
        }
        paused = x;
        if (paused)
        {
            // Only the first pause records the track; a later pause while it is still set keeps
            // the original value.
            if (-1 == savedTrack)
            {
                savedTrack = getCurrentTrack();
                stopMusic(true);
            }
        }
        else
        {
            if (-1 != savedTrack)
            {
                // Resuming replays the saved track through the usual checks, so it is dropped
                // if the status is 0 or the value is not above the current track.
                playMusic(savedTrack);
                savedTrack = -1;
            }
        }
    }

    /**
     * Returns the current track of the music player when it is STARTED,
     * and -1 otherwise.
     */
    public static final int getCurrentTrack()
    {
        if (menu.getPlayerState() == Player.STARTED)
        {
            return menu.currentTrack;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Returns true if the argument equals the value returned by getCurrentTrack(),
     * and false otherwise.
     */
    public static final boolean isTrackPlaying(int v)
    {
        if (getCurrentTrack() == v)
        {
            return true;
        }
        return false;
    }

    /**
     * Stores the argument as the first byte of the status buffer and saves
     * the buffer as record 0 via setRecordData().
     */
    public static final void setStatus(byte status)
    {
        byte[] sb = getStatusBuffer();
        sb[0] = status;
        setRecordData(0, sb, 0, sb.length);
    }

    /**
     * Gets the status buffer's first byte and returns it.
     */
    public static final byte getStatus()
    {
        byte[] sb = getStatusBuffer();
        return sb[0];
    }

    /**
     * Stores (1 - getStatus()) as the new status via setStatus().
     */
    public static final void toggleStatus()
    {
        setStatus((byte) (1 - getStatus()));
    }

    /**
     * Constructs the Storage instance, assigns the MIDlet, and loads
     * "/restable" into the read buffer, then reads one int per resource
     * into resourceOffsets and clears the read buffer.
     */
    public Storage(MIDlet midlet)
    {
        instance = this;
        Storage.midlet = midlet;
        setReadBuffer(loadResource("/restable"));
        // The restable payload is read as consecutive 4-byte ints, so a payload of 40 bytes yields
        // 10 offsets.
        resourceOffsets = new int[readBuffer.length / 4];
        for (int i = 0; i < resourceOffsets.length; i++)
        {
            resourceOffsets[i] = readInt2();
        }
        clearReadBuffer();
    }

    /**
     * Exits the current game: first calls GameCanvas.stopLoop(),
     * then GameScreen.shutdown().
     */
    public static final void exitGame()
    {
        game.stopLoop();
        game.shutdown();
    }

    /* Buffers and buffer operations, below */
    /**
     * Sets the write buffer; its base and index are reset to 0.
     */
    public static final void setWriteBuffer(byte[] src)
    {
        writeBuffer = src;
        writeIndex = (writeBase = 0);
    }

    /**
     * Runs the garbage collector and sets a new write buffer of the
     * given size.
     */
    public static final void allocWriteBuffer(int size)
    {
        System.gc();
        setWriteBuffer(new byte[size]);
    }

    /**
     * Releases the write buffer.
     */
    public static final void clearWriteBuffer()
    {
        writeBuffer = null;
    }

    /**
     * Sets the read buffer; its base and read position are reset to 0.
     */
    public static final void setReadBuffer(byte[] src)
    {
        readBuffer = src;
        readPos = (readBase = 0);
    }

    /**
     * Sets the read buffer and its base to the given offset; the read
     * position is reset to 0.
     */
    public static final void setReadBufferAt(byte[] src, int offset)
    {
        readBuffer = src;
        readPos = 0;
        readBase = offset;
    }

    /**
     * Sets the read buffer and its base to the given offset; the read
     * position is reset to 0. The size is not used.
     */
    public static final void setReadBufferRange(byte[] src, int offset, int size)
    {
        readBuffer = src;
        readPos = 0;
        readBase = offset;
    }

    /**
     * Loads the specified game resource into the read buffer, starting at
     * imageOffset.
     */
    public static final void openResource(int index)
    {
        setReadBufferRange(getResourceBytes(index), imageOffset, imageLength);
    }

    /**
     * Releases the read buffer and runs the garbage collector.
     */
    public static final void clearReadBuffer()
    {
        readBuffer = null;
        System.gc();
    }

    /**
     * Moves the write index back by one, stores the low byte of n there,
     * and returns n shifted right by 8 bits.
     */
    public static final int writeByteBack(int n)
    {
        // Pre-decrementing the write index before storing lets callers advance the index first and
        // then fill bytes backwards, so the last byte written lands at the lowest position.
        writeBuffer[writeBase + --writeIndex] = (byte) (n & 255);
        return n >> 8;
    }

    /**
     * Writes a byte into the write buffer.
     */
    public static final void writeByte(byte n)
    {
        // The index is bumped and then decremented by writeByteBack, which stores the byte at the
        // original position; the second increment leaves the index one past it.
        writeIndex++;
        writeByteBack(n);
        writeIndex++;
    }

    /**
     * Writes a short into the write buffer as 2 bytes, big-endian.
     */
    public static final void writeShort(short n)
    {
        // Advancing by 2 first lets two backward writes put the low byte at index+1 and the high
        // byte at index, which is big-endian. For 0x1234 that gives 0x12 then 0x34.
        writeIndex += 2;
        writeByteBack(writeByteBack(n));
        // The two writeByteBack calls moved the index back by 2, so this restores it to two past
        // the original position.
        writeIndex += 2;
    }

    /**
     * Copies size bytes of the array, starting at offset, to the write
     * position and advances the write index by size.
     */
    public static final void writeBytes(byte[] src, int offset, int size)
    {
        System.arraycopy(src, offset, writeBuffer, writeBase + writeIndex, size);
        writeIndex += size;
    }

    /**
     * Writes the whole byte array into the write buffer.
     */
    public static final void writeBytes(byte[] src)
    {
        writeBytes(src, 0, src.length);
    }

    /**
     * Shifts n left by 8 bits and adds the next unsigned byte of the
     * read buffer, advancing the read position.
     */
    public static final int readByteInto(int n)
    {
        // Masking with 0xff keeps a negative byte from sign-extending into the higher bits that
        // were already accumulated.
        return (n << 8) + (readBuffer[readBase + readPos++] & 0xff);
    }

    /**
     * Reads a byte from the read buffer.
     */
    public static final byte readByte()
    {
        return (byte) readByteInto(0);
    }

    /**
     * Reads a big-endian short from the read buffer.
     */
    public static final short readShort()
    {
        // The inner call reads the high byte and the outer call shifts it up and adds the low
        // byte. The bytes 0xFF 0xFE give 0xFFFE, which the cast turns into -2.
        return (short) readByteInto(readByteInto(0));
    }

    /**
     * Reads an unsigned big-endian short from the read buffer.
     */
    public static final int readUnsignedShort()
    {
        // Masking the sign-extended short back to 16 bits maps -2 to 65534.
        return readShort() & 65535;
    }

    /**
     * Reads a big-endian 4-byte int from the read buffer.
     */
    public static final int readInt2()
    {
        // Four nested reads take the most significant byte first. The bytes 00 00 01 02 give 258.
        return readByteInto(readByteInto(readByteInto(readByteInto(0))));
    }

    /**
     * Copies size bytes from the read position into the array at offset
     * and advances the read position by size.
     */
    public static final void readBytes(byte[] dst, int offset, int size)
    {
        System.arraycopy(readBuffer, readBase + readPos, dst, offset, size);
        readPos += size;
    }

    /**
     * Fills the whole array from the read buffer.
     */
    public static final void readBytes(byte[] dst)
    {
        readBytes(dst, 0, dst.length);
    }

    /**
     * Forward to loadResourceRange with offset 0 and
     * length -1. The whole named resource is read into a byte array;
     * the -1 length tells loadResourceRange to read the first 4 bytes of
     * the resource as a big-endian int serving as the length.
     */
    private static byte[] loadResource(String path)
    {
        return loadResourceRange(path, 0, -1);
    }

    /**
     * Loads a range of a resource into a byte array. With a size of -1,
     * the size is read from the first 4 bytes and that many following bytes
     * are loaded. Otherwise the first 4 bytes and then offset bytes are
     * skipped, and size bytes are loaded. Returns null on an I/O error.
     */
    private static byte[] loadResourceRange(String resource, int offset, int size)
    {
        byte[] buffer = null;
        try
        {
            System.gc();
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(resource));
            if (size == -1)
            {
                DataInputStream dis = new DataInputStream(in);
                size = dis.readInt();
            }
            else
            {
                // Every resource starts with a 4-byte length header, and explicit ranges are
                // measured from just after it.
                in.skip(4);
                in.skip(offset);
            }
            // With a size of -1 the buffer is sized from the header. Otherwise it uses the
            // caller's size, and readFully fails with an IOException if the stream ends first,
            // which leads to a null return.
            buffer = new byte[size];
            in.readFully(buffer);
            in.close();
        }
        catch (IOException ex)
        {
            buffer = null;
        }
        System.gc();
        return buffer;
    }

    /**
     * Loads the bytes of the resource with the given index from "/0",
     * using the offsets read from restable. Sets imageOffset to 0 and
     * imageLength to the resource size.
     */
    public static final byte[] getResourceBytes(int index)
    {
        int start = resourceOffsets[index];
        // The length comes from the next entry, so the last entry only marks an end and an index
        // must be at most resourceOffsets.length - 2.
        int length = resourceOffsets[index + 1] - start;
        imageOffset = 0;
        imageLength = length;
        return loadResourceRange("/0", start, length);
    }

    /**
     * Opens a stream on "/0" positioned at the start of the resource with
     * the given index. Returns null on an I/O error.
     */
    public static final InputStream openResourceStream(int index)
    {
        InputStream in = null;
        try
        {
            in = instance.getClass().getResourceAsStream("/0");
            // The 4 is the length header at the front of "/0", which comes before the offset of
            // each resource.
            in.skip(4 + resourceOffsets[index]);
        }
        catch (IOException ex)
        {
            in = null;
        }
        return in;
    }

    /**
     * Creates an image from the bytes of the resource with the given index.
     */
    public static final Image loadImage(int index)
    {
        return Image.createImage(getResourceBytes(index), imageOffset, imageLength);
    }

    /**
     * Opens the global record store, appending "demo" to its name in the
     * demo version. Returns true if the store is missing, empty or its first
     * record cannot be read, and false otherwise.
     */
    public static final boolean openRecordStore()
    {
        // The name is extended in place, so each call while in demo mode appends "demo" again.
        if (GameScreen.demo)
        {
            recordName += "demo";
        }
        try
        {
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore == null || recordStore.getNumRecords() == 0)
            {
                return true;
            }
            // Only an exception counts as failure here; the record content itself is not
            // inspected.
            recordStore.getRecord(1);
        }
        catch (Exception ex)
        {
            closeRecordStore();
            return true;
        }
        closeRecordStore();
        return false;
    }

    /**
     * Invokes closeRecordStore on the global record store,
     * if present, and then sets the record store member to null.
     */
    public static final void closeRecordStore()
    {
        try
        {
            if (recordStore != null)
            {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex)
        {
        }
        recordStore = null;
    }

    /**
     * Loads the cached records, unless already loaded. Record 1 of the
     * record store is read as a record count byte followed, for each record,
     * by a short length and its data. On any failure the cache is empty.
     */
    public static final void loadRecords()
    {
        if (records == null)
        {
            try
            {
                recordStore = RecordStore.openRecordStore(recordName, false);
                setReadBuffer(recordStore.getRecord(1));
                // The count is a signed byte, so the cache holds at most 127 records; a negative
                // count throws and the cache ends up empty.
                records = new byte[readByte()][];
                for (int i = 0; i < records.length; i++)
                {
                    // Lengths are signed shorts, so a record longer than 32767 bytes cannot be
                    // read back correctly.
                    records[i] = new byte[readShort()];
                    readBytes(records[i]);
                }
                clearReadBuffer();
            }
            catch (Exception ex)
            {
                records = new byte[0][];
            }
            closeRecordStore();
        }
    }

    /**
     * Saves the cached records as record 1 of the record store.
     * The total serialized length is computed starting from 1 (for the record
     * count byte) and adding, for each record, the record's short length
     * followed by the record's payload. A new writeBuffer of the appropriate
     * size is allocated, the record count is emitted as a single byte, and
     * each record is emitted as a short length followed by its data, in order.
     */
    public static final void saveRecords()
    {
        if (records != null)
        {
            // Each record costs 2 bytes of length plus its data, and the 1 is for the count byte.
            // Records of lengths 2 and 0 give 1 + 4 + 2 = 7.
            int size = 1 + 2 * records.length;
            for (int i = 0; i < records.length; i++)
            {
                size += records[i].length;
            }
            allocWriteBuffer(size);
            writeByte((byte) records.length);
            for (int i = 0; i < records.length; i++)
            {
                writeShort((short) records[i].length);
                writeBytes(records[i]);
            }
            try
            {
                recordStore = RecordStore.openRecordStore(recordName, true);
                // Record stores number new records from 1, so the first addRecord on an empty
                // store creates record 1, which is the id read back by loadRecords.
                if (recordStore.getNumRecords() == 0)
                {
                    recordStore.addRecord(writeBuffer, 0, writeBuffer.length);
                }
                else
                {
                    recordStore.setRecord(1, writeBuffer, 0, writeBuffer.length);
                }
            }
            catch (Exception ex)
            {
            }
            // The buffer is released even if saving failed, and any failure is silently lost.
            clearWriteBuffer();
            closeRecordStore();
        }
    }

    /**
     * Stores a copy of length bytes of data, starting at offset, as the
     * cached record with the given index, growing the cache with empty
     * records if needed. Then saveRecords() is invoked to save the cache.
     */
    public static final void setRecordData(int index, byte[] data, int offset, int length)
    {
        loadRecords();
        if (index >= records.length)
        {
            byte[][] tmp = new byte[index + 1][];
            for (int i = 0; i < index; i++)
            {
                // Indices between the old end and the new index are filled with empty arrays so
                // that saveRecords can take each one's length.
                tmp[i] = (i < records.length) ? records[i] : new byte[0];
            }
            records = tmp;
        }
        // A copy is stored, so later changes to the caller's array are not saved unless this is
        // called again.
        records[index] = new byte[length];
        System.arraycopy(data, offset, records[index], 0, length);
        saveRecords();
    }

    /**
     * Returns the cached record with the given index, or null if there is
     * no such record. loadRecords() is invoked first.
     */
    public static final byte[] getRecord(int index)
    {
        loadRecords();
        return (index < records.length) ? records[index] : null;
    }

    /**
     * Returns the status buffer, loading it from record 0 on first use.
     * If that record is missing or its length differs from 'defaultStatus',
     * a copy of 'defaultStatus' is used.
     */
    private static byte[] getStatusBuffer()
    {
        if (null == statusBuffer)
        {
            statusBuffer = getRecord(0);
            // A stored record of the wrong length is replaced by the defaults, and index 1 of the
            // buffer is only valid because defaultStatus has length 2.
            if (null == statusBuffer || (statusBuffer.length != defaultStatus.length))
            {
                statusBuffer = new byte[defaultStatus.length];
                System.arraycopy(defaultStatus, 0, statusBuffer, 0, defaultStatus.length);
            }
        }
        return statusBuffer;
    }

    /**
     * Stores the language index as the second byte of the status buffer and
     * saves the buffer as record 0 via setRecordData().
     */
    public static final void setLanguage(byte n)
    {
        byte[] sb = getStatusBuffer();
        sb[1] = n;
        setRecordData(0, sb, 0, sb.length);
    }

    /**
     * Gets the language index, the status buffer's second byte, and returns it
     */
    public static final byte getLanguage()
    {
        byte[] sb = getStatusBuffer();
        return sb[1];
    }

    /**
     * Returns the current system time in milliseconds.
     */
    public static final long now()
    {
        return System.currentTimeMillis();
    }
}
