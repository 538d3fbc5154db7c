// Stand-in for the uni-app runtime's io.dcloud.uts.Map, the JS Map: insertion order, number keys
// equal by value (1 and 1.0 are one key), and forEach that survives a delete made while it runs.
package io.dcloud.uts

open class Map<K, V> {
    private val entries = LinkedHashMap<Any?, Pair<K, V>>()

    private fun keyOf(key: Any?): Any? = if (key is Number) key.toDouble() else key

    fun set(key: K, value: V): Map<K, V> {
        entries[keyOf(key)] = Pair(key, value)
        return this
    }

    fun delete(key: K): Boolean = entries.remove(keyOf(key)) != null

    fun clear() {
        entries.clear()
    }

    fun size(): Number = entries.size

    fun forEach(callback: (value: V, key: K, map: Map<K, V>) -> Unit) {
        for ((key, entry) in entries.entries.toList()) {
            // An entry deleted by an earlier callback is skipped, as in JS.
            if (entries[key] === entry) {
                callback(entry.second, entry.first, this)
            }
        }
    }
}
