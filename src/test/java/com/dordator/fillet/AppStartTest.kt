/*
 * Tests that the app starts correctly under Robolectric. The first test checks that the database
 * returned by getFilletDatabase is at DB_CURRENT_VERSION and has every entity table plus the trash
 * table. It also sets up MainActivity and dumps the home screen's texts and a PNG of it. The other
 * two tests write rows or turn the database back to version 9, close it, and call app.onCreate()
 * again. They then check the tables and the in-memory instances that the start rebuilds.
 */
package com.dordator.fillet

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.math.BigDecimal

/**
 * The start: FilletApp prepares the personal database and the home screen opens. Run alone it is
 * also the README's start command: it prints the texts on screen and writes target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * Fetched again on every access; the cast throws if the test application is not a FilletApp.
     */
    private val app get() = RuntimeEnvironment.getApplication() as FilletApp

    /**
     * Opens its own handle and closes it after reading sqlite_master, so callers need not hold one
     * open.
     */
    private fun tables(): Set<String> {
        val db = app.getFilletDatabase()
        val cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)
        val names = mutableSetOf<String>()
        while (cursor.moveToNext()) names.add(cursor.getString(0))
        cursor.close()
        db.close()
        return names
    }

    @Test
    fun startCreatesDatabaseAndOpensHome() {
        val db = app.getFilletDatabase()
        assertEquals(DB_CURRENT_VERSION, db.version)
        db.close()
        // The trash table is added on its own because the check lists it apart from
        // databaseEntities().
        assertTrue(tables().containsAll(databaseEntities().map { it.tableName } + Trash.TABLE_NAME))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Depth-first, in child order: a TextView yields its text, a ViewGroup yields its
        // children's texts, and any other view yields nothing.
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        texts(root).filter { it.isNotBlank() }.forEach { println("screen: $it") }
        // The decor view's size comes from the layout done by setup(); a zero width or height
        // would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, so the write fails unless a target
        // directory exists there.
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: written to target/home.png")
    }

    @Test
    fun upgradesVersion9AndLeavesCurrentVersionAlone() {
        val db = app.getFilletDatabase()
        // Dropping the three menu tables and marking the file version 9 gives a database that the
        // start must migrate, with an ingredient row it must keep.
        for (helper in setOf(MenuItem, MenuItemIngredient, MenuItemRecipe)) db.execSQL("DROP TABLE ${helper.tableName}")
        Ingredient(app).apply { name = "flour" }.insert(db)
        db.version = 9
        db.close()

        // Calling onCreate again runs the whole start once more on the same database file.
        app.onCreate()
        assertTrue(tables().contains(MenuItem.tableName))
        assertEquals(listOf("flour"), Ingredient.instances.values.map { it.name })

        // At the current version a start migrates nothing and keeps the rows.
        app.onCreate()
        assertEquals(DB_CURRENT_VERSION, app.getFilletDatabase().use { it.version })
        assertEquals(listOf("flour"), Ingredient.instances.values.map { it.name })
    }

    @Test
    fun savedRowsComeBackJoinedOnRestart() {
        val db = app.getFilletDatabase()
        val flour = Ingredient(app).apply { name = "flour"; insert(db) }
        Ingredient(app).apply { name = "sugar" }.insert(db)
        val vendor = Vendor("mill").apply { insert(db) }
        val kg = StandardUnit.displayUnitOfMass
        // A price of 2.5 from the mill for flour, shown as an amount of 1 in the display unit of
        // mass.
        VendorIngredient(vendor.id, flour.id, BigDecimal("2.5"), displayAmount = BigDecimal.ONE, displayUnit = kg.id).insert(db)
        db.close()

        app.onCreate()
        assertEquals(setOf("flour", "sugar"), Ingredient.instances.values.map { it.name }.toSet())
        // single() fails unless exactly one price was joined to flour from the saved row.
        val price = Ingredient.instances[flour.id]!!.prices.single()
        assertEquals(price, Vendor.instances[vendor.id]!!.prices.single())
        // compareTo ignores scale, so a value read back as 2.50 still matches 2.5.
        assertEquals(0, BigDecimal("2.5").compareTo(price.price))
    }
}
