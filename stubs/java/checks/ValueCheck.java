// A type check that app.device.IdentifierHelper (merged library code) implements: whether a value
// is of the accepted kind.
package checks;

public interface ValueCheck {
    Boolean accepts(Object value);
}
