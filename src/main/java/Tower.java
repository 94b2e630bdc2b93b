import java.io.IOException;

/**
 * Type d'unite (joueur, ennemi, boss, cible...) et tables partagees des types
 */
public final class Tower {

    /** tables par type (indexees par typeId) */
    public static byte[] spriteSets;
    /** premiere frame du type dans son jeu de sprites */
    public static byte[] spriteFrames;
    /** par type : ligne d'animationFrames de chaque animation */
    public static byte[][] animations;
    /** par animation : fin (0 boucle, 1 tient, 2 tue), duree d'une frame (10 ms), frames */
    public static byte[][] animationFrames;
    /** par type : coin haut gauche de la boite de collision, relatif a la position */
    public static int[][] hitBoxes;
    /** par type : largeur et hauteur de la boite de collision */
    public static int[][] hitBoxSizes;
    /** par type : vitesse de marche (unites monde par seconde) */
    public static int[] speeds;
    /** par type : portee de l'arme */
    public static int[] ranges;
    /** par type : projectile tire, ou -1 */
    public static byte[] weapons;
    /** par type : delai entre deux tirs (ms) */
    public static int[] weaponRates;
    /** par projectile : vitesse, type cree a l'impact (-1 aucun), degats, recul */
    public static int[][] projectiles;

    /**
     * Index into every static table of Tower, so it must stay below their lengths.
     */
    public byte typeId;
    /** 1 joueur, 2 cible chronometree, 4 boss, 16 ignore par les tirs du joueur en vague 1, 0x400 penalite, 0x2000 suivi */
    public int flags;
    /** donnees optionnelles des unites : 1 lien, 2 temps, 4 trajets */
    public int dataFlags;
    public int baseHealth;
    public int size;
    /**
     * -1 is the default, and serialize carries it through save and load.
     */
    public int deathSpawn = -1;

    /**
     * Bit 1 of flags is the player flag; isBoss tests bit 4.
     */
    public final boolean isPlayer() {
        return 0 != (flags & 1);
    }

    public final boolean isBoss() {
        return 0 != (flags & 4);
    }

    /**
     * charge le jeu de sprites du type
     */
    public final void loadGraphics(int set) {
        GameScreen.instance.loadSpriteSet(set);
    }

    /**
     * libere le jeu de sprites du type
     */
    public final void reset() {
        GameScreen.instance.unloadSpriteSet(spriteSets[typeId]);
    }

    /**
     * sauve/charge le type
     */
    public final void serialize(DataStreamIO stream) throws IOException {
        // The order of the transfers is the stream format. The same calls save and load, so any
        // change in order or width breaks existing saves. typeId travels as one byte.
        typeId = stream.transferByte(typeId);
        flags = stream.transferInt(flags);
        dataFlags = stream.transferInt(dataFlags);
        baseHealth = stream.transferInt(baseHealth);
        size = stream.transferInt(size);
        deathSpawn = stream.transferInt(deathSpawn);
    }
}
