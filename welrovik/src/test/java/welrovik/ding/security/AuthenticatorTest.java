/*
 * Checks that DHAuthenticators built from mirrored key pairs answer each other's challenges, while
 * a third key's answer or an echoed challenge fails. A second test checks that an ElGamal private
 * key rebuilt from its encoded bytes still decrypts. Authenticator.init must run under a temporary
 * global Config before makeKeyPair.
 */
package welrovik.ding.security;

import static org.junit.Assert.*;

import java.io.File;
import java.security.KeyPair;
import java.security.SecureRandom;

import org.junit.Test;

import welrovik.security.provider.ElGamalKeyPairGenerator2;
import welrovik.security.provider.ElGamalPrivateKey2;
import welrovik.security.provider.ElGamalPublicKey2;
import welrovik.util.Base64;
import welrovik.util.Config;

/**
 * Challenge and response of PeerCP's ID step between two peers whose
 * DHAuthenticators share a Diffie-Hellman secret.
 */
public class AuthenticatorTest {

  /**
   * Each side's init gets the other's public key with its own private key, so ours and theirs
   * derive the same Diffie-Hellman secret.
   */
  private static DHAuthenticator authFor(KeyPair ours, KeyPair theirs) {
    DHAuthenticator a = new DHAuthenticator();
    a.init(new KeyPair(theirs.getPublic(), ours.getPrivate()));
    return a;
  }

  @Test
  public void peersAnswerEachOthersChallengeAndAWrongKeyFails() throws Exception {
    File cfgFile = File.createTempFile("config", ".data");
    cfgFile.deleteOnExit();
    Config cfg = new Config();
    cfg.setConfigOutput(cfgFile.getPath());
    // Diffie-Hellman keys, MD5 hashing and XORAuthenticator are set in the global Config only
    // while init runs, and the finally block clears it so that no other test sees it.
    cfg.put(Authenticator.KEY_GEN_KEY, "Diffie-Hellman");
    cfg.put(Authenticator.HASH_KEY, "MD5");
    cfg.put(Authenticator.AUTH_CLASS_KEY, "welrovik.ding.security.XORAuthenticator");
    Config.setConfig(cfg);
    try {
      Authenticator.init();
    } finally {
      Config.setConfig((Config) null);
    }

    KeyPair us = Authenticator.makeKeyPair(), them = Authenticator.makeKeyPair(), other = Authenticator.makeKeyPair();
    // stranger pairs the other key's private half with our public key, so its secret differs from
    // the one ours and theirs share.
    Authenticator ours = authFor(us, them), theirs = authFor(them, us), stranger = authFor(other, us);

    byte[] chall = new byte[27];
    new SecureRandom().nextBytes(chall);
    // The challenge and response pass through Base64, as they would in headers.
    String challHeader = new String(Base64.encode(chall));
    String respHeader = new String(Base64.encode(theirs.respondToChallenge(Base64.decode(challHeader))));
    assertTrue(ours.verifyResponse(chall, Base64.decode(respHeader)));
    assertTrue(theirs.verifyResponse(chall, ours.respondToChallenge(chall)));

    assertFalse(ours.verifyResponse(chall, stranger.respondToChallenge(chall)));
    // Sending the challenge back unchanged must not count as a valid response.
    assertFalse(ours.verifyResponse(chall, Base64.decode(challHeader)));
  }

  @Test
  public void aPrivateKeyReadBackFromItsBytesDecrypts() throws Exception {
    ElGamalKeyPairGenerator2 gen = new ElGamalKeyPairGenerator2();
    gen.initialize(0, new SecureRandom());
    KeyPair pair = gen.generateKeyPair();
    byte[] clear = "a secret".getBytes("UTF-8");
    byte[] cipher = ((ElGamalPublicKey2) pair.getPublic()).encrypt(clear);
    // The private key is rebuilt from getEncoded's bytes alone, and decrypting with it must
    // restore the clear text.
    assertArrayEquals(clear, new ElGamalPrivateKey2(pair.getPrivate().getEncoded()).decrypt(cipher));
  }
}
