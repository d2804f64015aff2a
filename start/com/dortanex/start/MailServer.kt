// The mail server that the start runs on request (-Dmail.eml=DIR), in a JVM of its own (the
// host's TLS provider in the start's JVM doesn't serve TLS): GreenMail on 127.0.0.1 with
// one user (moi@localhost, password "secret") whose INBOX holds the .eml files of DIR, IMAP over
// TLS on port 3993, and SMTP on port 3587 through a small front that adds STARTTLS (the app's
// accounts require it; GreenMail's SMTP lacks it) before GreenMail's own SMTP on 3025. Its
// certificate for localhost and 127.0.0.1 is made with keytool in target/mail-standin
// (server.p12, with truststore.p12 holding it, password changeit) for -Dstart.jvm's trust store.
package com.dortanex.start

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.Properties
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

object MailServer {
    const val USER = "moi@localhost"
    private const val PASSWORD = "secret"
    private const val STORE_PASSWORD = "changeit"
    private lateinit var greenMail: GreenMail
    private var shown = 0

    /** Runs [main] in a JVM of its own on the start's class path, and waits for its ports. */
    fun launch(emlDir: File) {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val server = ProcessBuilder(java, "-cp", classPath, MailServer::class.java.name, emlDir.path).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        Thread { server.inputStream.bufferedReader().forEachLine { println(it) } }.apply { isDaemon = true }.start()
        val until = System.currentTimeMillis() + 60_000
        while (runCatching { Socket("127.0.0.1", 3587).close() }.isFailure) {
            check(server.isAlive && System.currentTimeMillis() < until) { "The mail server didn't start" }
            Thread.sleep(200)
        }
    }

    /** The server's JVM: GreenMail, then the mails it receives printed as they come. */
    @JvmStatic
    fun main(args: Array<String>) {
        start(File(args[0]))
        while (true) {
            Thread.sleep(200)
            printNew()
        }
    }

    /** Starts GreenMail with the messages of [emlDir] in the user's INBOX. */
    private fun start(emlDir: File, dir: File = File("target/mail-standin")) {
        val keystore = certificate(dir)
        System.setProperty("greenmail.tls.keystore.file", keystore.absolutePath)
        System.setProperty("greenmail.tls.keystore.password", STORE_PASSWORD)
        greenMail = GreenMail(arrayOf(ServerSetup(3993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS), ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)))
        greenMail.start()
        val user = greenMail.setUser(USER, USER, PASSWORD)
        val session = Session.getInstance(Properties())
        emlDir.listFiles { f -> f.name.endsWith(".eml") }?.sortedBy { it.name }?.forEach { file ->
            // a message without a Date header gets the time it arrives, as a mail server adds it
            file.inputStream().use { user.deliver(MimeMessage(session, it).apply { if (sentDate == null) sentDate = java.util.Date() }) }
        }
        startTlsFront(keystore, 3587, 3025)
        println("[mail] GreenMail: IMAPS 127.0.0.1:3993, SMTP with STARTTLS 127.0.0.1:3587, user $USER, password $PASSWORD")
        println("[mail] trust: -Djavax.net.ssl.trustStore=${File(dir, "truststore.p12").absolutePath} -Djavax.net.ssl.trustStorePassword=$STORE_PASSWORD")
        printNew()
    }

    /** Prints the messages that reached the server's mailboxes since the last call. */
    private fun printNew() {
        val messages = greenMail.receivedMessages
        messages.drop(shown).forEach { m ->
            println("[mail] ${m.from?.joinToString()} -> ${m.allRecipients?.joinToString()} : ${m.subject}")
        }
        shown = messages.size
    }

    /** server.p12 (key and certificate for localhost, 127.0.0.1) and truststore.p12, made once. */
    private fun certificate(dir: File): File {
        val server = File(dir, "server.p12")
        if (server.exists()) return server
        dir.mkdirs()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        fun run(vararg args: String) = check(ProcessBuilder(keytool, *args).directory(dir).redirectErrorStream(true).start().waitFor() == 0) { "keytool ${args[0]} failed" }
        run("-genkeypair", "-alias", "mail", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", "server.p12", "-storetype", "PKCS12", "-storepass", STORE_PASSWORD)
        run("-exportcert", "-alias", "mail", "-rfc", "-file", "localhost.pem", "-keystore", "server.p12", "-storepass", STORE_PASSWORD)
        run("-importcert", "-noprompt", "-alias", "mail", "-file", "localhost.pem", "-keystore", "truststore.p12",
            "-storetype", "PKCS12", "-storepass", STORE_PASSWORD)
        return server
    }

    /**
     * SMTP on [port], relayed line by line to the plain SMTP on [target]: its EHLO answer offers
     * STARTTLS, and STARTTLS turns the client's connection to TLS with the keystore's certificate.
     */
    private fun startTlsFront(keystore: File, port: Int, target: Int) {
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) } }
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, STORE_PASSWORD.toCharArray()) }.keyManagers, null, null)
        }
        val listener = ServerSocket(port, 10, InetAddress.getLoopbackAddress())
        Thread({
            while (true) {
                val client = listener.accept()
                Thread({ runCatching { relay(client, Socket("127.0.0.1", target), context) }; client.close() }, "smtp-front").apply { isDaemon = true }.start()
            }
        }, "smtp-front-listener").apply { isDaemon = true }.start()
    }

    private fun relay(plainClient: Socket, server: Socket, context: SSLContext) = server.use {
        var client: Socket = plainClient
        var clientIn = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.ISO_8859_1))
        var clientOut: OutputStream = client.getOutputStream()
        val serverIn = BufferedReader(InputStreamReader(server.getInputStream(), Charsets.ISO_8859_1))
        val serverOut = server.getOutputStream()
        fun send(out: OutputStream, line: String) { out.write("$line\r\n".toByteArray(Charsets.ISO_8859_1)); out.flush() }
        fun reply(): List<String> = buildList { do add(serverIn.readLine() ?: return@buildList) while (last().getOrNull(3) == '-') }
        reply().forEach { send(clientOut, it) }
        var tls = false
        while (true) {
            val command = clientIn.readLine() ?: return
            val verb = command.substringBefore(' ').uppercase()
            if (verb == "STARTTLS" && !tls) {
                send(clientOut, "220 2.0.0 Ready to start TLS")
                client = (context.socketFactory.createSocket(client, null, true) as SSLSocket).apply { startHandshake() }
                clientIn = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.ISO_8859_1))
                clientOut = client.getOutputStream()
                tls = true
                continue
            }
            send(serverOut, command)
            var lines = reply()
            if (verb == "EHLO" && !tls && lines.isNotEmpty()) lines = lines.map { it.replaceRange(3, 4, "-") } + "250 STARTTLS"
            lines.forEach { send(clientOut, it) }
            if (verb == "DATA" && lines.lastOrNull()?.startsWith("354") == true) {
                do { val line = clientIn.readLine() ?: return; send(serverOut, line) } while (line != ".")
                reply().forEach { send(clientOut, it) }
            }
            if (verb == "QUIT") return
        }
    }
}
