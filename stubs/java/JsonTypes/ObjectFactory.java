// Gson's object constructor (com.google.gson.internal.ObjectConstructor) as app.device.IdentifierHelper,
// a copy of Gson's default container constructors, names it: makes an empty collection or map.
package JsonTypes;

public interface ObjectFactory {
    Object createContainer();
}
