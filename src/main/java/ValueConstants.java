/**
 * Fixed-point constants for 1, 1.5 and 2.
 */
interface ValueConstants {
    int VALUE_ONE = GameCanvas.toFixed(1);   // 1
    /**
     * Shifting right by one halves the fixed-point 3, which gives 1.5 in the same format.
     */
    int VALUE_HALF_THREE = GameCanvas.toFixed(3) >> 1; // 1.5
    int VALUE_TWO = GameCanvas.toFixed(2);   // 2
}
