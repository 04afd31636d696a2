/*
 * Serves two roles through the same two fields. Disk instances keep JPEG byte arrays in a
 * directory named by the SHA-256 of a namespace, one file per hashed key. Each file is capped at 8
 * MiB, and entries are evicted once the directory passes limit bytes. The shared INSTANCE instead
 * fetches a purchase catalog over HTTPS in fetchConfig: buildQuery builds the query, readText
 * reads the body and parseConfig validates it. The result stays in state until the time in limit.
 * The static helpers normalize strings, prices and URLs and reject configurations carrying
 * credential-like keys.
 */
package app.camera;

import android.content.Context;

import com.mm.camera.ProActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SampleDiskCache {
    /**
     * Mode names accepted inside available_modes; apply narrows them further by channel, so
     * listing h5_scheme for alipay still fails.
     */
    private static final Set<String> SUPPORTED_MODES = new LinkedHashSet<>(
            Arrays.asList("app_sdk", "h5_browser", "h5_scheme"));
    /**
     * Built with the no-argument constructor, so limit starts at 0 and state at null, and the
     * first fetchConfig call always goes to the network.
     */
    public static final SampleDiskCache INSTANCE = new SampleDiskCache();
    // Disk instances: maximum cache size in bytes. Shared instance: expiry time of the cached catalog.
    public long limit;
    // Disk instances: the cache directory. Shared instance: the last fetched catalog.
    public Object state;

    /**
     * Places the cache in dir under a 64-character hex name derived from namespace and deletes
     * every other file and folder in dir, so only one namespace's cache survives there at a time;
     * limit starts at 192 MiB, 201,326,592 bytes.
     */
    public SampleDiskCache(final File dir, final String namespace)
            throws IOException {
        // A null or empty namespace is rejected before anything on disk is touched.
        if (
                namespace == null
                        || namespace.isEmpty()
        ) {
            throw new IllegalArgumentException(
                    "Invalid sample disk cache configuration"
            );
        }
        final File directory = new File(dir, sha256Hex(namespace));
        state = directory;
        limit = 192L * 1024L * 1024L;
        // listFiles returns null when dir is not a readable directory, in which case nothing is
        // deleted and mkdirs below creates the path.
        final File[] children = dir.listFiles();
        if (children != null) {
            for (final File child : children) {
                if (!child.equals(directory)) {
                    deleteRecursively(child);
                }
            }
        }
        // The second isDirectory check accepts the case where mkdirs returns false because the
        // directory came into existence between the two calls; only a path that is still not a
        // directory fails.
        if (
                !directory.isDirectory()
                        && !directory.mkdirs()
                        && !directory.isDirectory()
        ) {
            throw new IOException(
                    "Could not create sample cache directory"
            );
        }
    }

    public SampleDiskCache() {
    }

    /**
     * Walks a JSON value depth-first and returns true as soon as any object key, at any depth,
     * looks like a credential; plain values and strings return false whatever they contain, so
     * only key names are judged.
     */
    public static boolean containsSecret(
            final Object value
    ) {
        if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            final Iterator<String> keys =
                    object.keys();
            while (keys.hasNext()) {
                final String k = keys.next();
                // Keys are lower-cased with hyphens and underscores removed before matching, so
                // Access_Token and access-token both become accesstoken, and client_secret becomes
                // clientsecret, which also matches the endsWith secret rule.
                final String key = k
                        .toLowerCase(Locale.US)
                        .replace("-", "")
                        .replace("_", "");
                // Exact names catch short keys such as key or token, and the suffix rules catch
                // composed names such as sessiontoken or dbpassword; a key like X-Api-Key,
                // normalized to xapikey, matches neither list. The last clause recurses into the
                // key's value, so a nested hit also ends the walk.
                if (
                        key.equals("accesstoken")
                                || key.equals("apikey")
                                || key.equals("appsecret")
                                || key.equals("clientsecret")
                                || key.equals("credential")
                                || key.equals("key")
                                || key.equals("mchkey")
                                || key.equals("merchantkey")
                                || key.equals("password")
                                || key.equals("privatekey")
                                || key.equals("refreshtoken")
                                || key.equals("secret")
                                || key.equals("signkey")
                                || key.equals("signingkey")
                                || key.equals("token")
                                || key.endsWith("secret")
                                || key.endsWith("privatekey")
                                || key.endsWith("password")
                                || key.endsWith("token")
                                || containsSecret(object.opt(k))
                ) {
                    return true;
                }
            }
        } else if (value instanceof JSONArray) {
            // Array elements are checked in order through the same recursion, so credential keys
            // inside arrays of objects are found too.
            final JSONArray array =
                    (JSONArray) value;
            for (
                    int i = 0;
                    i < array.length();
                    i++
            ) {
                if (containsSecret(array.opt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes children before their parent because File.delete fails on a non-empty directory;
     * delete results are ignored, so anything that cannot be removed stays in place without an
     * error.
     */
    public static void deleteRecursively(final File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    // h5_scheme is only allowed for WeChat Pay.
    public static boolean apply(
            final String channel,
            final String mode
    ) {
        // && binds tighter than ||, so app_sdk and h5_browser pass for any channel and h5_scheme
        // passes only together with wechat_pay; any other mode, or a null one, returns false.
        return "app_sdk".equals(mode)
                || "h5_browser".equals(mode)
                || "wechat_pay".equals(channel)
                && "h5_scheme".equals(mode);
    }

    // Checks the JPEG start (FF D8) and end (FF D9) markers.
    public static boolean isJpeg(final byte[] data) {
        // Requires at least four bytes so the start and end markers cannot overlap; masking with
        // 0xff compares each signed byte as a value from 0 to 255.
        return data != null
                && data.length >= 4
                && (data[0] & 0xff) == 0xff
                && (data[1] & 0xff) == 0xd8
                && (data[data.length - 2] & 0xff) == 0xff
                && (data[data.length - 1] & 0xff) == 0xd9;
    }

    /**
     * Returns null for null, empty or whitespace-only input, so callers can treat blank and
     * missing alike.
     */
    public static String trimToNull(final String value) {
        if (value == null) {
            return null;
        }
        final String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        return trimmed;
    }

    public static String normalizeHttpsUrl(String url) {
        url = trimToNull(url);
        if (
                url == null
                        || !url.startsWith("https://")
        ) {
            return null;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        try {
            // MalformedURLException is an IOException, so an unparsable URL lands in the catch and
            // returns null rather than throwing.
            return trimToNull(new URL(url).getHost())
                    != null ? url : null;
        } catch (IOException error) {
            return null;
        }
    }

    /**
     * Turns any value into a plain decimal string via String.valueOf: 9.90 becomes 9.9, 1.0E+2
     * becomes 100, and zero of any scale becomes 0. Null or blank input returns null for the
     * caller to reject; negative or non-numeric input throws IOException billing_invalid_response.
     */
    public static String normalizePrice(Object value)
            throws IOException {
        final String text = trimToNull(
                value == null
                        ? null
                        : String.valueOf(value)
        );
        if (text == null) {
            return null;
        }
        try {
            final BigDecimal amount =
                    new BigDecimal(text);
            // Negatives are routed through NumberFormatException so they share the single
            // conversion to IOException below.
            if (amount.signum() < 0) {
                throw new NumberFormatException();
            }
            // Zero is handled separately and rebuilt with scale 0, so 0.00 and 0E+3 both come out
            // as 0 regardless of how stripTrailingZeros treats zero.
            return amount.signum() == 0
                    ? new BigDecimal(
                    BigInteger.ZERO,
                    0
            )
                    .toPlainString()
                    : amount
                    .stripTrailingZeros()
                    .toPlainString();
        } catch (NumberFormatException error) {
            throw new IOException(
                    "billing_invalid_response"
            );
        }
    }

    /**
     * Validates a bootstrap JSON document and builds a PurchaseCatalog. Every broken rule throws
     * IOException billing_invalid_response, and malformed JSON throws JSONException from the
     * constructor. The whole tree is first screened by containsSecret. A disabled commerce block
     * must declare purchase_model none with empty products and payment_channels arrays, and yields
     * an empty catalog. An enabled one must be one_time and yield at least one enabled product and
     * one enabled wechat_pay or alipay channel, with endpoints resolved against baseUrl.
     * cache_ttl_seconds is carried into the catalog, clamped at 0.
     */
    public static PurchaseCatalog parseConfig(
            String raw,
            String baseUrl
    ) throws IOException, JSONException {
        if (trimToNull(raw) == null) {
            throw new IOException(
                    "billing_invalid_response"
            );
        }
        final JSONObject root =
                new JSONObject(raw);
        if (containsSecret(root)) {
            throw new IOException(
                    "billing_invalid_response"
            );
        }
        final JSONObject commerce =
                root.optJSONObject("commerce");
        if (commerce == null) {
            throw new IOException(
                    "billing_invalid_response"
            );
        }
        // enabled must be a real JSON boolean; a quoted "true" or a missing key is rejected here
        // rather than coerced by optBoolean below.
        if (
                !(commerce.opt("enabled")
                        instanceof Boolean)
        ) {
            throw new IOException(
                    "billing_invalid_response"
            );
        }
        final boolean enabled = commerce.optBoolean(
                "enabled",
                false
        );
        final String purchaseModel =
                trimToNull(
                        commerce.optString(
                                "purchase_model",
                                null
                        )
                );
        if (!enabled) {
            final JSONArray products =
                    commerce.optJSONArray(
                            "products"
                    );
            final JSONArray methods =
                    commerce.optJSONArray(
                            "payment_channels"
                    );
            // A disabled block still has to list both arrays explicitly and empty; a missing
            // array, a non-empty one, or any purchase_model other than none fails.
            if (
                    !"none"
                            .equals(
                                    purchaseModel
                            )
                            || products == null
                            || products.length()
                            != 0
                            || methods == null
                            || methods.length()
                            != 0
            ) {
                throw new IOException(
                        "billing_invalid_response"
                );
            }
            // A missing or non-numeric TTL reads as 0, and a negative one is clamped to 0.
            final long timestamp = Math.max(
                    0,
                    root.optLong(
                            "cache_ttl_seconds",
                            0
                    )
            );
            trimToNull(
                    root.optString(
                            "config_version",
                            ""
                    )
            );
            return new PurchaseCatalog(
                    false,
                    Collections.emptyMap(),
                    Collections.emptyMap(),
                    timestamp
            );
        }
        if (
                !"one_time"
                        .equals(purchaseModel)
        ) {
            throw new IOException(
                    "billing_invalid_response"
            );
        }

        final String commerceCurrency =
                trimToNull(
                        commerce.optString(
                                "currency",
                                null
                        )
                );
        // A block-level currency is used only if it is three ASCII letters, upper-cased, so usd
        // becomes USD; anything else leaves no fallback, and each product must then name its own.
        final String fallbackCurrency =
                commerceCurrency != null
                        && commerceCurrency
                        .matches(
                                "[A-Za-z]{3}"
                        )
                        ? commerceCurrency
                        .toUpperCase(
                                Locale.US
                        )
                        : null;
        final Map<String, BillingProduct>
                products =
                new LinkedHashMap<>();
        final JSONArray configuredProducts =
                commerce.optJSONArray(
                        "products"
                );
        if (configuredProducts != null) {
            for (
                    int i = 0;
                    i
                            < configuredProducts
                            .length();
                    i++
            ) {
                final JSONObject product =
                        configuredProducts
                                .optJSONObject(
                                        i
                                );
                // Entries that are not objects or are not enabled are skipped; an enabled entry
                // that breaks any rule below fails the whole document rather than being dropped.
                if (
                        product != null
                                && product
                                .optBoolean(
                                        "enabled",
                                        false
                                )
                ) {
                    // optString yields an empty string when purchase_type is missing, so a product
                    // without it is rejected too.
                    if (
                            !"one_time"
                                    .equals(
                                            product
                                                    .optString(
                                                            "purchase_type"
                                                    )
                                    )
                    ) {
                        throw new IOException(
                                "billing_invalid_response"
                        );
                    }
                    final String code =
                            trimToNull(
                                    product
                                            .optString(
                                                    "plan_code",
                                                    null
                                            )
                            );
                    // The provider product id falls back to plan_code when the key is absent.
                    final String provider =
                            trimToNull(
                                    product
                                            .optString(
                                                    "provider_product_id",
                                                    code
                                            )
                            );
                    final String price =
                            normalizePrice(
                                    product
                                            .opt(
                                                    "price"
                                            )
                            );
                    final Object
                            rawOriginal =
                            product
                                    .opt(
                                            "original_price"
                                    );
                    // original_price is optional: missing or JSON null gives null, while a present
                    // value goes through normalizePrice and can still fail for being negative or
                    // non-numeric.
                    final String
                            originalPrice =
                            rawOriginal == null
                                    || rawOriginal
                                    == JSONObject.NULL
                                    ? null
                                    : normalizePrice(
                                    rawOriginal
                            );
                    // A per-product currency overrides the block's and is then held to the same
                    // three-letter test, so eur becomes EUR, and a value like euro makes
                    // payableCurrency null and fails the check below.
                    final String
                            productCurrency =
                            trimToNull(
                                    product
                                            .optString(
                                                    "currency",
                                                    fallbackCurrency
                                            )
                            );
                    final String
                            payableCurrency =
                            productCurrency
                                    != null
                                    && productCurrency
                                    .matches(
                                            "[A-Za-z]{3}"
                                    )
                                    ? productCurrency
                                    .toUpperCase(
                                            Locale
                                                    .US
                                    )
                                    : null;
                    // duration_days is optional: absent or JSON null gives null, while a value
                    // optInt cannot read as a number becomes -1, so the positive check below
                    // rejects it.
                    final Integer days =
                            product.has(
                                    "duration_days"
                            )
                                    && !product
                                    .isNull(
                                            "duration_days"
                                    )
                                    ? Integer
                                    .valueOf(
                                            product
                                                    .optInt(
                                                            "duration_days",
                                                            -1
                                                    )
                                    )
                                    : null;
                    // Because && binds before ||, the duration is checked only when present; 30
                    // passes while 0 or -5 throws, as does a missing code, provider id, price or
                    // usable currency.
                    if (
                            code == null
                                    || provider == null
                                    || price == null
                                    || payableCurrency
                                    == null
                                    || days != null
                                    && days
                                    .intValue()
                                    <= 0
                    ) {
                        throw new IOException(
                                "billing_invalid_response"
                        );
                    }
                    // Products are keyed by lower-cased plan code, so codes that differ only in
                    // case collide, and the later entry replaces the earlier value while keeping
                    // its original position in iteration order.
                    products.put(
                            code.toLowerCase(
                                    Locale.US
                            ),
                            new BillingProduct(
                                    code,
                                    provider,
                                    trimToNull(
                                            product
                                                    .optString(
                                                            "title",
                                                            null
                                                    )
                                    ),
                                    trimToNull(
                                            product
                                                    .optString(
                                                            "description",
                                                            null
                                                    )
                                    ),
                                    price,
                                    originalPrice,
                                    payableCurrency,
                                    days
                            )
                    );
                }
            }
        }
        // At least one enabled product is required, which also fails an enabled block whose
        // products array is missing.
        if (products.isEmpty()) {
            throw new IOException(
                    "billing_invalid_response"
            );
        }
        final Map<String, SchemeRouteConfig>
                methods = new LinkedHashMap<>();
        final JSONArray channels =
                commerce.optJSONArray(
                        "payment_channels"
                );
        if (channels != null) {
            for (
                    int i = 0;
                    i < channels.length();
                    i++
            ) {
                final JSONObject method =
                        channels.optJSONObject(
                                i
                        );
                // As with products, non-object or disabled channel entries are skipped without
                // error.
                if (
                        method != null
                                && method
                                .optBoolean(
                                        "enabled",
                                        false
                                )
                ) {
                    final String channel =
                            trimToNull(
                                    method
                                            .optString(
                                                    "code",
                                                    null
                                            )
                            );
                    // Enabled channels with any other code, or none, are skipped rather than
                    // rejected, so they simply do not reach the catalog.
                    if (
                            !"wechat_pay"
                                    .equals(
                                            channel
                                    )
                                    && !"alipay"
                                    .equals(
                                            channel
                                    )
                    ) {
                        continue;
                    }
                    final JSONObject client =
                            method.optJSONObject(
                                    "client_config"
                            );
                    if (client == null) {
                        throw new IOException(
                                "billing_invalid_response"
                        );
                    }
                    // app_id must be a JSON string with visible text; a number is refused here
                    // even though optString below would have turned it into text.
                    final Object rawAppId =
                            client.opt("app_id");
                    if (
                            !(rawAppId
                                    instanceof
                                    String)
                                    || trimToNull(
                                    (String)
                                            rawAppId
                            ) == null
                    ) {
                        throw new IOException(
                                "billing_invalid_response"
                        );
                    }
                    // scheme is optional, and when present only its type is checked.
                    if (
                            client.has(
                                    "scheme"
                            )
                                    && !(client.opt(
                                    "scheme"
                            )
                                    instanceof
                                    String)
                    ) {
                        throw new IOException(
                                "billing_invalid_response"
                        );
                    }
                    // universal_links may be a non-blank string or an array whose every element is
                    // a non-blank string; an empty array passes, and any other type, including
                    // JSON null, fails.
                    if (
                            client.has(
                                    "universal_links"
                            )
                    ) {
                        final Object links =
                                client.opt(
                                        "universal_links"
                                );
                        if (
                                links instanceof
                                        String
                        ) {
                            if (
                                    trimToNull(
                                            (String)
                                                    links
                                    ) == null
                            ) {
                                throw new IOException(
                                        "billing_invalid_response"
                                );
                            }
                        } else if (
                                links instanceof
                                        JSONArray
                        ) {
                            final JSONArray array =
                                    (JSONArray)
                                            links;
                            for (
                                    int
                                    j =
                                            0;
                                    j
                                            < array
                                            .length();
                                    j++
                            ) {
                                final Object rawLink =
                                        array.opt(
                                                j
                                        );
                                if (
                                        !(rawLink
                                                instanceof
                                                String)
                                                || trimToNull(
                                                (String)
                                                        rawLink
                                        )
                                                == null
                                ) {
                                    throw new IOException(
                                            "billing_invalid_response"
                                    );
                                }
                            }
                        } else {
                            throw new IOException(
                                    "billing_invalid_response"
                            );
                        }
                    }

                    final String appId =
                            trimToNull(
                                    client.optString(
                                            "app_id",
                                            null
                                    )
                            );
                    // Both endpoints go through resolveEndpoint, which returns null for anything
                    // it will not accept; those nulls are rejected together with a missing app id
                    // further down.
                    final String order =
                            resolveEndpoint(
                                    baseUrl,
                                    method.optString(
                                            "order_endpoint",
                                            null
                                    )
                            );
                    final String verify =
                            resolveEndpoint(
                                    baseUrl,
                                    method.optString(
                                            "verify_endpoint",
                                            null
                                    )
                            );
                    final JSONArray
                            rawModes =
                            method.optJSONArray(
                                    "available_modes"
                            );
                    final String fallback =
                            trimToNull(
                                    method
                                            .optString(
                                                    "preferred_mode",
                                                    null
                                            )
                            );
                    final List<String>
                            modes;
                    // Without available_modes the channel gets a single mode, preferred_mode or
                    // app_sdk by default, which must pass apply; a key that is present with a
                    // non-array value, such as a string or JSON null, fails instead of falling
                    // back.
                    if (rawModes == null) {
                        if (
                                method.has(
                                        "available_modes"
                                )
                        ) {
                            throw new IOException(
                                    "billing_invalid_response"
                            );
                        }
                        final String mode =
                                fallback ==
                                        null
                                        ? "app_sdk"
                                        : fallback;
                        if (
                                !apply(
                                        channel,
                                        mode
                                )
                        ) {
                            throw new IOException(
                                    "billing_invalid_response"
                            );
                        }
                        modes =
                                Collections.singletonList(
                                        mode
                                );
                    } else {
                        // Each listed mode must be a supported, channel-allowed string, or the
                        // whole document fails. Duplicates collapse in first-seen order, so
                        // [h5_browser, app_sdk, h5_browser] becomes [h5_browser, app_sdk], and an
                        // empty array fails.
                        final Set<String>
                                unique =
                                new LinkedHashSet<>();
                        for (
                                int j = 0;
                                j
                                        < rawModes
                                        .length();
                                j++
                        ) {
                            final Object rawMode =
                                    rawModes.opt(
                                            j
                                    );
                            final String item =
                                    rawMode instanceof
                                            String
                                            ? trimToNull(
                                                    (String)
                                                            rawMode
                                            )
                                            : null;
                            if (
                                    item == null
                                            || !SUPPORTED_MODES
                                            .contains(
                                                    item
                                            )
                                            || !apply(
                                            channel,
                                            item
                                    )
                            ) {
                                throw new IOException(
                                        "billing_invalid_response"
                                );
                            }
                            unique.add(item);
                        }
                        if (unique.isEmpty()) {
                            throw new IOException(
                                    "billing_invalid_response"
                            );
                        }
                        modes = new ArrayList<>(
                                unique
                        );
                    }
                    // preferred_mode wins when given; otherwise app_sdk is picked if listed, else
                    // the first mode. With modes [h5_browser, app_sdk] and no preference this
                    // gives app_sdk; with [h5_browser] alone it gives h5_browser. A preference
                    // outside the list throws.
                    final String selected =
                            fallback ==
                                    null
                                    ? (modes.contains(
                                    "app_sdk"
                            )
                                    ? "app_sdk"
                                    : modes.get(
                                    0
                            ))
                                    : fallback;
                    if (
                            !modes.contains(
                                    selected
                            )
                    ) {
                        throw new IOException(
                                "billing_invalid_response"
                        );
                    }
                    if (
                            appId == null
                                    || order == null
                                    || verify
                                    == null
                    ) {
                        throw new IOException(
                                "billing_invalid_response"
                        );
                    }
                    // Channels are keyed by code, so a second enabled entry for the same code
                    // replaces the first.
                    methods.put(
                            channel,
                            new SchemeRouteConfig(
                                    channel,
                                    appId,
                                    order,
                                    verify,
                                    modes,
                                    selected
                            )
                    );
                }
            }
        }

        // At least one usable wechat_pay or alipay channel is required.
        if (methods.isEmpty()) {
            throw new IOException(
                    "billing_invalid_response"
            );
        }
        final long timestamp = Math.max(
                0,
                root.optLong(
                        "cache_ttl_seconds",
                        0
                )
        );
        trimToNull(
                root.optString(
                        "config_version",
                        ""
                )
        );
        return new PurchaseCatalog(
                true,
                products,
                methods,
                timestamp
        );
    }

    /**
     * Parameters appear in insertion order because the map is a LinkedHashMap. Pairs whose value
     * is null or blank are left out, so a default locale without a country omits country. Keys and
     * values are form-encoded in UTF-8, so a space becomes +.
     */
    public static String buildQuery(
            Context context,
            String installId
    ) throws UnsupportedEncodingException {
        final Locale locale =
                Locale.getDefault();
        final Map<String, String> input =
                new LinkedHashMap<>();
        input.put(
                "platform",
                "android"
        );
        input.put(
                "distribution",
                "domestic"
        );
        input.put(
                "app_id",
                context.getPackageName()
        );
        input.put(
                "app_version",
                "1.5.2"
        );
        input.put(
                "install_id",
                installId
        );
        input.put(
                "country",
                locale.getCountry()
        );
        input.put(
                "locale",
                locale.toLanguageTag()
        );
        input.put(
                "channel",
                CameraPhotoUtils.detectInstallerVendor(
                        context
                )
        );
        final StringBuilder query =
                new StringBuilder();
        for (
                final Map.Entry<String, String>
                        entry :
                input.entrySet()
        ) {
            final String value = trimToNull(
                    entry.getValue()
            );
            if (value == null) {
                continue;
            }
            // The separator is added only before a second or later pair, so skipped pairs leave no
            // stray & in the output.
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(
                            URLEncoder.encode(
                                    entry.getKey(),
                                    StandardCharsets.UTF_8.name()
                            )
                    )
                    .append('=')
                    .append(
                            URLEncoder.encode(
                                    entry.getValue(),
                                    StandardCharsets.UTF_8.name()
                            )
                    );
        }
        return query.toString();
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it through the reader; a null stream gives
     * an empty string. The cap counts characters, not bytes: once the text would exceed 1,048,576
     * characters it throws billing_invalid_response instead of buffering further.
     */
    public static String readText(
            InputStream input
    ) throws IOException {
        if (input == null) {
            return "";
        }
        final StringBuilder text =
                new StringBuilder();
        try (
                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(
                                        input,
                                        StandardCharsets.UTF_8
                                )
                        )
        ) {
            final char[] buffer =
                    new char[4096];
            int count;
            while ((count = reader.read(
                    buffer
            )) >= 0) {
                // The check runs before appending, so a body of exactly 1,048,576 characters is
                // accepted and one character more fails.
                if (
                        text.length()
                                + count
                                > 1024
                                * 1024
                ) {
                    throw new IOException(
                            "billing_invalid_response"
                    );
                }
                text.append(
                        buffer,
                        0,
                        count
                );
            }
        }
        return text.toString();
    }

    /**
     * Turns a configured endpoint into a full URL. It returns null when either input is blank, the
     * base fails normalizeHttpsUrl, the endpoint cannot be parsed, or any rule below is broken.
     * URISyntaxException is caught and also yields null.
     */
    public static String resolveEndpoint(
            final String originalBaseUrl,
            final String endpoint
    ) {
        final String normalizedEndpoint =
                trimToNull(endpoint);
        final String base =
                normalizeHttpsUrl(
                        originalBaseUrl
                );
        if (
                normalizedEndpoint == null
                        || base == null
        ) {
            return null;
        }
        try {
            final URI value =
                    new URI(
                            normalizedEndpoint
                    );
            // Endpoints carrying user info or a fragment are refused in both absolute and relative
            // form.
            if (
                    value.getUserInfo()
                            != null
                            || value
                            .getFragment()
                            != null
            ) {
                return null;
            }
            // An absolute endpoint is returned unchanged when its scheme is https in any letter
            // case and it has a host; it is not tied to the base host. Other schemes, such as
            // http, give null.
            if (
                    value.isAbsolute()
            ) {
                return "https"
                        .equalsIgnoreCase(
                                value.getScheme()
                        )
                        && trimToNull(
                        value.getHost()
                )
                        != null
                        ? value.toString()
                        : null;
            }
            // Relative endpoints must stay under the payments API path of the trusted base.
            if (
                    value.getRawAuthority()
                            != null
                            || !normalizedEndpoint
                            .startsWith(
                                    "/api/v1/client/payments/"
                            )
            ) {
                return null;
            }
            // Besides the prefix, a relative path may not contain a .. segment and must already be
            // in normal form: /api/v1/client/payments/./order normalizes to a different path and
            // is refused.
            final String path =
                    value.getPath();
            if (path == null) {
                return null;
            }
            for (
                    final String segment :
                    path.split("/")
            ) {
                if ("..".equals(segment)) {
                    return null;
                }
            }
            if (
                    !value.normalize()
                            .getPath()
                            .equals(path)
            ) {
                return null;
            }
            // The result takes scheme, host and port from the base and path and query from the
            // endpoint, dropping the base's own path. For a base on port 8443 with path /x and
            // endpoint /api/v1/client/payments/order?v=2, the result keeps the base's scheme, host
            // and port 8443, drops /x, and ends in /api/v1/client/payments/order?v=2. A base
            // without a port gives -1, which leaves the port out.
            final URI trusted =
                    new URI(base);
            return new URI(
                    trusted.getScheme(),
                    null,
                    trusted.getHost(),
                    trusted.getPort(),
                    value.getPath(),
                    value.getQuery(),
                    null
            )
                    .toString();
        } catch (
                URISyntaxException error
        ) {
            return null;
        }
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as 64 lower-case hex characters. Masking each
     * byte with 0xff keeps negatives from sign-extending, so byte -1 prints as ff rather than a
     * long run of f. A missing SHA-256 provider becomes IllegalStateException.
     */
    public static String sha256Hex(String value) {
        try {
            final byte[] bytes =
                    MessageDigest
                            .getInstance("SHA-256")
                            .digest(
                                    value.getBytes(
                                            StandardCharsets.UTF_8
                                    )
                            );
            final StringBuilder result =
                    new StringBuilder(
                            bytes.length * 2
                    );
            for (byte b : bytes) {
                result.append(
                        String.format(
                                "%02x",
                                b & 0xff
                        )
                );
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(
                    "SHA-256 unavailable", e
            );
        }
    }

    /**
     * Maps any non-empty key to a 64-hex-character name plus .jpg inside the cache directory, so
     * key contents never reach the file system as path text and every name has the same length;
     * null or empty keys throw IllegalArgumentException.
     */
    public File fileFor(String key) {
        if (
                key == null
                        || key.isEmpty()
        ) {
            throw new IllegalArgumentException("Missing cache key");
        }
        return new File((File) state, sha256Hex(key) + ".jpg");
    }

    /**
     * Returns the cached bytes for key, or null when there is no usable entry; a present file that
     * is empty, over 8 MiB (8,388,608 bytes) or not a regular file is deleted first. The method is
     * synchronized like writeEntry and remove, so their calls on one instance never interleave.
     */
    public synchronized byte[] readEntry(String key) throws IOException {
        final File file = fileFor(key);
        // File.length returns 0 for a missing file, so the length < 1 test also covers a missing
        // entry, which then returns null without a delete.
        final long length = file.length();
        if (
                !file.isFile()
                        || length < 1
                        || length > 8L * 1024L * 1024L
        ) {
            if (file.exists()) {
                file.delete();
            }
            return null;
        }
        // Sizing the output to the file length avoids regrowth; the int cast cannot overflow
        // because length is at most 8 MiB here.
        try (
                FileInputStream input =
                        new FileInputStream(file);
                ByteArrayOutputStream output =
                        new ByteArrayOutputStream(
                                (int) length
                        )
        ) {
            final byte[] buffer =
                    new byte[16 * 1024];
            int count;
            while ((count = input.read(
                    buffer
            )) >= 0) {
                output.write(
                        buffer,
                        0,
                        count
                );
            }
            final byte[] result =
                    output.toByteArray();
            // Content that lacks the JPEG start and end markers is treated as corrupt: the file is
            // removed and the read reports a miss.
            if (!isJpeg(result)) {
                file.delete();
                return null;
            }
            // A successful read stamps the file with the current time as its last-modified time.
            file.setLastModified(
                    System.currentTimeMillis()
            );
            return result;
        } catch (IOException error) {
            // A read failure deletes the entry before rethrowing, so the next read reports a miss
            // instead of failing again on the same file.
            file.delete();
            throw error;
        }
    }

    /**
     * Returns the catalog held in state while the current time is before the expiry in limit, and
     * otherwise fetches a fresh one. Because the method is synchronized, concurrent callers wait
     * for one fetch and then see its result. A failed fetch throws and leaves the previous catalog
     * and expiry as they were.
     */
    public synchronized PurchaseCatalog fetchConfig(
            final ProActivity owner,
            final String installId
    ) throws IOException, JSONException {
        final long now = System.currentTimeMillis();
        final PurchaseCatalog cached = (PurchaseCatalog) state;
        if (
                cached != null
                        && now < limit
        ) {
            return cached;
        }
        // An owner and an install id are required before any network work; a null owner or blank
        // id throws billing_not_configured.
        if (
                owner == null
                        || trimToNull(
                        installId
                ) == null
        ) {
            throw new IOException(
                    "billing_not_configured"
            );
        }
        final String base =
                normalizeHttpsUrl(
                        "https://www.photo-app.example"
                );
        if (base == null) {
            throw new IOException(
                    "billing_not_configured"
            );
        }
        // The request targets the bootstrap-config path on the normalized base, with the query
        // from buildQuery. openConnection does not connect yet, so the timeouts and headers set
        // below apply to the request.
        final HttpURLConnection connection =
                (HttpURLConnection)
                        new URL(
                                base
                                        + "/api/v1/client/bootstrap-config?"
                                        + buildQuery(
                                        owner,
                                        installId
                                )
                        )
                                .openConnection();
        try {
            connection.setConnectTimeout(
                    10_000
            );
            connection.setReadTimeout(
                    10_000
            );
            connection.setRequestMethod(
                    "GET"
            );
            connection.setRequestProperty(
                    "Accept",
                    "application/json"
            );
            connection.setRequestProperty(
                    "X-MM-Distribution",
                    "domestic"
            );
            // getResponseCode sends the request; any connection or timeout failure is thrown from
            // here as IOException, and disconnect still runs in the finally block.
            final int status =
                    connection
                            .getResponseCode();
            // For non-2xx replies the body comes from the error stream, which may be null and then
            // reads as empty; either way readText closes what it read before the status check
            // throws billing_server_error.
            final String text = readText(
                    status >= 200
                            && status < 300
                            ? connection
                            .getInputStream()
                            : connection
                            .getErrorStream()
            );
            if (
                    status < 200
                            || status >= 300
            ) {
                throw new IOException(
                        "billing_server_error"
                );
            }
            final PurchaseCatalog result =
                    parseConfig(
                            text,
                            base
                    );
            // The catalog and its expiry are both set inside this synchronized method, so no
            // caller sees one without the other. With cache_ttl_seconds 600 the expiry is now +
            // 600,000 ms, 7200 is cut to 3,600,000 ms, and 0 makes the next call fetch again.
            state = result;
            // Cache lifetime is capped at one hour.
            limit =
                    now
                            + Math.max(
                            0L,
                            Math.min(
                                    result.timestamp,
                                    3600L
                            )
                    )
                            * 1000L;
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stores data under key unless it is empty, over 8 MiB or larger than the whole cache limit;
     * in those cases the call returns without writing. The bytes go to a .tmp sibling first, the
     * old entry is deleted, and the temporary file is renamed into place. On any failure the
     * temporary file is removed and IOException is thrown.
     */
    public synchronized void writeEntry(
            String key,
            final byte[] data
    ) throws IOException {
        if (
                data.length == 0
                        || data.length > 8L * 1024L * 1024L
                        || data.length > limit
        ) {
            return;
        }
        final File destination =
                fileFor(key);
        final File temporary =
                new File(
                        (File) state,
                        destination.getName()
                                + ".tmp"
                );
        try (
                FileOutputStream output =
                        new FileOutputStream(
                                temporary
                        )
        ) {
            output.write(data);
        } catch (IOException error) {
            temporary.delete();
            throw error;
        }
        // The old entry is deleted before the rename because File.renameTo is platform dependent
        // and may not replace an existing target; if that delete fails, the old entry stays and
        // the call throws.
        if (
                destination.exists()
                        && !destination.delete()
        ) {
            temporary.delete();
            throw new IOException(
                    "Could not replace sample cache entry"
            );
        }
        if (!temporary.renameTo(destination)) {
            temporary.delete();
            throw new IOException(
                    "Could not commit sample cache entry"
            );
        }
        final File[] files = ((File) state).listFiles(
                new JpegFileFilter()
        );
        if (files == null) {
            return;
        }
        // Evict entries in sort order until the total size fits the limit.
        Arrays.sort(
                files,
                Comparator.comparingLong(
                        new LongKeyExtractor(0)
                )
        );
        // Sizes are summed once, then files are deleted from the start of the sorted array until
        // the total is at most limit. With a 192 MiB limit and 200 MiB on disk, front files are
        // removed until at least 8 MiB is freed. A file whose delete fails keeps its size in the
        // total, so the loop moves on to the next.
        long total = 0;
        for (final File cached : files) {
            total += cached.length();
        }
        for (
                final File cached :
                files
        ) {
            if (total <= limit) {
                break;
            }
            final long length = cached.length();
            if (cached.delete()) {
                total -= length;
            }
        }
    }

    /**
     * Deletes the entry for key if present; a missing file or a failed delete is ignored, while a
     * null or empty key throws from fileFor.
     */
    public synchronized void remove(String key) {
        fileFor(key).delete();
    }
}
