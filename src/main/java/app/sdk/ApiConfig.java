/*
 * Static settings for the SDK's HTTP API: a list of candidate base URLs and request paths under
 * index.php/ that include the sdkTag segment.
 */
package app.sdk;

public class ApiConfig {
    public static String sdkId;
    public static String sdkTag = "msdk";
    public static boolean initialized = false;
    public static String[] baseUrls = new String[]{"https://sdkapi-ns1.sdk-host.example/", "https://sdkapi-ns2.sdk-host.example/", "https://sdkapi-ns3.sdk-host.example/", "https://sdkapi-ns4.sdk-host.example/", "https://sdkapi-ns5.sdk-host.example/"};
    /**
     * These paths are joined once at class load, so a later change to sdkTag leaves all three
     * unchanged.
     */
    public static String initPath = "index.php/" + sdkTag + "/init";
    public static String gameDataPath = "index.php/" + sdkTag + "/game_data";
    public static String gameRolePath = "index.php/" + sdkTag + "/game_role";
}
