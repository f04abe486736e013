package monitor.misc;

/**
 * How a number is shown and read: its radix, whether it is signed, and the prefix written before it
 * (the expression syntax's: "0x" hexadecimal, "0" octal, "0b" binary, none for decimal).
 * Consumed by Util.convertToString and Util.convertFromString.
 */
public enum NumberFormat {
    UNSIGNED_HEXADECIMAL(16, false, "0x"),
    SIGNED_HEXADECIMAL(16, true, "0x"),
    UNSIGNED_DECIMAL(10, false, ""),
    SIGNED_DECIMAL(10, true, ""),
    UNSIGNED_OCTAL(8, false, "0"),
    SIGNED_OCTAL(8, true, "0"),
    UNSIGNED_BINARY(2, false, "0b"),
    SIGNED_BINARY(2, true, "0b");

    private final int radix;
    private final boolean signed;
    private final String prefix;

    private NumberFormat(int radix, boolean signed, String prefix) {
        this.radix = radix;
        this.signed = signed;
        this.prefix = prefix;
    }

    public int getRadix() {
        return radix;
    }

    public boolean isSigned() {
        return signed;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * The constant with the given radix and signedness; a radix other than 2, 8, 10 or 16 throws
     * IllegalArgumentException.
     */
    public static NumberFormat fromParameters(int radix, boolean signed) {
        for (NumberFormat format : values()) {
            if (format.radix == radix && format.signed == signed) {
                return format;
            }
        }
        throw new IllegalArgumentException("No number format with radix " + radix);
    }
}
