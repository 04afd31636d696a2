package app.camera;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class SupportContact {
    public static final SupportContact EMPTY = new SupportContact("", "", "");
    public static final Pattern QQ_PATTERN = Pattern.compile("[1-9][0-9]{4,11}");
    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    public final String qq;
    public final String email;
    public final String note;

    public SupportContact(String qq, String email, String note) {
        this.qq = qq;
        this.email = email;
        this.note = note;
    }

    public static SupportContact fromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject support = root.optJSONObject("support");
        if (support == null) {
            return EMPTY;
        }
        return create(support.optString("qq", ""),
                support.optString("email", ""),
                support.optString("note", ""));
    }

    public static SupportContact create(String qq, String email, String note) {
        String normalizedQq = qq == null ? "" : qq.trim();
        String normalizedEmail = email == null ? "" : email.trim();
        String normalizedNote = note == null ? "" : note.trim();
        // Control characters become spaces and the note is capped at 200 characters.
        normalizedNote = normalizedNote.replaceAll("[\\u0000-\\u001f\\u007f]", " ");
        if (normalizedNote.length() > 200) {
            normalizedNote = normalizedNote.substring(0, 200);
        }
        if (!QQ_PATTERN.matcher(normalizedQq).matches()) {
            normalizedQq = "";
        }
        if (!EMAIL_PATTERN.matcher(normalizedEmail).matches()) {
            normalizedEmail = "";
        }
        SupportContact result = new SupportContact(normalizedQq, normalizedEmail, normalizedNote);
        if (normalizedQq.isEmpty() && normalizedEmail.isEmpty() && normalizedNote.isEmpty()) {
            return EMPTY;
        }
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof SupportContact)) {
            return false;
        }
        SupportContact contact = (SupportContact) other;
        return qq.equals(contact.qq) && email.equals(contact.email) && note.equals(contact.note);
    }

    @Override
    public final int hashCode() {
        return (qq.hashCode() * 31 + email.hashCode()) * 31 + note.hashCode();
    }
}
