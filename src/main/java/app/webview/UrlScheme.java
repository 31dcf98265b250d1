package app.webview;

/**
 * A URL scheme that WebPageClient hands on to other apps.
 */
public class UrlScheme {

    public final String name;
    public final String supportedScheme;

    /**
     * Both fields are final, so a handler is changed by swapping the whole entry in
     * WebPageClient's array.
     */
    public UrlScheme(String name, String supportedScheme) {
        this.name = name;
        this.supportedScheme = supportedScheme;
    }
}
