package ranges;

/**
 * Helpers for working with ranges and progressions.
 */
class RangeFunctions extends RangeBase {
    
    /**
     * Returns a range from this value up to but excluding the specified int value.
     * 
     * @param to The end value of the range (exclusive).
     */
    public static IntRange untilInt(int _this, int to) {
        // an end at Integer.MIN_VALUE gives an empty range
        if (to <= Integer.MIN_VALUE) return IntRange.Companion.getEMPTY();
        // The MIN_VALUE check above keeps to - 1 from wrapping to Integer.MAX_VALUE.
        return new IntRange(_this, to - 1);
    }
    
    /**
     * Returns the larger of two values
     * 
     * @return the larger of two values
     */
    public static int maxInt(int a, int b) {
        // On a tie, a is returned.
        return (a >= b ? a : b);
    }
    
    /**
     * Returns the larger of two values
     * 
     * @return the larger of two values
     */
    public static long maxLong(long a, long b) {
        return (a >= b ? a : b);
    }
    
    /**
     * Returns the smaller of two values
     * 
     * @return the smaller of two values
     */
    public static int minInt(int a, int b) {
        return (a <= b ? a : b);
    }
    
    /**
     * Returns the smaller of two values
     * 
     * @return the smaller of two values
     */
    public static long minLong(long a, long b) {
        return (a <= b ? a : b);
    }
    
    /**
     * Clamps x into [minimum, maximum]; throws if the range is empty.
     */
    public static int clampInt(int x, int minimum, int maximum) {
        // The bounds are checked first, so an empty range throws even when x would fit.
        if (minimum>maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum " + minimum + ".");
        }
        if (x<minimum) return minimum;
        if (x>maximum) return maximum;
        return x;
    }
    
    /**
     * Clamps x into [minimum, maximum]; throws if the range is empty.
     */
    public static long clampLong(long x, long minimum, long maximum) {
        // The bounds are checked first, so an empty range throws even when x would fit.
        if (minimum>maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum " + minimum + ".");
        }
        if (x<minimum) return minimum;
        if (x>maximum) return maximum;
        return x;
    }
    
    public static IntProgression downToInt(int _this, int to) {
        // This is a closed range with step -1. If _this is below to, the result is empty.
        return IntProgression.Companion.fromClosedRange(_this, to, -1);
    }
    
}
