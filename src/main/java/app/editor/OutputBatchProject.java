/*
 * Represents a batch export of 1 to 30 distinct source images with one shared set of output
 * settings, held as an immutable value that each change replaces. The constructor validates every
 * field, so fromJson, copy, updateItem and withSettings all yield projects that pass the same
 * checks. fromJson reads the layout toJson writes, under the contract name and schema version 1,
 * and turns any runtime failure while reading into IllegalArgumentException. withSettings resets
 * every item to pending when the settings differ, while updateItem swaps a single item.
 */
package app.editor;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OutputBatchProject {
    static final int CONTRACT_SCHEMA_VERSION = 1;

    public final String projectId;
    public final String quickAction;
    public final long createdAtMillis;
    public final long updatedAtMillis;
    public final ExportOptions settings;
    public final String recipeFingerprint;
    public final List items;
    static final String SCHEMA = "MMImageStudioOutputBatchProjectV1";

    /**
     * Rejects a route other than resize or formatConversion, a negative creation time or an update
     * earlier than creation, a fingerprint that is not 64 lowercase hex characters, and an item
     * count outside 1 to 30.
     */
    public OutputBatchProject(String projectId, String quickAction, long createdAtMillis, long updatedAtMillis, ExportOptions settings, String recipeFingerprint, ArrayList items) {
        validateId(projectId, "project id");
        this.projectId = projectId;
        if (!"resize".equals(quickAction) && !"formatConversion".equals(quickAction)) throw new IllegalArgumentException("batch output route is invalid");
        if (createdAtMillis < 0 || updatedAtMillis < createdAtMillis) throw new IllegalArgumentException("batch timestamps are invalid");
        if (settings == null) throw new NullPointerException("settings");
        if (recipeFingerprint != null && !recipeFingerprint.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("batch recipe fingerprint is invalid");
        if (items.isEmpty() || items.size() > 30) throw new IllegalArgumentException("batch item count is invalid");
        // Each item's source id is compared with every earlier one, at most 435 comparisons for 30
        // items, and a null entry or repeated id aborts construction.
        ArrayList<BatchItem> unique = new ArrayList<>(items.size());
        for (Object entry : items) {
            BatchItem item = (BatchItem) entry;
            if (item == null) throw new NullPointerException("batch item");
            for (BatchItem known : unique) {
                if (known.source.sourceId.equals(item.source.sourceId)) throw new IllegalArgumentException("duplicate batch source id");
            }
            unique.add(item);
        }
        this.quickAction = quickAction; this.createdAtMillis = createdAtMillis; this.updatedAtMillis = updatedAtMillis; this.settings = settings;
        // The list is wrapped read-only, so updates must build a new list and go through copy.
        this.recipeFingerprint = recipeFingerprint; this.items = Collections.unmodifiableList(unique);
    }

    /**
     * Ids must be 1 to 512 characters of letters, digits, dot, underscore or hyphen; null fails
     * the same way, with the label prefixed to the message.
     */
    public static void validateId(String id, String label) {
        if (id == null || !id.matches("[A-Za-z0-9._-]{1,512}")) throw new IllegalArgumentException(label.concat(" is invalid"));
    }

    /**
     * Returns null when the member is missing or holds an I1.s_2 value, otherwise the member read
     * as a string.
     */
    public static String optionalString(I1.t_2 object, String name) {
        return object.members.containsKey(name) && !(object.get(name) instanceof I1.s_2) ? object.get(name).asString() : null;
    }

    public static OutputBatchProject fromJson(String json) {
        try {
            I1.t_2 root = w0.a_2.q(json).asObject();
            // A wrong contract name or any schema version other than 1 is refused before items are
            // read.
            if (!SCHEMA.equals(root.get("contractName").asString()) || root.get("schemaVersion").asInt() != CONTRACT_SCHEMA_VERSION) throw new IllegalArgumentException("unsupported batch output project");
            ArrayList items = new ArrayList();
            for (Object value : root.getArray("items").elements) {
                I1.t_2 object = ((I1.q_2) value).asObject();
                String id = object.get("id").asString();
                String path = object.get("path").asString();
                String sha256 = object.get("sha256").asString();
                int width = object.get("pixelWidth").asInt();
                int height = object.get("pixelHeight").asInt();
                // A missing originalFileName becomes an empty string and missing output sizes
                // become 0, matching toJson, which writes the sizes only for items with an output
                // extension.
                String originalFileName = object.members.containsKey("originalFileName") ? object.get("originalFileName").asString() : "";
                SourceImage source = new SourceImage(width, height, id, path, sha256, originalFileName);
                items.add(new BatchItem(source, object.get("state").asString(), optionalString(object, "failureReason"), optionalString(object, "outputSha256"), optionalString(object, "outputExtension"), object.members.containsKey("outputWidth") ? object.get("outputWidth").asInt() : 0, object.members.containsKey("outputHeight") ? object.get("outputHeight").asInt() : 0));
            }
            return new OutputBatchProject(root.get("projectId").asString(), root.get("quickAction").asString(), root.get("createdAtMillis").asLong(), root.get("updatedAtMillis").asLong(), readSettings(root.getObject("output")), optionalString(root, "recipeFingerprint"), items);
        } catch (IllegalArgumentException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("batch output project was rejected", exception);
        }
    }

    /**
     * Quality counts as equal within 1e-7, so 0.9 and 0.90000001 match; a null right side gives
     * false, while left must not be null.
     */
    public static boolean sameSettings(ExportOptions left, ExportOptions right) {
        return right != null && left.presetName.equals(right.presetName) && left.width == right.width && left.height == right.height && left.format.equals(right.format) && Math.abs(left.quality - right.quality) < 1e-7 && left.colorSpace.equals(right.colorSpace) && left.progressive == right.progressive;
    }

    /**
     * The value stored under preserveMetadata fills the options' last constructor argument, the
     * one toJson writes back from progressive.
     */
    public static ExportOptions readSettings(I1.t_2 output) {
        return new ExportOptions(output.get("preset").asString(), output.get("pixelWidth").asInt(), output.get("pixelHeight").asInt(), output.get("format").asString(), output.get("quality").asDouble(), output.get("colorSpace").asString(), output.get("preserveMetadata").asBoolean());
    }

    public final OutputBatchProject copy(ExportOptions newSettings, String newFingerprint, ArrayList newItems, long now) {
        // Taking the maximum keeps updatedAtMillis from moving backwards: a stored 5000 with now
        // at 4000 stays 5000, which also keeps it at or after createdAtMillis as the constructor
        // demands.
        long updated = Math.max(updatedAtMillis, now);
        return new OutputBatchProject(projectId, quickAction, createdAtMillis, updated, newSettings, newFingerprint, newItems);
    }

    public final int countWithState(String state) {
        int count = 0;
        for (BatchItem item : (List<BatchItem>) items) {
            if (state.equals(item.state)) count++;
        }
        return count;
    }

    /**
     * The constructor guarantees at least one item, so index 0 exists.
     */
    public final SourceImage firstSource() {
        return ((BatchItem) items.get(0)).source;
    }

    /**
     * Only the first item with a matching source id is transformed; the rebuilt project rejects a
     * transformer result that is null or takes another item's id.
     */
    public final OutputBatchProject updateItem(String sourceId, Transformer transform, long now) {
        ArrayList list = new ArrayList<>(items);
        for (int i = 0; i < list.size(); i++) {
            if (((BatchItem) list.get(i)).source.sourceId.equals(sourceId)) {
                list.set(i, transform.transform((BatchItem) list.get(i)));
                return copy(settings, recipeFingerprint, list, now);
            }
        }
        throw new IllegalArgumentException("unknown batch source id");
    }

    public final ExportOptions settingsFor(BatchItem item) {
        // The item must be in this project by List.contains; presets other than original return
        // the shared settings as they are.
        if (!items.contains(item)) throw new IllegalArgumentException("unknown item");
        if (!"original".equals(settings.presetName)) return settings;
        // The "original" preset takes its pixel size from the item's own source.
        ExportPreset preset = ExportPresets.findPreset("original");
        SourceImage source = item.source;
        return settings.withPreset(preset, source.width, source.height);
    }

    public final String toJson() {
        I1.t_2 value = new I1.t_2();
        value.put("contractName", SCHEMA); value.put("schemaVersion", CONTRACT_SCHEMA_VERSION);
        value.put("projectId", projectId); value.put("quickAction", quickAction);
        value.put("createdAtMillis", createdAtMillis); value.put("updatedAtMillis", updatedAtMillis);
        // Optional members are omitted when null, and fromJson reads the absence back as null.
        if (recipeFingerprint != null) value.put("recipeFingerprint", recipeFingerprint);
        I1.t_2 output = new I1.t_2();
        output.put("preset", settings.presetName); output.put("pixelWidth", settings.width);
        output.put("pixelHeight", settings.height); output.put("format", settings.format);
        output.put("quality", settings.quality); output.put("colorSpace", settings.colorSpace);
        output.putBoolean("preserveMetadata", settings.progressive); value.putValue(output, "output");
        I1.p_2 records = new I1.p_2();
        for (BatchItem item : (List<BatchItem>) items) {
            I1.t_2 object = new I1.t_2();
            object.put("id", item.source.sourceId); object.put("path", item.source.sourcePath);
            object.put("sha256", item.source.sha256); object.put("pixelWidth", item.source.width);
            object.put("pixelHeight", item.source.height); object.put("originalFileName", item.source.note);
            object.put("state", item.state);
            if (item.failureReason != null) object.put("failureReason", item.failureReason);
            if (item.sha256 != null) object.put("outputSha256", item.sha256);
            // Output extension and both output sizes are written together, and only when the item
            // has an output format.
            if (item.outputFormat != null) {
                object.put("outputExtension", item.outputFormat);
                object.put("outputWidth", item.width); object.put("outputHeight", item.height);
            }
            records.add(object);
        }
        value.putValue(records, "items"); return value.toString();
    }

    public final OutputBatchProject withSettings(ExportOptions newSettings, long now) {
        // Equal settings return this instance with no timestamp change; otherwise every item
        // restarts as pending and the recipe fingerprint is set to null.
        if (sameSettings(settings, newSettings)) return this;
        ArrayList list = new ArrayList<>(items.size());
        for (BatchItem item : (List<BatchItem>) items) {
            list.add(BatchItem.createPending(item.source));
        }
        return copy(newSettings, null, list, now);
    }
}
