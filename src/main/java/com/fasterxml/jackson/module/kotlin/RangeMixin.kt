/*
 * Makes a comparable Range serializable by Jackson: the start-and-end constructor is the creator
 * when reading, and isEmpty and getIncrement are ignored.
 */
package com.fasterxml.jackson.module.kotlin

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import kotlin.Range

abstract class RangeMixin<T>
@JsonCreator constructor(
        override val start: T,
        override val end: T
) : Range<T> where T : Comparable<T> {
    @JsonIgnore abstract override fun isEmpty(): Boolean
    override fun toString(): String = super<Range>.toString()
    @JsonIgnore abstract fun getIncrement(): T
}
