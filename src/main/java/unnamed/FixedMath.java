package unnamed;

/**
 * Fixed point helpers using 16 fraction bits.
 */
public class FixedMath
{
    /** Number of fraction bits. */
    public static final byte FRACTION_BITS = 16;

    /**
     * Builds a fixed point number from an integer part and a fractional
     * part and multiplies it with the first argument.
     *
     * @param value The factor the fixed point number is multiplied with.
     * @param constantBefore The constant left side of the decimal point.
     * @param afterComma The fraction in ten-thousandths (4 decimal digits).
     * @return The scaled 16:16 result.
     */
    public static long scaleFixed(int value, int constantBefore, int afterComma)
    {
	// Scales by 65536, so afterComma 5000 gives 32768.
	long decimal = afterComma * 65536L / 10000L;
	
	// constantBefore << 16 is computed in int, so constantBefore must stay within ±32767. For
	// example, scaleFixed(3, 1, 5000) = 3 * 98304 = 294912.
	return value * ((constantBefore << FRACTION_BITS) + decimal);
    }

    /**
     * Returns the integer result from a given Fixed number.
     *
     * @param value The fixed point number to be transformed into int
     * @return The integer part of the number value.
     */
    public static int toInt(long value)
    {
	// The arithmetic shift floors, so -1.5 gives -2.
	return (int) (value >> FRACTION_BITS);
    }
}
