import java.io.IOException;

/**
 * etat de la partie
 * 
 */
public final class GameState {
    
    /** objets et listes */
    public static int maxEntries = 1855;
    public static int maxGroups = 192;
    
    /** etats d'entrees */
    public static boolean[] entryStates;
    /** compteurs d'entrees */
    public static int[] entryCounters;
    /** indexs d'entrees */
    public static int[] entryIndices;
    /** valeurs des objets */
    public static byte[] rawEntryValues;
    /** valeurs des objets */
    public static byte[] rawEntryValues2;
    /** id des objets */
    public static short[] rawIds;
    /** index des objets */
    public static short[] rawIndexes;
    
    /** buffer de sauvegarde */
    public static byte[] saveBuffer;
    /** buffer de chargement */
    public static byte[] loadBuffer;

    /** version de niveau */
    public int levelVersion;
    
    /** palier */
    public byte eras = -1;
    /** vies */
    public byte lifes = 0;
    /** vies */
    public byte lifes2 = 0;
    /** points */
    public byte points = 0;
    /** score */
    public int score;
    /** drapeaux */
    public int flags;
    
    /** taille de carte */
    public int mapSize = 411776;
    /** position X de composant */
    public int posX;
    /** position Y de composant */
    public int posY;
    /** position Z de composant */
    public int posZ;
    
    /** vitesse */
    public int speed;
    /** direction */
    public byte direction;
    /** frame */
    public byte physics;
    
    /** map */
    public byte[][][] map;
    /** map des objets/panneaux */
    public int[] level;
    
    /** objet courant */
    public byte objectType;
    /** ordre courant */
    public byte objectOrder;
    /** vitesse d'objet */
    public byte objectSpeed;
    /** niveau de vitesse d'objet */
    public byte speedLevel;
    /** appetit */
    public byte appetite;

    /** position X de mecanique */
    public short mechX;
    /** position Y de mecanique */
    public short mechY;
    /** position Z de mecanique */
    public short mechZ;
    
    /** lag dilatation du temps */
    public int timeLag;
    /** lag resurrection */
    public short respawnLag;
    /** lag hologramme */
    public short hologramLag;
    /** lag invincibilite */
    public short invincibleLag;
    
    /** index du slot de direction */
    public byte dirSlotIndex = -1;
    /** index du slot de position */
    public byte posSlotIndex = -1;
    /** index du slot de position collision */
    public byte collSlotIndex = -1;
    /** drapeaux des slots */
    public int[] slotFlags;
    
    /** rotation X du composant */
    public int rotX;
    /** rotation Y du composant */
    public int rotY;
    /** rotation X de composant d'axe */
    public int axeRotX;
    /** rotation Y de composant d'axe */
    public int axeRotY;
    /** valeur optionnelle (drapeau 0x10000000) */
    public int bit28Value;
    /** valeur optionnelle (drapeau 0x20000000) */
    public int bit29Value;
    /** valeur optionnelle (drapeau 0x40000000) */
    public int bit30Value;
    /** valeur optionnelle (drapeau 0x80000000) */
    public int bit31Value;

    /** second objet courant */
    public byte objectType2 = -1;
    
    /**
     * indique si le drapeau 0x10 est actif ?
     * 
     * @return oui/non
     */
    public final boolean isFlag16Set() {
        return ((flags & 0x00000010) != 0);
    }
    
    /**
     * indique si le drapeau 0x1 est actif ?
     * 
     * @return oui/non
     */
    public final boolean isFlag1Set() {
        return ((flags & 0x00000001) != 0);
    }
    
    /** informations (quantite) de couverture de surface de chaque composant */
    public static int[][] entrySizes;

    /** couverture de surface des composants */
    public int[] entryWeights;
    /** header courant */
    public int activeEntry;
    /** entrees tag/composants */
    public static int[][] entryInfos;

    /**
     * reinitialise les entrees
     */
    public final void resetEntries() {
        entryWeights = null;
        // posZ changes only if activeEntry was not already 0. entryWeights stays null until the
        // next activateEntry, so getActiveWeight fails until then.
        setActiveEntry(0);
    }

    /**
     * active le composant avec sa couverture de surface initiale
     * 
     * @param entry index du composant
     */
    public final void activateEntry(final int entry) {
        // reinitialise entree
        if(null == entryWeights) {
            // Allocated lazily with 14 slots, so entry must be 0..13 and also a valid row of
            // entrySizes. After resetEntries every weight starts again at 0.
            entryWeights = new int[14];
        }
        // "unlock" le trajet
        entryWeights[entry] = entrySizes[entry][0];
        // change trajet
        setActiveEntry(entry);
    }

    /**
     * change le trajet du composant
     * 
     * @param path index du trajet
     */
    public final void setActiveEntry(final int path) {
        // meme trajet ?
        if(path == activeEntry) {
            // Clearing and then setting the same mask would leave posZ unchanged, so this only
            // skips work.
            return;
        }

        // change trajet en cours
        posZ &= ~entrySizes[activeEntry][2];
        activeEntry = path;

        // "lock" le trajet
        posZ |= entrySizes[activeEntry][2];
    }

    /**
     * @return couverture de surface de composant
     */
    public final int getActiveWeight() {
        // entryWeights is null until activateEntry has run.
        return entryWeights[activeEntry];
    }

    /**
     * indique si un des bits 0x205 de la position Z est actif ?
     * 
     * @return oui/non
     */
    public final boolean hasMask205() {
        // 0x205 tests bits 0, 2 and 9.
        return ((posZ & 0x205) != 0);
    }

    /**
     * sauve/charge les donnees
     * 
     * @param gameOut flux de lecture/ecriture
     * 
     * @throws IOException
     */
    public final void serialize(final DataStreamIO gameOut) throws IOException {
        // niveau et vies
        levelVersion = gameOut.transferInt(levelVersion);
        // The order of the calls below is the save format. Reading and writing share it, so
        // inserting, removing or retyping a field shifts everything after it and breaks older
        // saves.
        eras = gameOut.transferByte(eras);
        lifes = gameOut.transferByte(lifes);
        lifes2 = gameOut.transferByte(lifes2);
        points = gameOut.transferByte(points);

        // score et drapeaux
        score = gameOut.transferInt(score);
        flags = gameOut.transferInt(flags);
        mapSize = gameOut.transferInt(mapSize);

        // position
        posX = gameOut.transferInt(posX);
        posY = gameOut.transferInt(posY);
        posZ = gameOut.transferInt(posZ);
        speed = gameOut.transferInt(speed);

        // direction et frame
        direction = gameOut.transferByte(direction);
        // Up to and including physics the record is a fixed 38 bytes: five ints, six bytes and
        // four more ints.
        physics = gameOut.transferByte(physics);

        // map
        map = gameOut.transferByteCube(map);

        // map des objets/panneaux
        level = gameOut.transferInts(level);

        // objet actif
        objectType = gameOut.transferByte(objectType);
        objectOrder = gameOut.transferByte(objectOrder);
        objectSpeed = gameOut.transferByte(objectSpeed);
        speedLevel = gameOut.transferByte(speedLevel);
        appetite = gameOut.transferByte(appetite);

        // mecaniques
        mechX = gameOut.transferShort(mechX);
        mechY = gameOut.transferShort(mechY);
        mechZ = gameOut.transferShort(mechZ);

        // lags
        timeLag = gameOut.transferInt(timeLag);
        respawnLag = gameOut.transferShort(respawnLag);
        hologramLag = gameOut.transferShort(hologramLag);
        invincibleLag = gameOut.transferShort(invincibleLag);

        // index de slots d'animation
        dirSlotIndex = gameOut.transferByte(dirSlotIndex);
        posSlotIndex = gameOut.transferByte(posSlotIndex);
        collSlotIndex = gameOut.transferByte(collSlotIndex);
        // Arrays saved as null or empty come back as the value already in the field, not as null.
        slotFlags = gameOut.transferInts(slotFlags);

        // second objet
        objectType2 = gameOut.transferByte(objectType2);

        // elements optionnels

        if(0 != (flags & 0x1000000)) {
            rotX = gameOut.transferInt(rotX);
        }
        if(0 != (flags & 0x2000000)) {
            rotY = gameOut.transferInt(rotY);
        }
        if(0 != (flags & 0x4000000)) {
            axeRotX = gameOut.transferInt(axeRotX);
        }
        if(0 != (flags & 0x8000000)) {
            axeRotY = gameOut.transferInt(axeRotY);
        }
        if(0 != (flags & 0x10000000)) {
            bit28Value = gameOut.transferInt(bit28Value);
        }
        if(0 != (flags & 0x20000000)) {
            bit29Value = gameOut.transferInt(bit29Value);
        }
        if(0 != (flags & 0x40000000)) {
            bit30Value = gameOut.transferInt(bit30Value);
        }
        if(0 != (flags & 0x80000000)) {
            bit31Value = gameOut.transferInt(bit31Value);
        }
    }
}
