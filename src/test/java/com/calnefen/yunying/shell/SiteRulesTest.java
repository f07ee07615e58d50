/*
 * Checks, with plain JUnit and no Android runtime, the URL rules other code builds on: the owner
 * string of a page URL, the path of its parent page, and which NFC tag URLs and write requests are
 * accepted. Each assertion pins one input to one result, so a changed rule shows up as the exact
 * case that moved.
 */
package com.calnefen.yunying.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The URL rules the jobs rest on: page owners, parents, NFC targets. */
public class SiteRulesTest {
    @Test
    public void ownersResolveAgainstTheSiteAndRefuseTrickyUrls() {
        // Bare paths are judged as on the site; /ops/demands and /ops/members/ map to different
        // owners, so the owner is decided per page rather than by the /ops prefix, and the www
        // host is accepted.
        assertEquals("platform", AppPageOwners.owner("/ops/demands"));
        assertEquals("ops", AppPageOwners.owner("https://www.ops.example/ops/members/"));
        assertEquals("shared", AppPageOwners.owner("/ops/app-entry"));
        assertEquals("platform", AppPageOwners.owner("https://ops.example/"));
        // Every refused form gives the empty string, not null: an encoded slash, a non-default
        // port, user info, plain http or another host.
        assertEquals("", AppPageOwners.owner("/ops%2fdemands"));
        assertEquals("", AppPageOwners.owner("https://ops.example:8443/ops"));
        assertEquals("", AppPageOwners.owner("https://user@ops.example/ops"));
        assertEquals("", AppPageOwners.owner("http://ops.example/ops"));
        assertEquals("", AppPageOwners.owner("https://app.example/ops/demands"));
    }

    @Test
    public void parentsFollowRulesQueriesAndTopPages() {
        // A parent comes from a fixed rule (member/5 to the members list, notices to a path with a
        // query) or, as for /ops/a/b, from dropping the last path segment.
        assertEquals("/ops/members", PageHierarchy.parent("https://ops.example/ops/member/5"));
        assertEquals("/ops?view=apps", PageHierarchy.parent("https://ops.example/ops/notices/"));
        assertEquals("/m/device/D-1/repairs", PageHierarchy.parent("https://ops.example/m/device/D-1/repairs/3"));
        assertEquals("/user/demands", PageHierarchy.parent("https://ops.example/user/demands?action=publish"));
        assertEquals("/user", PageHierarchy.parent("https://ops.example/user/demands"));
        assertEquals("/user/card", PageHierarchy.parent("https://ops.example/user/card?action=x"));
        assertEquals("/ops/a", PageHierarchy.parent("https://ops.example/ops/a/b"));
        // Null means no parent: the login page, another host or a non-default port.
        assertNull(PageHierarchy.parent("https://ops.example/ops/login"));
        assertNull(PageHierarchy.parent("https://other.example/ops/member/5"));
        assertNull(PageHierarchy.parent("https://ops.example:8443/ops/member/5"));
    }

    @Test
    public void nfcUrlsAndTasksAreStrict() {
        // An explicit :443 counts as the default port; lowercase in the tag code, a query, another
        // port, user info or another host each reject the URL.
        assertTrue(SiteDomains.validNfcUrl("https://tags.example/m/t/TAG0123ABCD"));
        assertTrue(SiteDomains.validNfcUrl("https://ops.example:443/m/t/TAG0123ABCD"));
        assertFalse(SiteDomains.validNfcUrl("https://ops.example/m/t/TAG0123abcd"));
        assertFalse(SiteDomains.validNfcUrl("https://ops.example/m/t/TAG0123ABCD?x=1"));
        assertFalse(SiteDomains.validNfcUrl("https://ops.example:8443/m/t/TAG0123ABCD"));
        assertFalse(SiteDomains.validNfcUrl("https://a@ops.example/m/t/TAG0123ABCD"));
        assertFalse(SiteDomains.validNfcUrl("https://evil.example/m/t/TAG0123ABCD"));

        String url = "https://ops.example/m/t/TAG0123ABCD";
        // task is true for this URL with two empty strings, false when its first two arguments are
        // the same URL, and false for a link holding a space.
        assertTrue(NfcWriteTarget.task(url, "", ""));
        assertTrue(NfcWriteTarget.task("weixin://dl/business/?t=abc_1", url, "04A1B2C3"));
        assertFalse(NfcWriteTarget.task(url, url, ""));
        assertFalse(NfcWriteTarget.task(url, url, "04a1b2c3"));
        assertFalse(NfcWriteTarget.task("weixin://dl/business/?t=a b", "", ""));
        assertTrue(NfcWriteTarget.canReplace(false, false, false, false));
        assertFalse(NfcWriteTarget.canReplace(false, true, false, false));
        assertTrue(NfcWriteTarget.canReplace(false, true, true, false));
    }
}
