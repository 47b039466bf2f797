/*
 * Shows the ingredient instances of one recipe or one menu item as a vertical list with dividers.
 * onCreate picks the source from the intent: a recipe ID is checked first, and a menu item ID is
 * used only when no recipe ID is present. With neither, the screen keeps only its bare layout. The
 * chosen entity's name becomes the action bar subtitle under a fixed title, and its ingredient
 * instances, copied into a list, are passed to the adapter.
 */
package com.dordator.fillet;

import android.os.Bundle;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import common.IngredientAdapter;

public final class ListUniqueIngredientsActivity extends AppCompatActivity {

    public RecyclerView recyclerView;

    private IngredientAdapter ingredientAdapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * The title is always the fixed string resource, and the argument only fills the subtitle;
     * nothing is shown when the activity has no action bar.
     */
    private void showTitle(String title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(getString(R.string.title_activity_list_unique_ingredients));
        actionBar.setSubtitle(title);
    }

    public void setRecyclerView(final RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_unique_ingredients);

        final List instances;
        final String entityName;

        final String recipeId = getIntent().getStringExtra("RECIPE_ID");
        if (recipeId != null) {
            // MapsKt.getValue throws NoSuchElementException when the ID is not a key of the
            // instances map, so an unknown ID fails here instead of giving null.
            final Recipe recipe = MapsKt.getValue(Recipe.Companion.getInstances(), recipeId);
            instances = CollectionsKt.toList(recipe.getIngredientInstances());
            entityName = recipe.getName();
            ((TextView) findViewById(R.id.listUniqueIngredientsExplanation))
                    .setText(getText(R.string.list_unique_ingredients_in_recipe_explanation));
        } else {
            final String menuItemId = getIntent().getStringExtra("MENU_ITEM_ID");
            if (menuItemId != null) {
                final MenuItem menuItem =
                        MapsKt.getValue(MenuItem.Companion.getInstances(), menuItemId);
                instances = CollectionsKt.toList(menuItem.getIngredientInstances());
                entityName = menuItem.getName();
                ((TextView) findViewById(R.id.listUniqueIngredientsExplanation))
                        .setText(getText(R.string.list_unique_ingredients_in_menu_item_explanation));
            } else {
                // With neither extra, onCreate stops after setContentView, so no title,
                // explanation text or adapter is set.
                return;
            }
        }

        showTitle(entityName);

        layoutManager = new LinearLayoutManager(this);
        // The adapter gets a list copied from the entity's ingredient instances, not the entity's
        // own collection.
        ingredientAdapter = new IngredientAdapter(instances);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(ingredientAdapter);
        recyclerView.addItemDecoration(
                new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        setRecyclerView(recyclerView);
    }
}
