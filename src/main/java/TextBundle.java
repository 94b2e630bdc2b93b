import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Textes d'une ressource UTF-8 decoupee en sections "[nom]"
 */
public final class TextBundle {

    /** nom de section -> lignes (String[]) */
    public Hashtable sections = new Hashtable();

    /**
     * lit la ressource; une ligne "[nom]" ouvre une section, toute autre ligne en est une entree
     *
     * @param resource chemin de la ressource
     *
     * @throws IOException ressource absente ou illisible
     */
    public TextBundle(String resource) throws IOException {
        // A leading "/" makes the lookup absolute; without it Class.getResourceAsStream resolves
        // the name against the class's package.
        InputStream in = getClass().getResourceAsStream(resource.startsWith("/") ? resource : "/" + resource);
        if (null == in) {
            throw new IOException(resource);
        }
        byte[] bytes = new byte[1024];
        int length = 0;
        // Each read fills from offset length. The buffer doubles as soon as it is full, so the
        // next read always has room: after 1024 bytes it grows to 2048, then to 4096.
        for (int read; (read = in.read(bytes, length, bytes.length - length)) != -1;) {
            length += read;
            if (length == bytes.length) {
                byte[] grown = new byte[length * 2];
                System.arraycopy(bytes, 0, grown, 0, length);
                bytes = grown;
            }
        }
        in.close();
        // Decoding once, after every byte is in, keeps a multi-byte UTF-8 character from being
        // split between two reads.
        String text = new String(bytes, 0, length, "UTF-8");
        String name = null;
        Vector lines = new Vector();
        int start = 0;
        // A trailing "\n" adds no empty last line, but blank lines inside the text are kept as ""
        // entries.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (-1 == end) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Dropping the "\r" makes CRLF and LF files give the same lines.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            start = end + 1;
            // Lines before the first header are dropped, because putSection ignores a null name. A
            // repeated section name replaces the earlier section. "[]" opens a section named "".
            if (line.startsWith("[") && line.endsWith("]")) {
                putSection(name, lines);
                name = line.substring(1, line.length() - 1);
                // Clearing the Vector here is safe because putSection has already copied its lines
                // into an array.
                lines.removeAllElements();
            } else {
                lines.addElement(line);
            }
        }
        putSection(name, lines);
    }

    private void putSection(String name, Vector lines) {
        if (null != name) {
            String[] entries = new String[lines.size()];
            lines.copyInto(entries);
            sections.put(name, entries);
        }
    }

    /**
     * @return entrees de la section, ou null si elle n'existe pas
     */
    public final String[] getSection(String name) {
        return (String[]) sections.get(name);
    }
}
