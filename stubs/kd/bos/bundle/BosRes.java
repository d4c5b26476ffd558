// Stand-in for the hosting platform's resource bundles: no translations ship, so the default text is
// returned.
package kd.bos.bundle;

public class BosRes {
    public static String get(String bundle, String key, String defaultText) {
        return defaultText;
    }
}
