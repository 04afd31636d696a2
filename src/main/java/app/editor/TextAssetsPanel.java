package app.editor;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The Image Studio text panel: the text of the selected text layer, and buttons that add a text,
 * a sticker or a shape layer. Every change goes to listener (the collage editor's
 * EditorActionHandler) as a compact parameter.
 */
public final class TextAssetsPanel extends FrameLayout {
    public StudioTag listener;
    /** Set while bind() fills the field, so the field's listeners send nothing. */
    public boolean rebuilding;
    /** The last text sent with commit, so an unchanged text is not sent twice. */
    public String textValue = "";
    public final EditText textInput;
    /** Set when "add text" was pressed, until the editor has shown the new layer. */
    public boolean addingText;

    public TextAssetsPanel(Context context, StudioTag listener) {
        super(context);
        this.listener = listener;
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(8 * density);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(padding, padding, padding, padding);
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        textInput = new EditText(context);
        textInput.setSingleLine(true);
        textInput.setTextColor(Color.WHITE);
        textInput.addTextChangedListener(new EditTextWatcher(this, 0));
        textInput.setOnFocusChangeListener(new TextFocusListener(this, textInput));
        inputRow.addView(textInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        inputRow.addView(button(context, "\u5b8c\u6210", 1));
        inputRow.addView(button(context, "\u00d7", 0));
        column.addView(inputRow);

        LinearLayout addRow = new LinearLayout(context);
        addRow.addView(button(context, "\u6587\u5b57", 2));
        addRow.addView(button(context, "\u8d34\u7eb8", 3));
        addRow.addView(button(context, "\u5f62\u72b6", 4));
        column.addView(addRow);
    }

    public TextView button(Context context, String label, int action) {
        TextView button = new TextView(context);
        int padding = Math.round(10 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding / 2, padding, padding / 2);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setOnClickListener(v -> new TextEditAction(this, action).run());
        return button;
    }

    /** Shows the selected layer's text without sending it back. */
    public void bind(String text) {
        rebuilding = true;
        try {
            textValue = text == null ? "" : text;
            if (!textValue.equals(textInput.getText().toString())) {
                textInput.setText(textValue);
            }
        } finally {
            rebuilding = false;
        }
    }

    public void dispatchChange(String key, CompactValue value, boolean commit) {
        if (listener instanceof EditorActionHandler) {
            ((EditorActionHandler) listener).deliver(key, value, commit);
        }
    }
}
