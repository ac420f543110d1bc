/*
 * Holds two category enums for web reputation results, and the private constructor stops anyone
 * from instantiating the holder. CosmosCategory pairs each category key with a display name and
 * has no lookup methods. OrspCategory pairs each category label with a short code. Its static
 * methods turn codes into labels, list every code, and map a category to the codes of the group it
 * belongs to. Lookups scan values() or a fixed group table on each call, so nothing is cached and
 * every result is a new list or map.
 */
package com.telteno.ms.reputation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OrspCommon
{
  private OrspCommon()
  {
  }

  /**
   * Each constant holds a key with underscores, its first argument, and a display name with
   * spaces, its second.
   */
  public static enum CosmosCategory
  {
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

    final String displayName;
    final String key;

    CosmosCategory(String key, String displayName)
    {
      this.key = key;
      this.displayName = displayName;
    }
  }

  /**
   * Each constant is built from a label and a code. SOCIAL_NETWORKING and ALCOHOL_AND_TOBACCO
   * override getLabel to return a form with spaces, but the label field itself keeps the
   * underscore form.
   */
  public static enum OrspCategory
  {
    SAFEBROWSING("safe", "c1"),
    UNKNOWN("unknown", "c2"),
    ADULT("adult", "c3"),
    CHAT("chat", "c4"),
    DATING("dating", "c5"),
    DRUGS("drugs", "c6"),
    GAMBLING("gambling", "c7"),
    WEAPONS("weapons", "c8"),
    WEBMAIL("webmail", "c9"),
    SOCIAL_NETWORKING("social_networking", "c10")
    {
      @Override
      final String getLabel()
      {
        return "social networking";
      }
    },
    FORUM("forum", "c11"),
    ANONYMIZERS("anonymizers", "c12"),
    WAREZ("warez", "c13"),
    CULTS("cults", "c14"),
    BLOGS("blogs", "c15"),
    ALCOHOL_AND_TOBACCO("alcohol_and_tobacco", "c16")
    {
      @Override
      final String getLabel()
      {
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
    SOFTWARE_DOWNLOAD("software download", "c99");

    /**
     * This field is public, so callers can read a constant's code directly; for example,
     * DATING.code is "c5".
     */
    public final String code;
    private final String label;

    private OrspCategory(String label, String code)
    {
      this.label = label;
      this.code = code;
    }

    /**
     * Only this accessor sees the two overrides; the static methods below read the label field
     * instead.
     */
    String getLabel()
    {
      return this.label;
    }

    /**
     * Scans every constant for an equal code and returns its label field. It returns null when
     * nothing matches, including for a null code. For example, "c10" gives "social_networking",
     * not the form that getLabel returns.
     */
    public static String labelForCode(String code)
    {
      String result;
      for (OrspCategory category : values())
      {
        if (category.code.equals(code))
        {
          result = category.label;
          return result;
        }
      }
      result = null;
      return result;
    }

    // Maps each category label to the codes of its group (null when the category has no group).
    public static Map<String, ArrayList<String>> getGroupsByLabel()
    {
      Map<String, ArrayList<String>> map = new HashMap<>();
      for (OrspCategory category : values())
      {
        // SAFEBROWSING (label "safe") and SOFTWARE_DOWNLOAD belong to no group, so their entries
        // hold null. All labels are distinct, so no entry is overwritten.
        map.put(category.label, getGroupCodes(category.label, true));
      }
      return map;
    }

    /**
     * Returns the codes in declaration order, from "c1" through "c28" and then "c99".
     */
    public static ArrayList<String> getAllCodes()
    {
      ArrayList<String> list = new ArrayList<>();
      OrspCategory[] categories = values();
      for (OrspCategory category : categories)
      {
        list.add(category.code);
      }
      return list;
    }

    // Returns the codes of all categories grouped with the one matching the value,
    // compared against labels when byLabel is set and against codes otherwise.
    public static ArrayList<String> getGroupCodes(String value, boolean byLabel)
    {
      // Each inner array is one group, and no category appears in more than one of them.
      OrspCategory[][] groups = {{ABORTION, CULTS, DISTURBING, OCCULTS, SELFHARM}, {HACKING, ILLEGAL, WAREZ},
          {HATE, VIOLENCE}, {AUCTIONS, SHOPPING}, {MILITARY, WEAPONS}, {BLOGS, NEWS}, {CHAT, FORUM}, {ADULT},
          {DRUGS}, {ALCOHOL_AND_TOBACCO}, {GAMBLING}, {DATING}, {SOCIAL_NETWORKING}, {UNKNOWN}};
      ArrayList<String> list = new ArrayList<>();
      // The bound 14 equals the number of groups in the table, so it must change if a group is
      // added or removed.
      for (int i = 0; i < 14; i++)
      {
        OrspCategory[] group = groups[i];
        for (OrspCategory category : group)
        {
          // A null value matches nothing and ends in the null return. For example, ("hate", true)
          // finds the third group and returns ["c17", "c18"], and ("c5", false) returns ["c5"].
          if ((byLabel ? category.label : category.code).equals(value))
          {
            for (OrspCategory member : group)
            {
              list.add(member.code);
            }
            return list;
          }
        }
      }
      // Reached for any value whose category is in no group, such as "c1" or "c99", and for a
      // value that matches no category at all.
      return null;
    }
  }
}
