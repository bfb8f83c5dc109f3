/**
 * Key state, frame counter and the flags that the game loop reads.
 */
final class GameState {
    // indexed by a key's game action and by its key code when 0-127; a byte operand, negated, fits too
    static byte[] flags = new byte[256];
    static int[] counters = new int[256];
    static int frameCounter;
    static long startTime;
    static boolean updated;
    static boolean active = true;

    static void setActive(boolean value) {
        active = value;
    }
}
