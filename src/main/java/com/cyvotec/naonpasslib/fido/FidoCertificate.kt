package com.cyvotec.naonpasslib.fido

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.common.toHexString
import java.io.IOException
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.spec.InvalidKeySpecException
import java.security.spec.RSAKeyGenParameterSpec
import java.security.spec.RSAPublicKeySpec
import java.util.Calendar
import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

/**
 *  서명용 RSA key 처리 클래스.
 *
 *  @property ks KeyStore   AndroidKeyStore
 */
internal object FidoCertificate {
    private const val CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding"
    private const val ANDROIDKEYSTORE = "AndroidKeyStore"
    private const val APPNAME = "NaonAppPassLib"
    private const val SIGNATURE_ALGORITHM = "SHA256withRSA"
    private const val HASH_ALGORITHM = "SHA-1" // SHA-1 (20 byte), SHA-256 (32 byte)
  
    /**
     *  KeyStore Type <br>= AndroidKeyStore
     */
    private val ks: KeyStore by lazy {
        // The keystore is created lazily, and every method calls load(null) before reading it,
        // because the AndroidKeyStore must be loaded before any access.
        KeyStore.getInstance(ANDROIDKEYSTORE)
    }

    /**
     *  API 레벨이 23 미만 또는 알지 못하는 버전 <br>인 단말에 대한 AndroidKeyStore 초기화
     *
     *  @param context Context
     *  @param aaID String
     */
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    private fun initAndroidK(context: Context, aaID: String) {

        NAFidoLog.log("FidoCertificate initAndroidK()")

        // Create a start and end time, for the validity range of the key pair that's about to be generated.
        val start = Calendar.getInstance()
        val end = Calendar.getInstance()
        // The self-signed certificate is valid for 25 years from the moment of generation.
        end.add(Calendar.YEAR, 25)

        // Initialize a KeyPair generator using the intended algorithm (RSA) and the KeyStore.
        val kpg: KeyPairGenerator = KeyPairGenerator.getInstance("RSA", ANDROIDKEYSTORE)
        /* KeyPairGeneratorSpec.Builder(Context context)
            Builder for creating instances of The KeyPairGeneratorSpec derived from AlgorithmParameterSpec that can be used to initialize KeyPairGenerator objects with the "AndroidKeyStore" provider.
         */
        kpg.initialize(KeyPairGeneratorSpec.Builder(context)
            .setKeySize(2048)
            .setAlias(aaID)
            /* Sets the key pair's X.500 subject name fields.
            The distinguished name must be specified as a comma-separated list of  <name>=<string> ,such as:
            "CN=My Application,O=Android,C=US"
            CN - CommonName
            O - OrgName
            S - StateName
            C - CountryName
             */
            .setSubject(X500Principal("CN=$APPNAME"))
            // Sets the key pair's serial number.
            .setSerialNumber(BigInteger.ONE)
            .setStartDate(start.time)
            .setEndDate(end.time)
            .build()
        )

        // 새로운 key pair를 생성한다.
        kpg.generateKeyPair()
    }

    /**
     * API 레벨이 23 이상 <br>인 단말에 대한 AndroidKeyStore 초기화
     *
     *  @param aaID 기관 식별자
     */
    //       Currently, the AndroidKeyStore provider supports the following storage purposes
    //       as KeyGenParameterSpec constants: PURPOSE_SIGN, PURPOSE_VERIFY, PURPOSE_ENCRYPT, and PURPOSE_DECRYPT.
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    private fun initAndroidM(aaID: String) {
        NAFidoLog.log("FidoCertificate initAndroidM()")

        // This repeats the check in create so the API 23 builder is never reached on older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val kpgen: KeyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROIDKEYSTORE)

            // One alias serves encrypt, decrypt, sign and verify. The PKCS1 encryption padding
            // must match CIPHER_ALGORITHM, and SHA256 with PKCS1 signature padding must match
            // SIGNATURE_ALGORITHM. The keystore rejects any cipher or signature use outside these
            // authorizations, so change both sides together.
            val spec: KeyGenParameterSpec = KeyGenParameterSpec.Builder(
                aaID,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                // Configures the parameters with which a key pair must be generated.
                .setAlgorithmParameterSpec(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                // Sets the set of block modes (such as KeyProperties.BLOCK_MODE_CBC, KeyProperties.BLOCK_MODE_CTR, KeyProperties.BLOCK_MODE_ECB, and KeyProperties.BLOCK_MODE_GCM) with which the key can be used.
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                // Sets the set of encyption paddings (such as KeyProperties.ENCRYPTION_PADDING_NONE, KeyProperties.ENCRYPTION_PADDING_PKCS7, KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1, KeyProperties.ENCRYPTION_PADDING_RSA_OAEP) with which the key can be used when encrypting/decrypting.
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                // Sets the subject used for the self-signed certificate of the generated key pair.
                .setCertificateSubject(X500Principal("CN=$APPNAME"))
                // Sets the set of digests (such as KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_MD5, KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512) with which the generated key can be used.
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .build()

            kpgen.initialize(spec)
            kpgen.generateKeyPair()
        }
    }

    /**
     *  KeyStore 사용을 위한 초기화 처리
     *  @param context 컨텍스트
     *  @param aaID    기관식별자
     *  @return 성공여부
     */
    fun create(context: Context, aaID: String): Boolean {
        NAFidoLog.logT("FidoCertificate create()")
        NAFidoLog.log(">>> aaID = $aaID")

        // Any failure from loading or key generation is logged and reported as false rather than
        // thrown.
        return try {
            ks.load(null)

            // A key is generated only when the alias is absent, so repeated calls keep the
            // existing pair and anything encrypted under it stays readable.
            if( !ks.containsAlias(aaID) ) {
                NAFidoLog.log(">>> 새로운 key 생성")
                // API 23 and above use KeyGenParameterSpec. Older devices fall back to
                // KeyPairGeneratorSpec.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    initAndroidM(aaID)
                }
                else {
                    initAndroidK(context, aaID)
                }
            }
            else {
                NAFidoLog.log(">>> 기존 저장 key 사용")
            }
            true
        }
        catch (e: Exception) {
            NAFidoLog.log("Exception\n$e")
            false
        }
    }

    /**
     *  암호화된 문자열을 복호화
     *
     *  @param aaID String  기관식별자
     *  @param encryptedText String   암호화된 문자열
     *  @return String      복호화된 문자열
     */
    fun decrypt(aaID: String, encryptedText: String ): String {
        return try {
            val ciper: Cipher = Cipher.getInstance(CIPHER_ALGORITHM)
            ks.load(null)
            // For a missing alias getKey yields null, and the non-null cast then throws. That is
            // caught, so the method returns "".
            val key: PrivateKey = ks.getKey(aaID, null) as PrivateKey

            ciper.init(Cipher.DECRYPT_MODE, key)
            // The input is expected to be the NO_WRAP Base64 text produced by encrypt.
            val utf8 = encryptedText.toByteArray(charset("UTF-8"))
            val bas64Decoded = Base64.decode(utf8, Base64.NO_WRAP)
            // Any failure also returns "", so an empty plaintext cannot be told apart from an
            // error.
            val cipherText: ByteArray = ciper.doFinal(bas64Decoded)
            String(cipherText, Charsets.UTF_8)
        }
        catch (e: Exception) {
            NAFidoLog.log("Exception\n$e")
            ""
        }
    }

    /**
     *  Key 삭제 처리
     *
     *  @param aaID String 기관식별자
     *  @return Boolean 성공여부
     */
    fun delete(aaID: String): Boolean
    {
        NAFidoLog.logT("FidoCertificate delete()")
        NAFidoLog.log(">>> aaID = $aaID")

        return try {
            ks.load(null)
            // After deletion the next create generates a new pair, and text encrypted under the
            // old key can no longer be decrypted.
            ks.deleteEntry(aaID)
            true
        }
        catch (e: Exception) {
            NAFidoLog.log("Exception\n$e")
            false
        }
    }

    /**
     *  평문 문자열을 암호화
     *
     *  @param aaID String  기관식별자
     *  @param plain String 평문 문자열
     *  @return String 암호화된 문자열
     */
    fun encrypt(aaID: String, plain: String ): String {
        NAFidoLog.logT("FidoCertificate encrypt()")

        return try {
            // With PKCS#1 v1.5 padding and a 2048-bit key, the plaintext is capped at 256 - 11 =
            // 245 UTF-8 bytes. Longer input makes doFinal throw, and the method returns "".
            val plainText = plain.toByteArray(charset("UTF-8"))
            val cipher: Cipher = Cipher.getInstance(CIPHER_ALGORITHM)
            ks.load(null)
            // A missing alias gives a null certificate, which fails on assignment to the non-null
            // type. The catch then returns "".
            val cert: Certificate = ks.getCertificate(aaID)
            val key: PublicKey? = cert.publicKey

            if( key != null ) {
                cipher.init(Cipher.ENCRYPT_MODE, key)
                val encryptedBytes: ByteArray? = cipher.doFinal( plainText )

                // A 2048-bit key gives 256 ciphertext bytes, which become 344 Base64 characters
                // with no line breaks.
                val base64Encoded = Base64.encode(encryptedBytes, Base64.NO_WRAP)
                String(base64Encoded, Charsets.UTF_8)
            }
            else
                ""
        }
        catch (e: Exception) {
            NAFidoLog.log("Exception\n$e")
            ""
        }
    }

    /**
     *  Key의 Modulus 및 Exponent 정보를 추출하여 반환
     *
     *  @param key PublicKey?
     *  @return String
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun getKeyHexString(key: PublicKey?): String {
        NAFidoLog.log("FidoCertificate getKeyHexString()")

        if(key == null)
            return ""

        val key_property = KeyFactory.getInstance("RSA").getKeySpec(key, RSAPublicKeySpec::class.java)

        // Both values are written in decimal, separated by ";". A key from initAndroidM ends in
        // ";65537".
        return key_property.modulus.toString() + ";" + key_property.publicExponent
    }

    /**
     *  기관식별자에 해당하는 PrivateKey 반환
     *
     *  @param aaID String
     *  @return PrivateKey?
     */
    fun getPrivateKey(aaID: String): PrivateKey? {
        ks.load(null)

        // The safe cast returns null when the alias is missing instead of throwing, though load
        // can still throw.
        return ks.getKey(aaID, null) as? PrivateKey
    }

    /**
     *  기관식별자에 해당하는 PublicKey 반환
     *
     *  @param aaID String
     *  @return PublicKey?
     */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun getPublicKey(aaID: String): PublicKey? {
        ks.load(null)

        return ks.let {
                // Checking the alias first means a missing key returns null instead of failing on
                // a null certificate.
                if( it.containsAlias(aaID) == false ) {
                    return@let null
                }

                val cert: Certificate = it.getCertificate(aaID)
                cert.publicKey
            }

    }

    /**
     *  해시 생성 처리 : SHA-1
     *
     *  @param plain String 평문 문자열
     *  @return String 해시된 문자열
     */
    fun hash( plain: String ): String {
        return try {
            // This gives a 20-byte digest of the UTF-8 bytes, and "" on failure.
            val digest = MessageDigest.getInstance(HASH_ALGORITHM)
            val utf8 = plain.toByteArray(Charsets.UTF_8)

            val hash: ByteArray = digest.digest( utf8 )
            NAFidoLog.log("hash : " + hash.toHexString())
            hash.toHexString()
        }
        catch (e: Exception) {
            NAFidoLog.log("Exception\n$e")
            ""
        }
    }

    /**
     *  서명 생성 처리
     *
     *  @param key PrivateKey?
     *  @param plainText String 평문 문자열
     *  @return String 서명 값의 hex 문자열
     */
    fun sign( key: PrivateKey?, plainText: String): String {
        NAFidoLog.logT("FidoCertificate sign()")

        // A null key returns "" without throwing, the same result as a signing failure.
        if(key == null) {
            NAFidoLog.log("privateKey == null")
            return ""
        }

        return try {
            val bytes = plainText.toByteArray(Charsets.UTF_8)
            ks.load(null)
            val signature = Signature.getInstance(SIGNATURE_ALGORITHM)
            signature.initSign(key)
            signature.update(bytes)
            val result = signature.sign()
            return result.toHexString()
        }
        catch (e: Exception) {
            NAFidoLog.log("Exception\n$e")
            ""
        }
    }

    /**
     *  서명 검증 처리
     *
     *  @param publickey PublicKey
     *  @param plainText String 평문 문자열
     *  @param signature ByteArray 검증할 서명
     *  @return Boolean 검증성공여부
     */
    fun verify( publickey: PublicKey, plainText: String, signature: ByteArray): Boolean {
        NAFidoLog.logT("FidoCertificate verify()")

        return try {
            val bytes = plainText.toByteArray(Charsets.UTF_8)
            ks.load(null)
            val validator = Signature.getInstance(SIGNATURE_ALGORITHM)
            validator.initVerify(publickey)
            validator.update(bytes)
            // Unlike sign, which returns a hex string, this takes raw signature bytes, so callers
            // must convert hex back to bytes first. It returns false on a mismatch and on any
            // exception.
            validator.verify(signature)
        }
        catch (e: Exception) {
            NAFidoLog.log("Exception\n$e")
            false
        }
    }
}
