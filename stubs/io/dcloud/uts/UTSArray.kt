// Stand-in for the uni-app runtime's io.dcloud.uts.UTSArray, the JS array as the plugins see it.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
    val length: Number
        get() = size

    fun push(vararg items: E): Number {
        addAll(items.asList())
        return size
    }

    fun find(predicate: (E) -> Boolean): E? {
        for (item in this) {
            if (predicate(item)) return item
        }
        return null
    }

    companion object {
        @JvmStatic
        fun <E> fromNative(items: Array<out E>): UTSArray<E> {
            val array = UTSArray<E>()
            array.addAll(items.asList())
            return array
        }
    }
}
