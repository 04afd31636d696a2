package app.parser;

import java.io.IOException;
import java.io.Reader;

import app.editor.JsonHelper;

/** Reads a whole JSON document from a reader; the document must be an object. */
public final class JsonParsing {
    private JsonParsing() {
    }

    public static I1.q_2 parse(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) >= 0) text.append(buffer, 0, read);
        return JsonHelper.parseObject(text.toString(), "document");
    }
}
