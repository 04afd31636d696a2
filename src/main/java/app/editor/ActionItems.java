package app.editor;

import java.util.List;

/**
 * One panel category of the editor routes (RouteRegistry): its id, the items it offers and the
 * secondary panels a route may open in it.
 */
public final class ActionItems {
    public final String identifier;
    public final List secondaryItems;
    public final List routeSecondaryItems;

    public ActionItems(String identifier, List secondaryItems, List routeSecondaryItems) {
        this.identifier = identifier;
        this.secondaryItems = secondaryItems;
        this.routeSecondaryItems = routeSecondaryItems;
    }
}
