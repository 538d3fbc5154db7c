// Stand-in for the uni-app runtime's io.dcloud.uts.UTSJSONObject: a JS object literal, read by key.
package io.dcloud.uts

open class UTSJSONObject() {
    private val values = LinkedHashMap<String, Any?>()

    constructor(map: kotlin.collections.Map<String, Any?>) : this() {
        values.putAll(map)
    }

    open operator fun get(key: String): Any? = values[key]

    fun getString(key: String): String? = values[key] as? String

    fun getString(key: String, defaultValue: String): String? = getString(key) ?: defaultValue

    fun getNumber(key: String): Number? = values[key] as? Number

    fun getBoolean(key: String): Boolean? = values[key] as? Boolean

    fun getJSON(key: String): UTSJSONObject? = values[key] as? UTSJSONObject

    /**
     * Follows a path such as "a.b" or "list[0].name" through nested objects and arrays; null where
     * a step is missing.
     */
    fun resolveKeyPath(keyPath: String): Any? {
        var current: Any? = this
        for (step in keyPath.replace("[", ".").replace("]", "").split('.').filter { it.isNotEmpty() }) {
            current = when (current) {
                is UTSJSONObject -> current[step]
                is List<*> -> step.toIntOrNull()?.let { current.getOrNull(it) }
                else -> null
            }
        }
        return current
    }

    fun toMap(): kotlin.collections.Map<String, Any?> = LinkedHashMap(values)
}
