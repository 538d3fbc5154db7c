// Stand-in for the uni-app runtime's io.dcloud.uts helpers that compiled UTS code calls: array and
// object literals (_uA, _uO) and JS number arithmetic and comparison.
package io.dcloud.uts

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray.fromNative(items)

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject(linkedMapOf(*pairs))

operator fun Number.inc(): Number = when (this) {
    is Int -> this + 1
    is Long -> this + 1
    else -> this.toDouble() + 1
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()
