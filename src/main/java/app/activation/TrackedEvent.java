/*
 * Holds one named event with its timestamp, payload string and property map.
 */
package app.activation;

import java.util.Collections;
import java.util.Map;

public final class TrackedEvent {
    public final Map properties;
    public final String eventName;
    public final long timestampMillis;
    public final String payload;

    public TrackedEvent(String eventName, Map properties, String symbol, long timestampMillis) {
        this.eventName = eventName;
        Map param2 = properties;
        if (param2 == null) {
            // Collections.EMPTY_MAP is immutable, so properties is never null, but writing to it
            // throws when none were given.
            param2 = Collections.EMPTY_MAP;
        }
        this.properties = param2;
        this.payload = symbol;
        this.timestampMillis = timestampMillis;
    }
}
