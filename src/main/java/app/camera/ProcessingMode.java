package app.camera;

/** How a RAW recipe setting is treated: applied, left at the decoder's default, or not used. */
public enum ProcessingMode {
    SET,
    PRESERVE_DECODER_DEFAULT,
    PRESERVE_UNSUPPORTED,
    CATALOG_FIELD_NOT_CONSUMED_BY_IOS
}
