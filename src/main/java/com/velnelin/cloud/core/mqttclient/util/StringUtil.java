package com.velnelin.cloud.core.mqttclient.util;

/**
 * Null-tolerant CharSequence helpers. The class cannot be instantiated.
 */
public final class StringUtil {

  // The index value when an element is not found in a collection.
  private static final int INDEX_NOT_FOUND = -1;

  /**
   * <p>Compares a string with a set of values.</p>
   *
   * <p>A {@code null} reference is considered to be equal to another {@code null} reference and not
   * equal to any non-{@code null} reference.</p>
   *
   * @param string the string to compare
   * @param params the set of values to compare
   *
   * @return {@code true} if the string equals any of the values, {@code false} otherwise
   */
  public static boolean equalsAny(CharSequence string, CharSequence[] params) {
    // Two nulls count as equal. A null string with a non-null array only matches by equals, so it
    // gives false.
    boolean rc = (string == null && params == null);

    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        // Once rc is true it stays true, so a match earlier in the array survives later
        // mismatches.
        if (rc || params[i].equals(string)) {
          rc = true;
        } else {
          rc = false;
        }
      }
    }

    return rc;
  }

  /**
   * <p>Checks if the CharSequence contains any character in the given set of values.</p> <p> A
   * {@code null} CharSequence will return {@code false}. A {@code null} search set will return
   * {@code false}. </p>
   *
   * <pre>
   * StringUtils.containsAny(null, *)               = false
   * StringUtils.containsAny("", *)                 = false
   * StringUtils.containsAny(*, null)               = false
   * StringUtils.containsAny(*, [])                 = false
   * StringUtils.containsAny("zzabyycdxx", ['z','a']) = true
   * StringUtils.containsAny("zzabyycdxx", ['b','y']) = true
   * StringUtils.containsAny("zzabyycdxx", ['z','y']) = true
   * StringUtils.containsAny("aba", ['z'])          = false
   * </pre>
   *
   * @param string         the CharSequence to check, may be null
   * @param searchCharSeek the characters to search for, may be null
   *
   * @return {@code true} if any of the chars are found, {@code false} if no match or null input
   */
  public static boolean containsAny(CharSequence string, CharSequence searchCharSeek) {
    if (searchCharSeek == null) {
      return false;
    }

    // The search characters are treated as a set, so ("abc", "xa") gives true.
    return containsAny(string, toCharArray(searchCharSeek));
  }

  /**
   * <p>Checks if the CharSequence contains any character in the given set of values.</p> <p> A
   * {@code null} CharSequence will return {@code false}. A {@code null} search set will return
   * {@code false}. </p>
   *
   * @param string        the CharSequence to check, may be null
   * @param searchCharSet the characters to search for, may be null
   *
   * @return {@code true} if any of the chars are found, {@code false} if no match or null input
   */
  public static boolean containsAny(CharSequence string, char[] searchCharSet) {
    // An empty string or an empty search set gives false, whatever the other argument holds.
    if (isEmpty(string) || isEmpty(searchCharSet)) {
      return false;
    }

    int csLength = string.length();
    int searchLength = searchCharSet.length;
    int csLast = csLength - 1;
    int searchLast = searchLength - 1;

    for (int i = 0; i < csLength; i++) {
      char ch = string.charAt(i);
      for (int j = 0; j < searchLength; j++) {
        if (searchCharSet[j] == ch) {
          if (Character.isHighSurrogate(ch)) {
            // A high surrogate that is last in the search set has no partner to check, so it
            // matches on its own.
            if (j == searchLast) {
              return true;
            }

            // i < csLast keeps charAt(i + 1) within the string.
            if (i < csLast && searchCharSet[j + 1] == string.charAt(i + 1)) {
              return true;
            }
          } else {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * <p>Checks if a CharSequence is empty ("") or null.</p>
   *
   * <pre>
   * StringUtils.isEmpty(null)      = true
   * StringUtils.isEmpty("")        = true
   * StringUtils.isEmpty(" ")       = false
   * StringUtils.isEmpty("bob")     = false
   * StringUtils.isEmpty("  bob  ") = false
   * </pre>
   *
   * @param string the CharSequence to check, may be null
   *
   * @return {@code true} if the CharSequence is null or empty
   */
  public static boolean isEmpty(CharSequence string) {
    return string == null || string.length() == 0;
  }

  /**
   * <p>Checks if a character array is empty or null.</p>
   *
   * @param charSequence the character array to check, may be null
   *
   * @return {@code true} if the character array is null or empty
   */
  private static boolean isEmpty(char[] charSequence) {
    return charSequence == null || charSequence.length == 0;
  }


  /**
   * Converts the char sequence in a char array
   *
   * @param sequence the sequence to be converted
   *
   * @return The chars in the sequence
   */
  private static char[] toCharArray(CharSequence sequence) {
    // Strings take the fast path. Other sequences are copied one char at a time.
    if (sequence instanceof String) {
      return ((String) sequence).toCharArray();
    } else {
      int count = sequence.length();
      char[] array = new char[sequence.length()];
      for (int i = 0; i < count; i++) {
        array[i] = sequence.charAt(i);
      }
      return array;
    }
  }

  /**
   * <p>Counts how many times the substring appears in the larger string.</p>
   *
   * <p>A {@code null} or empty ("") String input returns {@code 0}.</p>
   *
   * <pre>
   * StringUtils.countMatches(null, *)       = 0
   * StringUtils.countMatches("", *)         = 0
   * StringUtils.countMatches("abba", null)  = 0
   * StringUtils.countMatches("abba", "")    = 0
   * StringUtils.countMatches("abba", "a")   = 2
   * StringUtils.countMatches("abba", "ab")  = 1
   * StringUtils.countMatches("abba", "xxx") = 0
   * </pre>
   *
   * @param sourceSequence the CharSequence to check, may be null
   * @param searchSequence the substring to count, may be null
   *
   * @return the number of occurrences, 0 if either CharSequence is {@code null}
   */
  public static int countMatches(CharSequence sourceSequence, CharSequence searchSequence) {
    if (isEmpty(sourceSequence) || isEmpty(searchSequence)) {
      return 0;
    }

    int count = 0;
    int idx = 0;
    // Matches do not overlap. Because idx skips past each match, ("aaaa", "aa") counts 2, not 3.
    while ((idx = indexOf(sourceSequence, searchSequence, idx)) != INDEX_NOT_FOUND) {
      count++;
      idx += searchSequence.length();
    }

    return count;
  }

  /**
   * Return the index found by searching {@code sourceSequence} for the first occurrence of {@code
   * searchSequence} when searching forward from index {@code idx}.
   *
   * @param sourceSequence the sequence to check
   * @param searchSequence the sequence to find
   * @param idx            the idx to start searching at
   *
   * @return the first index of the search CharSequence in the source CharSequence, -1 if no match
   */
  private static int indexOf(CharSequence sourceSequence, CharSequence searchSequence, int idx) {
    // Converts both sequences to String so String.indexOf can do the search. Returns -1 when there
    // is no match.
    return sourceSequence.toString().indexOf(searchSequence.toString(), idx);
  }

  private StringUtil() {

  }
}
