package com.branenex.penaltystrike.Helpers

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the username that every Api call sends: AES in CBC mode with PKCS5 padding, a fixed key
 * and IV, Base64 text out. The server decrypts it with the same key and IV.
 */
object Crypto {
    const val KEY = "PenaltyStrikeKey"
    const val IV = "PenaltyStrike-IV"

    fun encrypt(text: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(KEY.toByteArray(), "AES"), IvParameterSpec(IV.toByteArray()))
        return Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }
}
