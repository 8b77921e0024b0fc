/*
 * Builds a trust check that accepts server chains only when they lead to one CA certificate held
 * as a constant string, and serves as both the X509TrustManager and the HostnameVerifier. The
 * constructor parses that certificate, stores it in an empty in-memory key store and keeps the
 * platform trust manager built from that store. Server checks and accepted issuers go to that
 * manager, client checks only log, and host names go to the platform's default verifier.
 */
package cn.jiguang.file;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import cn.jiguang.log.Logger;

/**
 * SSL 证书信任类
 */
public final class CertTrustManager implements HostnameVerifier, X509TrustManager {

	/**
	 * Constants decoded once at class load; index 0 is the log tag, 3 the certificate type, 2 the
	 * certificate text and 4 its key store alias.
	 */
	private static final String[] strings;
	static {
		String[] strings0 = { "", "", "", "", "", "", "" };
		// XOR is its own inverse, so one five-value key both encodes and decodes; for example the
		// character at position 7 is XORed with key[2] = 78.
		int[] key = { 12, 53, 78, 91, 66 };
		for (int n = 0; n < strings0.length; n++) {
			// 每个字符与按位置循环的密钥异或，空串原样保留
			char[] cs = strings0[n].toCharArray();
			int i = 0;
			while (i < cs.length) {
				cs[i] = (char) (cs[i] ^ key[i % 5]);
				i++;
			}
			strings0[n] = new String(cs).intern();
		}
		// Assigned only after the loop, so the field holds finished values.
		strings = strings0;
	}

	private X509TrustManager trustManager;

	public CertTrustManager() {
		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance(strings[3]);
			// getBytes uses the platform default charset.
			InputStream in = new ByteArrayInputStream(strings[2].getBytes());
			X509Certificate trustedCa = (X509Certificate) certificateFactory.generateCertificate(in);
			in.close();
			KeyStore.TrustedCertificateEntry entry = new KeyStore.TrustedCertificateEntry(trustedCa);
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty store; setEntry needs a loaded store.
			keyStore.load(null, null);
			keyStore.setEntry(strings[4], entry, null);
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore);
			TrustManager[] trustManagers = factory.getTrustManagers();
			// Keeps the first X509TrustManager and stops; if none is found, the field stays unset.
			for (int i = 0; i < trustManagers.length; ++i) {
				if (trustManagers[i] instanceof X509TrustManager) {
					trustManager = (X509TrustManager) trustManagers[i];
					return;
				}
			}
		} catch (Exception e) {
			// A failure is only printed, leaving the field unset.
			e.printStackTrace();
		}
	}


	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) {
		// Client chains are logged and never rejected.
		Logger.verbose(strings[0], strings[6]);
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		Logger.verbose(strings[0], strings[1]);
		// Throws CertificateException when the chain does not lead to the stored CA.
		trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		Logger.verbose(strings[0], strings[5]);
		return trustManager.getAcceptedIssuers();
	}

	@Override
	public final boolean verify(String hostname, SSLSession sslSession) {
		// Host names are checked exactly as the default HTTPS connection would check them.
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
	}
}
