/**
 * Holds the class counter that App.checkPreviousSession adds up with those of the other classes.
 */
public final class Enemies {
    public static int enemyCount = 1;
}
