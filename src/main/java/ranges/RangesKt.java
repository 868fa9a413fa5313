package ranges;

/**
 * Helpers for working with ranges and progressions.
 */
public final class RangesKt extends RangeFunctions {
    
    /**
     * Returns the larger of two values
     * 
     * @return the larger of two values
     */
    public static int maxInt(int a, int b) {
        // Every method here forwards to RangeFunctions. On a tie, maxInt returns a.
        return RangeFunctions.maxInt(a, b);
    }
    
    /**
     * Returns the larger of two values
     * 
     * @return the larger of two values
     */
    public static long maxLong(long a, long b) {
        return RangeFunctions.maxLong(a, b);
    }
    
    /**
     * Returns the smaller of two values
     * 
     * @return the smaller of two values
     */
    public static int minInt(int a, int b) {
        return RangeFunctions.minInt(a, b);
    }
    
    /**
     * Returns the smaller of two values
     * 
     * @return the smaller of two values
     */
    public static long minLong(long a, long b) {
        return RangeFunctions.minLong(a, b);
    }
    
    /**
     * Clamps x into [minimum, maximum]; throws if the range is empty.
     */
    public static int clampInt(int x, int minimum, int maximum) {
        return RangeFunctions.clampInt(x, minimum, maximum);
    }
    
    /**
     * Clamps x into [minimum, maximum]; throws if the range is empty.
     */
    public static long clampLong(long x, long minimum, long maximum) {
        return RangeFunctions.clampLong(x, minimum, maximum);
    }
    
    /**
     * The step is -1: downToInt(5, 2) yields 5, 4, 3, 2. A from below to gives an empty
     * progression.
     */
    public static IntProgression downToInt(int from, int to) {
        return RangeFunctions.downToInt(from, to);
    }
    
    /**
     * The end is exclusive: untilInt(0, 3) covers 0..2, and untilInt(3, 3) is empty.
     */
    public static IntRange untilInt(int from, int until) {
        return RangeFunctions.untilInt(from, until);
    }
    
}
