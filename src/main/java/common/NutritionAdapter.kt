/*
 * Feeds a RecyclerView with a menu item's ingredient lines, each in a two-line platform
 * simple_list_item_2 row. The constructor takes a list as given, while setMenuItem replaces it
 * with the item's ingredients sorted and redraws every row.
 */
package common

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dordator.fillet.MenuItem
import com.dordator.fillet.MenuItemIngredient

/**
 * The rows of a menu item's nutrition screen: each ingredient's name and amount.
 */
class NutritionAdapter(private var ingredients: List<MenuItemIngredient>, private val activity: Activity) :
    RecyclerView.Adapter<NutritionAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(android.R.id.text1)
        val amount: TextView = view.findViewById(android.R.id.text2)
    }

    fun setMenuItem(menuItem: MenuItem) {
        ingredients = menuItem.ingredients.sorted()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(activity.layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun getItemCount() = ingredients.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each row shows the component's name above its amount, formatted with the activity's
        // resources.
        holder.name.text = ingredients[position].getComponentName()
        holder.amount.text = ingredients[position].formattedDisplayAmount(activity.resources)
    }
}
