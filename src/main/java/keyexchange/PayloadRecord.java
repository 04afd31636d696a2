/*
 * Holds a payload array with its header length, length and content type; the constructor takes the
 * payload last, unlike the field order.
 */
package keyexchange;

public final class PayloadRecord {
    public final byte[] payload;
    public final int headerLength;
    public final int length;
    public final short contentType;

    public PayloadRecord(int headerLength, int length, short contentType, byte[] payload) {
        this.payload = payload;
        this.headerLength = headerLength;
        this.length = length;
        this.contentType = contentType;
    }
}
