package clients;

/**
 * Recognises the Wear OS companion app among media browser clients.
 */
public class WearHelper {
    private static final String WEAR_APP_PACKAGE = "com.google.android.wearable.app";

    public static boolean isWearPackage(String packageName) {
        return WEAR_APP_PACKAGE.equals(packageName);
    }
}
