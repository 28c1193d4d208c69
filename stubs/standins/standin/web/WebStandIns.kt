/*
 * Stand-ins for the app's two web hosts (not part of the app), served over HTTPS on 127.0.0.1:443, the
 * address the test JVM's hosts file gives both names; the certificate is made by the build for these
 * names and the test JVM trusts it.
 * - Licence server (activation.example/activate.php): always refuses, with an "unregistered" answer.
 * - Update server (updates.example/pos_update/pda/): serves version.json and the package it names.
 */
package standin.web

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class WebStandIns(
    /** The versionCode that version.json announces; 0 serves no version.json. */
    var versionCode: Int = 0,
    var force: Boolean = false,
    val packageBytes: ByteArray = "update package".toByteArray(),
) : AutoCloseable {
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/activate.php") { exchange ->
            val deviceId = exchange.requestURI.rawQuery.orEmpty().split("&")
                .firstOrNull { it.startsWith("device_id=") }?.substringAfter("=")?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()
            reply(exchange, 200, """{"success":false,"status":"unregistered","message":"Device $deviceId is not registered","device_id":"$deviceId"}""".toByteArray())
        }
        server.createContext("/pos_update/pda/version.json") { exchange ->
            if (versionCode <= 0) reply(exchange, 404, "not found".toByteArray())
            else reply(exchange, 200, """{"versionCode":$versionCode,"versionName":"1.$versionCode","apkUrl":"https://updates.example/pos_update/pda/app.apk","message":"Mejoras","force":$force}""".toByteArray())
        }
        server.createContext("/pos_update/pda/app.apk") { exchange -> reply(exchange, 200, packageBytes) }
        server.start()
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)

    companion object {
        private val PASSWORD = "changeit".toCharArray()
    }
}
