/*
 * Forces strict filtering on search-engine URLs. Each rule pairs a whole-URL pattern with a
 * pattern for the engine's filter parameter and the value that replaces it. Some URL patterns also
 * have a cookie, keyed by the same Pattern object. rewriteUrl sets that cookie through the WebView
 * CookieManager and rewrites the URL, and matchesSearch only reports whether any rule applies.
 */
package app.core;

import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

public final class SafeSearch
{
  private static Dictionary<Pattern, String> cookies;
  private static Set<Pair<Pattern, Pair<Pattern, String>>> rules;
  private static Pattern yandexPattern;

  static
  {
    HashSet localHashSet = new HashSet();
    rules = localHashSet;
    Hashtable localHashtable = new Hashtable();
    cookies = localHashtable;


    Set<Pair<Pattern, Pair<Pattern, String>>> localSet = rules;
    // Flag 2 is Pattern.CASE_INSENSITIVE; the lookahead rejects Google URLs that contain "/gmail"
    // after the host.
    Pattern localPattern1 = Pattern.compile("https?:\\/\\/[\\w.:@]*\\.google\\.[a-z\\.]{2,6}((?!\\/gmail).)*$", 2);
    Pattern localPattern2 = Pattern.compile("&?safe=\\w+", 2);
    Pair localPair1 = new Pair(localPattern2, "safe=on");
    Pair localPair2 = new Pair(localPattern1, localPair1);
    localSet.add(localPair2);
    Pattern localPattern3 = Pattern.compile("https?:\\/\\/[\\w.:@]*\\.bing\\.[a-z\\.]{2,6}(?::\\d+)?\\/(?:search|images|videos|images\\/search|videos\\/search|images\\/async)(?:;\\S*)?\\?\\S*", 2);
    Pattern localPattern4 = Pattern.compile("&?adlt=\\w+", 2);
    Pair localPair3 = new Pair(localPattern4, "adlt=strict");
    Pair localPair4 = new Pair(localPattern3, localPair3);
    localSet.add(localPair4);
    // Keyed by the Pattern object itself; Pattern does not override equals, so lookups only
    // succeed with this same instance taken from rules.
    cookies.put(localPattern3, "SRCHHPGUSR=ADLT=STRICT");
    rules.add(new Pair(Pattern.compile("https?:\\/\\/duckduckgo\\.[a-z\\.]{2,6}.*", 2), new Pair(Pattern.compile("&?kp=\\w+", 2), "kp=1")));
    rules.add(new Pair(Pattern.compile("https?:\\/\\/[\\w.:@]*\\.yahoo\\.[a-z\\.]{2,6}\\/(?:tablet\\/s|search|search\\/\\S*|bin\\/search|s|tablet|mobile\\/s)(?:;\\S*)?\\?\\S*", 2), new Pair(Pattern.compile("&?vm=\\w+", 2), "vm=r")));
    yandexPattern = Pattern.compile("https?:\\/\\/[\\w.:@]*yandex\\.[a-z\\.]{2,6}.*", 2);
    // This parameter pattern has no flag, so it matches case-sensitively, unlike the others.
    rules.add(new Pair(yandexPattern, new Pair(Pattern.compile("&?fyandex=\\w+"), "fyandex=1")));
    cookies.put(yandexPattern, "fyandex=1");
  }

  public static synchronized void reset()
  {
  }

  /**
   * Returns the input unchanged when it cannot be parsed, has no host or matches no rule; rules is
   * a HashSet, so if several rules matched, which one applies is not fixed.
   */
  public static String rewriteUrl(String paramString)
  {
    try
    {
      String str1 = new URI(paramString).getHost();
      if (str1 == null)
        return paramString;
      Iterator localIterator = rules.iterator();
      while (localIterator.hasNext())
      {
        Pair localPair = (Pair)localIterator.next();
        if (!((Pattern)localPair.first).matcher(paramString).matches())
          continue;
        String str2 = (String)cookies.get(localPair.first);
        if (str2 != null)
        {
          CookieManager localCookieManager = CookieManager.getInstance();
          localCookieManager.setAcceptCookie(true);
          localCookieManager.setCookie(str1, str2);
          if (str1.startsWith("www"))
            localCookieManager.setCookie(str1.substring(4), str2);
        }
        // Removes every existing copy of the filter parameter so exactly one enforced value
        // remains.
        String str3 = ((Pattern)((Pair)localPair.second).first).matcher(paramString).replaceAll("");

        int i = str3.lastIndexOf("?");
        String[] arrayOfString = str3.split(Pattern.quote("#"));
        // separator before the enforced parameter
        String str5;
        if (i == -1)
          str5 = "?";
        else if (i == -1 + str3.length())
          str5 = "";
        else
          str5 = "&";
        paramString = String.format("%s%s%s", new Object[] { arrayOfString[0], str5, ((Pair)localPair.second).second });
        // Fragments split off at "#" are re-attached after the enforced parameter.
        for (int j = 1; j < arrayOfString.length; j++)
          paramString = String.format("%s%s%s", new Object[] { paramString, "#", arrayOfString[j] });
        return paramString;
      }
    }
    catch (URISyntaxException localURISyntaxException1)
    {
      return paramString;
    }
    return paramString;
  }

  public static boolean isSearchPage(WebView paramWebView)
  {
    paramWebView.getUrl();
    return false;
  }

  /**
   * True when the URL parses, has a host and fully matches any rule's URL pattern.
   */
  public static boolean matchesSearch(String paramString)
  {
    try
    {
      if (new URI(paramString).getHost() != null)
      {
        Iterator localIterator = rules.iterator();
        while (localIterator.hasNext())
        {
          if (((Pattern)((Pair)localIterator.next()).first).matcher(paramString).matches())
            return true;
        }
        return false;
      }
    }
    catch (URISyntaxException localURISyntaxException1)
    {
    }
    return false;
  }
}
