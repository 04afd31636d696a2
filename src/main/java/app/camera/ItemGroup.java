/*
 * Pairs an ItemOwner with the ShaderLocations array given to the constructor; that array is stored
 * without copying.
 */
package app.camera;

public final class ItemGroup {
    public final ItemOwner owner;
    public final ShaderLocations[] items;

    public ItemGroup(ItemOwner owner, ShaderLocations... items) {
        this.owner = owner;
        this.items = items;
    }
}
