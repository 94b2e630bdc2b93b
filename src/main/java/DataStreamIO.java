import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * lecture/ecriture de donnees
 * 
 */
public final class DataStreamIO {
    
    /** flux en sortie */
    private DataOutputStream out;
    /** flux en entree */
    private DataInputStream in;

    /**
     * constructeur
     * 
     * @param output flux en sortie
     */
    public DataStreamIO(final DataOutputStream output) {
        // Each constructor sets exactly one stream. Each transfer call therefore either writes its
        // argument and returns it, or ignores the argument and returns what it reads.
        out = output;
        in = null;
    }

    /**
     * constructeur
     * 
     * @param input flux en entree
     */
    public DataStreamIO(final DataInputStream input) {
        out = null;
        in = input;
    }

    /**
     * ferme le flux
     * 
     * @throws IOException
     */
    public final void close() throws IOException {
        // ferme le flux d'entree
        if(null != in) {
            // Only the stream given to the constructor is closed.
            in.close();
        }
        // ferme le flux de sortie
        if(null != out) {
            out.close();
        }
    }

    /**
     * indique si le flux est en ecriture ?
     * 
     * @return si ecriture ?
     */
    public final boolean isWriting() {
        return (null != out);
    }

    /**
     * indique si le flux est en lecture ?
     * 
     * @return si lecture ?
     */
    public final boolean isReading() {
        return (null != in);
    }

    /**
     * lit/ecrit un "boolean"
     * 
     * @param value valeur de boolean
     * 
     * @return valeur de boolean
     */
    public final boolean transferBoolean(boolean value) throws IOException {
        if(null != out) {
            out.writeBoolean(value);
        }
        if(null != in) {
            value = in.readBoolean();
        }
        return value;
    }
    
    /**
     * lit/ecrit un "byte"
     * 
     * @param value valeur de byte
     * 
     * @return valeur de byte
     */
    public final byte transferByte(byte value) throws IOException {
        if(null != out) {
            out.writeByte(value);
        }
        if(null != in) {
            value = in.readByte();
        }
        return value;
    }
    
    /**
     * lit/ecrit un "short"
     * 
     * @param value valeur de short
     * 
     * @return valeur de short
     */
    public final short transferShort(short value) throws IOException {
        if(null != out) {
            out.writeShort(value);
        }
        if(null != in) {
            value = in.readShort();
        }
        return value;
    }
    
    /**
     * lit/ecrit un "int"
     * 
     * @param value valeur de int
     * 
     * @return valeur de int
     */
    public final int transferInt(int value) throws IOException {
        if(null != out) {
            out.writeInt(value);
        }
        if(null != in) {
            value = in.readInt();
        }
        return value;
    }
    
    /**
     * lit/ecrit une chaine de caracteres
     * 
     * @param value valeur de la chaine
     * 
     * @return valeur de la chaine
     */
    public final String transferUTF(String value) throws IOException {
        // writeUTF throws on a null string and on text longer than 65535 encoded bytes.
        if(null != out) {
            out.writeUTF(value);
        }
        if(null != in) {
            value = in.readUTF();
        }
        return value;
    }
    
    /**
     * lit/ecrit une collection de "boolean"
     * 
     * @param value valeur de la collection de booleans
     * 
     * @return valeur de la collection de booleans
     */
    public final boolean[] transferBooleans(boolean[] value) throws IOException {
        // The element count is a signed short prefix, so only lengths up to 32767 fit. Null and
        // empty arrays are both written as 0.
        short size = ((null != out && null != value) ? (short)value.length : 0);
        size = transferShort(size);
        // On read, a count of 0 allocates nothing, and the caller's argument is returned
        // unchanged. An int[3] takes 2 + 12 = 14 bytes.
        if(null != in && 0 != size) {
            value = new boolean[size];
        }
        for(int k = 0; k < size; ++k) {
            value[k] = transferBoolean(value[k]);
        }
        return value;
    }
    
    /**
     * lit/ecrit une collection de "byte"
     * 
     * @param value valeur de la collection de bytes
     * 
     * @return valeur de la collection de bytes
     */
    public final byte[] transferBytes(byte[] value) throws IOException {
        short size = ((null != out && null != value) ? (short)value.length : 0);
        size = transferShort(size);
        if(null != in && 0 != size) {
            value = new byte[size];
        }
        for(int k = 0; k < size; ++k) {
            value[k] = transferByte(value[k]);
        }
        return value;
    }
    
    /**
     * lit/ecrit une collection de "short"
     * 
     * @param value valeur de la collection de shorts
     * 
     * @return valeur de la collection de shorts
     */
    public final short[] transferShorts(short[] value) throws IOException {
        short size = ((null != out && null != value) ? (short)value.length : 0);
        size = transferShort(size);
        if(null != in && 0 != size) {
            value = new short[size];
        }
        for(int k = 0; k < size; ++k) {
            value[k] = transferShort(value[k]);
        }
        return value;
    }
    
    /**
     * lit/ecrit une collection de "int"
     * 
     * @param value valeur de la collection d'entiers
     * 
     * @return valeur de la collection d'entiers
     */
    public final int[] transferInts(int[] value) throws IOException {
        short size = ((null != out && null != value) ? (short)value.length : 0);
        size = transferShort(size);
        if(null != in && 0 != size) {
            value = new int[size];
        }
        for(int k = 0; k < size; ++k) {
            value[k] = transferInt(value[k]);
        }
        return value;
    }
    
    /**
     * lit/ecrit une collection de "String"
     * 
     * @param value valeur de la collection de chaines
     * 
     * @return valeur de la collection de chaines
     */
    public final String[] transferStrings(String[] value) throws IOException {
        short size = ((null != out && null != value) ? (short)value.length : 0);
        size = transferShort(size);
        if(null != in && 0 != size) {
            value = new String[size];
        }
        for(int k = 0; k < size; ++k) {
            value[k] = transferUTF(value[k]);
        }
        return value;
    }
    
    /**
     * lit/ecrit une matrice de "int"
     * 
     * @param value valeur de la matrice d'entiers
     * 
     * @return valeur de la matrice d'entiers
     */
    public final int[][] transferIntMatrix(int[][] value) throws IOException {
        short size = ((null != out && null != value) ? (short)value.length : 0);
        size = transferShort(size);
        if(null != in && 0 != size) {
            // The new outer array has null rows, so a row saved as empty or null comes back as
            // null.
            value = new int[size][];
        }
        for(int k = 0; k < size; ++k) {
            value[k] = transferInts(value[k]);
        }
        return value;
    }
    
    /**
     * lit/ecrit une matrice de "byte"
     * 
     * @param value valeur de la matrice d'bytes
     * 
     * @return valeur de la matrice d'bytes
     */
    public final byte[][] transferByteMatrix(byte[][] value) throws IOException {
        short size = ((null != out && null != value) ? (short)value.length : 0);
        size = transferShort(size);
        if(null != in && 0 != size) {
            value = new byte[size][];
        }
        for(int k = 0; k < size; ++k) {
            value[k] = transferBytes(value[k]);
        }
        return value;
    }
    
    /**
     * lit/ecrit une matrice 2D de "byte"
     * 
     * @param value valeur de la matrice d'bytes
     * 
     * @return valeur de la matrice d'bytes
     */
    public final byte[][][] transferByteCube(byte[][][] value) throws IOException {
        // Each level carries its own count. A byte[2][3][4] takes 2 + 2 × (2 + 3 × (2 + 4)) = 42
        // bytes.
        short size = ((null != out && null != value) ? (short)value.length : 0);
        size = transferShort(size);
        if(null != in && 0 != size) {
            value = new byte[size][][];
        }
        for(int k = 0; k < size; ++k) {
            value[k] = transferByteMatrix(value[k]);
        }
        return value;
    }
}
