/*
 * Holds the editable state of one workspace: its source identity, the selected panel and quick
 * action, per-panel and per-detail choices and scroll offsets, and an undo history of before and
 * after backend snapshots with a cursor. Sessions come from a history entry through fromEntry or
 * from stored JSON through parse, and toJson writes them back; the constructor, parse and toJson
 * all run validate. Edits must go beginEdit then commitEdit, which drops redo entries, appends a
 * record and trims the history. trimHistory caps entry count and snapshot size, and
 * trimHistoryToFit shrinks history against a given encoded length.
 */
package app.editor;

import I1.p_2;
import I1.q_2;
import I1.s_2;
import I1.t_2;
import I1.v_2;
import K1.l_2;
import K1.m_2;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WorkspaceSession {
    public final String projectId;
    public final String sourcePath;
    public final String sourceSha256;
    public final String launchSource;
    public final long createdAtMillis;
    /**
     * Only raised after construction: touch keeps the larger of this value and the clock, and the
     * constructor clamps it to at least createdAtMillis.
     */
    public long updatedAtMillis;
    public String selectedPanel;
    public String currentQuickAction;
    public boolean detailPresented;
    public boolean showingOriginal;

    /**
     * Maps a panel key to its chosen secondary option; setSecondary checks each choice against
     * PanelCatalog, and resolveSecondary rewrites or removes stale ones.
     */
    public final LinkedHashMap secondaryByPanel = new LinkedHashMap();
    public final LinkedHashMap secondaryScrollByPanel = new LinkedHashMap();
    /**
     * Scroll offsets are kept non-negative: readScrollMap and toJsonInts both clamp values below
     * zero to 0.
     */
    public final LinkedHashMap optionScrollByDetail = new LinkedHashMap();
    /**
     * Keyed by panelKey as "panel/secondary"; readStringMap validates the quick action stored
     * under any key containing a slash.
     */
    public final LinkedHashMap quickActionByDetail = new LinkedHashMap();
    /**
     * Records are ordered oldest first; historyCursor indexes the last applied record, with -1
     * meaning none applied, so parse accepts only -1 through size-1.
     */
    public final ArrayList history = new ArrayList();
    public int historyCursor = -1;
    /**
     * Set by beginEdit with only a before snapshot and cleared by commitEdit; beginEdit throws
     * while one is present, so at most one edit is open.
     */
    public ItemRecord pendingEdit;
    public app.session.ModelAssets pendingHistoryApply;

    public WorkspaceSession(
            String projectId,
            String sourcePath,
            String sourceSha256,
            String launchSource,
            long createdAtMillis,
            long updatedAtMillis,
            String selectedPanel,
            String currentQuickAction,
            boolean detailPresented,
            boolean showingOriginal
    ) {
        this.projectId = projectId;
        this.sourcePath = sourcePath;
        this.sourceSha256 = sourceSha256;
        this.launchSource = launchSource;
        // Negative creation times become 0, and the update time is never earlier than creation:
        // created 500 with updated 200 stores 500 for both.
        this.createdAtMillis = Math.max(0L, createdAtMillis);
        this.updatedAtMillis = Math.max(this.createdAtMillis, updatedAtMillis);
        // Each check throws IllegalArgumentException before the field is assigned, so an unknown
        // panel or a missing or disabled quick action rejects the whole session.
        validatePanel(selectedPanel);
        this.selectedPanel = selectedPanel;
        validateQuickAction(currentQuickAction);
        this.currentQuickAction = currentQuickAction;
        this.detailPresented = detailPresented;
        this.showingOriginal = showingOriginal;
        validate();
    }

    /**
     * Derives the panel and option key from the entry's quick action through PanelCatalog and
     * starts with the detail shown unless that panel is "output". A null entry throws
     * NullPointerException, and invalid source fields throw IllegalArgumentException before any
     * state is built.
     */
    public static WorkspaceSession fromEntry(StudioHistoryEntry entry) {
        if (entry == null) {
            throw new NullPointerException("entry");
        }
        validateWorkspaceSource(entry.projectId, entry.sourcePath, entry.sourceSha256, entry.launchSource);
        String quickAction = entry.quickAction;
        String panel = PanelCatalog.parentPanel(quickAction);
        String secondary = PanelCatalog.toOptionKey(quickAction);
        WorkspaceSession session = new WorkspaceSession(
                entry.projectId,
                entry.sourcePath,
                entry.sourceSha256,
                entry.launchSource,
                Math.max(0L, entry.createdAt),
                Math.max(entry.createdAt, entry.updatedAt),
                panel,
                entry.quickAction,
                !"output".equals(panel),
                false
        );
        // Throws when the derived option is not a sub-panel of the derived panel; a null option
        // just clears the panel's entry.
        session.setSecondary(panel, secondary);
        // Joins with a slash, so panel "background" with option "transparentBackground" gives the
        // key "background/transparentBackground".
        String key = panelKey(panel, secondary);
        validateQuickAction(quickAction);
        session.quickActionByDetail.put(key, quickAction);
        session.touch();
        return session;
    }

    /**
     * Accepts schemaVersion 1 only and migrates older panel layouts before reading history. The
     * read helpers throw IllegalArgumentException for missing fields, which is rethrown as is,
     * while any other RuntimeException from parsing or casting is wrapped in one, so callers deal
     * with a single exception type.
     */
    public static WorkspaceSession parse(String json) {
        try {
            t_2 root = w0.a_2.q(json).h();
            int schemaVersion = readInt(root, "schemaVersion");
            if (schemaVersion != 1) {
                throw new IllegalArgumentException("Unsupported Image Studio workspace session");
            }
            String projectId = readString(root, "projectId");
            String sourcePath = readString(root, "sourcePath");
            String sourceSha256 = readString(root, "sourceSha256");
            String launchSource = readString(root, "launchSource");
            validateWorkspaceSource(projectId, sourcePath, sourceSha256, launchSource);
            long createdAtMillis = readLong(root, "createdAtMillis");
            long updatedAtMillis = readLong(root, "updatedAtMillis");
            String storedPanel = readString(root, "selectedPanel");
            // Older sessions kept layers and stickers under other panels; map them to the current ones.
            boolean oldLayers = "layers".equals(storedPanel);
            // Because && binds tighter than ||, this matches a "text" panel whose text option is
            // "textStickers", or whose option is "textAdd" while the quick action is
            // "stickersFrames".
            boolean oldStickers = "text".equals(storedPanel)
                    && root.a.containsKey("secondaryByPanel")
                    && root.s("secondaryByPanel").a.containsKey("text")
                    && (
                            "textStickers".equals(root.s("secondaryByPanel").q("text").k())
                                    || "textAdd".equals(root.s("secondaryByPanel").q("text").k())
                                    && "stickersFrames".equals(readString(root, "currentQuickAction"))
                    );
            // A stored "layers" panel becomes "cutout", a matching old text panel becomes
            // "stickers", and any other value is kept.
            String panel = oldLayers
                    ? "cutout"
                    : oldStickers ? "stickers" : readString(root, "selectedPanel");
            WorkspaceSession session = new WorkspaceSession(
                    projectId,
                    sourcePath,
                    sourceSha256,
                    launchSource,
                    createdAtMillis,
                    updatedAtMillis,
                    panel,
                    readString(root, "currentQuickAction"),
                    readBoolean(root, "detailPresented"),
                    readBoolean(root, "showingOriginal")
            );
            LinkedHashMap secondary = session.secondaryByPanel;
            readStringMap(root.s("secondaryByPanel"), secondary);
            // Wherever "transparentBackground" appears, it is moved under the background panel and
            // the cutout entry is dropped; a session sitting on cutout or background ends up on
            // background.
            if ("transparentBackground".equals(secondary.get("cutout"))
                    || "transparentBackground".equals(secondary.get("background"))
                    || "transparentBackground".equals(session.currentQuickAction)) {
                secondary.remove("cutout");
                secondary.put("background", "transparentBackground");
                if ("cutout".equals(session.selectedPanel) || "background".equals(session.selectedPanel)) {
                    session.selectedPanel = "background";
                }
            }
            // The older "backgroundType" option is read as "transparentBackground".
            if ("backgroundType".equals(secondary.get("background"))) {
                secondary.put("background", "transparentBackground");
            }
            // When MaskTools resolves the background choice to a cutout kind, the choice moves to
            // the cutout panel. For example, background "personCutout" becomes cutout
            // "personCutout", and a selected background panel switches to cutout.
            String backgroundMode = MaskTools.resolveType("background", (String) secondary.get("background"), session.currentQuickAction);
            if (Arrays.asList("personCutout", "petProductCutout").contains(backgroundMode)) {
                secondary.put("cutout", backgroundMode);
                secondary.remove("background");
                if ("background".equals(session.selectedPanel)) {
                    session.selectedPanel = "cutout";
                }
            }
            // Sessions migrated from "layers" always land on person cutout, and any leftover
            // "layers" entry is removed next.
            if (oldLayers) {
                secondary.put("cutout", "personCutout");
            }
            secondary.remove("layers");
            readScrollMap(root.s("secondaryScrollByPanel"), session.secondaryScrollByPanel);
            readScrollMap(root.s("optionScrollByDetail"), session.optionScrollByDetail);
            readStringMap(root.s("quickActionByDetail"), session.quickActionByDetail);
            // History must be present and hold at most 80 records; trimHistory at the end brings
            // it down further to 20.
            p_2 historyArray = root.r("history");
            if (historyArray == null) {
                throw new IllegalArgumentException("Invalid Image Studio workspace history");
            }
            ArrayList historyItems = historyArray.a;
            if (historyItems.size() > 80) {
                throw new IllegalArgumentException("Invalid Image Studio workspace history");
            }
            int i = 0;
            while (i < historyItems.size()) {
                t_2 item = ((q_2) historyItems.get(i)).h();
                session.history.add(new ItemRecord(
                        readString(item, "backend"),
                        readString(item, "quickAction"),
                        readOptionalSnapshot(item, "before"),
                        readOptionalSnapshot(item, "after"),
                        readLong(item, "committedAtMillis")
                ));
                i++;
            }
            // Read after the history so the range check can use its size: with 3 records, -1
            // through 2 pass and 3 throws.
            session.historyCursor = readInt(root, "historyCursor");
            if (session.historyCursor < -1 || session.historyCursor >= session.history.size()) {
                throw new IllegalArgumentException("Invalid Image Studio workspace history cursor");
            }
            // An absent key and a value of type s_2 both mean no pending edit; the restored record
            // keeps only its before snapshot, as beginEdit would.
            t_2 pending = root.a.containsKey("pending") && !(root.q("pending") instanceof s_2)
                    ? root.s("pending") : null;
            if (pending != null) {
                session.pendingEdit = new ItemRecord(
                        readString(pending, "backend"),
                        readString(pending, "quickAction"),
                        readOptionalSnapshot(pending, "before"),
                        null,
                        readLong(pending, "committedAtMillis")
                );
            }
            t_2 pendingHistoryApply = root.a.containsKey("pendingHistoryApply")
                    && !(root.q("pendingHistoryApply") instanceof s_2)
                    ? root.s("pendingHistoryApply") : null;
            if (pendingHistoryApply != null) {
                // Rebuilt from the stored backend, quick action and before snapshot; toJson writes
                // only these three members.
                session.pendingHistoryApply = new app.session.ModelAssets(
                        readString(pendingHistoryApply, "backend"),
                        2,
                        readString(pendingHistoryApply, "quickAction"),
                        readOptionalSnapshot(pendingHistoryApply, "before")
                );
            }
            // Validation runs on the migrated panel, and trimming afterwards may move the cursor
            // when records are dropped from the front.
            session.validate();
            session.trimHistory();
            return session;
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Image Studio workspace session was rejected", error);
        }
    }

    /**
     * Scalar fields and maps are serialized through t_2. History records, the cursor and the
     * pending values are then appended as text, so each stored snapshot string goes into the
     * output unchanged.
     */
    public String toJson() {
        validate();
        t_2 root = new t_2();
        root.n("schemaVersion", 1);
        root.o("projectId", projectId);
        root.o("sourcePath", sourcePath);
        root.o("sourceSha256", sourceSha256);
        root.o("launchSource", launchSource);
        root.n("createdAtMillis", createdAtMillis);
        root.n("updatedAtMillis", updatedAtMillis);
        root.o("selectedPanel", selectedPanel);
        root.o("currentQuickAction", currentQuickAction);
        root.m("detailPresented", detailPresented);
        root.m("showingOriginal", showingOriginal);
        root.l(toJsonStrings(secondaryByPanel), "secondaryByPanel");
        root.l(toJsonInts(secondaryScrollByPanel), "secondaryScrollByPanel");
        root.l(toJsonInts(optionScrollByDetail), "optionScrollByDetail");
        root.l(toJsonStrings(quickActionByDetail), "quickActionByDetail");
        String prefix = root.toString();
        StringBuilder json = new StringBuilder(prefix.length() + 1024);
        // The object text's final character is cut so further members can follow it; the closing
        // brace is appended in the return statement.
        json.append(prefix, 0, prefix.length() - 1);
        json.append(",\"history\":[");
        int i = 0;
        while (i < history.size()) {
            if (i > 0) {
                json.append(',');
            }
            json.append(encodeEntry((ItemRecord) history.get(i)));
            i++;
        }
        json.append("],\"historyCursor\":").append(historyCursor);
        // A missing pending edit is written as the literal null.
        json.append(",\"pending\":").append(pendingEdit == null ? "null" : encodeEntry(pendingEdit));
        json.append(",\"pendingHistoryApply\":");
        if (pendingHistoryApply == null) {
            json.append("null");
        } else {
            t_2 pendingJson = new t_2();
            pendingJson.o("backend", pendingHistoryApply.backend);
            pendingJson.o("quickAction", pendingHistoryApply.quickAction);
            String prefixJson = pendingJson.toString();
            json.append(prefixJson, 0, prefixJson.length() - 1)
                    .append(",\"before\":").append(pendingHistoryApply.before).append('}');
        }
        return json.append('}').toString();
    }

    /**
     * Throws IllegalArgumentException when the panel is not known or the quick action is unknown
     * or disabled; toJson calls it first, so an invalid session is never written.
     */
    public void validate() {
        validatePanel(selectedPanel);
        validateQuickAction(currentQuickAction);
        if (!selectedPanel.equals(PanelCatalog.parentPanel(currentQuickAction))
                && !isKnownPanel(selectedPanel)) {
            throw new IllegalArgumentException("Workspace panel is invalid");
        }
    }

    /**
     * Never moves backwards: if the clock reads earlier than the stored time, the stored time is
     * kept.
     */
    public void touch() {
        updatedAtMillis = Math.max(updatedAtMillis, System.currentTimeMillis());
    }

    /**
     * The before snapshot goes through canonicalSnapshot, which throws unless it parses to a t_2;
     * a second call before commitEdit throws IllegalStateException.
     */
    public void beginEdit(String backend, String quickAction, String beforeServerParameters) {
        if (pendingEdit != null) {
            throw new IllegalStateException("Image Studio workspace edit is already pending");
        }
        validateQuickAction(quickAction);
        pendingEdit = new ItemRecord(backend, quickAction, canonicalSnapshot(beforeServerParameters), null, System.currentTimeMillis());
        currentQuickAction = quickAction;
        touch();
        touch();
    }

    /**
     * Returns true only when a record is added. Without a pending edit, or when the canonical
     * after snapshot equals the before one (two nulls count as equal), it returns false; in the
     * second case the pending edit is still cleared.
     */
    public boolean commitEdit(String afterServerParameters) {
        ItemRecord pending = pendingEdit;
        if (pending == null) {
            return false;
        }
        pendingEdit = null;
        String after = canonicalSnapshot(afterServerParameters);
        if (pending.title == null ? after == null : pending.title.equals(after)) {
            touch();
            return false;
        }
        // Redo records beyond the cursor are dropped first: with 5 records and cursor 2, records 3
        // and 4 go, the new one lands at index 3 and the cursor becomes 3.
        while (history.size() > historyCursor + 1) {
            history.remove(history.size() - 1);
        }
        history.add(new ItemRecord(pending, after, System.currentTimeMillis()));
        historyCursor = history.size() - 1;
        trimHistory();
        touch();
        return true;
    }

    /**
     * Undo needs an applied record at the cursor, and redo needs a record after it.
     */
    public boolean canUndo() {
        return historyCursor >= 0;
    }

    public boolean canRedo() {
        return historyCursor + 1 < history.size();
    }

    public void setSecondary(String panel, String secondary) {
        validatePanel(panel);
        if (secondary == null) {
            secondaryByPanel.remove(panel);
        } else if (PanelCatalog.hasSubPanel(panel, secondary)) {
            secondaryByPanel.put(panel, secondary);
        } else {
            throw new IllegalArgumentException("Unknown panel secondary");
        }
        touch();
    }

    /**
     * Reading also repairs the map. "enhance" is always forced to "enhanceIntensity", "textAdd" is
     * rewritten per panel, and an option PanelCatalog does not know is removed, with the panel's
     * default returned instead.
     */
    public String resolveSecondary(String panel) {
        String secondary = (String) secondaryByPanel.get(panel);
        secondary = MaskTools.resolveType(panel, secondary, this.currentQuickAction);
        if ("enhance".equals(panel)) {
            secondary = "enhanceIntensity";
            secondaryByPanel.put(panel, secondary);
            return secondary;
        }
        if ("text".equals(panel) || "stickers".equals(panel)) {
            if ("textAdd".equals(secondary)) {
                secondary = "stickers".equals(panel) ? "textStickers" : "textContent";
                secondaryByPanel.put(panel, secondary);
            }
        }
        if (PanelCatalog.hasSubPanel(panel, secondary)) {
            return secondary;
        }
        if (secondary != null) {
            secondaryByPanel.remove(panel);
        }
        return PanelCatalog.defaultSubPanel(panel);
    }

    /**
     * Removes itemId from the before and after snapshots of each "WORKSPACE" record and keeps only
     * records that still change something; records from other backends are kept as they are. The
     * cursor moves to the last kept record at or before the old cursor, or -1 if none is kept.
     */
    public void rebaseHistory(String itemId) {
        ArrayList clean = new ArrayList();
        int cleanCursor = -1;
        int i = 0;
        while (i < history.size()) {
            ItemRecord entry = (ItemRecord) history.get(i);
            if (!"WORKSPACE".equals(entry.id)) {
                clean.add(entry);
                if (i <= historyCursor) {
                    cleanCursor = clean.size() - 1;
                }
                i++;
                continue;
            }
            // A record missing either snapshot, or one where removal returns null, is skipped and
            // so dropped.
            t_2 before = entry.title == null ? null
                    : ImageOps.removePhoto(w0.a_2.q(entry.title).h(), itemId, true);
            t_2 after = entry.subtitle == null ? null
                    : ImageOps.removePhoto(w0.a_2.q(entry.subtitle).h(), itemId, true);
            if (before == null || after == null) {
                i++;
                continue;
            }
            t_2 beforeState = ImageOps.getOutputPhotosState(before);
            t_2 afterState = ImageOps.getOutputPhotosState(after);
            boolean changed;
            // With output photo state on both sides, only the item arrays are compared after
            // volatile keys are stripped, so records that differ only in those keys count as
            // unchanged and are dropped.
            if (beforeState == null || afterState == null) {
                changed = !before.equals(after);
            } else {
                p_2 beforeItems = beforeState.r("items").a();
                p_2 afterItems = afterState.r("items").a();
                ImageOps.stripVolatileKeys(beforeItems);
                ImageOps.stripVolatileKeys(afterItems);
                changed = !beforeItems.equals(afterItems);
            }
            if (changed) {
                clean.add(new ItemRecord(
                        entry.id,
                        entry.name,
                        before.toString(),
                        after.toString(),
                        entry.timestamp
                ));
                if (i <= historyCursor) {
                    cleanCursor = clean.size() - 1;
                }
            }
            i++;
        }
        history.clear();
        history.addAll(clean);
        historyCursor = cleanCursor;
        touch();
    }

    /**
     * Treats encodedLength as the current encoded size and updates it without re-encoding. Each
     * removal subtracts the record's UTF-8 bytes plus one separator comma and adds the change in
     * the cursor's digit count; a cursor going from 10 to 9 saves one more byte. At least one
     * record is always kept.
     */
    public void trimHistoryToFit(int encodedLength) {
        long length = encodedLength;
        // Drop entries until the encoded session fits in 8 MiB, adjusting for the changed cursor digits.
        while (length > 8388608 && history.size() > 1) {
            int previousCursor = historyCursor;
            ItemRecord removed;
            // Removes from the front when the records up to and including the cursor are at least
            // as many as those after it. With 6 records, cursor 3 gives 4 ≥ 2, so the first record
            // goes and the cursor drops to 2; cursor 1 gives 2 < 4, so the last one goes.
            if (previousCursor + 1 >= history.size() - (previousCursor + 1)) {
                removed = (ItemRecord) history.remove(0);
                historyCursor--;
            } else {
                removed = (ItemRecord) history.remove(history.size() - 1);
            }
            length = length - (encodeEntry(removed).getBytes(StandardCharsets.UTF_8).length + 1)
                    + (Integer.toString(historyCursor).length() - Integer.toString(previousCursor).length());
        }
    }

    /**
     * Sizes are counted in Java string length, not bytes. The loop keeps at least one record: 25
     * small records lose 5, taken from the same side rule as trimHistoryToFit.
     */
    public void trimHistory() {
        long snapshotChars = 0L;
        for (int i = 0; i < history.size(); i++) {
            ItemRecord entry = (ItemRecord) history.get(i);
            snapshotChars += (entry.title == null ? 0L : entry.title.length())
                    + (entry.subtitle == null ? 0L : entry.subtitle.length());
        }
        // Keep at most 20 entries and 4M snapshot characters, dropping from the longer side of the cursor.
        while (history.size() > 1 && (history.size() > 20 || snapshotChars > 4194304L)) {
            ItemRecord removed;
            if (historyCursor + 1 >= history.size() - historyCursor - 1) {
                removed = (ItemRecord) history.remove(0);
                historyCursor--;
            } else {
                removed = (ItemRecord) history.remove(history.size() - 1);
            }
            snapshotChars -= (removed.title == null ? 0L : removed.title.length())
                    + (removed.subtitle == null ? 0L : removed.subtitle.length());
        }
    }

    /**
     * The constructor re-validates the panel and quick action. The maps and history list are new
     * containers, but the history records and pending objects are the same references as in this
     * session.
     */
    public WorkspaceSession copy() {
        WorkspaceSession copy = new WorkspaceSession(
                projectId,
                sourcePath,
                sourceSha256,
                launchSource,
                createdAtMillis,
                updatedAtMillis,
                selectedPanel,
                currentQuickAction,
                detailPresented,
                showingOriginal
        );
        copy.secondaryByPanel.putAll(secondaryByPanel);
        copy.secondaryScrollByPanel.putAll(secondaryScrollByPanel);
        copy.optionScrollByDetail.putAll(optionScrollByDetail);
        copy.quickActionByDetail.putAll(quickActionByDetail);
        copy.history.addAll(history);
        copy.historyCursor = historyCursor;
        copy.pendingEdit = pendingEdit;
        copy.pendingHistoryApply = pendingHistoryApply;
        return copy;
    }

    /**
     * Requires a project id of 1 to 512 letters, digits, dots, underscores or hyphens, a non-blank
     * path, a 64-character lowercase hex hash, and launch source "cameraToolbar" or "mmLibrary".
     */
    public static void validateWorkspaceSource(String projectId, String sourcePath, String sourceSha256, String launchSource) {
        if (projectId == null || !projectId.matches("[A-Za-z0-9._-]{1,512}")) {
            throw new IllegalArgumentException("Invalid workspace project identifier");
        }
        if (sourcePath == null || sourcePath.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid workspace source path");
        }
        if (sourceSha256 == null || !sourceSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid workspace source hash");
        }
        if (!"cameraToolbar".equals(launchSource) && !"mmLibrary".equals(launchSource)) {
            throw new IllegalArgumentException("Invalid workspace launch source");
        }
    }

    /**
     * Null passes through as null. Any other input is parsed and returned as the parsed value's
     * own text, so commitEdit compares snapshots in one textual form; input that parses to
     * something other than a t_2 throws.
     */
    public static String canonicalSnapshot(String json) {
        if (json == null) {
            return null;
        }
        q_2 element = w0.a_2.q(json);
        if (!(element instanceof t_2)) {
            throw new IllegalArgumentException("Backend snapshot must be JSON");
        }
        return element.toString();
    }

    /**
     * "transform" is accepted even though it is not looked up in PanelCatalog.topPanels; null and
     * any other unlisted key return false.
     */
    public static boolean isKnownPanel(String panel) {
        if (panel == null) {
            return false;
        }
        if ("transform".equals(panel)) {
            return true;
        }
        for (MenuOption definition : (List<MenuOption>) PanelCatalog.topPanels) {
            if (definition.key.equals(panel)) {
                return true;
            }
        }
        return false;
    }

    public static String panelKey(String panel, String secondary) {
        validatePanel(panel);
        return panel + "/" + secondary;
    }

    /**
     * Snapshots are inserted as raw text, so a null snapshot becomes the literal null through
     * StringBuilder.append.
     */
    public static String encodeEntry(ItemRecord entry) {
        t_2 json = new t_2();
        json.o("backend", entry.id);
        json.o("quickAction", entry.name);
        String prefix = json.toString();
        return new StringBuilder(prefix.length() + 128).append(prefix, 0, prefix.length() - 1)
                .append(",\"before\":").append(entry.title)
                .append(",\"after\":").append(entry.subtitle)
                .append(",\"committedAtMillis\":").append(entry.timestamp).append('}')
                .toString();
    }

    /**
     * Clamps each value to at least 0; a non-Integer value throws ClassCastException.
     */
    public static t_2 toJsonInts(LinkedHashMap map) {
        t_2 json = new t_2();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            json.n((String) entry.getKey(), Math.max(0, ((Integer) entry.getValue()).intValue()));
        }
        return json;
    }

    public static t_2 toJsonStrings(LinkedHashMap map) {
        t_2 json = new t_2();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            json.o((String) entry.getKey(), (String) entry.getValue());
        }
        return json;
    }

    /**
     * A missing key or a value of type s_2 yields null; anything else is canonicalized and throws
     * unless it is a t_2.
     */
    public static String readOptionalSnapshot(t_2 json, String key) {
        q_2 value = json.q(key);
        if (value != null && !(value instanceof s_2)) {
            return canonicalSnapshot(value.toString());
        }
        return null;
    }

    /**
     * A null object leaves the map untouched; entries overwrite existing keys, and negative
     * offsets are stored as 0.
     */
    public static void readScrollMap(t_2 json, LinkedHashMap map) {
        if (json != null) {
            Iterator iterator = ((m_2) json.a.entrySet()).iterator();
            while (((l_2) iterator).hasNext()) {
                Map.Entry entry = ((l_2) iterator).b();
                map.put((String) entry.getKey(), Math.max(0, ((q_2) entry.getValue()).f()));
            }
        }
    }

    /**
     * A null object leaves the map untouched; entries are copied in iteration order, and a later
     * duplicate key overwrites an earlier one.
     */
    public static void readStringMap(t_2 json, LinkedHashMap map) {
        if (json != null) {
            Iterator iterator = ((m_2) json.a.entrySet()).iterator();
            while (((l_2) iterator).hasNext()) {
                Map.Entry entry = ((l_2) iterator).b();
                String value = ((q_2) entry.getValue()).k();
                // Keys of the form panel/secondary hold quick actions.
                if (((String) entry.getKey()).contains("/")) {
                    validateQuickAction(value);
                }
                map.put((String) entry.getKey(), value);
            }
        }
    }

    /**
     * Accepts 2 to 64 uppercase letters or underscores, so "WORKSPACE" passes and null throws.
     */
    public static void validateBackend(String backend) {
        if (backend == null || !backend.matches("[A-Z_]{2,64}")) {
            throw new IllegalArgumentException("Invalid backend");
        }
    }

    public static void validatePanel(String panel) {
        if (!isKnownPanel(panel)) {
            throw new IllegalArgumentException("Unknown Image Studio panel");
        }
    }

    /**
     * Throws for null, for names ToolboxCatalog cannot find, and for actions whose FeatureFlags
     * entry is not enabled.
     */
    public static void validateQuickAction(String quickAction) {
        ProjectInfo action;
        if (quickAction == null) {
            action = null;
        } else {
            action = ToolboxCatalog.findItem(quickAction);
        }
        if (action == null || !FeatureFlags.lookup(action.id, true).enabled) {
            throw new IllegalArgumentException("Unknown Image Studio quick action");
        }
    }

    /**
     * Each reader throws "Missing" plus the key both when the key is absent and when the value is
     * not a v_2.
     */
    public static boolean readBoolean(t_2 json, String key) {
        q_2 value = json.q(key);
        if (!(value instanceof v_2)) {
            throw new IllegalArgumentException("Missing ".concat(key));
        }
        return value.c();
    }

    public static int readInt(t_2 json, String key) {
        q_2 value = json.q(key);
        if (!(value instanceof v_2)) {
            throw new IllegalArgumentException("Missing ".concat(key));
        }
        return value.f();
    }

    public static long readLong(t_2 json, String key) {
        q_2 value = json.q(key);
        if (!(value instanceof v_2)) {
            throw new IllegalArgumentException("Missing ".concat(key));
        }
        return value.j();
    }

    /**
     * Used for every string field in parse, so a string field that is missing or not a v_2 rejects
     * the whole session.
     */
    public static String readString(t_2 json, String key) {
        q_2 value = json.q(key);
        if (!(value instanceof v_2)) {
            throw new IllegalArgumentException("Missing ".concat(key));
        }
        return value.k();
    }
}
