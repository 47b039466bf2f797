package common

import com.dordator.fillet.databaseEntities

/**
 * The server's path for the records of one parent type, named by its entity's tag (e.g. "Vendor"):
 * its table's name in the plural ("vendors").
 */
object ParentTypePaths {
    @JvmStatic
    fun toPath(type: String): String = databaseEntities().first { it.tag == type }.tableName + "s"
}
