/*
 * Routes a value passed to this Consumer into the cutout editor controller, with the kind fixed at
 * construction deciding how the value is cast and used.
 */
package app.editor;

import java.util.function.Consumer;

public final class CommandConsumer implements Consumer {

    public final CutoutEditorController target;
    public final int kind;

    public CommandConsumer(CutoutEditorController target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object t) {
        // Kind 0 expects a StickerConfig and kind 1 a String command, while every other kind
        // expects a Boolean; a value of another type throws ClassCastException.
        switch (kind) {
            case 0: {
                StickerConfig sticker = (StickerConfig) t;
                target.onSourceChanged(sticker);
                break;
            }
            case 1: {
                target.postJsEvent("cutoutCommand", (String) t);
                break;
            }
            default: {
                target.postJsEvent("cutoutCommand", ((Boolean) t).booleanValue() ? "compareOn" : "compareOff");
                break;
            }
        }
    }

}
