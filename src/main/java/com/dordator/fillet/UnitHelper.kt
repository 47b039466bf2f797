/*
 * Base helper for Unit types, forwarding table name and tag.
 */
package com.dordator.fillet

abstract class UnitHelper<T : Unit> (tableName: String, tag: String) : NameableHelper<T>(tableName, tag)
