/*
 * Classifies a relative or absolute URL into the bridge namespace "shared", "ops" or "platform".
 * It first resolves the URL against a fixed https base and checks scheme, host, port and user
 * info. It then normalizes the raw path and tests it against ordered allowlist patterns. An
 * unmatched path, a rejected target or any exception yields the empty string, so a namespace is
 * returned only when a pattern explicitly matches.
 */
package com.calnefen.yunying.shell;

import java.net.URI;
import java.util.Locale;

/** Fail-closed map of declared first-party top-level pages to bridge namespaces. */
final class AppPageOwners {

  static String owner(String url) {
    try {
      // Classify a single already-resolved target, not an encoded web-path string.
      URI target = new URI("https://ops.example").resolve(url);
      if (!"https".equals(target.getScheme())
          || !SiteDomains.isBusinessHost(target.getHost())
          || target.getUserInfo() != null
          || (target.getPort() != -1 && target.getPort() != 443)) return "";
      String path = target.getRawPath();
      if (path == null || path.isEmpty()) path = "/";
      // The raw path keeps percent-escapes, so an encoded slash, backslash or dot anywhere rejects
      // the URL instead of being matched in encoded form.
      if (path.toLowerCase(Locale.ROOT).matches(".*%(2f|5c|2e).*")) return "";
      // Trailing slashes are dropped so "/ops/" matches like "/ops"; a path of only slashes
      // becomes empty and is reset to "/".
      path = path.replaceAll("/+$", "");
      if (path.isEmpty()) path = "/";
      if (path.matches(
          "^/(?:login|logout|auth/domain-return|app-entry|ops/app-entry|ops/logout"
              + "|agreement/(?:user|privacy)|wechat/[^/]+)$")) return "shared";
      // Order matters: "/ops/app-entry" and "/ops/logout" have already returned "shared", and
      // "/ops/demands" fails here and falls through to the platform pattern below.
      if (path.matches(
          "^/ops(?:/(?:login|choose|members|member/[0-9]+|messages|me|scan|nfc-write|invite/qr"
              + "|orgs|org/[0-9]+|certs|cert/[0-9]+|inquiries|inquiry/[0-9]+|ai-pilots))?$")) {
        return "ops";
      }
      if (path.matches("^/user/demand-support(?:/desk)?$")) return "platform";
      if (path.matches(
          "^/ops/(?:demands|demand/[0-9]+|work-orders|work-order/[0-9]+|repair-support)$")) {
        return "platform";
      }
      if (path.matches(
          "^/user/(?:workflow(?:/demands|/demand/[0-9]+)?|repair-support/desk"
              + "|messages/thread/(?:system|work|org|result|ops|repair|demand))$")) return "platform";
      if (path.matches("^/$")) return "platform";
      if (path.matches(
          "^/user(?:/(?:security|favorites|orders|commission|inquiries|demands|services"
              + "|entry/supply|card(?:/(?:create|edit/[0-9]+|[0-9]+))?|business-card"
              + "|org(?:/(?:create|edit/[0-9]+|join|members|invite(?:/qr)?))?"
              + "|qr|share(?:/qr)?|repair-support|messages|about|skills))?$")) return "platform";
      if (path.matches(
          "^/m/(?:t/TAG[A-Za-z0-9]+|device/[A-Za-z0-9][A-Za-z0-9._-]*"
              + "(?:/repairs(?:/[0-9]+)?)?|ticket/[0-9]+|work-orders|work-order/[0-9]+"
              + "|scan|demand(?:/record/[0-9]+)?|login/confirm)$")) return "platform";
      if (path.matches(
          "^/(?:mp|help(?:/[0-9]+)?|about|more|yellow-pages|company/[0-9]+|industry-map"
              + "|complaint|supplier-recruit|operation-center|share|onboarding|services"
              + "|service/[0-9]+|products|product/[0-9]+|solutions|solution/[0-9]+|policies"
              + "|policy/[0-9]+|cases|case/[0-9]+|news(?:/[0-9]+)?"
              + "|opc(?:/(?:about|capabilities|join|roster|toolkit|guide))?"
              + "|ai-pilot(?:/(?:scenes|process|resources|cases|apply"
              + "|applications(?:/[0-9]+)?|guide|report/[0-9]+))?|auth/(?:personal|enterprise)"
              + "|bind-qrcode)$")) return "platform";
    } catch (Exception ignored) {
    }
    // Parse or resolve failures reach here through the empty catch and also return "".
    return "";
  }
}
