package jp.bravotra;

import android.content.Context;
import android.os.Bundle;

/**
 * The DRM library's interface: init with the caller's key, then auth a request.
 */
public interface IDrm {
  boolean init(Context context, String keyId, String publickey);

  String auth(Bundle reqData);
}
