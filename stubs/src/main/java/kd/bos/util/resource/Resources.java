// Stand-in for the platform's localised-text lookup. No translation bundles ship here, so the
// default text is the text; it is formatted only when arguments are given, so a "%s" survives.
package kd.bos.util.resource;

public class Resources {

    private Resources() {
    }

    public static String getString(String defaultText, String resourceKey, String project, Object... args) {
        if (args == null || args.length == 0) {
            return defaultText;
        }
        return String.format(defaultText, args);
    }
}
