/*
 * Stand-in for the update server (downloads.tafelapp.example, app.heimplaner.example), which is
 * outside the project and can't be had here: a static HTTPS file server on the JDK's
 * HttpsServer. A request for https://<host>/<path> gets the file <ordner>/<host>/<path>, and a
 * real 404 where there is none. Its key is the one in the key store that tools/ressourcen.sh
 * makes, whose certificate names the update hosts and which the test JVM trusts (pom.xml).
 */
package de.torberix.kiosk.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServer(
    private val ordner: File,
    schluessel: File = File(System.getProperty("testserver.schluessel")),
    passwort: CharArray = System.getProperty("testserver.passwort").toCharArray(),
    port: Int = 443
) : AutoCloseable {

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        val schluesselSpeicher = KeyStore.getInstance("PKCS12")
        schluessel.inputStream().use { schluesselSpeicher.load(it, passwort) }
        val schluesselVerwalter = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        schluesselVerwalter.init(schluesselSpeicher, passwort)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(schluesselVerwalter.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { austausch ->
            val host = (austausch.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
            val wurzel = File(ordner, host).canonicalFile
            val datei = File(wurzel, austausch.requestURI.path).canonicalFile
            if (datei.isFile && datei.path.startsWith(wurzel.path + File.separator)) {
                austausch.sendResponseHeaders(200, datei.length())
                austausch.responseBody.use { aus -> datei.inputStream().use { it.copyTo(aus) } }
            } else {
                austausch.sendResponseHeaders(404, -1)
            }
            austausch.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
