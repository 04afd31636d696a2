/*
 * A single task returning an Object that may throw IOException or JSONException.
 */
package app.camera;

import java.io.IOException;

import org.json.JSONException;

@FunctionalInterface
public interface JsonTask {

    Object runTask() throws IOException, JSONException;
}
