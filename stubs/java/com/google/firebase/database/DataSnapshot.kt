// Stand-in for Firebase Realtime Database's snapshot, written for this app: the "maintenance" flag
// is read as dataSnapshot.value and "maintenanceMessage" as getValue(MaintenanceMessage::class.java).
package com.google.firebase.database

import com.google.gson.Gson
import com.google.gson.JsonElement

/** The JSON value at a path when it was read; JsonNull when the path holds nothing. */
class DataSnapshot internal constructor(private val json: JsonElement) {

    /**
     * The value as plain objects: Boolean, String, Long (whole numbers) or Double, Map<String, Any?>
     * (in the server's key order), List<Any?>, or null when the path holds nothing.
     */
    val value: Any?
        get() = plain(json)

    /** The value mapped onto [valueType] by Gson, or null when the path holds nothing. */
    fun <T> getValue(valueType: Class<T>): T? =
        if (json.isJsonNull) null else gson.fromJson(json, valueType)

    private companion object {
        val gson = Gson()

        fun plain(element: JsonElement): Any? = when {
            element.isJsonNull -> null
            element.isJsonObject -> element.asJsonObject.entrySet()
                .associateTo(LinkedHashMap()) { (key, child) -> key to plain(child) }
            element.isJsonArray -> element.asJsonArray.map { plain(it) }
            else -> {
                val primitive = element.asJsonPrimitive
                when {
                    primitive.isBoolean -> primitive.asBoolean
                    primitive.isNumber -> primitive.asString.let { it.toLongOrNull() ?: it.toDouble() }
                    else -> primitive.asString
                }
            }
        }
    }
}
