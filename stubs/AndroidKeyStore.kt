/*
 * Registers once a provider named AndroidKeyStore whose KeyStore and AES KeyGenerator share the
 * keys map, so generated keys are found by alias.
 */
package com.example.fiscalpos

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in (stubs/): minimal in-memory stand-in for Android's "AndroidKeyStore" JCA provider, enough for
 * androidx.security.crypto MasterKey + EncryptedSharedPreferences (Tink) under Robolectric.
 * Keys are plain AES SecretKeySpecs; Cipher ops go to the normal JDK/Conscrypt providers.
 */
object FakeAndroidKeyStore {
    val keys = ConcurrentHashMap<String, Key>()

    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(ProviderImpl())
    }

    class ProviderImpl : Provider("AndroidKeyStore", "1.0", "fake AndroidKeyStore for tests") {
        init {
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", KeyStoreImpl::class.java.name, null, null) {
                override fun newInstance(p: Any?): Any = KeyStoreImpl()
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesKeyGen::class.java.name, null, null) {
                override fun newInstance(p: Any?): Any = AesKeyGen()
            })
        }
    }

    class KeyStoreImpl : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the moment of the call, unlike Android, which reports when the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    }

    class AesKeyGen : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            if (random != null) this.random = random
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val bytes = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also { random.nextBytes(it) }
            // Unlike Android's keystore, this key is a plain SecretKeySpec whose getEncoded gives
            // its raw bytes, and the spec's purposes and block modes are never enforced.
            return SecretKeySpec(bytes, "AES").also { keys[s.keystoreAlias] = it }
        }
    }
}
