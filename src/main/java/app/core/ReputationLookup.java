/*
 * Resolves module keys against a remote reputation service and keeps the verdicts in a shared
 * cache. lookup picks up to 50 unresolved modules, and sendRequest posts their keys to an
 * authenticated URL and writes each returned state, name and description back into the modules.
 * The counters and flags that sendRequest sets are read by lookup right after it returns.
 * applyCache reads the static cache, which exists only after a ReputationLookup has been
 * constructed.
 */
package app.core;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReputationLookup {

	/**
	 * Static and shared by every instance; each constructor replaces it with the result of
	 * ScanResultCache.getInstance.
	 */
	private static ScanResultCache cache;
	public Credentials config;
	private long retryAfterMs, elapsedMs, serverTimeMs;
	public boolean cancelled = false;
	private boolean timedOut;
	public HttpConnection request;
	private boolean networkFailed = false;
	/**
	 * Cleared by any key that is absent, null or lacking the result field; when it is false,
	 * lookup reports a finished last batch as ERROR.
	 */
	private boolean allFound = true;
	private int retryCount = 0;

	public ReputationLookup(Credentials auth) {
		cache = ScanResultCache.getInstance(ScannerService.getContext());
		config = auth;
	}

	/**
	 * Modules without a cache hit keep their values. Only verdicts of type 2 set cached, so
	 * entries stored by sendRequest (type 1) leave the flag unset.
	 */
	public static void applyCache(List<ModuleInfo> modules) {
		ScanResultCache cache1 = cache;
		cache1.open();

		Iterator<ModuleInfo> iterator = modules.iterator();
		ModuleInfo info = null;

		while (iterator.hasNext()) {
			info = iterator.next();
			if (info.key != null && info.key.length() != 0) {
				CachedVerdict verdict2 = cache.get(info.key);

				if (verdict2 != null) {
					info.state = verdict2.score;
					info.name = verdict2.label;
					info.description = verdict2.extra;
					if (verdict2.type == 2) {
						info.cached = true;
					}
				}
			}
		}
	}

	/**
	 * Each key is followed by a newline, so keys a and b give a, newline, b, newline, in the map's
	 * iteration order.
	 */
	private static final String joinKeys(Map<String, ModuleInfo> batch) {
		StringBuilder builder;

		builder = new StringBuilder();
		String key;

		for (Iterator<String> iterator = batch.keySet().iterator(); iterator.hasNext(); ) {
			key = (String) iterator.next();
			builder.append(key);
			builder.append("\n");
		}

		return builder.toString();
	}

	/**
	 * Returns 0 on success, 100 for a bad URL or bad JSON, 102 for an authentication failure, 103
	 * when cancelled and 104 for I/O or authentication network errors; any other code from the
	 * connection passes through. The counters are reset first, so a failure before the post leaves
	 * them at 0.
	 */
	private int sendRequest(Map<String, ModuleInfo> batch, boolean storeResults) {
		int b = 0;
		this.networkFailed = false;
		this.allFound = true;
		this.retryAfterMs = 0;
		this.elapsedMs = 0;
		this.serverTimeMs = 0;

		try {
			synchronized (this) {
				if (this.cancelled) {
					return 103;
				}

				// isFirst decides between ? and &: once the test call is appended, the first extra
				// parameter is joined with &.
				StringBuilder builder = new StringBuilder(this.config.authenticate("lorsp", "fr"));
				boolean isFirst = true;
				UltralightSettings settings = UltralightSettings.getInstance();
				if (settings.getBoolean("ULSETT_a4")) {
					Credentials.appendTestCall(builder, true);
					isFirst = false;
				}
				Map<String, String> extraParams = this.config.fetchParams("lorsp", "fr");
				if (extraParams != null && extraParams.size() > 0) {
					for (Map.Entry<String, String> entry : extraParams.entrySet()) {
						builder.append(isFirst ? "?" : "&");
						builder.append(entry.getKey());
						builder.append("=");
						builder.append(entry.getValue());
						isFirst = false;
					}
				}
				URL endpoint = new URL(builder.toString());
				Map<String, String> headers = this.config.fetchHeaders("lorsp", "fr");
				String UserAgent = UserAgentFilters.buildUserAgent(ScannerService.getContext());

				this.request = new HttpConnection(endpoint, 10000, "text/plain; charset=utf-8",
						headers, UserAgent, false);
			}

			b = 103;
			if (!cancelled) {
				String keylist = joinKeys(batch);
				b = this.request.post(keylist, 0);
			}

			// On 102 the credentials are disconnected and the same batch is sent again. The nested
			// call fills the counters itself, so this branch does not copy them. Because lookup
			// resets retryCount, one lookup makes at most three attempts.
			if (b == 102 && this.retryCount < 2) {
				this.retryCount++;
				this.config.disconnect();
				b = this.sendRequest(batch, storeResults);
			} else {
				String json = this.request.responseBody.toString();

				// The fields are filled from bytesWritten, responseLength and elapsedMillis in
				// that pairing, and lookup passes them on unchanged.
				this.retryAfterMs = this.request.bytesWritten;
				this.elapsedMs = this.request.responseLength;
				this.serverTimeMs = this.request.elapsedMillis;
				this.timedOut = this.request.aborted;

				if (b == 0) {
					JSONObject responseJson = new JSONObject(json);

					UltralightSettings settings = UltralightSettings.getInstance();
					// ULSETT_z29 equal to 1 selects gen_r as the result field; any other value
					// selects fso_r.
					String resultField = (settings.getLong("ULSETT_z29") == 1L) ? "gen_r" : "fso_r";

					for (Map.Entry<String, ModuleInfo> entry : batch.entrySet()) {
						synchronized (this) {
							// The recheck runs per entry, so a cancel mid-response returns 103
							// with the earlier modules already updated.
							if (this.cancelled) {
								return 103;
							}
						}

						String key = entry.getKey();
						if (key == null) {
							continue;
						}

						ModuleInfo modInfo = entry.getValue();

						// States -2 (key absent), -3 (null entry) and -4 (no result field) are all
						// negative, so lookup selects these modules again.
						if (!responseJson.has(key)) {
							modInfo.state = -2;
							this.allFound = false;
							continue;
						}
						if (responseJson.isNull(key)) {
							modInfo.state = -3;
							this.allFound = false;
							continue;
						}

						JSONObject file = responseJson.getJSONObject(key);
						int state = -4;
						int score = 0;
						String label = null;
						String certDesc = null;

						boolean hasResult = true;
						if (file.has(resultField)) {
							state = file.getInt(resultField);
						} else {
							hasResult = false;
							this.allFound = false;
						}
						modInfo.state = state;

						boolean hasTtl = true;
						if (file.has("ttls")) {
							score = file.getInt("ttls");
						} else {
							hasTtl = false;
						}
						if (file.has("infname2")) {
							label = file.getString("infname2");
							modInfo.name = label;
						}
						if (file.has("cert_limit")) {
							JSONObject certLimit = file.getJSONObject("cert_limit");
							if (certLimit.has("not_perm")) {
								certDesc = certLimit.getString("not_perm");
								modInfo.description = certDesc;
							}
						}

						if (hasResult && hasTtl && storeResults) {
							cache.open();
							// ttls counts seconds: ttls 3600 gives an expiry 3,600,000 ms after
							// now. An entry is cached only when it has both a result and ttls.
							long expiry = System.currentTimeMillis() + score * 1000L;
							CachedVerdict fresh = new CachedVerdict(key, expiry, state, label, 1, certDesc);
							cache.put(fresh);
						}
					}

					b = 0;
				}
			}
		} catch (MalformedURLException ignored) {
			b = 100;
		} catch (IOException e) {
			b = cancelled ? 103 : 104;
		} catch (JSONException ignored) {
			b = 100;
		} catch (UltralightAuthenticationException ignored) {
			b = cancelled ? 103 : 102;
		} catch (UltralightAuthNetworkException ignored) {
			this.networkFailed = true;
			b = cancelled ? 103 : 104;
		}
		return b;
	}

	public final ReputationLookup.LookupResult lookup(List<ModuleInfo> modules) {
		cancelled = false;
		Map<String, ModuleInfo> batch = new HashMap<>();
		Iterator<ModuleInfo> iterator = modules.iterator();

		// Build one batch: modules with a key and a negative state, up to 50 modules.
		while (iterator.hasNext()) {
			ModuleInfo info = iterator.next();
			// Only keyed modules with a negative state are sent. A repeated key replaces the
			// earlier module in the map, so only the last module with that key gets the result.
			if (info.key != null && info.key.length() != 0 && info.state < 0) {
				batch.put(info.key, info);
			}
			// The check follows the put, so the loop stops at the 50th distinct key. Any module
			// left after that point, whether it qualifies or not, makes a successful result
			// OK_MORE_AVAILABLE.
			if (batch.size() == 50) {
				break;
			}
		}

		// Bail out early if nothing to lookup.
		if (batch.size() == 0) {
			return new LookupResult(LookupResult.LookupStatus.OK, elapsedMs, retryAfterMs, serverTimeMs);
		}

		// Reset here rather than in sendRequest, because sendRequest calls itself for retries and
		// must see the running count.
		retryCount = 0;
		// Do one network request.
		int b = sendRequest(batch, true);

		LookupResult result;
		if (b == 0) {
			if (iterator.hasNext()) {
				result = new LookupResult(LookupResult.LookupStatus.OK_MORE_AVAILABLE, elapsedMs, retryAfterMs, serverTimeMs);
			} else {
				result = !allFound ? new LookupResult(LookupResult.LookupStatus.ERROR, elapsedMs, retryAfterMs, serverTimeMs) :
						new LookupResult(LookupResult.LookupStatus.OK, elapsedMs, retryAfterMs, serverTimeMs);
			}
		} else if (b == 103) {
			result = new LookupResult(LookupResult.LookupStatus.CANCELLED, elapsedMs, retryAfterMs, serverTimeMs);
		} else if (b == 102) {
			result = new LookupResult(LookupResult.LookupStatus.EXPIRED, elapsedMs, retryAfterMs, serverTimeMs);
		} else if (b == 104 && timedOut) {
			result = new LookupResult(LookupResult.LookupStatus.ERROR_TIMEOUT, elapsedMs, retryAfterMs, serverTimeMs);
		} else if (b == 104 && networkFailed) {
			result = new LookupResult(LookupResult.LookupStatus.AUTHENTICATION_TIMEOUT, elapsedMs, retryAfterMs, serverTimeMs);
		} else {
			result = new LookupResult(LookupResult.LookupStatus.ERROR, elapsedMs, retryAfterMs, serverTimeMs);
		}

		return result;
	}

	public static final class LookupResult {
		public final long elapsedMs, retryAfterMs, serverTimeMs;
		public LookupStatus status;

		public LookupResult(LookupResult.LookupStatus status, long elapsedMs, long retryAfterMs,
							long serverTimeMs) {
			this.status = status;
			this.elapsedMs = elapsedMs;
			this.retryAfterMs = retryAfterMs;
			this.serverTimeMs = serverTimeMs;
		}

		public enum LookupStatus {
			OK, OK_MORE_AVAILABLE, ERROR, ERROR_TIMEOUT, CANCELLED, EXPIRED,
			AUTHENTICATION_TIMEOUT, ERROR_NO_NETWORK
		}
	}
}
