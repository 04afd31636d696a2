/*
 * Holds an immutable record of one imported-photo capture and serialises it to JSON. The
 * constructor stores identifiers, the random seed and a frozen timestamp, and copies the settings
 * and camera snapshot through their copy constructors. toJson writes schema version 1 with purpose
 * "importedPhoto", several flags read by key from the copied settings, the accessory's kind and
 * variant, and the recipe options as a nested object. deviceModel and cameraSnapshot are kept on
 * the record but never written by toJson.
 */
package app.camera;

import app.camera.core.WorkflowHolder;

public final class CaptureRecord {
    public final String captureId;
    public final String cameraIdentifier;
    public final String deviceModel;
    public final String recipeIdentifier;
    public final String aspectRatio;
    public final long randomSeed;
    public final double frozenTimestampUnixSeconds;
    public final LibraryMigration settings;
    public final CameraAssistSettings cameraSnapshot;
    public final int originalCaptureStyle;
    public final WorkflowHolder accessory;
    public final FilmFilterSettings recipeOptions;
    public final boolean trialPreviewOnly;

    public CaptureRecord(String captureId, String cameraIdentifier, String deviceModel, String recipeIdentifier,
                  String aspectRatio, long randomSeed, double frozenTimestampUnixSeconds, LibraryMigration settings,
                  CameraAssistSettings cameraSnapshot, int originalCaptureStyle, WorkflowHolder accessory,
                  FilmFilterSettings recipeOptions, boolean trialPreviewOnly) {
        this.captureId = captureId;
        this.cameraIdentifier = cameraIdentifier;
        this.deviceModel = deviceModel;
        this.recipeIdentifier = recipeIdentifier;
        this.aspectRatio = aspectRatio;
        this.randomSeed = randomSeed;
        this.frozenTimestampUnixSeconds = frozenTimestampUnixSeconds;
        // The settings are copied, so later changes to the caller's LibraryMigration do not reach
        // this record.
        this.settings = new LibraryMigration(settings);
        // The snapshot is checked explicitly and rejected before it is copied.
        if (cameraSnapshot == null) {
            throw new NullPointerException();
        }
        this.cameraSnapshot = new CameraAssistSettings(cameraSnapshot);
        this.originalCaptureStyle = originalCaptureStyle;
        this.accessory = accessory;
        this.recipeOptions = recipeOptions;
        this.trialPreviewOnly = trialPreviewOnly;
    }

    public final I1.t_2 toJson() {
        I1.t_2 json = new I1.t_2();
        json.addNumber("schemaVersion", 1);
        json.addString("captureId", this.captureId);
        json.addString("purpose", "importedPhoto");
        json.addString("cameraIdentifier", this.cameraIdentifier);
        json.addString("recipeIdentifier", this.recipeIdentifier);
        json.addString("aspectRatio", this.aspectRatio);
        json.addNumber("randomSeed", this.randomSeed);
        json.addNumber("frozenTimestampUnixSeconds", this.frozenTimestampUnixSeconds);
        LibraryMigration settings = this.settings;
        // Each flag is read by name from the copied settings. The "saveLocation" flag is written
        // under the key "saveLocationEnabled".
        json.addBoolean("timestampUsesCreationTime", settings.getFlag("timestampUsesCreationTime"));
        json.addBoolean("exportToPhotos", settings.getFlag("exportToPhotos"));
        json.addBoolean("keepOriginalPhoto", settings.getFlag("keepOriginalPhoto"));
        json.addBoolean("saveLocationEnabled", settings.getFlag("saveLocation"));
        json.addNumber("appliedOriginalCaptureStyle", this.originalCaptureStyle);
        // The accessory and its editor must be non-null, and the editor must be a LensAccessory,
        // or this cast throws.
        json.addString("accessoryIdentifier", ((LensAccessory) this.accessory.editor).kind);
        json.addString("accessoryVariant", ((LensAccessory) this.accessory.editor).variant);
        json.addBoolean("trialPreviewOnly", this.trialPreviewOnly);
        // The recipe options are nested under "recipeOptions" as the object returned by toBundle.
        json.add(this.recipeOptions.toBundle(), "recipeOptions");
        return json;
    }
}
