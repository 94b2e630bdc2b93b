import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Ecran de progression du chargement
 */
public final class ProgressCanvas extends Canvas {
    
    /** progression en cours */
    public int progress;
    
    /**
     * rendu de l'ecran
     */
    public final void paint(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, width, height);
        // progression valide ?
        if(0 <= progress && progress <= 100) {
            // trace progression
            graphics.setColor(0xFF7733);
            // The bar is BAR_SIZE_X wide at full progress, centred, and 10 pixels above the bottom
            // edge; progress 50 gives a 50-pixel bar. A progress value outside 0..100 leaves only
            // the black background.
            graphics.fillRect((width - Layout.BAR_SIZE_X) / 2, height - Layout.BAR_MARGIN_DY, 
                    (Layout.BAR_SIZE_X * progress) / 100, Layout.BAR_SIZE_Y);
        }
    }
}
