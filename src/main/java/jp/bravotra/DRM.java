/*
 * Performs a license check against a remote DRM server: init stores the caller's key id and RSA
 * public key and reads the app's package name, then auth validates a Bundle of request fields,
 * copies them into instance fields and sends them. The fields travel in the URL query and also
 * inside a nonce-stamped JSON envelope, which Xcrypt encrypts with the built-in server key and
 * which is posted as the form field "requestbody". The reply is decrypted with the key given to
 * init, its nonce must equal the one just sent, and its "response" value is returned. Handled
 * failures come back as a JSON string such as {"errno":"2003"} instead of an exception. init must
 * succeed before auth, because the request reads pkgName, mKeyId and mPublickey, which init sets.
 */
package jp.bravotra;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import jp.bravotra.tapnowmarket.mobilepayment.Xcrypt;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DRM implements IDrm {
  private static final String TAG = "DRM";

  // DRMサーバへの接続設定
  private static final String DRMSERVER_URL = "http://drm-auth.example/drm/auth/1.x";
  /**
   * Base64 X.509 RSA public key used only to encrypt the outgoing requestbody; replies are
   * decrypted with the key passed to init instead.
   */
  private static final String DRMSERVER_PUBLICKEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC8ujxEDBnaierj7log+iZchQBsK7m70QiffGdJ4zr3YtXw1MJBSL4sAF+RijSxDDop3Qm67gASIhn4DccZbjWEoGMZpZL9bati7Gl4qmSMh1Wtz9ObMeclXe0KIVNzYOPfj2ldeUlp8/FZBGnQ6r71fEz9Rlse4z/wljsCJEi/mwIDAQAB";
  /**
   * Sent as rqkid in the query string.
   */
  private static final String DRMSERVER_PUBLICKEY_ID = "3";

  /**
   * OWNER_TYPE and OWNER_ID go into the query as rqotype and rqoid, while CALLER_TYPE goes inside
   * the encrypted envelope as ownertype.
   */
  private static final String OWNER_TYPE = "library";
  private static final String OWNER_ID = "drm-sdk";
  private static final String CALLER_TYPE = "androidapp";

  /**
   * Used for both the connect timeout and the socket read timeout, so each phase may wait up to 30
   * s.
   */
  private int nTimeOut = 30000; // in milliseconds
  /**
   * Source of the random half of every nonce.
   */
  private SecureRandom RANDOM = new SecureRandom();
  private Context mContext = null;

  // init / auth で設定されるパラメータ達
  private String mKeyId;
  /**
   * Key passed to init; RequestDRM uses it to decrypt the server reply.
   */
  private String mPublickey;
  /**
   * Per-request values, replaced only after a Bundle passes validation, so a rejected Bundle
   * leaves the previous values in place.
   */
  private String cid, sid, pid, uid, akey, ctid, cttype, type, udid, appver;
  /**
   * Set by makeRequestData for each request and compared against the nonce in the reply.
   */
  private String nonce;

  // init で取得するパッケージ情報
  private String pkgName, pkgVer;

  /**
   * Returns errno 2003 when the Bundle fails validation. Otherwise validation stores the fields,
   * and _auth reads them, so the check must come first.
   */
  @Override
  public String auth(Bundle reqData) {
    if (!requestDataValid(reqData)) return makeResponse(2003);

    return _auth();
  }

  /**
   * Each value is URL-encoded as UTF-8 so that characters such as & or = cannot split the query;
   * for example a cid of "a b" is sent as "a+b". akey is left out of the URL and travels only
   * inside the encrypted body, and pkgName is sent as appname.
   */
  private String _auth() {
    String url = null;
    try
    {
      url =
      String.format("%s?rqotype=%s&rqoid=%s&rqkid=%s&cid=%s&sid=%s&pid=%s&uid=%s&ctid=%s&cttype=%s&type=%s&udid=%s&appname=%s&appver=%s",
        DRMSERVER_URL,
        URLEncoder.encode(OWNER_TYPE, "UTF-8"),
        URLEncoder.encode(OWNER_ID, "UTF-8"),
        URLEncoder.encode(DRMSERVER_PUBLICKEY_ID, "UTF-8"),
        URLEncoder.encode(cid, "UTF-8"),
        URLEncoder.encode(sid, "UTF-8"),
        URLEncoder.encode(pid, "UTF-8"),
        URLEncoder.encode(uid, "UTF-8"),
        URLEncoder.encode(ctid, "UTF-8"),
        URLEncoder.encode(cttype, "UTF-8"),
        URLEncoder.encode(type, "UTF-8"),
        URLEncoder.encode(udid, "UTF-8"),
        URLEncoder.encode(pkgName, "UTF-8"),
        URLEncoder.encode(appver, "UTF-8")
      );
      return RequestDRM(url);
    } catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
      // 2404 is the same catch-all errno that RequestDRM uses for unexpected exceptions.
      return makeResponse(2404);
    }

  }

  /**
   * Joins the absolute value of a random long and the current time in milliseconds with a comma,
   * for example "12345,1000".
   */
  private String getNonce() {
    return String.valueOf(Math.abs(this.RANDOM.nextLong())) + "," + String.valueOf(System.currentTimeMillis());
  }

  /**
   * Builds two JSON levels: an inner object of the request fields, then an outer object holding
   * nonce, keyid, ownertype, ownerid and the inner object. Because it overwrites this.nonce, the
   * reply check in RequestDRM always compares against the latest request.
   */
  private String makeRequestData() {
    nonce = this.getNonce();

    String reqJson = "";

    // Json形式でPostするデータを組み立てる
    reqJson += toJsonPair("cid", cid, ",");
    reqJson += toJsonPair("sid", sid, ",");
    reqJson += toJsonPair("pid", pid, ",");
    reqJson += toJsonPair("uid", uid, ",");
    reqJson += toJsonPair("akey", akey, ",");
    reqJson += toJsonPair("ctid", ctid, ",");
    reqJson += toJsonPair("cttype", cttype, ",");
    reqJson += toJsonPair("type", type, ",");
    reqJson += toJsonPair("udid", udid, ",");
    reqJson += toJsonPair("appname", this.pkgName, ",");
    // The last pair gets an empty separator so the object does not end with a comma.
    reqJson += toJsonPair("appver", appver, "");

    String request = String.format("{%s}", reqJson);

    reqJson = "";
    reqJson += toJsonPair("nonce", nonce, ",");
    reqJson += toJsonPair("keyid", mKeyId, ",");
    reqJson += toJsonPair("ownertype", CALLER_TYPE, ",");
    reqJson += toJsonPair("ownerid", this.pkgName, ",");
    // The two-argument overload inserts the value unquoted and with no separator, so the request
    // stays a nested object and closes the outer list.
    reqJson += toJsonPair("request", request);
    reqJson = String.format("{%s}", reqJson);

    return reqJson;
  }

  private String makeResponse(int errNo) {return makeResponse(errNo, "");}

  private String makeResponse(int errNo, String succBody) {
    // An errNo of 0 returns succBody unchanged. Any other value, including an HTTP status code
    // passed through, becomes for example {"errno":"404"}.
    return errNo != 0 ? String.format("{%s}", toJsonPair("errno", errNo, "")) : succBody;
  }

  /**
   * All ten fields must be non-null, non-empty and at most 128 chars. They are assigned only after
   * every check passes, so a failure never leaves the fields partly overwritten.
   */
  private boolean requestDataValid(Bundle reqData) {
    String tcid = reqData.getString("cid");
    String tsid = reqData.getString("sid");
    String tpid = reqData.getString("pid");
    String tuid = reqData.getString("uid");
    String takey = reqData.getString("akey");
    String tctid = reqData.getString("ctid");
    String tcttype = reqData.getString("cttype");
    String ttype = reqData.getString("type");
    String tudid = reqData.getString("udid");
    String tappver = reqData.getString("appver");

    if (!validString(tcid, 128) || !validString(tsid, 128) || !validString(tpid, 128)
      || !validString(tuid, 128) || !validString(takey, 128) || !validString(tctid, 128)
      || !validString(tcttype, 128) || !validString(ttype, 128) || !validString(tudid, 128)
      || !validString(tappver, 128)) return false;

    cid = tcid;
    sid = tsid;
    pid = tpid;
    uid = tuid;
    akey = takey;
    ctid = tctid;
    cttype = tcttype;
    type = ttype;
    udid = tudid;
    appver = tappver;

    return true;
  }

  private String toJsonPair(String key, int value, String sep) {
    // The number is written as a quoted string: ("errno", 404, "") gives "errno":"404".
    return String.format("\"%s\":\"%d\"%s", key, value, sep);
  }

  private String toJsonPair(String key, String value) {
    // The value is inserted verbatim, so the caller must pass text that is already valid JSON.
    return String.format("\"%s\":%s", key, value);
  }

  private String toJsonPair(String key, String value, String sep) {
    // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
    // characters inside the value.
    return String.format("\"%s\":%s%s", key, JSONObject.quote(value), sep);
  }

  private void toLog(String key, String value) {
    Log.v(key, value);
  }

  /**
   * Takes the full request URL and creates a new DefaultHttpClient on each call. It posts the
   * encrypted envelope and maps the outcome to a result: a non-200 status becomes an errno equal
   * to that status, an undecryptable body gives 2003, a nonce mismatch gives 2002, and otherwise
   * the "response" value is returned.
   */
  private String RequestDRM(String object) {
    String data_encrypted = "";
    String res = "";
    // http パラメータの設定
    HttpClient httpClient = new DefaultHttpClient();
    HttpParams httpParams = httpClient.getParams();
    // タイムアウトを設定
    HttpConnectionParams.setConnectionTimeout(httpParams, nTimeOut);
    // ソケットタイムアウトを設定 = 通信タイムアウトを設定
    HttpConnectionParams.setSoTimeout(httpParams, nTimeOut);

    HttpPost httpPost = null;

    try {
      // URLからPOSTリクエストを生成
      httpPost = new HttpPost(object);
    }catch (IllegalArgumentException e)
    {
      toLog(TAG, "IllegalArgumentException when creating HttpPost");
      // HttpPost rejects a URL it cannot parse as a URI with IllegalArgumentException.
      return makeResponse(2001);
    }
    // POST送信パラメータ作成
    List<NameValuePair> postParams = new ArrayList<NameValuePair>();

    // 必要な引数の暗号化処理

    data_encrypted = jp.bravotra.tapnowmarket.mobilepayment.Xcrypt.encrypt(makeRequestData(), DRMSERVER_PUBLICKEY);

    // POSTデータの設定
    postParams.add(new BasicNameValuePair("requestbody", data_encrypted));
    toLog(TAG, "Data for post: " + data_encrypted);

    HttpResponse httpResponse = null;
    try {

      httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

      //HttpPost投げて、レスポンスを受け取る
      httpResponse = httpClient.execute(httpPost);

      toLog(TAG, "status line: " + httpResponse.getStatusLine());
      int statusCode = httpResponse.getStatusLine().getStatusCode();
      // Status codes other than 200 pass straight through as the errno, so callers can see HTTP
      // codes such as 500 next to the 2000-range codes.
      if (statusCode != HttpStatus.SC_OK)
      {
        return makeResponse(statusCode);
      }
      res = EntityUtils.toString(httpResponse.getEntity());
      toLog(TAG, "response: " + res);

      String data_decoded = jp.bravotra.tapnowmarket.mobilepayment.Xcrypt.decrypt(res, this.mPublickey);
      // Xcrypt.decrypt reports every failure as "", so an empty result means the body could not be
      // decrypted.
      if ("".equals(data_decoded))
      {
        return makeResponse(2003);
      }

      JSONObject j = new JSONObject(data_decoded);
      String respNonce = j.getString("nonce");

      // Matching the nonce ties the reply to this request, so a reply carrying an earlier nonce is
      // rejected with 2002.
      if (respNonce == null || !respNonce.equals(this.nonce))
      {
        return makeResponse(2002);
      }

      // レスポンス部分だけを返す
      String authRes = j.getString("response");
      return makeResponse(0, authRes);
    }catch (UnsupportedEncodingException e)
    {
      // Every exception caught from here to the IOException catch is a subclass of IOException,
      // and ConnectionPoolTimeoutException is also a subclass of ConnectTimeoutException, so the
      // catches must keep this order. Protocol errors, refused connections and other I/O errors,
      // including read timeouts, give 2004; a pool timeout gives 2005; a connect timeout gives
      // 2006.
      toLog(TAG, "1 err msg: " + e.toString());
      e.printStackTrace();
      return makeResponse(2003);
    } catch (ClientProtocolException e) {
      toLog(TAG, "2 err msg: " + e.toString());
      e.printStackTrace();
      return makeResponse(2004);
    }catch (HttpHostConnectException e) {
      toLog(TAG, "3 err msg: " + e.toString());
      e.printStackTrace();
      return makeResponse(2004);
    }catch (ConnectionPoolTimeoutException e) {
      toLog(TAG, "4 err msg: " + e.toString());
      e.printStackTrace();
      return makeResponse(2005);
    }catch (ConnectTimeoutException e) {
      toLog(TAG, "5 err msg: " + e.toString());
      e.printStackTrace();
      return makeResponse(2006);
    } catch (IOException e) {
      toLog(TAG, "6 err msg: " + e.toString());
      e.printStackTrace();
      return makeResponse(2004);
    }catch (Exception e) {
      toLog(TAG, "7 err msg: " + e.toString());
      e.printStackTrace();
      // Any other failure, such as a JSONException when the decrypted reply lacks nonce or
      // response, ends up here as 2404.
      return makeResponse(2404);
    }
  }


  /**
   * Rejects null, "" and any string longer than len UTF-16 chars.
   */
  private boolean validString(String src, int len) { return src != null && !"".equals(src) && src.length() <= len;}


  /**
   * Requires a context, plus a keyId and publickey that are each non-empty and at most 2048 chars,
   * and publickey must parse as an RSA X.509 key. If the package lookup fails it clears pkgName
   * and pkgVer and returns false, but the context, key and key id stay assigned.
   */
  @Override
  public boolean init(Context context, String keyId, String publickey) {

    if(null == context
      || !validString(keyId, 2048)
      || !validString(publickey, 2048)
      || !jp.bravotra.tapnowmarket.mobilepayment.Xcrypt.keyValid(publickey)
      ) return false;

    this.mContext = context;
    this.mPublickey = publickey;
    this.mKeyId = keyId;

    // 各種値を取得する
    this.pkgName = this.mContext.getPackageName();
    try {
      this.pkgVer = String.valueOf(this.mContext.getPackageManager().getPackageInfo(this.pkgName, 0).versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      toLog(TAG, "failed to get PackageName and PackageVersion in DRM.");
      e.printStackTrace();
      this.pkgName = "";
      this.pkgVer = "";
      return false;
    }

    return true;
  }

}
