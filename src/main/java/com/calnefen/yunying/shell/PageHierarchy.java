/*
 * Works out the parent page path for a business-site URL, or null when the page is top level or
 * the URL is not accepted. parent first rejects any URL that is not https on a host that
 * SiteDomains.isBusinessHost accepts, carries user info, or names a port other than 443. It then
 * trims trailing slashes from the raw path and walks the RULES table in order, and the first rule
 * whose pattern matches, and whose optional query condition holds, decides the answer. Parent
 * templates can reuse the pattern's capture groups, and query reads a single named parameter only
 * for rules that need one.
 */
package com.calnefen.yunying.shell;

import java.net.URI;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Maps a business-site page URL to its parent page path; null for top-level pages or other URLs. */
final class PageHierarchy {
    /**
     * Order is what makes this table work: the first matching rule wins, so specific patterns must
     * stay above broader ones, or they would be hidden. For example, "/user/demand-support/desk"
     * sits above "^/user/.+$", and "^/ops/(.+)/[^/]+$" sits above "^/ops/.+$". A null parent marks
     * a top-level page, and "^/.*$" at the end catches every other path and sends it to "/".
     * Parents are replacement templates, so "$1" inserts group 1, and a literal "$" or "\" would
     * need escaping.
     */
    private static final Rule[] RULES = new Rule[] {
            new Rule("^/user/demand-support/desk$", "/user/messages/thread/demand", null, null),
            new Rule("^/user/demand-support$", "/user/messages/thread/demand", null, null),
            new Rule("^/user/workflow/demand/[0-9]+$", "/m/work-orders?panel=demand", null, null),
            new Rule("^/user/workflow/demands$", "/m/work-orders", null, null),
            new Rule("^/user/repair-support/desk$", "/user/messages/thread/repair", null, null),
            new Rule("^/user/workflow$", "/m/work-orders", null, null),
            new Rule("^/ops/login$", null, null, null), new Rule("^/ops/choose$", null, null, null),
            new Rule("^/admin/login$", "/login", null, null), new Rule("^/apps/[^/]+$", "/apps/", null, null),
            new Rule("^/$", null, null, null), new Rule("^/services$", null, null, null),
            new Rule("^/user/messages$", null, null, null), new Rule("^/user$", null, null, null),
            new Rule("^/m/device/([A-Za-z0-9._-]+)/repairs/[0-9]+$", "/m/device/$1/repairs", null, null),
            new Rule("^/m/device/([A-Za-z0-9._-]+)/repairs$", "/m/device/$1", null, null),
            new Rule("^/m/device/[A-Za-z0-9._-]+$", "/", null, null),
            new Rule("^/user/demands$", "/user/demands", "action", "publish"),
            new Rule("^/user/services$", "/user/services", "action", "publish"),
            new Rule("^/user/(?:business-card|card)$", "/user/card", "action", "*"),
            new Rule("^/m/work-order/[0-9]+$", "/m/work-orders", null, null),
            new Rule("^/m/work-orders$", "/user", null, null),
            new Rule("^/m/ticket/[0-9]+$", "/m/work-orders", null, null),
            new Rule("^/m/demand/record/[0-9]+$", "/m/demand", null, null),
            new Rule("^/m/(?:scan|login/confirm)$", "/", null, null),
            new Rule("^/m/demand$", "/", null, null),
            new Rule("^/user/repair-support$", "/user/messages/thread/repair", null, null),
            new Rule("^/user/messages/.+$", "/user/messages", null, null),
            new Rule("^/(service)/[0-9]+$", "/services", null, null),
            new Rule("^/product/[0-9]+$", "/products", null, null),
            new Rule("^/solution/[0-9]+$", "/solutions", null, null),
            new Rule("^/demand/[0-9]+$", "/demands", null, null),
            new Rule("^/policy/[0-9]+$", "/policies", null, null),
            new Rule("^/case/[0-9]+$", "/cases", null, null),
            new Rule("^/news/[0-9]+$", "/news", null, null),
            new Rule("^/(?:products|solutions|demands|yellow-pages)$", "/services", null, null),
            new Rule("^/opc/[^/]+$", "/opc", null, null),
            new Rule("^/ai-pilot/report/([0-9]+)$", "/ai-pilot/applications/$1", null, null),
            new Rule("^/ai-pilot/applications/[0-9]+$", "/ai-pilot/applications", null, null),
            new Rule("^/ai-pilot/[^/]+$", "/ai-pilot", null, null),
            new Rule("^/help/[0-9]+$", "/help", null, null),
            new Rule("^/company/[0-9]+$", "/yellow-pages", null, null),
            new Rule("^/user/org/rules-doc$", "/user/org/create", null, null),
            new Rule("^/user/org/invite/qr$", "/user/org/invite", null, null),
            new Rule("^/user/org/invite$", "/user/org/members", null, null),
            new Rule("^/user/org/.+$", "/user/org", null, null),
            new Rule("^/user/card/(?:edit/)?[0-9]+$", "/user/card", null, null),
            new Rule("^/user/card/create$", "/user/card", null, null),
            new Rule("^/user/share/qr$", "/user/share", null, null),
            new Rule("^/user/(orders|inquiries|demands|services|favorites|commission|skills)/.+$", "/user/$1",
                    null, null),
            new Rule("^/user/.+$", "/user", null, null),
            new Rule("^/auth/personal$", "/user", null, null),
            new Rule("^/auth/enterprise$", "/user/org", null, null),
            new Rule("^/ops/help/[0-9]+$", "/ops/help", null, null),
            new Rule("^/ops/devices/[A-Za-z0-9._-]+$", "/ops/devices", null, null),
            new Rule("^/ops/organization-works/[0-9]+$", "/ops/organization-works", null, null),
            new Rule("^/ops/platform-demands/[0-9]+$", "/ops/platform-demands", null, null),
            new Rule(
                    "^/ops/(?:services|help|platform-demands|devices|organization-works|experts|business|content|knowledge|profile|roles|logs|mandates|reviews|plans|expense|leave|attendance|notices)$",
                    "/ops?view=apps", null, null),
            new Rule("^/ops$", null, null, null),
            new Rule("^/ops/work-order/[0-9]+$", "/ops/work-orders", null, null),
            new Rule("^/ops/repair-support$", "/ops/repair-support", "id", "*"),
            new Rule("^/ops/org/[0-9]+$", "/ops/orgs", null, null),
            new Rule("^/ops/demand/[0-9]+$", "/ops/demands", null, null),
            new Rule("^/ops/cert/[0-9]+$", "/ops/certs", null, null),
            new Rule("^/ops/inquiry/[0-9]+$", "/ops/inquiries", null, null),
            new Rule("^/ops/member/[0-9]+$", "/ops/members", null, null),
            new Rule("^/ops/messages/thread/[a-z]+$", "/ops/messages", null, null),
            new Rule("^/ops/assistant$", "/ops/messages", null, null),
            new Rule("^/ops/chat/[0-9]+$", "/ops/messages", null, null),
            new Rule("^/ops/plans/[0-9]+$", "/ops/plans", null, null),
            new Rule("^/ops/expense/[0-9]+$", "/ops/expense", null, null),
            new Rule("^/ops/leave/[0-9]+$", "/ops/leave", null, null),
            new Rule("^/ops/attendance/exception/[0-9]+$", "/ops/attendance", null, null),
            new Rule("^/ops/attendance/month$", "/ops/attendance", null, null),
            new Rule("^/ops/docs/([0-9]+)/chat$", "/ops/docs/$1", null, null),
            new Rule("^/ops/docs/([0-9]+)/html$", "/ops/docs/$1", null, null),
            new Rule("^/ops/docs/[0-9]+$", "/ops/docs", null, null),
            new Rule("^/ops/docs/new$", "/ops/docs", null, null), new Rule("^/ops/messages$", null, null, null),
            new Rule("^/ops/docs$", null, null, null), new Rule("^/ops/me$", null, null, null),
            new Rule("^/ops/todos$", "/ops/messages", null, null),
            new Rule("^/ops/me/profile$", "/ops/me", null, null), new Rule("^/ops/scan$", "/ops/me", null, null),
            new Rule("^/ops/(.+)/[^/]+$", "/ops/$1", null, null), new Rule("^/ops/.+$", "/ops", null, null),
            new Rule("^/admin/dashboard$", "/user", null, null),
            new Rule("^/admin/work-order/[0-9]+$", "/admin/work-orders", null, null),
            new Rule("^/admin/org/(?:audit|members|edit)/[0-9]+$", "/admin/orgs", null, null),
            new Rule("^/admin/demand/detail/[0-9]+$", "/admin/demands", null, null),
            new Rule("^/admin/demand/create$", "/admin/demands", null, null),
            new Rule("^/admin/inquiry/detail/[0-9]+$", "/admin/inquiries", null, null),
            new Rule("^/admin/complaint/detail/[0-9]+$", "/admin/complaints", null, null),
            new Rule("^/admin/service/(?:add|edit(?:/[0-9]+)?)$", "/admin/services", null, null),
            new Rule("^/admin/product/(?:add|edit(?:/[0-9]+)?)$", "/admin/products", null, null),
            new Rule("^/admin/solution/(?:add|edit(?:/[0-9]+)?)$", "/admin/solutions", null, null),
            new Rule("^/admin/policy/(?:add|edit(?:/[0-9]+)?)$", "/admin/policies", null, null),
            new Rule("^/admin/case/(?:add|edit(?:/[0-9]+)?)$", "/admin/cases", null, null),
            new Rule("^/admin/kb/.+$", "/admin/kb", null, null),
            new Rule("^/admin/commission/order/edit(?:/[0-9]+)?$", "/admin/commission/orders", null, null),
            new Rule("^/admin/commission/[^/]+$", "/admin/dashboard", null, null),
            new Rule("^/admin/nfc-(device|tag)/.+$", "/admin/nfc-$1s", null, null),
            new Rule("^/admin/user/[0-9]+$", "/admin/users", null, null),
            new Rule("^/admin/([^/]+)/.+$", "/admin/$1", null, null),
            new Rule("^/admin/[^/]+$", "/admin/dashboard", null, null),
            new Rule("^/(?:register|login/bind-mobile)$", "/login", null, null),
            new Rule("^/agreement/(?:user|privacy)$", "/user/about", null, null),
            new Rule("^/app/[^/]+$", "/apps/", null, null),
            new Rule(
                    "^/(?:opc|ai-pilot|help|about|more|navigation|operation-center|industry-map|policies|cases|news|search|complaint|share|supplier-recruit|login|apps|apps/|bind-qrcode|c/[^/]+)$",
                    "/", null, null),
            new Rule("^/.*$", "/", null, null) };

    static String parent(String url) {
        try {
            // A malformed URL throws URISyntaxException and a null url throws
            // NullPointerException; the catch below turns both into null.
            URI uri = new URI(url);
            // getPort returns -1 when the URL names no port, so both the implicit default port and
            // an explicit 443 are accepted.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !SiteDomains.isBusinessHost(uri.getHost())
                    || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) {
                return null;
            }
            // The raw path keeps percent-escapes, so the rules see encoded text; an encoded "%2F"
            // is not treated as a segment separator.
            String path = uri.getRawPath();
            if (path == null || path.isEmpty()) {
                path = "/";
            }
            // The root "/" is left alone, but other paths lose all trailing slashes, so
            // "/news/12//" becomes "/news/12" and maps to "/news".
            if (path.length() > 1) {
                path = path.replaceAll("/+$", "");
            }
            for (Rule rule : RULES) {
                Matcher matcher = rule.pattern.matcher(path);
                // matches() must cover the whole path, although every pattern is anchored with ^
                // and $ anyway.
                if (!matcher.matches()) {
                    continue;
                }
                // A rule with a key applies only when the query condition holds; otherwise the
                // search moves on to later, broader rules. For example, "/user/demands" without
                // action=publish falls through to "^/user/.+$" and returns "/user".
                if (rule.key != null) {
                    String value = query(uri.getRawQuery(), rule.key);
                    // A value of "*" needs the parameter to be present and non-empty, so
                    // "/user/card?action=" is skipped; any other value must match exactly.
                    if ("*".equals(rule.value) ? (value == null || value.isEmpty()) : !rule.value.equals(value)) {
                        continue;
                    }
                }
                // replaceFirst rescans the path with the same pattern and fills in the $n groups,
                // which turns "/ops/docs/5/chat" into "/ops/docs/5".
                return rule.parent == null ? null : matcher.replaceFirst(rule.parent);
            }
            // Reached only if no rule matches; the last rule accepts every path that starts with
            // "/".
            return "/";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the decoded value of the first parameter whose decoded name equals key, "" when the
     * name has no "=", or null when it is absent or there is no query. URLDecoder also turns "+"
     * into a space, so "action=a+b" gives "a b".
     */
    private static String query(String rawQuery, String key) throws Exception {
        if (rawQuery == null) {
            return null;
        }
        for (String part : rawQuery.split("&")) {
            // The split limit of 2 keeps any later "=" inside the value, so "k=a=b" gives "a=b".
            String[] pair = part.split("=", 2);
            if (URLDecoder.decode(pair[0], "UTF-8").equals(key)) {
                return pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "";
            }
        }
        return null;
    }

    /**
     * One table entry: an anchored path pattern, a parent template (null for top level) and an
     * optional query key/value condition. Patterns are compiled once, during class initialisation.
     */
    private static class Rule {
        final Pattern pattern;
        final String parent;
        final String key;
        final String value;

        Rule(String pattern, String parent, String key, String value) {
            this.pattern = Pattern.compile(pattern);
            this.parent = parent;
            this.key = key;
            this.value = value;
        }
    }
}
