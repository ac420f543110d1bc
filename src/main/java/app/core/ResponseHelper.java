/*
 * Carries a Context and Settings together and offers two static helpers for reading responses.
 * CharsetParser turns a Content-Type style value into a Charset, and StreamReader reads a whole
 * stream into a byte array.
 */
package app.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class ResponseHelper
{
  public final Context context;
  public final Settings settings;

  public ResponseHelper(Context paramContext, Settings paramSettings)
  {
    this.context = paramContext;
    this.settings = paramSettings;
  }

  public static final class CharsetParser
  {
    private static final Charset defaultCharset = Charset.forName("UTF-8");

    /**
     * Returns UTF-8 for a null value or when no charset parameter is present. For example
     * "text/html; charset=ISO-8859-1" splits into "text/html" and " charset=ISO-8859-1"; the first
     * segment is skipped, the name is trimmed and lowercased to "charset", and the value
     * "ISO-8859-1" is looked up. Segments without exactly one "=" are ignored, and a later
     * duplicate name overwrites an earlier one.
     */
    public static Charset parseCharset(String paramString)
    {
      Charset localCharset1 = defaultCharset;
      if (paramString != null)
      {
        Map localHashMap = Collections.emptyMap();
        String[] arrayOfString = paramString.split(";");
        if (arrayOfString.length > 1)
        {
          localHashMap = new HashMap();
          for (int i = 1; i < arrayOfString.length; i++)
          {
            String str = arrayOfString[i];
            if (!str.isEmpty())
            {
              String[] arrayOfString2 = str.split("=");
              if (arrayOfString2.length == 2)
              {
                String str2 = arrayOfString2[0].trim().toLowerCase();
                String str3 = arrayOfString2[1].trim();
                if ((!str2.isEmpty()) && (!str3.isEmpty()))
                  localHashMap.put(str2, str3);
              }
            }
          }
        }
        String str1 = (String)localHashMap.get("charset");
        if (str1 != null)
        {
          // Charset.forName throws for an illegal or unsupported name, such as a quoted value, and
          // nothing here catches it.
          Charset localCharset2 = Charset.forName(str1);
          localCharset1 = localCharset2;
        }
      }
      return localCharset1;
    }
  }

  public static final class StreamReader
  {
    private static final AtomicReference<byte[]> ramBuffer = new AtomicReference();

    /**
     * Reads 1024-byte chunks until read returns -1, keeping the whole content in memory.
     */
    public static byte[] readFully(InputStream paramInputStream)
      throws IOException
    {
      try
      {
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        byte[] arrayOfByte = new byte[1024];
        while (true)
        {
          int i = paramInputStream.read(arrayOfByte);
          if (i == -1)
            break;
          localByteArrayOutputStream.write(arrayOfByte, 0, i);
        }
        byte[] arrayOfByte2 = localByteArrayOutputStream.toByteArray();
        return arrayOfByte2;
      }
      finally
      {
        // The stream is closed even when reading throws.
        paramInputStream.close();
      }
    }
  }
}
