package keyexchange;

/**
 * The asset names of an instant frame, the form of frame selection that carries no frame type.
 */
public final class AssetAliases {
}
