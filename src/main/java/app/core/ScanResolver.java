/*
 * Settles a scan target's verdict by first evaluating its modules against cached verdicts and,
 * when that stays unresolved, querying the reputation service batch by batch until Engine.evaluate
 * resolves or a stop condition ends the loop. Each lookup writes states into the shared modules
 * list that the next evaluation reads, and transfer figures are recorded on the report's Request.
 * Retries after errors block on a RetryBarrier. The final status and verdict map to a
 * ScannerService.ScanResult, and fillReport sets the report's verdict and detection source.
 */
package app.core;

import app.core.Engine.ReportState;
import app.core.Engine.ReportState.Brand;
import app.core.ReputationLookup.LookupResult;
import com.telteno.ufo.Infection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ScanResolver {
	public final ReputationLookup lookupClient;
	private boolean cancelled;
	/**
	 * Non-null only while scan is blocked in awaitSignal for a retry.
	 */
	public RetryBarrier pendingRetry;

	public ScanResolver(ReputationLookup client) {
		super();
		this.cancelled = false;
		this.pendingRetry = null;
		this.lookupClient = client;
	}

	/**
	 * extra true selects cache sources and false selects ORSP sources. Brand MIND always maps to
	 * CACHE_NODETECTION, and verdicts other than infected, PUA or clean leave the report
	 * untouched.
	 */
	private static void fillReport(ScanResult result, ReportState state, boolean extra) {
		if (state.verdict == ScannerService.ScanResult.INFECTED) {
			result.verdict = ScanResult.ScanVerdict.MALWARE;
			if (extra) {
				result.source = ScanResult.DetectionSource.CACHE_DETECTION;
			} else {
				result.source = ScanResult.DetectionSource.ORSP_DETECTION;
			}
		} else if (state.verdict == ScannerService.ScanResult.INFECTED_PUA) {
			result.verdict = ScanResult.ScanVerdict.PUA;
			if (extra) {
				result.source = ScanResult.DetectionSource.CACHE_DETECTION;
			} else {
				result.source = ScanResult.DetectionSource.ORSP_DETECTION;
			}
		} else if (state.verdict == ScannerService.ScanResult.CLEAN) {
			result.verdict = ScanResult.ScanVerdict.CLEAN;
			switch (state.brand) {
				case NORMAL:
					if (extra) {
						result.source = ScanResult.DetectionSource.CACHE_CLEAN;
						break;
					}

					result.source = ScanResult.DetectionSource.ORSP_CLEAN;
					break;
				case _101:
					if (extra) {
						result.source = ScanResult.DetectionSource.CACHE_101;
						break;
					}

					result.source = ScanResult.DetectionSource.ORSP_101;
					break;
				case MIND:
					result.source = ScanResult.DetectionSource.CACHE_NODETECTION;
					break;
			}
		}
	}

	public final ScannerService.ScanResult scan(ScanTarget sample, Infection infectorOrNull, RetryBarrier backup,
								 ScanResult report) {
		report.scanType = Brand.NORMAL;
		boolean continueLoop = false;
		List<ModuleInfo> modules = null;
		// Clears any earlier cancellation, so only setCancelled(true) during this scan stops it.
		this.setCancelled(false);

		ReportState state = new ReportState(ScannerService.ScanResult.UNKNOWN, Brand.NORMAL);

		// Null, non-APK and non-precognized targets yield no modules and return UNKNOWN before
		// sample is dereferenced. A precognized target is looked up by its SHA-1 alone.
		if (sample == null) {
			modules = new ArrayList<>();
		} else if (sample.getFileType() == ScanTarget.FileType.APK) {
			modules = Engine.collectModules((ApkFile) sample);
		} else if (sample.getFileType() == ScanTarget.FileType.ONLINE_PRECOGNIZED) {
			modules = new ArrayList<>();
			modules.add(new ModuleInfo(sample.getSha1()));
		} else {
			modules = new ArrayList<>();
		}

		if (modules.size() == 0) return ScannerService.ScanResult.UNKNOWN;
		UltralightSettings settings = UltralightSettings.getInstance();
		// With ULSETT_z2 off, no local evaluation runs and state stays UNKNOWN, which forces a
		// lookup.
		if (settings.getBoolean("ULSETT_z2")) {
			ReputationLookup.applyCache(modules);
			state = Engine.evaluate(sample, modules, infectorOrNull);
		}

		// Log the client-side result.
		String moduleLineLocal = "cfr: " + state.verdict.code + " " + state.brand.label + " (" + sample.getSha1() + ")";
		if (moduleLineLocal != null) UltralightLog.info("Ultralight", moduleLineLocal);

		ScannerService.ScanResult verdict = state.verdict;
		// CANCELLED, CLEAN, INFECTED and INFECTED_PUA are the terminal verdicts; any other verdict
		// needs the server.
		continueLoop = verdict == ScannerService.ScanResult.CANCELLED || verdict == ScannerService.ScanResult.CLEAN
				|| verdict == ScannerService.ScanResult.INFECTED
				|| verdict == ScannerService.ScanResult.INFECTED_PUA;

		// Shortcircuit.
		if (continueLoop) {
			// Resolved locally, so the cache variants of each source are used.
			fillReport(report, state, true);
			report.scanType = state.brand;

			return state.verdict;
		}

		// Reaching here means, it's NOT resolved on clientside.

		// AKA "needLookup"
		continueLoop = !this.isCancelled();

		// Here we initialize a default lookup result, state:ERROR
		LookupResult res = new LookupResult(LookupResult.LookupStatus.ERROR, 0L, 0L, 0L);
		UltralightNetworkStatus network = UltralightNetworkStatus.getInstance();
		while (continueLoop) {
			// Lookup.
			if (network.isOnline(ScannerService.getContext())) {
				// Each call sends at most 50 modules and writes their states into the modules
				// list.
				res = this.lookupClient.lookup(modules);
				Request.Outcome transfer = Request.Outcome.SUCCESS;
				switch (res.status) {
					case CANCELLED:
					case ERROR:
					case EXPIRED:
						transfer = Request.Outcome.ERROR;
						break;
					case AUTHENTICATION_TIMEOUT:
					case ERROR_TIMEOUT:
						transfer = Request.Outcome.TIMEOUT;
						break;
					case OK:
					case OK_MORE_AVAILABLE:
						transfer = Request.Outcome.SUCCESS;
				}
				// Authentication timeouts are left out of the transfer statistics. Every other
				// status is recorded, with retryAfterMs passed as the time and elapsedMs as the
				// bytes.
				if (res.status != ReputationLookup.LookupResult.LookupStatus.AUTHENTICATION_TIMEOUT) {
					long timeMs = res.retryAfterMs, bytes = res.elapsedMs, serverTimeMs = res.serverTimeMs;
					if (report.reply == null) {
						report.reply = new Request(transfer, timeMs, bytes, serverTimeMs);
					} else {
						report.reply.record(transfer, timeMs, bytes, new ArrayList<Long>(Arrays.asList(serverTimeMs)));
					}
				}


			} else {
				// No network connection available.
				res.status = ReputationLookup.LookupResult.LookupStatus.ERROR_NO_NETWORK;
				if (backup != null && backup.attemptsLeft > 0) {
					// Marks the current attempt's slot: with 3 slots and 3 attempts left it writes
					// index 0, and with 1 left it writes index 2.
					backup.timeouts[backup.timeouts.length - backup.attemptsLeft] = 100;
				}
			}


			// Evaluate and decide whether to retry
			state = Engine.evaluate(sample, modules, infectorOrNull);

			report.scanType = state.brand;
			verdict = state.verdict;
			continueLoop = verdict == ScannerService.ScanResult.CANCELLED || verdict == ScannerService.ScanResult.CLEAN
					|| verdict == ScannerService.ScanResult.INFECTED
					|| verdict == ScannerService.ScanResult.INFECTED_PUA;
			if (continueLoop) {
				break; // Resolved.
			} else {
				// While unresolved, OK, EXPIRED and CANCELLED end the loop. Error statuses wait on
				// the backup barrier if it still has attempts or a pending timeout.
				// OK_MORE_AVAILABLE falls to default and fetches the next batch.
				switch (res.status) {
					case CANCELLED:
					case EXPIRED:
					case OK:
						continueLoop = false;
						break;
					case ERROR:
					case AUTHENTICATION_TIMEOUT:
					case ERROR_TIMEOUT:
					case ERROR_NO_NETWORK:
						if (backup != null) {
							continueLoop = backup.attemptsLeft > 0 || backup.pendingTimeout > 0L;
							if (continueLoop) {
								this.pendingRetry = backup;
								// The return value of awaitSignal decides whether another attempt
								// follows.
								continueLoop = this.pendingRetry.awaitSignal();
								this.pendingRetry = null;
							}
							break;
						}

						continueLoop = false;
						break;
					default:
						// More results available: keep looking up.
						continueLoop = true;
				}

			}
		}

		String finalLine = "fr: " + state.verdict.code + " " + state.brand.label + " (" + sample.getSha1() + ")";
		if (finalLine != null) UltralightLog.info("Ultralight", finalLine);

		// Cancellation wins over every other outcome, followed by expiry and then authentication
		// timeout.
		if (res.status == LookupResult.LookupStatus.CANCELLED || this.cancelled) {
			return ScannerService.ScanResult.CANCELLED;
		}
		if (res.status == LookupResult.LookupStatus.EXPIRED) {
			return ScannerService.ScanResult.EXPIRED;
		}
		if (res.status == LookupResult.LookupStatus.AUTHENTICATION_TIMEOUT) {
			return ScannerService.ScanResult.AUTHENTICATION_ERROR;
		}
		// An unresolved verdict after a non-OK lookup is an error. After OK it is returned as is,
		// for example UNKNOWN, and fillReport then leaves the report untouched.
		if (!(verdict == ScannerService.ScanResult.CANCELLED || verdict == ScannerService.ScanResult.CLEAN
				|| verdict == ScannerService.ScanResult.INFECTED
				|| verdict == ScannerService.ScanResult.INFECTED_PUA) && res.status != LookupResult.LookupStatus.OK) {
			if (res.status == ReputationLookup.LookupResult.LookupStatus.ERROR_NO_NETWORK) {
				fillReport(report, state, false);
				return ScannerService.ScanResult.ERROR_NO_NETWORK;
			}
			return ScannerService.ScanResult.ERROR;
		}

		fillReport(report, state, false);
		return state.verdict;
	}

	private synchronized boolean isCancelled() {
		return this.cancelled;
	}

	public final synchronized void setCancelled(boolean newCancelledValue) {
		this.cancelled = newCancelledValue;
	}
}
