/*
 * Static checks on NFC write targets: which URLs may be written, whether a pending write with its
 * confirmed URL and SN is a valid task, and when an existing tag may be replaced.
 */
package com.calnefen.yunying.shell;

final class NfcWriteTarget {
    static boolean valid(String url) {
        return url != null && (SiteDomains.validNfcUrl(url)
            || url.matches("weixin://dl/business/\\?t=[A-Za-z0-9_-]{1,1024}"));
    }

    /**
     * Confirmed URL and SN must both be empty, or be a valid URL plus 8 to 32 uppercase hex
     * characters; for example, 04A1B2C3 passes and 04a1b2c3 fails.
     */
    static boolean task(String pendingUrl, String confirmedUrl, String confirmedSn) {
        return valid(pendingUrl) && confirmedUrl != null && confirmedSn != null
            && (confirmedUrl.isEmpty() && confirmedSn.isEmpty()
            || valid(confirmedUrl) && confirmedSn.matches("[A-F0-9]{8,32}"));
    }

    static boolean canReplace(boolean sameContent, boolean hasContent, boolean overwrite,
                              boolean holdsPrevious) {
        return sameContent || !hasContent || overwrite || holdsPrevious;
    }
}
