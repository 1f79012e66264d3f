import java.util.Random;

public final class Rng {
    private static final Random random = new Random();

    /**
     * A uniform int from min to max, both included.
     */
    public static int nextInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * The value after seed in a linear congruential sequence (ResourceTable.randomSeed steps through it).
     */
    public static int next(int seed) {
        return seed * 1103515245 + 12345;
    }
}
