// Stand-in for the pre-1.0 Kotlin standard library's Range, which later releases dropped.
package kotlin

interface Range<T : Comparable<T>> {
    val start: T
    val end: T
    fun isEmpty(): Boolean = start > end
}
