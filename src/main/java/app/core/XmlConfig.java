/*
 * Gathers several unrelated helpers. Static methods turn an ApkFile's signing certificates,
 * permissions and resources.arsc fuzzy hash into JSON arrays, and map the telephony network type
 * to a 2G, 3G or 4G label. The File constructor parses a DOM document read by getXmlElementText,
 * while the InputStream constructor pull-parses the stream into values keyed by element paths;
 * each constructor fills only its own field, leaving the other null.
 */
package app.core;

import android.content.Context;
import android.telephony.TelephonyManager;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Stack;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final public class XmlConfig {

    public XmlConfig() {
    }

    /**
     * Skips a null value and swallows a JSONException, so the key is simply absent in either case.
     */
    public static void putStringIfNotNull(JSONObject j, String key, String value) {
        if (value != null)
            try {
                j.put(key, value);
            } catch (JSONException e) {
            }
    }

    /**
     * Builds one JSON object per signing certificate, with sha1 from certHash when non-null and
     * certificate from the string form of certBase64. A null signature set gives an empty array.
     */
    public static JSONArray getCertificatesJson(ApkFile apk) {
        JSONArray certsJson = new JSONArray();
        Set<ApkFile.SigningCert> certs = apk.loadSignatures();
        if (certs != null) {
            Iterator<ApkFile.SigningCert> iterator = certs.iterator();
            while (iterator.hasNext()) {
                JSONObject certsJsons = new JSONObject();
                ApkFile.SigningCert cert = iterator.next();
                String sha1 = cert.certHash;
                if (sha1 != null)
                    try {
                        certsJsons.put("sha1", sha1);
                    } catch (JSONException e) {
                    }
                String certificate = cert.certBase64.toString();
                if (certificate != null)
                    try {
                        certsJsons.put("certificate", certificate);
                    } catch (JSONException e) {
                    }
                certsJson.put(certsJsons);
            }
        }
        return certsJson;
    }

    /**
     * Copies the APK's permission strings into a JSON array in the set's iteration order; a null
     * set gives an empty array.
     */
    public static JSONArray getStringSetJson(ApkFile apk) {
        JSONArray setJson = new JSONArray();
        Set<String> set = apk.getPermissions();
        if (set != null) {
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                setJson.put(iterator.next());
            }
        }
        return setJson;
    }

    /**
     * Opens the APK as a zip archive and adds the fuzzy hash of its resources.arsc entry, so the
     * array holds one element, or none when the entry is missing or the archive cannot be read.
     * The archive is closed in finally whenever it was opened.
     */
    public static JSONArray getResourceTableJson(ApkFile apk) {
        JSONArray tbl = new JSONArray();
        FuzzyHasher hash = new FuzzyHasher();
        ZipFile z = null;
        try {
            z = new ZipFile(new File(apk.getAbsolutePath()));
            ZipEntry e = z.getEntry("resources.arsc");
            if (e != null) {
                tbl.put(FuzzyHasher.fuzzyHash(z, e));
            } else {
                apk.getAbsolutePath();
            }
        } catch (ZipException ze) {
        } catch (IOException ioe) {
        } finally {
            if (z != null) {
                try {
                    z.close();
                } catch (IOException e) {
                }
            }
        }
        return tbl;
    }

    /**
     * Parsed DOM from the File constructor; null when the file is missing, not a regular file or
     * fails to parse.
     */
    public Document document;

    public XmlConfig(File xmlFileToParse) {
        document = null;
        if (xmlFileToParse != null && xmlFileToParse.exists() && xmlFileToParse.isFile()) {
            DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
            // Refuse external entities where the parser supports these features.
            try {
                fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
                fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ex) {
            }
            fact.setExpandEntityReferences(false);
            try {
                document = fact.newDocumentBuilder().parse(xmlFileToParse);
            } catch (ParserConfigurationException ex) {
            } catch (SAXException ex) {
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Follows a slash-separated path: the first element named by the first segment anywhere in the
     * document, then the first descendant, at any depth, named by each next segment. Returns the
     * text only when the final element has exactly one child node and it is text; otherwise, or
     * when a segment matches nothing, returns an empty string. Example: cfg/srv/host on
     * <cfg><srv><host>x</host></srv></cfg> gives x, while /cfg gives an empty string since its
     * first segment is empty.
     */
    public String getXmlElementText(String pathXmlElement) {
        String xmlTextRes = "";
        if (document != null && pathXmlElement.length() != 0)
            try {
                String[] elements = pathXmlElement.split("/");
                int index = 0;
                int length = elements.length;
                if (length != 0) {
                    // Merging adjacent text nodes here lets text split across several nodes count
                    // as the single child checked below.
                    document.getDocumentElement().normalize();
                    NodeList nodeList = document.getElementsByTagName(elements[0]);
                    ++index;
                    while (nodeList != null && nodeList.getLength() > 0) {
                        Element element = (Element) nodeList.item(0);
                        if (index == length) {
                            int childCount = element.getChildNodes().getLength();
                            if (childCount == 1) {
                                Node child = element.getFirstChild();
                                xmlTextRes = child.getNodeType() == Node.TEXT_NODE ?
                                        child.getNodeValue() :
                                        "";
                            }
                            return xmlTextRes;
                        }
                        nodeList = element.getElementsByTagName(elements[index++]);
                    }
                }
            } catch (PatternSyntaxException e) {
            }
        return xmlTextRes;
    }

    enum NetworkType
    {
        UNKNOWN, _2G, _3G, _4G
    }

    public Hashtable<String, String> values;


    /**
     * Turns the detected category into its label, such as 3G for an HSPA connection; anything
     * unrecognised reads Unknown.
     */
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

    /**
     * Groups TelephonyManager network type codes into 2G, 3G and 4G; a missing telephony service
     * or any code not listed leaves UNKNOWN.
     */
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

    /**
     * Starts values empty, rejects a null stream with an XmlPullParserException, and decodes the
     * stream with the platform default charset before parse2 fills values.
     */
    public XmlConfig(InputStream is) throws IOException, XmlPullParserException
    {
        this.values = new Hashtable<String, String>();
        if (is == null)
        {
            throw new XmlPullParserException("Error parsing XML file!");
        }
        parse2(new InputStreamReader(is));
    }

    /**
     * Walks every token with nextToken and stores the gathered text of each element, keyed by the
     * names of all open elements joined with underscores, root first. Example:
     * <cfg><srv><host>a</host></srv></cfg> yields cfg_srv_host mapped to a. A repeated path keeps
     * the last value, and an element holding only whitespace text gets no entry.
     */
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
                    // Text gathered before a child element starts is discarded, so a parent only
                    // keeps text that follows its last child.
                    elementValue = "";
                    hasElementValue = false;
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
                        // Clearing the flag stops the enclosing element's end tag from storing
                        // this text again under its own shorter key.
                        elementValue = "";
                        hasElementValue = false;
                    }
                    elementStack.pop();
                    break;

                case XmlPullParser.TEXT:
                case XmlPullParser.CDSECT:
                case XmlPullParser.ENTITY_REF:
                    // CDATA and entity references are always appended, while plain text is skipped
                    // when it is only whitespace and nothing has been gathered yet, so indentation
                    // between tags is ignored. For entity references getText gives the
                    // replacement, so a&amp;b is gathered as a&b.
                    if (eventType != XmlPullParser.TEXT || hasElementValue || !parser.isWhitespace())
                    {
                        String text = parser.getText();
                        if (text != null)
                        {
                            elementValue = elementValue + text;
                            hasElementValue = true;
                        }
                    }
                    break;
            }
            eventType = parser.nextToken();
        }
    }
}
