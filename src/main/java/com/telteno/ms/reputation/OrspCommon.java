/*
 * Holds the category tables used for reputation lookups. CosmosCategory pairs each category key
 * with a display name, which is the key with underscores replaced by spaces. OrspCategory ties a
 * label to a short code, and its static helpers translate codes back to labels, list every code
 * and gather related categories into groups. The helpers compare against the label field, not
 * getLabel, so the two overridden labels still appear in their underscore form.
 */
package com.telteno.ms.reputation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A collection of common structures for ORSP
 */
public class OrspCommon {

  /**
   * The class only holds the nested enums, so it has no instances.
   */
  private OrspCommon() {
    //private constructor
  }

  /**
   * Keyed enumeration of Cosmos categories
   */
  @SuppressWarnings("unused")
  public enum CosmosCategory {
    ABORTION("abortion", "abortion"),
    ADSERVING("adserving", "adserving"),
    ADULT("adult", "adult"),
    ALCOHOL_AND_TOBACCO("alcohol_and_tobacco", "alcohol and tobacco"),
    ANONYMIZERS("anonymizers", "anonymizers"),
    AUCTIONS("auctions", "auctions"),
    BLOGS("blogs", "blogs"),
    CHAT("chat", "chat"),
    CULTS("cults", "cults"),
    DATING("dating", "dating"),
    DISTURBING("disturbing", "disturbing"),
    DRUGS("drugs", "drugs"),
    DYNAMIC("dynamic", "dynamic"),
    ENTERTAINMENT("entertainment", "entertainment"),
    FILE_SHARING("file_sharing", "file sharing"),
    FORUM("forum", "forum"),
    GAMBLING("gambling", "gambling"),
    GAMES("games", "games"),
    HACKING("hacking", "hacking"),
    HATE("hate", "hate"),
    HOBBIES("hobbies", "hobbies"),
    HUNTING_AND_FISHING("hunting_and_fishing", "hunting and fishing"),
    ILLEGAL("illegal", "illegal"),
    IMAGE_AND_VIDEO("image_and_video", "image and video"),
    INTERNET_PORTALS("internet_portals", "internet portals"),
    LINGERIE("lingerie", "lingerie"),
    MILITARY("military", "military"),
    MUSIC("music", "music"),
    NEWS("news", "news"),
    OCCULTS("occults", "occults"),
    POTENTIALLY_UNWANTED("potentially_unwanted", "potentially unwanted"),
    REDIRECT("redirect", "redirect"),
    RELIGION("religion", "religion"),
    SAFE("safe", "safe"),
    SCAM("scam", "scam"),
    SEARCH_ENGINES("search_engines", "search engines"),
    SELFHARM("selfharm", "selfharm"),
    SHOPPING("shopping", "shopping"),
    SOCIAL_NETWORKING("social_networking", "social networking"),
    SOFTWARE_DOWNLOAD("software_download", "software download"),
    SPAM("spam", "spam"),
    STREAMING_MEDIA("streaming_media", "streaming media"),
    TRANSLATION("translation", "translation"),
    UNKNOWN("unknown", "unknown"),
    VIOLENCE("violence", "violence"),
    WAREZ("warez", "warez"),
    WEAPONS("weapons", "weapons"),
    WEBHOSTING("webhosting", "webhosting"),
    WEBMAIL("webmail", "webmail");
    /**
     * The key is the snake-case identifier, and the display name is the same text with spaces.
     */
    final String key;
    final String displayName;

    CosmosCategory(String key, String displayName) {
      this.key = key;
      this.displayName = displayName;
    }
  }

  /**
   * Keyed enumeration of ORSP categories
   */
  public enum OrspCategory {
    /**
     * SAFEBROWSING uses the label "safe". Codes follow the declaration order from c1 to c28, apart
     * from SOFTWARE_DOWNLOAD, which is c99.
     */
    SAFEBROWSING("safe", "c1"),
    UNKNOWN("unknown", "c2"),
    ADULT("adult", "c3"),
    CHAT("chat", "c4"),
    DATING("dating", "c5"),
    DRUGS("drugs", "c6"),
    GAMBLING("gambling", "c7"),
    WEAPONS("weapons", "c8"),
    WEBMAIL("webmail", "c9"),
    /**
     * Only getLabel returns the spaced form. The label field used by fromCode, getGroupMap and
     * getGroupMembers keeps "social_networking".
     */
    SOCIAL_NETWORKING("social_networking", "c10") {
      @Override
      String getLabel() {
        return "social networking";
      }
    },
    FORUM("forum", "c11"),
    ANONYMIZERS("anonymizers", "c12"),
    WAREZ("warez", "c13"),
    CULTS("cults", "c14"),
    BLOGS("blogs", "c15"),
    /**
     * As with SOCIAL_NETWORKING, the override changes getLabel only, while the field stays
     * "alcohol_and_tobacco".
     */
    ALCOHOL_AND_TOBACCO("alcohol_and_tobacco", "c16") {
      @Override
      String getLabel() {
        return "alcohol and tobacco";
      }
    },
    HATE("hate", "c17"),
    VIOLENCE("violence", "c18"),
    SHOPPING("shopping", "c19"),
    AUCTIONS("auctions", "c20"),
    ABORTION("abortion", "c21"),
    DISTURBING("disturbing", "c22"),
    OCCULTS("occults", "c23"),
    SELFHARM("selfharm", "c24"),
    ILLEGAL("illegal", "c25"),
    HACKING("hacking", "c26"),
    MILITARY("military", "c27"),
    NEWS("news", "c28"),
    /**
     * Unlike the other labels, this one contains a space, and its code breaks the numbering
     * sequence.
     */
    SOFTWARE_DOWNLOAD("software download", "c99");
    final public String code;
    final private String label;

    /**
     * The constructor takes the label first and the code second, the reverse of the field
     * declarations.
     */
    OrspCategory(String label, String code) {
      this.label = label;
      this.code = code;
    }

    String getLabel() {
      return label;
    }

    /**
     * The lookup is a linear scan that returns the raw label field. For example, "c10" gives
     * "social_networking", while an unknown or null code gives null.
     */
    public static String fromCode(final String code) {
      for (final OrspCategory value : values()) {
        if (value.code.equals(code)) {
          return value.label;
        }
      }

      return null;
    }

    /**
     * Creates group mapping of labels as a hashmap
     *
     * @return group map
     */
    public static Map<String, ArrayList<String>> getGroupMap() {
      // Each label maps to the codes of the group that contains it, with a new list for every
      // entry. For example, "hate" maps to [c17, c18]. Labels that belong to no group, namely
      // "safe", "webmail", "anonymizers" and "software download", map to null, which HashMap
      // allows.
      Map<String, ArrayList<String>> groups = new HashMap<String, ArrayList<String>>();
      for (final OrspCategory value : values()) {
        groups.put(value.label, getGroupMembers(value.label, true));
      }

      return groups;
    }

    /**
     * Generates list of all category codes
     *
     * @return list of codes as array
     */
    public static ArrayList<String> getAllCodes() {
      // Codes come out in declaration order, c1 to c28 and then c99, in a new list on each call.
      ArrayList<String> codes = new ArrayList<String>();

      for (final OrspCategory value : values()) {
        codes.add(value.code);
      }

      return codes;
    }

    /**
     * Get category group members based on label or category code
     *
     * @return category group members
     */
    public static ArrayList<String> getGroupMembers(final String key, final boolean byLabel) {
      // The group table is rebuilt on every call. Safe browsing, webmail, anonymizers and software
      // download belong to no group.
      @SuppressWarnings("unchecked")
      final OrspCategory[][] groups =
          new OrspCategory[][]{
              new OrspCategory[]{
                  ABORTION,
                  CULTS,
                  DISTURBING,
                  OCCULTS,
                  SELFHARM
              },
              new OrspCategory[]{
                  HACKING,
                  ILLEGAL,
                  WAREZ
              },
              new OrspCategory[]{
                  HATE,
                  VIOLENCE
              },
              new OrspCategory[]{
                  AUCTIONS,
                  SHOPPING
              },
              new OrspCategory[]{
                  MILITARY,
                  WEAPONS
              },
              new OrspCategory[]{
                  BLOGS,
                  NEWS
              },
              new OrspCategory[]{
                  CHAT,
                  FORUM
              },
              new OrspCategory[]{
                  ADULT
              },
              new OrspCategory[]{
                  DRUGS
              },
              new OrspCategory[]{
                  ALCOHOL_AND_TOBACCO
              },
              new OrspCategory[]{
                  GAMBLING
              },
              new OrspCategory[]{
                  DATING
              },
              new OrspCategory[]{
                  SOCIAL_NETWORKING
              },
              new OrspCategory[]{
                  UNKNOWN
              }
          };

      ArrayList<String> categories = new ArrayList<String>();

      for (final OrspCategory[] category : groups) {
        for (final OrspCategory coll : category) {
          // Matching uses the label field when byLabel is true and the code otherwise.
          final String label = byLabel ? coll.label : coll.code;

          // The first group containing the key wins, and all of its codes are returned in table
          // order. For example, ("c26", false) finds HACKING and returns [c26, c25, c13].
          if (label.equals(key)) {
            for (final OrspCategory member : category) {
              categories.add(member.code);
            }
            return categories;
          }
        }
      }

      // Null is returned when the key, including a null key, matches no grouped category, such as
      // "c9" or "safe".
      return null;
    }
  }
}
