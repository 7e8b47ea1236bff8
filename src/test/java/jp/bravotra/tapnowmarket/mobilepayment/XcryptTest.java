package jp.bravotra.tapnowmarket.mobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

/** The market's replies: RSA chunks signed with the server's private key, Base64, joined by '&'. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class XcryptTest {

    @Test
    public void decryptsAChunkedServerReplyWithThePublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair server = generator.generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(server.getPublic().getEncoded());
        String[] parts = {"{\"status\":0,\"response\":", "{\"result\":\"valid\"}}"};
        StringBuilder reply = new StringBuilder();
        for (String part : parts) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, server.getPrivate());
            reply.append(reply.length() == 0 ? "" : "&")
                    .append(Base64.getEncoder().encodeToString(cipher.doFinal(part.getBytes("UTF-8"))));
        }

        assertTrue(Xcrypt.keyValid(publicKey));
        assertEquals(parts[0] + parts[1], Xcrypt.decrypt(URLEncoder.encode(reply.toString(), "UTF-8"), publicKey));
        assertFalse(Xcrypt.keyValid("not a key"));
    }
}
