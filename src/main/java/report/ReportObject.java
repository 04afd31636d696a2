package report;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** A JSON object of an evidence report, filled field by field. */
public final class ReportObject {
    public final JsonObject json = new JsonObject();

    public void putBoolean(String key, Boolean value) {
        json.addProperty(key, value);
    }

    public void putNumber(String key, Number value) {
        json.addProperty(key, value);
    }

    public void putString(String key, String value) {
        json.addProperty(key, value);
    }

    /** Nests a report object or array, or any other value by its JSON text, under key. */
    public void putElement(Object element, String key) {
        json.add(key, ReportArray.toJson(element));
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
