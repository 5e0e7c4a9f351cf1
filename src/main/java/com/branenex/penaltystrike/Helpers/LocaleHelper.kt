package com.branenex.penaltystrike.Helpers

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration

import java.util.Locale

class LocaleHelper(val context: Context)  {

    /**
     * Captured once at construction; later reads and writes go through this same object.
     */
    private val configuration = context.resources.configuration

    /**
     * API 24+ reads the first entry of the locale list; every lower level reads the single legacy
     * locale. Only Indonesian passes through; any other language yields English.
     */
    val locale: Locale get(){
        val locale: Locale
        locale = when (android.os.Build.VERSION.SDK_INT){
            in 24..Int.MAX_VALUE ->{
                getSystemLocale(configuration)
            }
            in 21..23 ->{
                getSystemLocaleLegacy(configuration)
            }
            in 17..20 ->{
                getSystemLocaleLegacy(configuration)
            }
            else -> {
                getSystemLocaleLegacy(configuration)
            }
        }
        return locale
    }

    fun setLanguage(language: String){
        // Built from a language code only, with no country or variant.
        val locale = Locale(language)
        when (android.os.Build.VERSION.SDK_INT){
            in 24..Int.MAX_VALUE ->{
                setSystemLocale(configuration,context,locale)
            }
            in 21..23 ->{
                setSystemLocaleLegacy(configuration,locale)
            }
            in 17..20 ->{
                setSystemLocaleLegacy(configuration,locale)
            }
            else -> {
                setSystemLocaleLegacy(configuration,locale)
            }
        }
    }

    private fun getSystemLocaleLegacy(config: Configuration): Locale {
        return when (config.locale.language) {
            "in" -> config.locale //only support for english and indonesia.
            else -> Locale(Locale.ENGLISH.language)
        }
    }

    @TargetApi(24)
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

    @TargetApi(24)
    private fun setSystemLocale(config: Configuration, context: Context, locale: Locale){
        config.setLocale(locale)
        context.resources.updateConfiguration(config,null)
    }
}
