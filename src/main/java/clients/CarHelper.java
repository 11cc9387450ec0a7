package clients;

/**
 * Recognises the Android Auto app among media browser clients.
 */
public class CarHelper {
    private static final String AUTO_APP_PACKAGE = "com.google.android.projection.gearhead";

    public static boolean isCarPackage(String packageName) {
        return AUTO_APP_PACKAGE.equals(packageName);
    }
}
