/**
 * Configuration — central toggles and resource/URL definitions.
 * Edit boolean flags to enable/disable behaviour, and string fields
 * for URL/path/identifier values.
 */
public final class AppConfig {

    /* ========================== BEHAVIOUR FLAGS ========================== */

    public static boolean debugMode       = false;
    /**
     * These fields are static but not final, so any class can reassign them at run time, and
     * readers pick up the current value rather than a copy inlined at compile time. They are also
     * not volatile, so a write on one thread is only guaranteed visible to another after some
     * synchronizing action.
     */
    public static boolean verboseLogging  = false;
    public static boolean cacheEnabled    = false;
    /**
     * No range check is applied here; any int, including zero or negative, is stored as written.
     */
    public static int     maxRetries      = 2;
    public static boolean retryOnFailure  = false;
    public static int     retryDelay      = 1;
    public static boolean analyticsEnabled = true;
    public static boolean trackingEnabled  = false;
    public static boolean autoUpdate      = true;
    public static int     minVersion      = 1;
    public static boolean forceRefresh    = false;
    public static boolean offlineMode     = false;
    public static boolean promoEnabled    = false;
    public static boolean testMode        = false;
    public static boolean sandboxMode     = false;
    public static boolean legacyMode      = false;
    public static boolean showBanner      = true;
    public static boolean compressPayload = true;
    public static boolean strictMode      = false;

    /* ====================== STRING RESOURCE DEFINITIONS ===================== */

    // URL template
    public static String urlTemplateGame = "URL-TEMPLATE-GAME-XXX";

    // Operator URL
    public static String urlOperator = "URL-OPERATOR-XXX";

    // PT URL
    public static String urlPt = "URL-PT-XXX";

    // IGP Promos
    public static String igpPromos = "IGP-PROMOS-XXX";

    // IGP WN
    public static String igpWn = "IGP-WN-XXX";

    // IGP BS
    public static String igpBs = "IGP-BS-XXX";

    // IGP Categories
    public static String igpCategories = "IGP-CATEGORIES-XXX";

    // IGP Version
    public static String igpVersion = "IGP-VERSION-XXX";

    // URL Orange
    public static String urlOrange = "URL-ORANGE-XXX";
}
