/*
 * Adds the name column to the base helper's columns for tables of nameable entities.
 */
package com.dordator.fillet

abstract class NameableHelper<T : Entity>(tableName: String, tag: String) : EntityHelper<T>(tableName, tag) {
    override fun columns(): MutableSet<String> {
        val sum = super.columns()
        sum.add("name")
        return sum
    }
}
