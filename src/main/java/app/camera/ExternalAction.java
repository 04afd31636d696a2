/*
 * Wraps an ordered, read-only list that is used in one of two ways. It is either external launch
 * intents, tried in order until one starts, or RAW map points that valueAt interpolates piecewise
 * linearly and cacheKey serialises. The intent constructor copies each intent and drops nulls; the
 * points constructor hands the list to CoordinateMapper.copyList. Each method casts the elements
 * to its own type, so which methods work depends on which constructor built the instance.
 */
package app.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.CoordinateMapper;

public final class ExternalAction {
    // Holds launch intents or RAW map points, depending on the constructor used.
    public final List routes;

    public ExternalAction(ArrayList input) {
        // Emptiness is checked both before and after filtering, so a list holding only nulls is
        // rejected as well.
        if (input.isEmpty()) {
            throw new IllegalArgumentException("An external action needs at least one route");
        }
        ArrayList<Intent> copiedRoutes = new ArrayList<Intent>(input.size());
        for (Object item : input) {
            Intent route = (Intent)item;
            if (route == null) continue;
            // Each intent is copied, so later changes to the caller's intents do not alter the
            // stored routes.
            copiedRoutes.add(new Intent(route));
        }
        if (copiedRoutes.isEmpty()) {
            throw new IllegalArgumentException("An external action needs at least one route");
        }
        this.routes = Collections.unmodifiableList(copiedRoutes);
        Intent primary = (Intent)this.routes.get(0);
        if (this.routes.size() > 1) {
            Intent fallback = (Intent)ConstantLookups.getFromEnd(this.routes, 1);
        }
    }

    public String cacheKey() {
        StringBuilder key = new StringBuilder("map:");
        key.append(this.routes.size());
        // The key is map: and the point count, followed by each point's horizontal and vertical
        // values, colon-separated and in list order.
        for (PointD point : (List<PointD>)this.routes) {
            key.append(':');
            key.append(Fingerprints.formatNumber(point.horizontal));
            key.append(':');
            key.append(Fingerprints.formatNumber(point.vertical));
        }
        return key.toString();
    }

    public Double valueAt(double rawInput) {
        Fingerprints.requireFinite(rawInput, "Reference RAW map input");
        if (this.routes.isEmpty()) {
            return null;
        }
        // Inputs at or beyond either end return that end point's vertical value, so the map clamps
        // rather than extrapolates.
        if (rawInput <= ((PointD)this.routes.get(0)).horizontal) {
            return ((PointD)this.routes.get(0)).vertical;
        }
        if (rawInput >= ((PointD)this.routes.get(this.routes.size() - 1)).horizontal) {
            return ((PointD)this.routes.get(this.routes.size() - 1)).vertical;
        }
        for (int i = 0; i < this.routes.size() - 1; ++i) {
            PointD lower = (PointD)this.routes.get(i);
            PointD upper = (PointD)this.routes.get(i + 1);
            // Uses the first segment whose upper bound reaches the input. For example, points
            // (0,0) and (10,100) with input 2.5 give t = 0.25 and a result of 25.
            if (!(rawInput <= upper.horizontal)) continue;
            double span = upper.horizontal - lower.horizontal;
            double t = (rawInput - lower.horizontal) / span;
            return lower.vertical + t * (upper.vertical - lower.vertical);
        }
        return ((PointD)this.routes.get(this.routes.size() - 1)).vertical;
    }

    public boolean tryLaunch(Context context) {
        if (context == null) {
            return false;
        }
        for (Intent route : (List<Intent>)this.routes) {
            // When no activity handles a route or starting it is denied, the loop moves on to the
            // next route; false means none of them started.
            try {
                Intent launchIntent = new Intent(route);
                // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK (268435456) to
                // start an activity.
                if (!(context instanceof Activity)) {
                    launchIntent.addFlags(268435456);
                }
                context.startActivity(launchIntent);
                return true;
            }
            catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }
        return false;
    }

    public ExternalAction(List points) {
        // There is no emptiness check on this path, so valueAt returns null for an empty point
        // list.
        this.routes = CoordinateMapper.copyList(points);
    }
}
