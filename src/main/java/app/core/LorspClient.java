/*
 * Answers URL reputation requests for a binder client. submitRequest queues each URL on a private
 * handler thread. There handleMessage normalizes the URL, hashes it with SHA-256, and either
 * serves a fresh cached action from table t1 or asks the remote endpoint and stores the resulting
 * entry. The endpoint, API key and headers come from a session fetched by a MSG_CONNECT message,
 * which is retried with growing delays and renewed after half its refresh interval. The session
 * fields are touched only inside handleMessage, while queryValue, setDeadline and checkStatus
 * clear the whole cache from the calling thread.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.telteno.spapi.OrspNrsTuple;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public final class LorspClient extends OrspService.Stub implements Handler.Callback {
    private final String appId;
    public String clientVersion;
    private String currentUrl = "";
    public String deviceId;
    /**
     * Holds one of the STATE_ constants. Only STATE_FAILED is tested, and a query that finds it
     * starts a fresh connection.
     */
    private int state = 0;
    private Context context;
    private final int STATE_IDLE = 0;
    private final int STATE_CONNECTING = 1;
    private final int STATE_READY = 2;
    private final int STATE_FAILED = 3;
    private final int MSG_CONNECT = 1;
    private final int MSG_QUERY = 2;
    private final int MAX_RETRIES = 4;
    /**
     * Counts the connection attempts still allowed before giving up. It is reset to MAX_RETRIES on
     * success and whenever a query finds no usable session.
     */
    private int retriesLeft = MAX_RETRIES;
    /**
     * Holds the elapsedRealtime deadline after which the next query schedules a session refresh;
     * it stays 0 until the first successful connection.
     */
    private long nextRefreshTime;
    private DoormanConfig lorspSession;
    public String userAgent;
    public final Handler handler;

    /**
     * The Looper of a dedicated thread runs handleMessage, so messages are processed one at a time
     * in arrival order.
     */
    public LorspClient(Context context) {
        this.appId = UserAgentFilters.buildUserAgent(context);
        HandlerThread handlerThread = new HandlerThread("Lorsp client");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper(), this);
        this.context = context;
    }

    @Override
    public final int scanBuffer(byte[] bArr, int i, int i2, int i3, OrspCallback qmVar) {
        return 6;
    }

    /**
     * Records the URL later passed to queryNrs and deletes every row of the reputation cache, so
     * no earlier verdict is reused.
     */
    @Override
    public final long queryValue(String str) {
        this.currentUrl = str;
        UrlReputationCache.getInstance(context).dbHelper.getWritableDatabase().delete("t1", null, null);
        return 0;
    }

    @Override
    public final void setDeadline(long j) {
        this.currentUrl = null;
        UrlReputationCache.getInstance(context).dbHelper.getWritableDatabase().delete("t1", null, null);
    }

    /**
     * Returns 0 at once; any answer reaches orspNrsCallback later, from the handler thread.
     */
    @Override
    public final int submitRequest(long j, String str, int i, boolean z, OrspNrsCallback orspNrsCallback) {
        this.handler.sendMessage(this.handler.obtainMessage(MSG_QUERY, new NrsRulesEvaluator(str, orspNrsCallback)));
        return 0;
    }

    @Override
    public final int registerListener(String str, OrspListener qnVar) {
        return 6;
    }

    @Override
    public final long getTimestamp() {
        return 0;
    }

    @Override
    public final int verifyWithCallback(byte[] bArr, byte[] bArr2, String str, String str2, OrspListener qnVar) {
        return 6;
    }

    @Override
    public final int verify(byte[] bArr, byte[] bArr2, OrspListener qnVar) {
        return 6;
    }

    @Override
    public final String getVersion() {
        return null;
    }

    @Override
    public final int checkStatus(int i) {
        UrlReputationCache.getInstance(context).dbHelper.getWritableDatabase().delete("t1", null, null);
        return 0;
    }

    @Override
    public final String getProperty(String str) {
        return str;
    }

    @Override
    public final String getIdentifier() {
        return ".";
    }

    /**
     * MSG_CONNECT fetches a session and MSG_QUERY answers one URL. Any other code returns false,
     * so the Handler's own handleMessage is consulted.
     */
    @Override
    public final boolean handleMessage(Message message) {
        boolean z;
        if (message.what == MSG_CONNECT) {
            this.state = STATE_CONNECTING;
            ArrayList<Pair<String, String>> arrayList = new ArrayList<>();
            arrayList.add(new Pair<>("lorsp", "ur"));
            DoormanQuery doormanQuery = new DoormanQuery("simple", "lorsp-android", this.deviceId, this.clientVersion, arrayList);
            DoormanRequest doormanRequest = new DoormanRequest(this.userAgent, this.appId, doormanQuery, new SecureHttpClient());
            this.lorspSession = doormanRequest.execute();
            if (this.lorspSession == null || doormanRequest.getStatus() != 1) {
                this.retriesLeft--;
                // Retry timing: the first failure leaves 3 retries and waits 1000 ms, and later
                // failures wait 2000, 3000 and 4000 ms. The fifth consecutive failure drops
                // retriesLeft to -1 and marks the client failed.
                if (this.retriesLeft < 0) {
                    this.state = STATE_FAILED;
                } else {
                    // wait one second longer after each failed attempt
                    this.handler.sendMessageDelayed(this.handler.obtainMessage(MSG_CONNECT), (long) ((MAX_RETRIES - this.retriesLeft) * 1000));
                }
            } else {
                this.state = STATE_READY;
                this.retriesLeft = MAX_RETRIES;
                long refreshInterval = this.lorspSession.getRefreshInterval("lorsp", "ur");
                // The interval is treated as seconds with a floor of 60, so a reported 30 becomes
                // 60 and the refresh falls due 30 000 ms later.
                if (refreshInterval < 60) {
                    refreshInterval = 60;
                }
                // schedule the next session refresh after half of the interval
                this.nextRefreshTime = (SystemClock.elapsedRealtime() + ((refreshInterval * 1000) / 2));
            }
            z = true;
        } else if (message.what != MSG_QUERY) {
            z = false;
        } else {
            // The refresh message is queued behind the current one, so this query still uses the
            // old session; the hasMessages check keeps a single refresh pending.
            if (this.nextRefreshTime != 0 && this.nextRefreshTime < SystemClock.elapsedRealtime() && !this.handler.hasMessages(MSG_CONNECT)) {
                this.handler.sendEmptyMessage(MSG_CONNECT);
            }
            NrsRulesEvaluator nrsRulesEvaluator = (NrsRulesEvaluator) message.obj;
            URI uri = toUri(nrsRulesEvaluator.url);
            if (uri == null) {
                return true;
            }
            String url = uri.toString();
            if (TextUtils.isEmpty(url)) {
                return true;
            }
            String host = uri.getHost();
            String urlHash = DigestUtil.digestHex(DigestUtil.DigestAlgorithm.SHA256, url);
            UrlReputationCache cache = UrlReputationCache.getInstance(this.context);
            NrsEntry cached = cache.dbHelper.findEntry(urlHash);
            // An expiresAt of 0 marks an entry that never expires; any other value is compared
            // with the wall clock.
            if (cached != null && (cached.expiresAt == 0 || System.currentTimeMillis() <= cached.expiresAt)) {
                OrspNrsTuple orspNrsTuple = new OrspNrsTuple();
                orspNrsTuple.flags |= 2;
                orspNrsTuple.action = cached.action;
                orspNrsTuple.domain = host;
                try {
                    nrsRulesEvaluator.nrsService.QueryNrsResponseReceived(orspNrsTuple, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if (this.state == STATE_FAILED || this.lorspSession == null) {
                nrsRulesEvaluator.reportEmpty("doorman not ok");
                this.retriesLeft = MAX_RETRIES;
                this.handler.sendEmptyMessage(MSG_CONNECT);
            } else {
                Map<String, String> params = this.lorspSession.getMap("lorsp", "ur", "params");
                ApiRequest apiRequest = new ApiRequest(params.get("apikey"), this.lorspSession.getEndpoint("lorsp", "ur"), url, this.appId, this.lorspSession.getMap("lorsp", "ur", "headers"), new SecureHttpClient());
                String response = apiRequest.execute();
                // Only status 1 turns the response into an entry and caches it. Status 4 also
                // requests a new session, and every status other than 1 reports the response text
                // as an empty answer.
                if (apiRequest.getStatus() == 1) {
                    NrsEntry entry = nrsRulesEvaluator.queryNrs(host, urlHash, response, this.currentUrl);
                    if (entry != null) {
                        UrlReputationCache.CacheDbHelper dbHelper = cache.dbHelper;
                        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
                        // make room in a full cache: drop expired rows first, then the oldest ones
                        if (dbHelper.findEntry(entry.key) == null && ((int) DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "t1")) >= UrlReputationCache.CacheDbHelper.MAX_ENTRIES) {
                            DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "t1");
                            // c3 holds expiresAt, so c3>0 spares rows that never expire. An
                            // SQLException from this purge is swallowed and trimming continues.
                            StringBuilder stringBuilder = new StringBuilder("DELETE from t1 WHERE c3>0 AND c3 < ");
                            stringBuilder.append(System.currentTimeMillis());
                            try {
                                writableDatabase.execSQL(stringBuilder.toString());
                            } catch (SQLException e2) {
                                e2.getMessage();
                            }
                            DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "t1");
                            int queryNumEntries = (int) DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "t1");
                            if (queryNumEntries >= UrlReputationCache.CacheDbHelper.MAX_ENTRIES) {
                                // Trims to a tenth below the limit. With MAX_ENTRIES of 1000 and
                                // 1000 rows left, 100 rows are requested; if more than 900 rows
                                // remain afterwards, the excess is removed by a second call with
                                // the flag set to true.
                                dbHelper.deleteEntries(queryNumEntries - UrlReputationCache.CacheDbHelper.MAX_ENTRIES + (UrlReputationCache.CacheDbHelper.MAX_ENTRIES / 10), false);
                                int remaining = ((int) DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "t1")) - UrlReputationCache.CacheDbHelper.MAX_ENTRIES + UrlReputationCache.CacheDbHelper.MAX_ENTRIES / 10;
                                if (remaining > 0) {
                                    dbHelper.deleteEntries(remaining, true);
                                }
                            }
                        }
                        // c1 stores the entry key that findEntry looks up, c2 the action and c3
                        // the expiry tested above.
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("c1", entry.key);
                        contentValues.put("c2", Integer.valueOf(entry.action));
                        contentValues.put("c3", Long.valueOf(entry.expiresAt));
                        writableDatabase.insert("t1", null, contentValues);
                    }
                } else {
                    if (apiRequest.getStatus() == 4 && !this.handler.hasMessages(MSG_CONNECT)) {
                        this.handler.sendEmptyMessage(MSG_CONNECT);
                    }
                    nrsRulesEvaluator.reportEmpty(response);
                }
            }
            z = true;
        }
        return z;
    }

    /**
     * Drops user info, query and fragment, and an absent port (-1) is left out of the rebuilt URI.
     * Returns null when either parse fails.
     */
    private static URI toUri(String str) {
        try {
            URL url = new URL(str);
            return new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), null, null);
        } catch (MalformedURLException | URISyntaxException e) {
            return null;
        }
    }
}
