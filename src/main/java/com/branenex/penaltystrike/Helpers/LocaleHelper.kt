/*
 * Reads and sets the app's locale through the Context's resource configuration. It picks the API
 * 24+ locale list or the older single locale field depending on the SDK level. Reading only ever
 * yields Indonesian (language "in") or English, but setLanguage writes whatever language code it
 * is given and applies it with updateConfiguration.
 */
package com.branenex.penaltystrike.Helpers

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build

import java.util.Locale

class LocaleHelper(val context: Context)  {

    /**
     * Read once at construction, and both the getter and setLanguage use this same object.
     */
    private val configuration = context.resources.configuration

    val locale: Locale get(){
        // Every branch below Nougat calls the same legacy reader, so the only real split is
        // between N and later and everything earlier.
        return when (Build.VERSION.SDK_INT){
            in Build.VERSION_CODES.N..Int.MAX_VALUE ->{
                getSystemLocale(configuration)
            }
            in Build.VERSION_CODES.LOLLIPOP..Build.VERSION_CODES.M ->{
                getSystemLocaleLegacy(configuration)
            }
            in Build.VERSION_CODES.JELLY_BEAN_MR1..Build.VERSION_CODES.KITKAT_WATCH ->{
                getSystemLocaleLegacy(configuration)
            }
            else -> {
                getSystemLocaleLegacy(configuration)
            }
        }
    }

    fun setLanguage(language: String){
        // Built from a bare language code, so no country or variant is set.
        val locale = Locale(language)
        when (Build.VERSION.SDK_INT){
            in Build.VERSION_CODES.N..Int.MAX_VALUE ->{
                setSystemLocale(configuration,context,locale)
            }
            in Build.VERSION_CODES.LOLLIPOP..Build.VERSION_CODES.M ->{
                setSystemLocaleLegacy(configuration,locale)
            }
            in Build.VERSION_CODES.JELLY_BEAN_MR1..Build.VERSION_CODES.KITKAT_WATCH ->{
                setSystemLocaleLegacy(configuration,locale)
            }
            else -> {
                setSystemLocaleLegacy(configuration,locale)
            }
        }
    }

    private fun getSystemLocaleLegacy(config: Configuration): Locale {
        // For example, a device language of "in" is returned unchanged, while "fr" yields a plain
        // English locale with no country.
        return when (config.locale.language) {
            "in" -> config.locale //only support for english and indonesia.
            else -> Locale(Locale.ENGLISH.language)
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun getSystemLocale(config: Configuration): Locale {
        return when (config.locales[0].language) {
            "in" -> config.locales[0] //only support for english and indonesia.
            else -> Locale(Locale.ENGLISH.language)
        }
    }

    private fun setSystemLocaleLegacy(config: Configuration, locale: Locale){
        config.locale = locale
        context.resources.updateConfiguration(config,null)
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun setSystemLocale(config: Configuration, context: Context, locale: Locale){
        config.setLocale(locale)
        context.resources.updateConfiguration(config,null)
    }
}
