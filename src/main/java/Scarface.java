import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Scarface extends MIDlet {

    /** gestionnaire de l'application */
    public Storage manager;
    /** application demarree ? */
    private static boolean started = false;
    /** jeu en pause ? */
    public static boolean paused = false;

    /**
     * constructeur
     */
    public Scarface() {
        super();
    }

    /**
     * (re)demarre l'application
     * 
     * @throws MIDletStateChangeException
     */
    public final void startApp() throws MIDletStateChangeException {
        // started is static, so only the first startApp builds the game; later calls resume the
        // existing Storage.game, which must be a GameCanvas.
        if(!started) {
            started = true;
            // affiche la progression du chargement
            ProgressCanvas progressCanvas = new ProgressCanvas();
            progressCanvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(progressCanvas);
            // The short pause lets the progress canvas be shown before the slow setup below; an
            // interrupted sleep is ignored.
            try {
                // attente d'affichage premier "feedback" a l'utilisateur
                Thread.sleep(100);
            } catch(Exception e) {
            }
            manager = new Storage(this);
            // initialise les donnees temporaires et le jeu
            Storage.display = Display.getDisplay(this);
            GameScreen screen = new GameScreen();
            // Storage.game is assigned before init and launch; pauseApp and the resume
            // branch both read it.
            Storage.game = screen;
            screen.init();
            screen.launch();
        } else {
            // reprend et continue l'application
            paused = false;
            Storage.game.resume();
        }
    }

    /**
     * suspend l'application
     */
    public final void pauseApp() {
        // paused is raised before pause() runs.
        paused = true;
        Storage.game.pause();
    }

    /**
     * arrete et detruit l'application
     * 
     * @param unconditional
     * 
     * @throws MIDletStateChangeException
     */
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // unconditional is not consulted.
        Storage.exitGame();
    }
}
