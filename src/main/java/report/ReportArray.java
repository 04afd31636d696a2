/*
 * Wraps a Gson array for evidence reports. ReportObject.putElement reuses toJson, so both types
 * convert values the same way. Wrapped reports are nested as their own Gson element.
 */
package report;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/** A JSON array of an evidence report. */
public final class ReportArray {
    public final JsonArray json = new JsonArray();

    public void add(Object element) {
        json.add(toJson(element));
    }

    public int size() {
        return json.size();
    }

    static JsonElement toJson(Object element) {
        // A null becomes JSON null, so the array still keeps a slot for it.
        if (element == null) {
            return JsonNull.INSTANCE;
        }
        if (element instanceof ReportObject) {
            return ((ReportObject) element).json;
        }
        if (element instanceof ReportArray) {
            return ((ReportArray) element).json;
        }
        if (element instanceof JsonElement) {
            return (JsonElement) element;
        }
        // Any other value goes by its text. Text that parses as JSON keeps its parsed form, e.g.
        // "12" becomes a number and "true" a boolean. Text that fails to parse is stored as a JSON
        // string.
        String text = element.toString();
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException notJson) {
            return new JsonPrimitive(text);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
