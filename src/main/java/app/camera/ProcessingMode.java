package app.camera;

/**
 * The states a recipe field may be in; validation requires a specific one per field.
 */
public enum ProcessingMode {
    SET,
    PRESERVE_DECODER_DEFAULT,
    PRESERVE_UNSUPPORTED,
    CATALOG_FIELD_NOT_CONSUMED_BY_IOS
}
