package app.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class XmlConfig
{
    enum NetworkType
    {
        UNKNOWN, _2G, _3G, _4G
    }

    public Hashtable<String, String> values;

    public XmlConfig()
    {
    }

    public static String getNetworkTypeName(Context context)
    {
        String network;
        switch (XmlConfig.detectNetworkType(context))
        {
            case _2G:
                network = "2G";
                break;
            case _3G:
                network = "3G";
                break;
            case _4G:
                network = "4G";
                break;
            case UNKNOWN:
            default:
                network = "Unknown";
        }
        return network;
    }

    private static NetworkType detectNetworkType(Context context)
    {
        NetworkType type = NetworkType.UNKNOWN;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            switch (tm.getNetworkType())
            {
                case TelephonyManager.NETWORK_TYPE_GPRS:		// 2G (GPRS)
                case TelephonyManager.NETWORK_TYPE_EDGE:		// 2G (EDGE)
                    type = NetworkType._2G;
                    break;

                case TelephonyManager.NETWORK_TYPE_EVDO_0:		// 3G (EVDO rev. 0)
                case TelephonyManager.NETWORK_TYPE_EVDO_A:		// 3G (EVDO rev. A)
                case TelephonyManager.NETWORK_TYPE_HSDPA:		// 3G (HSDPA)
                case TelephonyManager.NETWORK_TYPE_HSPA:		// 3G (HSPA)
                case TelephonyManager.NETWORK_TYPE_HSUPA:		// 3G (HSUPA)
                case TelephonyManager.NETWORK_TYPE_UMTS:		// 3G (UMTS)
                case 12:                                        // 3G (EVDO rev. B)
                    type = NetworkType._3G;
                    break;

                case TelephonyManager.NETWORK_TYPE_LTE:			// 4G (LTE)
                    type = NetworkType._4G;
                    break;

                case TelephonyManager.NETWORK_TYPE_CDMA:		// 2G (CDMA - either IS95A or IS95B)
                    type = NetworkType._2G;
                    break;
                case 14:                                        // 3G (EHRPD)
                case 15:                                        // 3G (HSPAP)
                    type = NetworkType._3G;
                    break;

                case 7:                                         // 2G (1xRTT)
                case 11:                                        // 2G (IDEN)
                    type = NetworkType._2G;
                    break;

                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    break;
            }
        }
        return type;
    }

    public XmlConfig(InputStream is) throws IOException, XmlPullParserException
    {
        this.values = new Hashtable<String, String>();
        if (is == null)
        {
            throw new XmlPullParserException("Error parsing XML file!");
        }
        parse2(new InputStreamReader(is));
    }

    private void parse2(InputStreamReader inputreader) throws IOException, XmlPullParserException
    {
        String elementValue = "";
        boolean hasElementValue = false;
        int eventType;
        Stack<String> elementStack = new Stack<String>();

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(inputreader);
        eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {
                case XmlPullParser.START_DOCUMENT:
                    elementStack.empty();
                    this.values.clear();
                    elementValue = "";
                    hasElementValue = false;
                    break;

                case XmlPullParser.START_TAG:
                    elementStack.push(parser.getName());
                    break;

                case XmlPullParser.END_TAG:
                    if (hasElementValue)
                    {
                        StringBuilder builder = new StringBuilder(elementStack.get(0));
                        for (int ii = 1, m = elementStack.size(); ii < m; ii++)
                        {
                            builder.append("_").append(elementStack.get(ii));
                        }
                        new StringBuilder("parse() ").append(builder).append(" => ").append(elementValue);
                        this.values.put(builder.toString(), elementValue);
                        elementValue = "";
                        hasElementValue = false;
                    }
                    elementStack.pop();
                    break;

                case XmlPullParser.TEXT:
                case XmlPullParser.CDSECT:
                    if (!parser.isWhitespace() || parser.getEventType() == XmlPullParser.CDSECT)
                    {
                        elementValue = parser.getText();
                        hasElementValue = true;
                    }
                    break;
            }
            eventType = parser.nextToken();
        }
    }
}
