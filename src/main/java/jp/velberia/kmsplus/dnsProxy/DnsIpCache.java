package jp.velberia.kmsplus.dnsProxy;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

public class DnsIpCache {

	static String TAG = "b";

	static ConcurrentHashMap<String, String> domainIpMap;

	/**
	 * Only reports a missing domain map; no cached answer is produced.
	 *
	 * @return always null
	 */
	public static ByteBuffer lookup(DnsQuery query) {
		// A null map is only logged; the query is never read.
		if (domainIpMap == null) {
			Log.d(TAG, "DOMAINS_IP_MAPS IS　NULL　HOST FILE ERROR");
		}
		return null;
	}
}
