import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * gestion de la musique
 */
public final class Menu implements PlayerListener {

    /** lecture unique (sinon en boucle) ? */
    private boolean singlePlay = true;
    /** musique en cours */
    public int currentTrack = -1;
    /** musique a lire en boucle */
    private int msuiv = 0;
    /** volume par defaut de la musique */
    private static int vdefaut = 70;

    /** controles du lecteur (volume, etat) */
    public int[] vc;
    /** liste de musiques a lire */
    private String[] tracks = null;
    /** lecteur de musique */
    private Player player;

    /**
     * constructeur
     */
    public Menu() {
        super();
    }

    /**
     * constructeur
     * 
     * @param musics liste de musiques a lire
     */
    public Menu(final String[] musics) {
        super();
        // prepare les musiques
        loadTracks(musics);
    }

    /**
     * cree la liste de musiques a lire
     * 
     * @param musics liste de musiques a lire
     */
    public final synchronized boolean loadTracks(final String[] musics) {
        try {
            // met a jour la liste de musiques a lire
            tracks = new String[musics.length];
            for(int k = 0; k < musics.length; ++k) {
                // passe le reps. racine
                if(0 != musics[k].indexOf('/')) {
                    // Names not starting with '/' get a leading slash, and ".mid" is always
                    // appended: "theme" becomes "/theme.mid". A null array or element makes this
                    // return false, leaving vc as it was.
                    tracks[k] = new StringBuffer().append("/").append(musics[k]).append(".mid").toString();
                } else {
                    tracks[k] = new StringBuffer().append(musics[k]).append(".mid").toString();
                }
            }
            // initialise les controles du lecteur
            vc = new int[3];
            // ok
            return true;
        } catch(Exception e) {}
        return false;
    }

    /**
     * charge et prepare la musique a lire
     * 
     * @param track musique a lire
     */
    public final synchronized boolean loadAndPrefetch(final int track) {
        // Failures of realize, prefetch or listener registration are each swallowed. True is
        // returned once createPlayer succeeds, the player then counting as PREFETCHED so stop()
        // releases it. A missing resource yields a null stream, and a bad index throws; both
        // return false. A stream that createPlayer refuses is closed.
        InputStream inputStream = null;
        try {
            // ouvre le fichier
            inputStream = openTrackStream(track);
            // charge la musique
            player = Manager.createPlayer(inputStream, "audio/midi");
            try {
                // alloue les ressources systeme
                player.realize();
            } catch(Exception e) {}
            try {
                // charge donnees/ajoute tampon
                player.prefetch();
            } catch(Exception e) {}
            try {
                // ajoute les ecouteurs
                player.addPlayerListener(this);
            } catch(Exception e) {}
            // met a jour controle
            vc[2] = Player.PREFETCHED;
            // initialise volume par defaut
            vc[1] = vdefaut;
            try {
                // ferme flux
                inputStream.close();
            } catch(Exception e) {}
            // regle volume et donne priorite
            setVolume(vc[1]);
            Thread.yield();
            // ok
            return true;
        } catch(Exception e) {
            try {
                // ferme flux
                inputStream.close();
            } catch(Exception e2) {}
        }
        return false;
    }

    /**
     * poursuit/debute la lecture de musique
     * 
     * @param track musique a lire
     * @param loops nombre de fois a boucler
     * 
     * @return oui/non
     */
    private synchronized boolean startTrack(final int track, final int loops) {
        try {
            // arrete musique en cours
            stop();
            // cree/charge la musique a lire ?
            if((null == player || (Player.PREFETCHED != getPlayerState() && Player.STARTED != getPlayerState())) && !loadAndPrefetch(track)) {
                return false;
            }
            // boucle la musique
            player.setLoopCount(loops);
            // debute lecture musique
            player.start();
            // met a jour controle
            vc[2] = Player.STARTED;
            // memorise musique en cours
            currentTrack = track;
            // ok
            return true;
        } catch(Exception e) {}
        // arrete/libere la musique
        stop();
        // echec
        return false;
    }

    /**
     * arrete et libere la musique en cours
     */
    public final synchronized void stop() {
        try {
            // peut effectuer arret/liberation ?
            if(null == player || (Player.PREFETCHED != getPlayerState() && Player.STARTED != getPlayerState())) {
                return;
            }
            // arrete lecture
            if(Player.STARTED == getPlayerState()) {
                try {
                    // arrete playback
                    player.stop();
                } catch(Exception e) {}
            }
            try {
                // enleve les ecouteurs
                player.removePlayerListener(this);
            } catch(Exception e) {}
            try {
                // libere les ressources systeme
                player.deallocate();
            } catch(Exception e) {}
            try {
                // ferme lecteur
                player.close();
            } catch(Exception e) {}
            // raz lecteur
            player = null;
            // met a jour controle
            vc[2] = 0;
        } catch(Exception e) {}
    }

    /**
     * @return etat en cours du lecteur de musiques
     */
    public final int getPlayerState() {
        // Without a player the state is 0, whatever vc[2] holds.
        if(null == player) {
            return 0;
        }
        return vc[2];
    }

    /**
     * change volume en cours
     * 
     * @param volume volume a appliquer
     */
    public final synchronized void setVolume(final int volume) {
        // vc[1] is updated even when no player exists; the exception from the null player is
        // swallowed.
        try {
            // met a jour le volume
            vc[1] = volume;
            // obtient controle de volume courant du lecteur
            VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            // change volume
            control.setLevel(vc[1]);
        } catch(Exception e) {}
    }

    /**
     * lit la musique une fois
     * 
     * @param track musique a lire
     * 
     * @return oui/non
     */
    public final boolean playOnce(final int track) {
        singlePlay = true;
        // lit musique une fois
        return startTrack(track, 1);
    }

    /**
     * lit musique en boucle
     * 
     * @param track musique a lire
     * 
     * @return oui/non
     */
    public final boolean playLooped(final int track) {
        // memorise la musique
        msuiv = track;
        // msuiv keeps the looped track.
        singlePlay = false;
        // joue la musique en boucle
        return startTrack(msuiv, -1);
    }

    /**
     * rappel d'evenement du lecteur
     * 
     * @param player lecteur concerne
     * @param event  evenement
     * @param value  statut
     */
    public final void playerUpdate(final Player player, final String event, final Object value) {
        // The event is compared by identity with the PlayerListener constants. Marking a finished
        // single play as PREFETCHED lets the next stop or start release that player.
        try {
            // fin de lecture unique ?
            if(event == PlayerListener.END_OF_MEDIA && singlePlay) {
                vc[2] = Player.PREFETCHED;
            }
            // peripherique indisponible ?
            if(event == PlayerListener.DEVICE_UNAVAILABLE) {
                try {
                    // arrete/libere la musique
                    stop();
                    // donne priorite
                    Thread.yield();
                } catch(Exception e) {}
            }
        } catch(Exception e) {}
    }

    /**
     * ouvre musique a lire
     * 
     * @param track musique a lire
     * 
     * @return flux en lecture
     */
    private InputStream openTrackStream(final int track) {
        return getClass().getResourceAsStream(tracks[track]);
    }
}
