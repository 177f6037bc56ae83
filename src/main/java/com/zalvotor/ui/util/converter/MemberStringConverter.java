/*
 * Shows a Member as first name plus user id in brackets, and on input pulls the bracketed id back
 * out to find the member in the org module's filterable member list.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.org.Member;
import com.zalvotor.ui.ZalvoTorApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.util.StringConverter;

public class MemberStringConverter extends StringConverter<Member> {
  /**
   * The "[id]" suffix is what fromString parses, so changing this format means changing
   * extractUserId to match.
   */
  @Override public String toString(Member member) {
    return member != null ? String.format("%s [%s]",
        member.getFirstName(), member.getUserId()) : null;
  }

  /**
   * Only the id is compared, so "Anna [42]" finds user 42 whatever name is typed.
   */
  @Override public Member fromString(String s) {
    return ZalvoTorApp.context().getOrgModule().getFilterableMemberList().stream()
        .filter(member -> member.getUserId().equals(extractUserId(s)))
        .findFirst().orElse(null);
  }

  /**
   * Takes the first run of digits in square brackets, e.g. "Bob [17]" gives 17; no such run, or a
   * number too large for a long, gives -1.
   */
  private static Long extractUserId(String input) {
    Pattern pattern = Pattern.compile("\\[(\\d+)\\]");
    Matcher matcher = pattern.matcher(input);

    if (matcher.find()) {
      String numberStr = matcher.group(1);
      try {
        return Long.parseLong(numberStr);
      } catch (NumberFormatException e) {
        System.err.println("Error parsing number: " + numberStr);
      }
    }
    return -1L;
  }
}
