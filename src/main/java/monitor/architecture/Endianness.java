package monitor.architecture;

/**
 * The byte order of a target. GDB and the vendor library move data in target order; callers flip it
 * to host numeric order when the target is LITTLE.
 */
public enum Endianness
{
    BIG,
    LITTLE
}
