/*
 * Fetches a URL with an HTTP GET and copies the body into a caller-supplied stream in 64 KB
 * chunks. It returns true only when a 200 reply was read in full and the byte count matches
 * Content-Length. Subclasses can override shouldContinue to stop the copy early, which also makes
 * the result false.
 */
package jp.velberia.kmsplus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Downloader {

    /**
     * Called after each chunk with the running byte count and the Content-Length, which is -1 when
     * the server sends none; returning false stops the copy.
     */
    public boolean shouldContinue(long downloaded, long total) {
        return true;
    }

    public boolean download(String urlStr, int timeout, OutputStream os) {
        InputStream is = null;
        boolean success = false;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection)url.openConnection();
            // set timeout to 60s by default
            conn.setConnectTimeout(60000);
            // timeout only limits waits between reads; connecting is limited separately.
            conn.setReadTimeout(timeout);
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setRequestProperty("accept", "*/*");
            // Any status other than 200 skips the body and returns false.
            if(HttpURLConnection.HTTP_OK == conn.getResponseCode()){
                is = conn.getInputStream();
                int size = -1;
                byte buffer[] = new byte[65536];
                // A missing Content-Length gives -1, which can never equal a byte count, so such
                // downloads always report false.
                long totalLength = conn.getContentLength();
                long downloaded = 0;
                // read() returns -1 at end of stream; the loop also ends on a 0 return.
                while ((size = is.read(buffer)) > 0) {
                    os.write(buffer, 0, size);
                    downloaded += size;
                    if (!shouldContinue(downloaded, totalLength)) break;
                }
                // Example: chunks of 65536, 65536 and 100 bytes give 131172, which must equal
                // Content-Length; an early stop leaves the count short.
                if (totalLength == downloaded) success = true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Only the input stream and connection are closed; os stays open and belongs to the
            // caller.
            try {
                if (is != null) {
                    is.close();
                }
            } catch(IOException iox) {
                iox.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return success;
    }
}
