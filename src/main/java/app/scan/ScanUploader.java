/*
 * Sends a file to the ICAP scan service as a RESPMOD request. It attaches a URL-encoded JSON
 * report about the file and device in an X-Object-Meta header. upload loops over build URI,
 * throttle check, send, statistics and status handling, and retries while the supplied
 * RetryTimeouts allows. The one IcapClient is reused, and its response fields (headers, body,
 * status code) are read after each request by upload, fetchRecipe and scanResultCode. A shared
 * ResultCache counts server failures per file hash and blocks further uploads of a hash once the
 * limit is reached.
 */
package app.scan;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class ScanUploader {
	public final IcapClient http;
	/**
	 * Shared ResultCache singleton that holds the per-hash failure counts used to refuse repeated
	 * uploads.
	 */
	public final ResultCache throttle;

	/**
	 * Non-null only while upload is waiting for the next retry inside its loop.
	 */
	public RetryTimeouts backoff = null;
	public boolean running = false;
	public final ScanRequestBuilder config;
	/**
	 * Adds up bytesSent of earlier requests that did not complete, and drops back to 0 once the
	 * previous request completed.
	 */
	public long uploadedBytes;

	/**
	 * Fingerprints the resources.arsc entry of the APK archive. Returns an empty array when the
	 * entry is missing or the archive cannot be read. The finally block closes the archive on
	 * every path.
	 */
	static JSONArray resourceArscHashes(final ApkInfo apk) {
		final JSONArray list = new JSONArray();
		new ResourceFingerprint();
		ZipFile archive = null;
		try {
			archive = new ZipFile(new File(apk.getAbsolutePath()));
			final ZipEntry resources = archive.getEntry("resources.arsc");
			if (resources != null) {
				list.put(ResourceFingerprint.computeFingerprint(archive, resources));
			} else {
				apk.getAbsolutePath();
			}
		} catch (IOException e) {

		} finally {
			if (archive != null) {
				try {
					archive.close();
				} catch (IOException e) {

				}
			}
		}

		return list;
	}

	/**
	 * Skips null values, so the key is left out rather than written as JSON null. A JSONException
	 * from put is swallowed.
	 */
	static void putIfNotNull(final JSONObject obj, final String name, final String val) {
		if (val == null)
			return;
		try {
			obj.put(name, val);
		} catch (JSONException e) {

		}
	}

	/**
	 * Builds one object per signature, and an empty array when the signature set is null.
	 */
	static JSONArray certificatesJson(final ApkInfo info) {
		final JSONArray jsonSigs = new JSONArray();
		final Set<ApkInfo.Signature2> signatures = info.getSignatures();
		if (null != signatures) {
			for (final ApkInfo.Signature2 sig : signatures) {
				final JSONObject obj = new JSONObject();
				putIfNotNull(obj, "sha1", sig.sha256);
				putIfNotNull(obj, "certificate", sig.base64.toString());
				jsonSigs.put(obj);
			}
		}
		return jsonSigs;
	}

	static JSONArray permissionsJson(final ApkInfo info) {
		final JSONArray jsonPerms = new JSONArray();
		final Set<String> perm = info.getPermissions();
		if (perm != null) {
			for (final String s : perm)
				jsonPerms.put(s);
		}
		return jsonPerms;
	}	

	/**
	 * These put helpers swallow the checked JSONException, so a failed put just leaves the key
	 * missing.
	 */
	static void putLong(final JSONObject parent, final String name, final long value) {
		try {
			parent.put(name, value);
		} catch (JSONException e) {

		}
	}

	static void putArray(final JSONObject parent, final String name, final JSONArray array) {
		try {
			parent.put(name, array);
		} catch (JSONException e) {

		}
	}

	static void putObject(final JSONObject parent, final String name, final JSONObject block) {
		try {
			parent.put(name, block);
		} catch (JSONException e) {

		}
	}

	/**
	 * The JSON is URL-encoded as UTF-8 so it can travel as a single header value. Null is returned
	 * only if that encoding throws.
	 */
	private static String encodeReport(final ScanTarget target) {
		final JSONObject rootNode = new JSONObject();

		putLong(rootNode, "file_size", target.getSize());
		putIfNotNull(rootNode, "sha1", target.getMd5());
		putIfNotNull(rootNode, "sha256", target.getSha256());

		final JSONObject deviceNode = new JSONObject();

		final ConnectionMonitor network = ConnectionMonitor.getInstance();
		final Context context = ScanService.appContext;
		// Refreshing first makes the network_type below reflect the current connection, not a
		// stale state.
		network.refreshConnectionState(context);

		final boolean isWifi = network.state == ConnectionMonitor.ConnectionState.WIFI_AVAILABLE;
		final String network_type;
		if (isWifi) {
			network_type = "Wifi";
		} else {
			network_type = UpdateInfo.getNetworkGeneration(context);
		}
		putIfNotNull(deviceNode, "network_type", network_type);

		putObject(rootNode, "device", deviceNode);

		// APK fields are added only for APK targets. The cast relies on the APK file type meaning
		// the target is an ApkInfo.
		if (ScanTarget.FileType.APK == target.getFileType()) {
			final ApkInfo apk = (ApkInfo) target;

			putIfNotNull(rootNode, "application_name", apk.getAppLabel());
			putIfNotNull(rootNode, "installer", apk.getInstaller());
			putIfNotNull(rootNode, "package_name", apk.getPackageName());
			putIfNotNull(rootNode, "app_version", apk.getVersionName());

			// Turns the path into a coarse location label. Downloads is checked before the
			// external-storage root because it lies under that root; swapping the two checks would
			// report downloads as "sdcard". Unmatched paths are cut to 8 characters, e.g.
			// "/vendor/app/x.apk" becomes "/vendor/".
			String file_path = apk.getAbsolutePath();
			if (TextUtils.isEmpty(file_path)) {
				file_path = "";
			} else if (file_path.startsWith(File.separator + "system" + File.separator)) {
				file_path = "system";
			} else if (file_path.startsWith(File.separator + "data" + File.separator)) {
				file_path = "data";
			} else if (file_path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator)) {
				file_path = "download";
			} else if (file_path.startsWith(Environment.getExternalStorageDirectory().getPath() + File.separator)) {
				file_path = "sdcard";
			} else if (file_path.startsWith(File.separator + "mnt" + File.separator + "asec" + File.separator)
								 || file_path.startsWith(File.separator + "mnt" + File.separator + "secure" + File.separator + "asec" + File.separator)) {
				file_path = "asec";
			} else {
				if (file_path.length() > 8) {
					file_path = file_path.substring(0, 8);
				}
			}
			putIfNotNull(rootNode, "file_path", file_path);

			putArray(rootNode, "certificates", certificatesJson(apk));

			final JSONArray perms = permissionsJson(apk);
			try {
				rootNode.put("uses_permissions", perms);
			} catch (JSONException e) {

			}

			putLong(rootNode, "tampered", apk.fromFile ? 1 : 0);
			// Detected targets are cast to PackageFile and report a skeleton_apk block. Other
			// targets report the resources.arsc fingerprint instead.
			if (target.isDetected()) {
				final PackageFile info = (PackageFile) apk;
				final JSONObject infected_obj = new JSONObject();
				putLong(infected_obj, "orig_file_size", info.sizeBytes);
				putIfNotNull(infected_obj, "orig_sha1", info.packageName2);
				putIfNotNull(infected_obj, "orig_sha256", info.label);
				try {
					rootNode.put("skeleton_apk", infected_obj);
				} catch (JSONException e) {

				}
			} else {
				final JSONArray hashes = resourceArscHashes(apk);
				try {
					rootNode.put("resources_arsc_ssdeep_hash", hashes);
				} catch (JSONException e) {

				}
			}
		}

		String report = null;
		try {
			final String json = rootNode.toString();
			report = URLEncoder.encode(json, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		}
		return report;
	}

	/**
	 * While the expiry stored under ULSETT_z22 lies in the future, the cached recipe in ULSETT_z23
	 * is returned without a request. Otherwise an OPTIONS request is sent. The recipe is stored
	 * and returned only if the status is OK, the body type is "Skeleton-APK-Recipe", the TTL is
	 * positive and a body is present. For example, Options-TTL "3600" sets the expiry to now +
	 * 3,600,000 ms. In every other case the result is null.
	 */
	public final String fetchRecipe(final UltralightSettings store) {
		String recipe = null;

		final long expiration = store.getLong("ULSETT_z22");
		final long now = System.currentTimeMillis();
		if (expiration > now) {
			recipe = store.getString("ULSETT_z23");
		} else {
			URI uri = null;
			try {
				// The -1 leaves out idle_scan_progress. If an auth exception leaves uri null, no
				// request is sent and null is returned.
				uri = buildScanUri(false, -1);
			} catch (UltralightAuthenticationException e) {
			} catch (UltralightAuthNetworkException e) {
			}
			IcapClient.Status2 status = null;
			if (uri != null) {
				status = http.options(uri);
			}
			
			if (IcapClient.Status2.OK == status) {
				final String ttl = http.responseHeaders.get("Options-TTL");
				final byte[] optBody = http.body;
				String type = http.responseHeaders.get("Opt-body-type");
				if ("Skeleton-APK-Recipe".equals(type)) {
					long validLen = 0;
					if (null != ttl) {
						try {
							validLen = Long.parseLong(ttl);
						} catch (final NumberFormatException e) {

						}
					}
					String opts = null;
					if (null != optBody) {
						try {
							opts = new String(optBody, "UTF-8");
						} catch (final UnsupportedEncodingException e) {

						}
					}
					if (validLen > 0 && opts != null) {
						final long newExpire = System.currentTimeMillis() + validLen * 1000L;
						store.setLong("ULSETT_z22", newExpire);
						store.setString("ULSETT_z23", opts);
						recipe = opts;
					}
				}
			}
		}
		return recipe;
	}

	/**
	 * Reads the scan-result header of the last request: "infected" gives 1, "grayware" gives 2,
	 * and anything else, including a missing header, gives 0.
	 */
	public final int scanResultCode() {

		final String scanResult = http.responseHeaders.get("X-TelteNo-Scan-Result");
		int result = 0;

		if ("infected".equals(scanResult)) {
			result = 1;
		} else if ("grayware".equals(scanResult)) {
			result = 2;
		}

		return result;
	}

	/**
	 * Configures the shared client with preview length 0 and the secure flag set. allow204 is
	 * turned on only when ULSETT_z21 is true. A non-null user agent that fails
	 * IcapClient.isValidToken makes the constructor throw IllegalArgumentException.
	 */
	private ScanUploader(final IcapClient client, final ScanRequestBuilder builder) {
		final Context context = ScanService.appContext;

		http = client;

		http.previewLength = 0;
		final String userAgent = UserAgentData.getUserAgent(context);
		if (userAgent != null && !IcapClient.isValidToken(userAgent, 31, 256, "\u007f")) {
			throw new IllegalArgumentException("Header value can only contain 8-bit characters.");
		}
		http.userAgent = userAgent;

		final UltralightSettings cfg = UltralightSettings.getInstance();
		if (cfg.getBoolean("ULSETT_z21"))
			http.allow204 = true;

		http.secure = true;
		config = builder;

		throttle = ResultCache.getInstance(context);
		uploadedBytes = 0;
	}

	public ScanUploader(final ScanRequestBuilder builder) {
		this(new IcapClient(), builder);
	}

	/**
	 * The service key is "gen" when ULSETT_z29 equals 1 and "fso" otherwise. Extra params are
	 * appended as raw "&name=value" with no encoding, so a value that makes the string an invalid
	 * URI makes URI.create throw IllegalArgumentException. A progress of 42 appends
	 * "&idle_scan_progress=42", while a negative value appends nothing.
	 */
	private URI buildScanUri(final boolean useHeaders, final long idleScanProgress)
			throws UltralightAuthNetworkException, UltralightAuthenticationException {
		final UltralightSettings store = UltralightSettings.getInstance();
		final long isAVScannerQuery = store.getLong("ULSETT_z29");
		final String key = ((1 == isAVScannerQuery) ? "gen" : "fso");

		final String serviceURL = config.getSetting("scan", key);
		final StringBuilder queryUrl = new StringBuilder(serviceURL);
		config.appendRespmodQuery(queryUrl, useHeaders);

		final Map<String, String> params = config.getParams("scan", key);
		if (params != null && params.size() > 0) {
			for (final Map.Entry<String, String> extraParams : params.entrySet()) {
				final String objectParamName = extraParams.getKey();
				final String objectParamValue = extraParams.getValue();
				queryUrl.append("&");
				queryUrl.append(objectParamName);
				queryUrl.append("=");
				queryUrl.append(objectParamValue);
			}
		}
		if (idleScanProgress >= 0) {
			final String idleScanProgressString = String.valueOf(idleScanProgress);
			queryUrl.append("&");
			queryUrl.append("idle_scan_progress");
			queryUrl.append("=");			
			queryUrl.append(idleScanProgressString);
		}

		return URI.create(queryUrl.toString());
	}

	enum ErrorCode {
		NO_ERROR,
		AUTH_ERROR,
		AUTH_NETWORK_ERROR,
		MIND_OVERHEATED,
		SERVER_ERROR,
		NO_NETWORK
	}

	/**
	 * Reset to NO_ERROR at the start of each attempt. After upload returns false, it tells why.
	 */
	public ErrorCode lastError = ErrorCode.NO_ERROR;

	/**
	 * Returns true only for status OK with an HTTP status other than 401, 408 or 5xx. The retry
	 * flag is passed to buildScanUri as useHeaders.
	 */
	public final boolean upload(final ScanTarget target, final RetryTimeouts backoff, final boolean retry, final ScanRecord result, final long idleScanProgress) {
		URI combinedUri;
		boolean retrying;

		this.running = false;

		try {
			final ConnectionMonitor state = ConnectionMonitor.getInstance();
			retrying = true;
			while (retrying) {
				lastError = ErrorCode.NO_ERROR;
				combinedUri = buildScanUri(retry, idleScanProgress);
				final IcapClient.Status2 status;
				final String md5 = target.getMd5();
				{
					// A hash already counted 10 times is refused with MIND_OVERHEATED and no
					// request is sent. For example, a count of 9 still goes through. An empty hash
					// is never throttled.
					throttle.open();
					final ResultCache cache = throttle;
					final boolean ok = (TextUtils.isEmpty(md5) || (cache.getCount(md5) < 10));
					if (!ok) {
						lastError = ErrorCode.MIND_OVERHEATED;
						return false;
					}
				}
				final UltralightSettings store = UltralightSettings.getInstance();
				final long QUERY_BY_FISECURE = 1;
				final String serviceKey = (store.getLong("ULSETT_z29") == QUERY_BY_FISECURE ?
																	 "gen" : "fso"); 

				final String reportEncoded = encodeReport(target);
				// When offline, no request is sent and no statistics are recorded. The status
				// becomes CANT_CONNECT and 100 is added to the backoff timeout.
				if (state.isConnected(ScanService.appContext)) {
					http.extraHeaders = config.getHeaders("scan", serviceKey);
					if (reportEncoded != null) {
						if (TextUtils.isEmpty("X-Object-Meta") || TextUtils.isEmpty(reportEncoded)) {
							throw new IllegalArgumentException("Extra request header needs to start with X-");
						}
						if (!IcapClient.isValidToken("X-Object-Meta", 32, 127, "()<>@,;:\\\"/[]?={}")) {
							throw new IllegalArgumentException("Header key can only contain ASCII characters.");
						}
						if (!IcapClient.isValidToken(reportEncoded, 31, 256, "\u007f")) {
							throw new IllegalArgumentException("Header value can only contain 8-bit characters.");
						}
						http.pendingHeaders.put("X-Object-Meta", reportEncoded);
					}

					if (!http.completed) {
						uploadedBytes += http.bytesSent;
					} else {
						uploadedBytes = 0;
					}

					status = http.respmod(combinedUri, new File(target.getAbsolutePath()));

					QueryStats.Outcome queryOutcome = QueryStats.Outcome.ERROR;
					if (status == IcapClient.Status2.OK)
						queryOutcome = QueryStats.Outcome.SUCCESS;
					else if (status == IcapClient.Status2.READ_TIMEOUT)
						queryOutcome = QueryStats.Outcome.TIMEOUT;

					final long sent = http.bytesSent;
					final long received = http.bytesReceived;
					final long duration = http.durationMs;
					// take over the collected close status codes and reset them for the next request
					final ArrayList<Integer> codes = new ArrayList<>();
					codes.addAll(http.statusCodes);
					http.statusCodes.clear();
					final boolean detected = target.isDetected();

					// Statistics are created on the first attempt and then accumulated over later
					// retries of the same record.
					final ScanStats scanStats = result.scanStats;
					if (scanStats == null) {
						result.scanStats = new ScanStats(queryOutcome, sent, received, duration, status, codes, detected);
					} else {
						scanStats.addScan(queryOutcome, sent, received, duration, status, codes, detected);
					}
				} else {
					status = IcapClient.Status2.CANT_CONNECT;
					if (backoff != null)
						backoff.addTimeout(100);
				}

				final String logString = new StringBuilder("sbq: ").append(status.code).append(" (").append(target.getMd5()).append(")").toString();
				if (logString != null)
					AppLog.info("Ultralight", logString);

				final int httpStatus = http.statusCode;
				// For example, status OK with HTTP 503 is not a success; backoff_now below then
				// counts it as a server failure.
				final boolean ok = status == IcapClient.Status2.OK
					&& (httpStatus == 408 || (httpStatus >= 500 && httpStatus < 600)) == false
					&& httpStatus != 401;
				if (ok)
					return true;
				// A cancelled request, or NO_CONTENT with no HTTP status (-1), ends the upload
				// without any retry.
				if (status == IcapClient.Status2.CANCELLED)
					return false;
				if (status == IcapClient.Status2.NO_CONTENT && httpStatus == -1)
					return false;

				final boolean backoff_now =
					status == IcapClient.Status2.READ_TIMEOUT 		|| 
					status == IcapClient.Status2.UNEXPECTED_100 	|| 
					status == IcapClient.Status2.UNEXPECTED_CLOSE ||
					status == IcapClient.Status2.MALFORMED_REPLY  || 
					(httpStatus == 408 || (httpStatus >= 500 && httpStatus < 600));

				// Each server-side failure raises the hash's count in the shared cache. Ten of
				// them make the throttle check above refuse the hash.
				if (backoff_now) {
					final String theHash = target.getMd5();
					throttle.open();
					throttle.incrementCount(theHash);
					lastError = ErrorCode.SERVER_ERROR;
				}

				// A 401 triggers reauthentication, so a retry can go out with fresh credentials.
				if (httpStatus == 401)
					config.reauthenticate();

				// A retry happens only when a backoff was given and it has retries left or an
				// override timeout set. Retry-After is read in seconds and capped at 60 s: "120"
				// gives 60000 ms and "5" gives 5000 ms. A missing or non-numeric header throws
				// NumberFormatException, which leaves the override unchanged.
				final boolean hasBackoff = (backoff != null && (backoff.remainingRetries > 0 || backoff.overrideTimeout > 0));
				if (hasBackoff) {
					this.backoff = backoff;
					try {
						final String retryAfter = http.responseHeaders.get("retry-after");
						final long delaySeconds = Long.parseLong(retryAfter);
						final long overrideTimeoutMillis = delaySeconds > 60 ? 60L * 1000L : delaySeconds * 1000L;
						this.backoff.overrideTimeout = overrideTimeoutMillis;
					} catch (final NumberFormatException e) {

					}
					// The backoff is exposed through the field only while waitNextTimeout runs,
					// and its answer decides whether the loop runs again.
					final boolean retryingRequested = this.backoff.waitNextTimeout();
					this.backoff = null;
					retrying = retryingRequested;
				} else {
					retrying = false;
				}
			}
		} catch (UltralightAuthenticationException e) {
			lastError = ErrorCode.AUTH_ERROR;
		} catch (UltralightAuthNetworkException e) {
			lastError = ErrorCode.AUTH_NETWORK_ERROR;
		}
		return false;
	}
}
