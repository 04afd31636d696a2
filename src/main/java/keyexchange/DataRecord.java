/*
 * Holds a record's payload array as given, with its byte length and content type code.
 */
package keyexchange;

public final class DataRecord {
    public final byte[] payload;
    public final int length;
    public final short contentType;

    public DataRecord(byte[] payload,int length, short contentType) {
        this.payload = payload;
        this.length = length;
        this.contentType = contentType;
    }
}
