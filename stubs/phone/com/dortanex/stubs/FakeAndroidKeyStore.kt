// Stand-in for the phone's keystore: a JCA provider named "AndroidKeyStore" (in memory, no
// hardware), which EncryptedSharedPreferences needs and only a device has. Installed by the start
// and the tests, never by the app.
package com.dortanex.stubs

import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.*
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** Test-only JCA provider named "AndroidKeyStore": in-memory KeyStore + AES KeyGenerator that honours
 *  KeyGenParameterSpec's alias. Keys are plain SunJCE AES keys (no hardware, no auth). */
class FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "test-only fake AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", FakeKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", FakeAesKeyGeneratorSpi::class.java.name)
        put("KeyGenerator.HmacSHA256", FakeAesKeyGeneratorSpi::class.java.name)
    }
    companion object {
        val keys = ConcurrentHashMap<String, SecretKey>()
        fun install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(FakeAndroidKeyStore()) }
        fun uninstall() { Security.removeProvider("AndroidKeyStore"); keys.clear() }
    }
}

class FakeKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = FakeAndroidKeyStore.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
    override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
}

class FakeAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null
    private var bits = 256
    private var random: SecureRandom = SecureRandom()
    override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
    override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; engineInit(random) }
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        // android.security.keystore.KeyGenParameterSpec, read reflectively (the class may come from another sandbox)
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        if (size > 0) bits = size
        engineInit(random)
    }
    override fun engineGenerateKey(): SecretKey {
        val bytes = ByteArray(bits / 8).also { random.nextBytes(it) }
        val key = SecretKeySpec(bytes, "AES")
        alias?.let { FakeAndroidKeyStore.keys[it] = key }
        return key
    }
}
