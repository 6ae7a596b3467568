/*
 * Supplies the SSL socket factory that SSLTunnelVpnService uses when a profile's cert setting is
 * not 1. The factory comes from a TLS SSLContext set up with its own trust manager and is kept in
 * a static field. If setting up the context throws, the field is cleared and callers get the
 * platform default factory instead.
 */
package com.altabex.smartvpn.service;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

class AltabexSSLSocketFactory {

    private static SSLSocketFactory m_sslSocketFactory = null;

    /**
     * init runs on every call, so a new context and factory replace the stored one each time
     * rather than being reused.
     */
    public static SSLSocketFactory getSSLSocketFactory() {
        init();
        if (m_sslSocketFactory == null) {
            return (SSLSocketFactory)SSLSocketFactory.getDefault();
        } else {
            return m_sslSocketFactory;
        }
    }

    private static void init() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            TrustManager[] trustManager = new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] certificates, String authType) {
                }
                public void checkServerTrusted(X509Certificate[] certificates, String authType) {
                }
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            }};

            sc.init(null, trustManager, new SecureRandom());
            m_sslSocketFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            m_sslSocketFactory = null;
        }
    }
}
