/*
 * Plays one sound resource through a single MediaPlayer, and gates playback on an on/off flag. The
 * flag lives in the app's private SharedPreferences under the key given at construction, and a
 * missing entry counts as on. start reads that flag again on every call, so a change written
 * elsewhere applies at the next start. start and pause can also write the flag from a
 * SettingsStatusType, where ON stores true and any other value stores false. setSfxPreferences
 * writes a separate flag whose key comes from a string resource, not from the instance key.
 */
package com.branenex.penaltystrike.Helpers

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer

import com.branenex.penaltystrike.ApiGateway.Enums.SettingsStatusType
import com.branenex.penaltystrike.R

class SoundHelper(private val context: Context, soundID: Int, prefKey: String) {

    private val prefs: SharedPreferences = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE)
    /**
     * Created once per instance and reused for every start; stop() prepares it again so it can
     * still play.
     */
    private val mediaPlayer: MediaPlayer = MediaPlayer.create(context, soundID)
    private var preferenceKey: String = prefKey
    private var isEnabled: Boolean = true

    fun start(isLooping: Boolean, setSharedPreferences: Boolean = false, state: SettingsStatusType = SettingsStatusType.OFF) {
        isEnabled = prefs.getBoolean(preferenceKey, true)
        // Passing ON plays even while the stored flag is false, because the flag is only written
        // after this block, when setSharedPreferences is true.
        if (isEnabled || state == SettingsStatusType.ON) {
            // A call while the sound is already playing neither restarts it nor changes its
            // looping.
            if (!mediaPlayer.isPlaying) {
                mediaPlayer.start()
                mediaPlayer.isLooping = isLooping
            }
        }

        if (setSharedPreferences) {
            setPreferences(state)
        }


    }

    fun stop() {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
            // A stopped player has to be prepared again before start() can play it.
            mediaPlayer.prepare()
        }
    }

    fun pause(setSharedPreferences: Boolean = false, state: SettingsStatusType = SettingsStatusType.OFF) {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
        }

        if (setSharedPreferences) {
            setPreferences(state)
        }
    }

    fun setSfxPreferences(state: SettingsStatusType) {
        val editor = prefs.edit()
        val isOn = state == SettingsStatusType.ON
        editor.putBoolean(context.getString(R.string.sfxPreferences), isOn)
        editor.apply()
    }


    private fun setPreferences(state: SettingsStatusType) {

        val editor = prefs.edit()
        val isOn = state == SettingsStatusType.ON
        editor.putBoolean(preferenceKey, isOn)
        editor.apply()
    }


}
