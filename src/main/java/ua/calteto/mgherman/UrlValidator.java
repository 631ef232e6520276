package ua.calteto.mgherman;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlValidator {

    /**
     * True for an absolute http or https URL with a host.
     */
    public static boolean isValidURL(String url) {
        try {
            URL parsed = new URL(url);
            String protocol = parsed.getProtocol();
            return (protocol.equals("http") || protocol.equals("https")) && parsed.getHost().length() > 0;
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
