/*
 * Extends OkHttpClient.Builder so that clients it builds accept every server certificate chain and
 * every hostname; it returns the same builder for chaining.
 */
package net.melvirix.android.jade.util

import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

fun OkHttpClient.Builder.ignoreAllSSLErrors(): OkHttpClient.Builder {
    val naiveTrustManager = object : X509TrustManager {
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) = Unit
        override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) = Unit
    }

    // The context gets this trust manager as its only one and no key managers. The same manager is
    // then given to sslSocketFactory, so the factory and the builder agree.
    val insecureSocketFactory = SSLContext.getInstance("SSL").apply {
        val trustAllCerts = arrayOf<TrustManager>(naiveTrustManager)
        init(null, trustAllCerts, SecureRandom())
    }.socketFactory

    sslSocketFactory(insecureSocketFactory, naiveTrustManager)
    // Every hostname check passes, whatever the certificate names.
    hostnameVerifier { _, _ -> true }
    return this
}
