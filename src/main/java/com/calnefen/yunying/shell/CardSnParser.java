package com.calnefen.yunying.shell;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Returns the SN when exactly one distinct SN is present in the text, otherwise an empty string. */
final class CardSnParser {
  private static final Pattern SN =
      Pattern.compile("(?:^|[^A-Z0-9])SN\\s*[:：]\\s*([A-Z0-9][A-Z0-9-]{3,39})(?![A-Z0-9-])");

  static String parse(String text) {
    Set<String> serials = new LinkedHashSet<>();
    // Matching runs on upper-cased text, so "sn: ab12" yields "AB12".
    Matcher matcher = SN.matcher(text.toUpperCase(Locale.ROOT));
    while (matcher.find()) serials.add(matcher.group(1));
    // Zero serials or two different ones both give ""; the same SN repeated counts once.
    return serials.size() == 1 ? serials.iterator().next() : "";
  }
}
