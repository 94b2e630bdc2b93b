import javax.microedition.lcdui.Graphics;

/**
 * Class de base pour les entities
 */
public class Entity {

    /** Enables parts */
    public boolean[] flags;

    /**
     * Every method here does nothing, and getTile always returns 0.
     */
    public void unload() {
    }

    public byte getTile(int param1, int param2, int param3) {
        return 0;
    }

    public void draw(Graphics param1, byte param2) {
    }

    public void setup(int param1) {
    }
}
