/*
 * Pairs a name with a byte array, storing the array reference as given.
 */
package migration;

public final class NamedBytes {
    public final String name;
    public final byte[] bytes;

    public NamedBytes(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }
}
