/*
 * Holds four untyped slots whose meaning is set by whichever constructor built the holder. Each
 * method casts the slots back to the types that one constructor stored, so a method only works on
 * a holder built for it. The largest use drives a persisted camera job state: handleEvent and
 * handleFailure each build a new state with a higher revision and commit its JSON to
 * SharedPreferences under key before running side actions or recovery. Other layouts mix PCM
 * audio, order a dependency graph, run settings-screen actions and language changes, set pager
 * page actions, index emoji metadata, and stage preference removals until flush.
 */
package app.camera.core;

import app.launch.CatalogResult;
import app.launch.LaunchRequest;

import app.pool.ColorGradeResult;

import app.view.AdjustRowAction;
import imaging.FrameSize;


import app.credentials.CredentialStore;

import android.app.LocaleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.os.LocaleList;
import android.util.SparseArray;

import androidx.emoji2.text.EmojiNode;
import androidx.emoji2.text.EmojiEntry;

import app.accessibility.PageAction;

import app.camera.CameraJobState;
import app.camera.CameraMediaUtils;
import app.camera.EventSink;
import app.camera.ConstantLookups;
import app.camera.Fingerprints;
import app.camera.LibraryMigration;
import app.camera.NavigationStackView;
import app.camera.OrderedStillsExporter2;
import app.camera.PcmClip;
import app.camera.PrefsStore;
import app.camera.ProcessingMode;
import app.camera.ResultBundle;
import app.camera.SessionInfo;
import app.camera.SessionListener;
import app.camera.SessionStore;
import app.camera.SettingsStore;
import app.camera.TimedText;
import app.camera.WorkflowDefinition;
import app.camera.ZoomTimeline;

import app.editor.BottomMenuCallback;
import app.editor.TextStylePanel;

import app.flatbuffer.ByteTable;
import app.flatbuffer.FieldTable;

import app.session.SessionCallback;

import com.mm.camera.ProActivity;
import com.mm.camera.SettingsActivity;
import com.mm.camera.editor.CollageEditorView;

import app.cache.BitmapCache;
import app.cache.BitmapCache2;
import app.cache.ByteSink;

import app.pager.FlushCallback;
import app.pager.PagerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.collection.Anchor2;
import app.collection.ObjectArrayMap;
import app.collection.SparseStack;

import ui.ViewUtils;

import app.recipe.RecipeSnapshot;

/**
 * Serves as the editor's BottomMenuCallback only when built by the CollageEditorView constructor,
 * which puts the selection cell, style panel and overlay view where onItemSelected and onBack read
 * them.
 */
public final class WorkflowHolder implements BottomMenuCallback {
    /**
     * None of the four slots has a fixed meaning: each constructor decides what they hold, and
     * every method casts them to that layout, so calling a method on a holder from another
     * constructor fails with ClassCastException.
     */
    public Object prefs;
    public Object context;
    /**
     * Being final, key is assigned exactly once on every constructor path, which is why each case
     * of the kind switch returns right after filling all four slots.
     */
    public final Object key;
    public Object editor;

    // The kind selects which set of collaborators this holder is created with.
    public WorkflowHolder(int kind) {
        // Kind 3 fills the slots with SparseStack, SparseArray and Anchor2 instances. Kind 18
        // gives prefs the ObjectArrayMap that visit() reads as its edge map, with an empty list
        // and set beside it. Any other kind builds caches, with key the BitmapCache that
        // writeWithTrailer writes into.
        switch (kind) {
            case 3:
                this.key = new SparseStack(0);
                this.prefs = new SparseArray<>();
                this.editor = new Anchor2();
                this.context = new SparseStack(0);
                return;
            case 18:
                this.key = new ColorGradeResult(10);
                this.prefs = new ObjectArrayMap(0);
                this.editor = new ArrayList<>();
                this.context = new HashSet<>();
                return;
            default:
                this.key = new BitmapCache(128, 0);
                this.context = new BitmapCache(256);
                this.editor = new BitmapCache2(256);
                this.prefs = new BitmapCache2(512);
                return;
        }
    }

    /**
     * Stores the four values as given, without checks, for callers that assemble a layout
     * themselves.
     */
    public WorkflowHolder(Object key, Object prefs, Object editor, Object context) {
        this.key = key;
        this.prefs = prefs;
        this.editor = editor;
        this.context = context;
    }

    /**
     * Layout for handleEvent and handleFailure: prefs holds the transition table, key the
     * preference name the state JSON is saved under, editor the store whose SharedPreferences
     * receive it, and context the current job state, replaced by a new object on every step.
     */
    public WorkflowHolder(WorkflowDefinition definition, String workflowJson, SettingsStore store, CameraJobState state) {
        this.prefs = definition;
        this.key = workflowJson;
        this.editor = store;
        this.context = state;
    }

    /**
     * Applies one transition: chooses the frozen request, builds the next state with event.code as
     * its state and the revision raised by one, commits it, then runs the listed side actions in
     * order. The first action that throws hands off to handleFailure, whose result is returned
     * instead of the success request (1, 5, 0).
     */
    public LaunchRequest handleEvent(ResultBundle event, I1.t_2 payload, EventSink dependencies, boolean inInner) {
        I1.t_2 frozenJson;
        CameraJobState currentState = (CameraJobState) this.context;
        List<String> actions = event.secondaryItems;
        // When the event asks to freeze the render request, the payload must carry it as
        // frozenRequest of the expected type; otherwise the failure is recorded before the state
        // has moved, so the job keeps its old state with only its revision and error updated.
        if (actions.contains("freeze_render_request")) {
            I1.q_2 record = payload.get("frozenRequest");
            if (record == null || !(record instanceof I1.t_2)) {
                return handleFailure(event, "freeze_render_request", new IllegalArgumentException("Event has no frozen render request"), payload, dependencies, inInner);
            }
            frozenJson = record.getAsJsonObject();
        } else {
            // Without that action, the request frozen by an earlier transition is carried forward
            // unchanged.
            frozenJson = currentState.frozenRequest;
        }

        CameraJobState newState = (CameraJobState) this.context;
        // Example: a job at revision 4 moves to event.code at revision 5. lastError survives only
        // when the event's subtitle is "operation_failed", so a recovery transition keeps the
        // message handleFailure stored, while any other transition clears it.
        this.context = new CameraJobState(
                newState.cameraIdentifier,
                newState.descriptorId,
                newState.workflowKind,
                event.code,
                newState.revision + 1,
                frozenJson,
                newState.context,
                "operation_failed".equals(event.subtitle)
                        ? ((CameraJobState) this.context).lastError
                        : null
        );

        SettingsStore settingsStore = (SettingsStore) this.editor;
        CameraJobState currentStateString = (CameraJobState) this.context;
        SharedPreferences sharedPrefs = settingsStore.prefs;
        String jsonStr = currentStateString.toJson().toString();
        // commit() writes synchronously and reports success, so the new state is stored before any
        // side action runs; an action that then fails leaves this state stored, and handleFailure
        // writes another revision over it.
        boolean committed = sharedPrefs.edit().putString((String) this.key, jsonStr).commit();

        // A failed write stops the transition with an exception before any side action runs, while
        // context already holds the new, unsaved state.
        if (!committed) throw new IllegalStateException("Unable to persist camera workflow state");

        // The freeze action was handled before the state change, so it is skipped here; action
        // names not matched below do nothing.
        for (String action : actions) {
            if ("freeze_render_request".equals(action)) {
                continue;
            }
            try {
                OrderedStillsExporter2 session = dependencies.session;
                switch (action) {
                    case "cancel_timeline_build":
                    case "cancel_audio_mix":
                    case "cancel_writer":
                        // All three cancel actions set the same cancellation flag on the
                        // exporter's encoder, so they have the same effect here.
                        session.encoder.cancelled.set(true);
                        break;
                    // An IOException while cleaning the staging store is swallowed and does not
                    // count as a failure; any other exception reaches the catch below.
                    case "cleanup_staging": {
                        try {
                            session.stagingStore.clean();
                        } catch (IOException ignored) {
                        }
                    }
                }
            } catch (Exception e) {
                // Stops at the first failing action, so actions listed after it are never run.
                return handleFailure(event, action, e, payload, dependencies, inInner);
            }
        }

        return new LaunchRequest(1, 5, (byte) 0);
    }

    /**
     * Layout for updateAccessibilityActions: key and prefs hold FlushCallbacks built with modes 0
     * and 1, attached as the forward and backward page-action handlers for the pager in context.
     */
    public WorkflowHolder(PagerView pagerView) {
        this.context = pagerView;
        this.key = new FlushCallback(this, 0);
        this.prefs = new FlushCallback(this, 1);
    }

    /**
     * Each findClip call throws if a clip is missing, so the background, the ending clip and every
     * timed clip's text must have PCM in the map. This lets fillMixBuffer look clips up later
     * without null checks.
     */
    public WorkflowHolder(RecipeSnapshot snapshot, HashMap<String, PcmClip> map) {
        this.key = snapshot;
        this.context = map;
        this.prefs = findClip(map, "sound_slidep_bg");
        this.editor = findClip(map, "sound_slidep_end");
        // The loop's results are dropped: it only makes construction fail early for a missing
        // timed clip.
        for (TimedText clip : (List<TimedText>) snapshot.clips)
            findClip(map, clip.text);
    }

    public WorkflowHolder(File outputDir, FrameSize settings, ZoomTimeline dependencies, String key) {
        this.prefs = outputDir;
        this.editor = settings;
        this.context = dependencies;
        this.key = key;
    }

    /**
     * prefs is a mutable int array whose first element onItemSelected sets and onBack reads, so
     * the two callbacks share the selection through it.
     */
    public WorkflowHolder(CollageEditorView editorView, int[] selection, TextStylePanel panel, String key) {
        this.context = editorView;
        this.prefs = selection;
        this.editor = panel;
        this.key = key;
    }

    /** A reference crop's result: the sealed image (its bitmap as key), the crop's second value and its timing. */
    public WorkflowHolder(app.camera.SealedBitmap image, Object second, Object timing) {
        this.key = image.bitmap;
        this.prefs = image;
        this.editor = second;
        this.context = timing;
    }

    /**
     * key holds the session id taken from info, so info must not be null.
     */
    public WorkflowHolder(SessionInfo info, SessionListener listener, SessionCallback callback) {
        this.prefs = info;
        this.key = info.id;
        this.editor = listener;
        this.context = callback;
    }

    public WorkflowHolder(SessionInfo info, CatalogResult catalog, SessionStore store) {
        this.context = info;
        this.key = info.id;
        this.prefs = catalog;
        this.editor = store;
    }

    /**
     * A RAW setting holds at most one value: state SET needs exactly one of the three non-null,
     * and any other state needs all three null. Example: SET with maxLSC 1.5 and the rest null
     * counts 1 and passes; a non-SET state with awb "x" counts 1 and throws.
     */
    public WorkflowHolder(ProcessingMode state, Double maxLSC, Boolean distortionMode, String awb) {
        int states = (maxLSC == null ? 0 : 1) + (distortionMode == null ? 0 : 1) + (awb == null ? 0 : 1);
        boolean stateIsValid = state == ProcessingMode.SET ? (states == 1) : (states == 0);
        if (!stateIsValid) {
            throw new IllegalArgumentException("RAW setting value does not match its state");
        }
        // NaN and both infinities are rejected for the numeric value, and an empty string for the
        // text value.
        if (maxLSC != null && !Double.isFinite(maxLSC)) {
            throw new IllegalArgumentException("RAW numeric setting must be finite");
        }
        if (awb != null && awb.isEmpty()) {
            throw new IllegalArgumentException("RAW text setting must not be empty");
        }
        this.prefs = state;
        this.editor = maxLSC;
        this.context = distortionMode;
        this.key = awb;
    }

    /**
     * Layout for getStringPref, flush and removePref: key names the preferences file, opened in
     * mode 0 (Context.MODE_PRIVATE). With a null context prefs stays null, getStringPref returns
     * "" and removePref stages nothing.
     */
    public WorkflowHolder(Context context, String asyncResponse) {
        this.editor = null;
        this.prefs = null;
        this.context = context;
        this.key = asyncResponse;
        if (context != null) {
            this.prefs = context.getSharedPreferences(asyncResponse, 0);
        }
    }

    /**
     * editor receives metadata.deepCopy() rather than the caller's object, so metadata must not be
     * null.
     */
    public WorkflowHolder(byte[] data, Object descriptor, I1.t_2 metadata, TotalCaptureResult result) {
        this.key = data;
        this.prefs = descriptor;
        this.editor = metadata.deepCopy();
        this.context = result;
    }

    // Builds the codepoint table and the lookup tree from the font's metadata list.
    public WorkflowHolder(Typeface typeface, ByteTable encodedBuffer) {
        this.context = typeface;
        this.key = encodedBuffer;
        // editor is the lookup tree every entry is added to below; key keeps the encoded table and
        // context the typeface.
        this.editor = new EmojiNode(1024);
        // Field 6 is the metadata list, and an absent field (offset 0) means an empty list. Its
        // stored offset is relative to where it is read, and the int at the target is the list's
        // length.
        int listOffset = encodedBuffer.fieldOffset(6);
        int chars;
        if (listOffset != 0) {
            int vectorPosition = listOffset + encodedBuffer.position;
            int lengthPosition = encodedBuffer.buffer.getInt(vectorPosition) + vectorPosition;
            chars = encodedBuffer.buffer.getInt(lengthPosition);
        } else {
            chars = 0;
        }
        // Two chars per entry, because Character.toChars writes a supplementary codepoint as a
        // surrogate pair; a codepoint below 0x10000 writes one char and leaves its second slot as
        // zero.
        this.prefs = new char[chars * 2];

        // The same length is read again and used as the loop bound, matching how the array was
        // sized.
        int countOffset = encodedBuffer.fieldOffset(6);
        int count;
        if (countOffset != 0) {
            int vectorPosition = countOffset + encodedBuffer.position;
            int lengthPosition = encodedBuffer.buffer.getInt(vectorPosition) + vectorPosition;
            count = encodedBuffer.buffer.getInt(lengthPosition);
        } else {
            count = 0;
        }

        for (int i = 0; i < count; i++) {
            EmojiEntry metadata = new EmojiEntry(this, i);
            FieldTable idTable = metadata.itemTable();
            int idOffset = idTable.fieldOffset(4);
            // An entry without field 4 gets codepoint 0.
            int codepoint = idOffset != 0 ? idTable.buffer.getInt(idOffset + idTable.position) : 0;
            // Entry i always writes at char index i * 2, so entries keep fixed positions even when
            // they need only one char.
            Character.toChars(codepoint, (char[]) this.prefs, i * 2);
            FieldTable metaTable = metadata.itemTable();
            int offset = metaTable.fieldOffset(16);
            int metaLen;
            if (offset != 0) {
                int vectorPosition = offset + metaTable.position;
                int lengthPosition = metaTable.buffer.getInt(vectorPosition) + vectorPosition;
                metaLen = metaTable.buffer.getInt(lengthPosition);
            } else {
                metaLen = 0;
            }

            // Field 16 is the entry's codepoint sequence; an empty or absent sequence fails
            // ViewUtils.checkArgument before the entry is added.
            ViewUtils.checkArgument("invalid metadata codepoint length", metaLen > 0);
            // The length is read once more and passed to addEmoji with 0 as the range start and
            // length - 1 as its end.
            FieldTable metaTable1 = metadata.itemTable();
            int offset1 = metaTable1.fieldOffset(16);
            int metaLen1;
            if (offset1 != 0) {
                int vectorPosition = offset1 + metaTable1.position;
                int lengthPosition = metaTable1.buffer.getInt(vectorPosition) + vectorPosition;
                metaLen1 = metaTable1.buffer.getInt(lengthPosition);
            } else {
                metaLen1 = 0;
            }

            ((EmojiNode) this.editor).addEmoji(metadata, 0, metaLen1 - 1);
        }
    }

    /**
     * Layout for the settings actions: context is the settings screen, key the store that saves
     * the values, prefs the current values, and editor a one-element array holding the last
     * applied language.
     */
    public WorkflowHolder(SettingsActivity settingsActivity, PrefsStore settingsStore, LibraryMigration provisioning, String[] userInput) {
        this.context = settingsActivity;
        this.key = settingsStore;
        this.prefs = provisioning;
        this.editor = userInput;
    }

    /**
     * A null source returns null instead of failing; anything else is copied with deepCopy().
     */
    public static I1.t_2 copyOrNull(I1.t_2 source) {
        if (source == null) {
            return null;
        }
        return source.deepCopy();
    }

    /**
     * Falls back to the exception's simple class name when the message is null or empty, so new
     * IllegalStateException() yields "IllegalStateException"; stored job errors are therefore
     * never blank.
     */
    public static String errorMessage(Exception error) {
        String message = error.getMessage();
        return (message == null || message.length() == 0) ? error.getClass().getSimpleName() : message;
    }

    /**
     * Checks finiteness before construction, then builds a SET holder whose only value is the
     * number.
     */
    public static WorkflowHolder ofRawNumber(double value) {
        ProcessingMode state = ProcessingMode.SET;
        Fingerprints.requireFinite(value, "RAW setting");
        return new WorkflowHolder(state, Double.valueOf(value), null, null);
    }

    /**
     * Returns the clip for id or throws IllegalArgumentException naming the id; a key mapped to a
     * null value is treated as missing.
     */
    public static PcmClip findClip(HashMap<String, PcmClip> clips, String id) {
        PcmClip clip = clips.get(id);
        if (clip == null) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Missing Slide Story PCM clip ", id));
        }
        return clip;
    }

    /**
     * Returns "" when there are no preferences, the key is absent, or CredentialStore.isBlank
     * judges the stored value blank; any other value is returned as stored.
     */
    public String getStringPref(String key) {
        String str = "";
        if (this.prefs != null) {
            String val = ((SharedPreferences) this.prefs).getString(key, "");
            boolean blank = CredentialStore.isBlank(val);


            if (!blank) {
                str = val;
            }
        }
        return str;
    }

    /**
     * Records the error on the current state without changing the state itself, raising the
     * revision and committing it. Recovery is tried only when inInner is true, and the failure
     * request (5, 5, 0) is returned whether or not recovery ran. Example: a failure at revision 7
     * stores revision 8, and a recovery transition then stores 9.
     */
    public LaunchRequest handleFailure(ResultBundle event, String action, Exception ex, I1.t_2 payload, EventSink dependencies, boolean inInner) {
        CameraJobState currentState = (CameraJobState) this.context;
        this.context = new CameraJobState(currentState.cameraIdentifier, currentState.descriptorId, currentState.workflowKind, currentState.state, currentState.revision + 1, currentState.frozenRequest, currentState.context, errorMessage(ex));
        SettingsStore store = (SettingsStore) this.editor;
        CameraJobState autoSettings = (CameraJobState) this.context;
        boolean committed = store.prefs.edit().putString((String) this.key, autoSettings.toJson().toString()).commit();
        if (!committed) throw new IllegalStateException("Unable to persist camera workflow state");

        Object prefs = this.prefs;
        if (inInner) {
            WorkflowDefinition definition = (WorkflowDefinition) prefs;
            // Looks up the operation_failed transition from the state the job was in when the
            // action failed, since the record above left the state unchanged.
            ResultBundle failure = definition.findTransition(((CameraJobState) this.context).state, "operation_failed");
            if (failure != null) {
                // The recovery payload is a copy, so adding failedAction and error leaves the
                // caller's payload untouched.
                I1.t_2 recover = payload.deepCopy();
                recover.addProperty("failedAction", action);
                recover.addProperty("error", errorMessage(ex));
                // The recursive call passes inInner false, so a failure during recovery is
                // recorded but does not look for yet another recovery; the call's own return value
                // is dropped.
                handleEvent(failure, recover, dependencies, false);
            } else {
                CameraJobState context = (CameraJobState) this.context;
                // With no recovery transition, a state the definition does not list is replaced by
                // the definition's host option, keeping the error, and committed as one more
                // revision; a listed state is left as it is.
                if (!((WorkflowDefinition) prefs).states.contains(context.state)) {
                    WorkflowDefinition definitionId = (WorkflowDefinition) this.prefs;
                    CameraJobState recoveredState = new CameraJobState(context.cameraIdentifier, context.descriptorId, context.workflowKind, (String) definitionId.options.host, context.revision + 1, context.frozenRequest, context.context, errorMessage(ex));
                    this.context = recoveredState;
                    SettingsStore store1 = (SettingsStore) this.editor;
                    CameraJobState stateUpdate = (CameraJobState) this.context;
                    boolean committed1 = store1.prefs.edit().putString((String) this.key, stateUpdate.toJson().toString()).commit();
                    if (!committed1) throw new IllegalStateException("Unable to persist camera workflow state");
                }
            }
        }
        return new LaunchRequest(5, 5, (byte) 0);
    }

    /**
     * Depth-first topological ordering over the ObjectArrayMap in prefs, which maps a node to the
     * ArrayList of nodes it points to. The list collects finished nodes, each after all nodes it
     * reaches; the set holds the nodes on the current path. Example: with A→B and B→C, visit(A)
     * appends C, B, A; with A→B and B→A it throws.
     */
    public final void visit(Object source, ArrayList<Object> firstInsertionIndex, HashSet<Object> notifyItemRemoved) {
        if (firstInsertionIndex.contains(source)) {
            // Finished nodes are skipped, so a target shared by several nodes is appended once.
            return;
        }
        if (notifyItemRemoved.contains(source)) {
            // Meeting a node that is still on the current path means the path has looped back on
            // itself.
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        notifyItemRemoved.add(source);
        ArrayList<Object> targets = (ArrayList<Object>) ((ObjectArrayMap) this.prefs).get(source);
        if (targets != null) {
            int size = targets.size();
            for (int i = 0; i < size; i++) {
                visit(targets.get(i), firstInsertionIndex, notifyItemRemoved);
            }
        }
        // The node leaves the path set once all its targets are finished, so the set always holds
        // exactly the current path.
        notifyItemRemoved.remove(source);
        firstInsertionIndex.add(source);
    }

    @Override // app.editor.BottomMenuCallback
    public final void onBack() {
        // Passes the last index stored by onItemSelected, with key as the second argument, to the
        // style panel, then closes the overlay.
        int centerPositionInPagerAdapter = ((int[]) this.prefs)[0];
        ((TextStylePanel) this.editor).onColorChanged(centerPositionInPagerAdapter, (String) this.key);
        ((CollageEditorView) this.context).removeOverlayLayout();
    }

    /**
     * Stores the picked index only; nothing is applied until onBack.
     */
    @Override // app.editor.BottomMenuCallback
    public final void onItemSelected(int i) {
        ((int[]) this.prefs)[0] = i;
    }

    // Mixes the looped background, the timed clips and the ending clip into 16-bit little-endian PCM.
    public final void fillMixBuffer(int sampleCount, long startSample, byte[] out) {
        // totalSamples is the video length in 44100 Hz samples, rounded up: 1 frame at 24 fps
        // gives (44100 + 23) / 24 = 1838 rather than 1837.
        RecipeSnapshot snapshot = (RecipeSnapshot) this.key;
        long scaledDuration = snapshot.frameCount * 44100L;
        long rate = snapshot.frameRate;
        long totalSamples = (scaledDuration + rate - 1L) / rate;
        PcmClip clip = (PcmClip) this.editor;
        // The ending clip starts at max so that it finishes exactly at totalSamples; max is
        // clamped to 0 when the clip is longer than the video.
        long max = Math.max(0L, totalSamples - clip.samples.length);

        for (int i = 0; i < sampleCount; i++) {
            long position = i + startSample;
            short[] background = ((PcmClip) this.prefs).samples;
            // The background loops by taking the position modulo its length and is scaled to 72%
            // before the other clips are added; an empty background makes the modulo throw
            // ArithmeticException.
            int round = Math.round(background[(int) (position % background.length)] * 0.72f);

            for (TimedText timed : (List<TimedText>) snapshot.clips) {
                // timestamp is compared as a sample position, so a clip contributes only while the
                // position lies within its own length after that start.
                long offset = position - timed.timestamp;
                PcmClip pcmClip = ((HashMap<String, PcmClip>) this.context).get(timed.text);
                if (offset >= 0 && offset < pcmClip.samples.length) {
                    round += pcmClip.samples[(int) offset];
                }
            }
            long endOffset = position - max;
            if (endOffset >= 0 && endOffset < clip.samples.length) {
                round += clip.samples[(int) endOffset];
            }

            // The sum is clamped to the 16-bit range instead of wrapping, so loud overlaps
            // saturate.
            int sample = Math.max(-32768, Math.min(32767, round));
            // out must hold at least sampleCount * 2 bytes from index 0; startSample only moves
            // the read position within the mix.
            int index = i * 2;

            // Low byte first: a sample of 300 writes 0x2C then 0x01, and -1 writes 0xFF twice.
            out[index] = (byte) (sample & 0xFF);
            out[index + 1] = (byte) ((sample >>> 8) & 0xFF);
        }
    }

    /**
     * Starts ProActivity for a result with request code 4202; below API 34 it also sets the
     * transition animations with overridePendingTransition, which API 34 deprecated.
     */
    public final void openPro() {
        SettingsActivity activity = (SettingsActivity) this.context;
        activity.startActivityForResult(new Intent(activity, ProActivity.class), 4202);
        if (Build.VERSION.SDK_INT < 34) {
            activity.overridePendingTransition(2130772017, 2130772012);
        }
    }

    /** A setting changed on one settings page: it is stored, and every open page shows the new values. */
    public final void notifyChanged() {
        // applyLanguage saves the values and applies any language change first, so the refreshed
        // pages read the new values; with no navigation view there is nothing to refresh.
        applyLanguage();
        SettingsActivity activity = (SettingsActivity) this.context;
        NavigationStackView stackView = activity.navigationView;
        if (stackView != null) {
            stackView.refreshPages();
        }
    }

    /** Turning "saveLocation" on asks for location access; SettingsActivity handles the answer (4201). */
    public final void requestLocationPermission() {
        SettingsActivity activity = (SettingsActivity) this.context;
        // Asks only when the flag is on and neither location permission is granted, so holding
        // either fine or coarse access skips the request.
        if (((LibraryMigration) this.prefs).getFlag("saveLocation")
                && activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 4201);
        }
    }

    // The settings rows' routes out of the screen are ActionHandler's actions.
    public final void requestPermission() {
        // Each of these builds an ActionHandler with this holder and its own mode number, and runs
        // it at once on the calling thread.
        new app.camera.ActionHandler(this, 7).run();
    }

    public final void openPhotoMigration() {
        new app.camera.ActionHandler(this, 2).run();
    }

    public final void sendFeedbackEmail() {
        new app.camera.ActionHandler(this, 3).run();
    }

    public final void share() {
        new app.camera.ActionHandler(this, 4).run();
    }

    public final void rateApp() {
        new app.camera.ActionHandler(this, 5).run();
    }

    public final void openPrivacyPolicy() {
        // Both legal pages go through a SettingsRunnable on the navigation view, each with its own
        // mode number, run at once.
        new app.camera.SettingsRunnable(((SettingsActivity) this.context).navigationView, 11).run();
    }

    public final void openTermsOfUse() {
        new app.camera.SettingsRunnable(((SettingsActivity) this.context).navigationView, 12).run();
    }

    /** The support contact finished loading (on the fetch thread): the settings root shows or hides its support row. */
    public final void applySupportProfile() {
        SettingsActivity activity = (SettingsActivity) this.context;
        // The refresh is posted to the UI thread because the callback arrives on the fetch thread;
        // the view is read inside the posted task, so the null check sees its value at that time.
        activity.runOnUiThread(() -> {
            NavigationStackView stackView = activity.navigationView;
            if (stackView != null) {
                stackView.edgeSwipeHelper.refresh();
            }
        });
    }

    /**
     * Saves every setting on each call, but changes the locale only when the selected language
     * differs from the one remembered in editor[0], which must be non-null before the first call.
     * The locale goes to both the application context and the activity, and on API 33 and later to
     * LocaleManager, where an empty list returns the app to the system locales.
     */
    public final void applyLanguage() {
        PrefsStore settingsStore = (PrefsStore) this.key;
        LibraryMigration migration = (LibraryMigration) this.prefs;
        settingsStore.save(migration);
        String selection = migration.getSelection("language");
        String[] lastLanguage = (String[]) this.editor;
        // The selection is remembered before the locale work, so a repeated call with the same
        // language skips all of it.
        if (!lastLanguage[0].equals(selection)) {
            lastLanguage[0] = selection;
            String language = CameraMediaUtils.normalizeLanguageTag(selection);
            SettingsActivity activity = (SettingsActivity) this.context;
            CameraMediaUtils.applyLocaleConfiguration(activity.getApplicationContext(), language);
            CameraMediaUtils.applyLocaleConfiguration(activity, language);
            if (Build.VERSION.SDK_INT >= 33) {
                LocaleManager service = activity.getSystemService(LocaleManager.class);
                if (service != null) {
                    // A null name from getLanguageName means no explicit language and is sent as
                    // the empty list.
                    String tag = CameraMediaUtils.getLanguageName(language);
                    service.setApplicationLocales(tag == null ? LocaleList.getEmptyLocaleList() : LocaleList.forLanguageTags(tag));
                }
            }
            NavigationStackView stackView = activity.navigationView;
            if (stackView != null) {
                // Only titles are refreshed here; when called from notifyChanged, whole pages are
                // refreshed afterwards as well.
                stackView.refreshTitles();
            }
        }
    }

    /**
     * Rebuilds the pager's page actions from scratch: all four are removed first, so a pager with
     * no adapter, no items or scrolling disabled ends with none. Forward actions use the handler
     * in key, backward ones the handler in prefs.
     */
    public final void updateAccessibilityActions() {
        PagerView tabLayout = (PagerView) this.context;
        AdjustRowAction.removeAction(tabLayout, android.R.id.accessibilityActionPageLeft);
        AdjustRowAction.resetActionState(tabLayout, 0);
        AdjustRowAction.removeAction(tabLayout, android.R.id.accessibilityActionPageRight);
        AdjustRowAction.resetActionState(tabLayout, 0);
        AdjustRowAction.removeAction(tabLayout, android.R.id.accessibilityActionPageUp);
        AdjustRowAction.resetActionState(tabLayout, 0);
        AdjustRowAction.removeAction(tabLayout, android.R.id.accessibilityActionPageDown);
        AdjustRowAction.resetActionState(tabLayout, 0);
        if (tabLayout.getAdapter() == null) {
            return;
        }
        int itemCount = tabLayout.getAdapter().getItemCount();
        if (itemCount == 0 || !tabLayout.scrollEnabled) {
            return;
        }
        int orientation = tabLayout.getOrientation();
        FlushCallback currentTabView = (FlushCallback) this.prefs;
        FlushCallback firstTab = (FlushCallback) this.key;
        if (orientation == 0) {
            // In horizontal layouts the forward action is page-right for left-to-right direction
            // and page-left for right-to-left.
            int isRtl = tabLayout.layout.getDirection() == 1 ? 1 : 0;
            int action = isRtl != 0 ? android.R.id.accessibilityActionPageLeft : android.R.id.accessibilityActionPageRight;
            int backAction = isRtl != 0 ? android.R.id.accessibilityActionPageRight : android.R.id.accessibilityActionPageLeft;
            // Example: with 3 items, index 0 offers only forward, index 2 only backward, and index
            // 1 both.
            if (tabLayout.currentItem < itemCount - 1) {
                AdjustRowAction.addAction(tabLayout, new PageAction(action), firstTab);
            }
            if (tabLayout.currentItem > 0) {
                AdjustRowAction.addAction(tabLayout, new PageAction(backAction), currentTabView);
                return;
            }
            return;
        }
        // Any other orientation maps forward to page-down and backward to page-up, regardless of
        // direction.
        if (tabLayout.currentItem < itemCount - 1) {
            AdjustRowAction.addAction(tabLayout, new PageAction(android.R.id.accessibilityActionPageDown), firstTab);
        }
        if (tabLayout.currentItem > 0) {
            AdjustRowAction.addAction(tabLayout, new PageAction(android.R.id.accessibilityActionPageUp), currentTabView);
        }
    }

    /**
     * Resets the sink in key, then writes src followed by the two trailer bytes in one call, so a
     * 3-byte src becomes 5 bytes. The holder must come from the default kind, where key is a
     * BitmapCache.
     */
    public final void writeWithTrailer(byte[] src, byte trailerFirst, byte trailerSecond) {
        ByteSink sink = (BitmapCache) this.key;
        sink.reset();

        byte[] dst = new byte[src.length + 2];
        System.arraycopy(src, 0, dst, 0, src.length);

        dst[src.length] = trailerFirst;
        dst[src.length + 1] = trailerSecond;
        sink.write(dst, 0, src.length + 2);
    }

    /**
     * Commits pending removals synchronously, then reopens prefs by name from context. The editor
     * is kept rather than cleared, so later removePref calls add to the same editor.
     */
    public final void flush() {
        System.currentTimeMillis();
        SharedPreferences.Editor editor = (SharedPreferences.Editor) this.editor;
        if (editor != null) {
            editor.commit();
        }
        if (((SharedPreferences) this.prefs) != null) {
            if (((Context) this.context) != null) {
                this.prefs =
                        ((Context) this.context).getSharedPreferences((String) this.key, 0);
            }
        }
    }

    /**
     * Blank names and "t" are ignored. The editor is created on first use from prefs and only
     * stages the removal; nothing is written until flush commits it.
     */
    public final void removePref(String str) {
        if (CredentialStore.isBlank(str) || str.equals("t")) return;

        if (((SharedPreferences.Editor) this.editor) == null
                && ((SharedPreferences) this.prefs) != null) {
            this.editor = ((SharedPreferences) this.prefs).edit();
        }
        if (((SharedPreferences.Editor) this.editor) != null) {
            ((SharedPreferences.Editor) this.editor).remove(str);
        }
    }
}
