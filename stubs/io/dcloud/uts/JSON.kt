// Stand-in for the uni-app runtime's io.dcloud.uts.JSON, globalError and console: JSON text in and
// out (through Gson), the per-thread error slot that generated code fills, and the JS console.
package io.dcloud.uts

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonSerializer
import java.util.Collections

object JSON {
    val cacheParseGson: Gson = GsonBuilder()
        .registerTypeHierarchyAdapter(UTSJSONObject::class.java, JsonSerializer<UTSJSONObject> { src, _, context ->
            context.serialize(src.toMap())
        })
        .create()

    /**
     * Null when the text is not a JSON object.
     */
    fun parseObject(text: String?): UTSJSONObject? {
        return try {
            toValue(JsonParser.parseString(text ?: return null)) as? UTSJSONObject
        } catch (e: Exception) {
            null
        }
    }

    fun stringify(value: Any?): String = cacheParseGson.toJson(value)

    private fun toValue(element: JsonElement): Any? {
        if (element.isJsonObject) {
            return UTSJSONObject(element.asJsonObject.entrySet().associate { it.key to toValue(it.value) })
        }
        if (element.isJsonArray) {
            val array = UTSArray<Any?>()
            element.asJsonArray.forEach { array.add(toValue(it)) }
            return array
        }
        if (element.isJsonNull) return null
        val primitive = element.asJsonPrimitive
        if (primitive.isBoolean) return primitive.asBoolean
        if (primitive.isString) return primitive.asString
        // Whole numbers come back as Int (or Long when larger), the rest as Double.
        val number = primitive.asString
        val whole = number.toLongOrNull() ?: return number.toDouble()
        return if (whole in Int.MIN_VALUE..Int.MAX_VALUE) whole.toInt() else whole
    }
}

val globalError: MutableMap<String, Throwable?> = Collections.synchronizedMap(HashMap())

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}
