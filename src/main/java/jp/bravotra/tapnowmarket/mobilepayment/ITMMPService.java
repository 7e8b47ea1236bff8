package jp.bravotra.tapnowmarket.mobilepayment;

import android.os.Bundle;

/**
 * Tapnow Market Mobile Payment Service: one request bundle in ("requestType" and its data), one
 * response bundle out ("responseCode" and its data).
 */
public interface ITMMPService {
    Bundle Request(Bundle b);
}
