/*
 * Holds the parts of a scheme link, its allowed routes and a fallback, and picks which allowed
 * route a request should take.
 */
package app.camera;

import util.ListUtil;

import java.util.List;

public final class SchemeRouteConfig {
	public final String scheme;
	public final String host;
	public final String path;
	public final String query;
	public final List allowedRoutes;
	public final String fallback;

	public SchemeRouteConfig(String scheme, String host, String path, String query, List allowedRoutes, String fallback) {
		this.scheme = scheme;
		this.host = host;
		this.path = path;
		this.query = query;
		this.allowedRoutes = ListUtil.copyList(allowedRoutes);
		this.fallback = fallback;
	}

	public final String resolveRoute(String requestedRoute) {
		List routes = this.allowedRoutes;
		// For example, "app_sdk" with "h5_scheme" allowed gives "h5_scheme". Any other request,
		// including "app_sdk" without "h5_scheme", gives "h5_browser" if that is allowed. A
		// request for "h5_browser" itself yields null.
		if ("app_sdk".equals(requestedRoute) && routes.contains("h5_scheme")) return "h5_scheme";
		if (!"h5_browser".equals(requestedRoute) && routes.contains("h5_browser")) return "h5_browser";
		return null;
	}
}
