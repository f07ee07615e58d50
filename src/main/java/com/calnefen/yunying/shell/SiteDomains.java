/*
 * Checks hosts and NFC tag links for the business domains: hosts match three names ignoring case,
 * and tag links must be https on the default port with no user info, query or fragment.
 */
package com.calnefen.yunying.shell;

import java.net.URI;

final class SiteDomains {
    static boolean isBusinessHost(String host) {
        return host != null && ("ops.example".equalsIgnoreCase(host) ||
                "www.ops.example".equalsIgnoreCase(host) ||
                "tags.example".equalsIgnoreCase(host));
    }

    static boolean validNfcUrl(String value) {
        try {
            URI url = new URI(value);
            return "https".equals(url.getScheme()) && isBusinessHost(url.getHost()) &&
                    url.getRawUserInfo() == null &&
                    (url.getPort() == -1 || url.getPort() == 443) &&
                    url.getRawQuery() == null && url.getRawFragment() == null &&
                    url.getRawPath() != null && url.getRawPath().matches("/m/t/TAG[A-Z0-9]{8,32}");
        } catch (Exception ignored) {
            return false;
        }
    }
}
