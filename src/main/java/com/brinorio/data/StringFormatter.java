/*
 * Renders an item as text from its type's display format, a pattern in which "{path}" or
 * "{path:options}" is replaced by a value, "{{" stands for "{" and "}}" for "}". format walks the
 * pattern, unescape handles the literal text between placeholders, and evaluate follows a dotted
 * path through relationship attributes to a display value. A path that ends on a related object
 * renders that object by its own display format one level deeper, and nesting stops at depth 5.
 */
package com.brinorio.data;

import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Variable;

public class StringFormatter {
  // Collapses an escaped "}}" into a single "}"
  private static String unescape(String s) {
    String out = "";
    int top = 0;
    int len = s.length();
    while (true) {
      int i = s.indexOf('}', top);
      if ((i == -1) || (i == len - 1))
        return out + s.substring(top);
      out += s.substring(top, i + 1);
      // Only the second brace of a pair is skipped; a lone "}" keeps the character after it.
      top = s.charAt(i + 1) == '}' ? i + 2 : i + 1;
    }
  }

  private static String format(int depth, Item obj, String pat) {
    String out = "";
    int top = 0;
    int len = pat.length();
    while (true) {
      int i = pat.indexOf('{', top);
      // A "{" as the last character cannot open a placeholder, so it is kept with the remaining
      // text.
      if ((i == -1) || (i == len - 1)) {
        out += unescape(pat.substring(top));
        break;
      }
      out += unescape(pat.substring(top, i));
      char next1 = pat.charAt(i + 1);
      if (next1 == '{') {
        out += "{";
        top = i + 2;
      } else {
        int j = pat.indexOf('}', i + 1);
        // An unclosed "{" copies the rest of the pattern as it is, without unescaping.
        if (j == -1) {
          out += pat.substring(i);
          break;
        }
        top = j + 1;
        String groupName = pat.substring(i + 1, j);
        out += evaluate(depth, obj, groupName);
      }
    }
    return out;
  }

  private static String evaluate(int depth, Item obj, String property) {
    String options = null;
    // Text after the first ':' is passed on as display options, so "{price:2}" asks for attribute
    // price with options "2".
    int i = property.indexOf(':');
    if (i != -1) {
      options = property.substring(i + 1);
      property = property.substring(0, i);
    }
    return evaluate(depth, obj, property, 0, options);
  }

  private static String evaluate(int depth, Item obj, String property, int start, String options) {
    if (depth >= 5)
      return "<depth limit exceeded>";
    if (obj == null)
      return "";
    int len = property.length();
    // For "owner.name", "owner" must be a relationship and is followed with getLeft, then "name"
    // is displayed on the related object; an unknown attribute or a missing link yields an empty
    // string.
    while (start < len) {
      int i = property.indexOf('.', start + 1);
      if (i == -1)
        i = len;
      String prop = property.substring(start, i);
      start = i + 1;
      ObjectType t = obj.getType();
      if (t == null)
        return "";
      Variable v = t.getAttribute(prop);
      if (v == null) {
        return "";
      } else if (!v.isRelationship()) {
        return obj.getDisplay(prop, options);
      } else {
        obj = obj.getLeft(prop);
        if (obj == null)
          return "";
      }
    }
    // Reached when the path is empty or ends on a relationship, so "{}" renders the item itself
    // again and recurses until the depth-limit text appears.
    return format(depth + 1, obj);
  }

  public static String format(Item obj) {
    return format(0, obj);
  }

  private static String format(int depth, Item obj) {
    ObjectType t = obj.getType();
    if (t == null)
      return "< invalid type >";
    else
      return format(depth, obj, t.getDisplayFormat());
  }
}
