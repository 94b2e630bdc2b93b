import javax.microedition.lcdui.Graphics;

/**
 * Class de base pour les entities
 */
public class Entity {

    /** Enables parts */
    public boolean[] enabled;

    /**
     * Every method here does nothing, and getValue always returns 0.
     */
    public void update() {
    }

    public byte getValue(int param1, int param2, int param3) {
        return 0;
    }

    public void render(Graphics param1, byte param2) {
    }

    public void onIndex(int param1) {
    }
}
