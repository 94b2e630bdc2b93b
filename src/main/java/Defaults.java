/**
 * Valeurs par defaut du moteur
 */
public final class Defaults {

    /** nombre d'unites ajoutees au pool quand il est vide */
    public static int poolGrowth = 8;
}
