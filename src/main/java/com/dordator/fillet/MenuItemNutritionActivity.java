/*
 * Displays nutrition totals for one menu item, chosen by the MENU_ITEM_ID extra, above a list of
 * its ingredients. onCreate looks up the item, fills six amount and warning pairs through
 * bindNutritionValues, and then gives the sorted ingredients to a NutritionAdapter in a
 * RecyclerView with nested scrolling turned off. When another activity returns a result,
 * onActivityResult binds the totals again and passes the item to the adapter, so the screen shows
 * the item's current data.
 */
package com.dordator.fillet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import common.NutritionAdapter;
import common.NutritionFacts;
import common.NutritionFormatter;

public final class MenuItemNutritionActivity extends AppCompatActivity {

    public MenuItem menuItem;
    public RecyclerView recyclerView;

    private RecyclerView.LayoutManager layoutManager;
    private NutritionAdapter adapter;

    private void showTitle(String title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(getString(R.string.title_activity_menu_item_nutrition));
        actionBar.setSubtitle(title);
    }

    /**
     * Relies on onCreate having set both menuItem and adapter, because both are dereferenced here.
     */
    private void refreshViews() {
        bindNutritionValues();
        adapter.setMenuItem(getMenuItem());
    }

    /**
     * The general warning appears only when the item lacks nutrition data, which is the opposite
     * sense from the per-nutrient warnings. Each of those appears when its own flag is set. Every
     * amount is formatted by NutritionFormatter with this activity as the context.
     */
    private void bindNutritionValues() {
        ((TextView) findViewById(R.id.nutritionWarning))
                .setVisibility(getMenuItem().hasNutritionData() ? View.GONE : View.VISIBLE);

        NutritionFacts nutritionFacts = getMenuItem().getNutritionFacts();

        ((TextView) findViewById(R.id.energyAmount))
                .setText(NutritionFormatter.format(this, nutritionFacts.getEnergy()));
        ((TextView) findViewById(R.id.energyWarning))
                .setVisibility(nutritionFacts.isEnergyWarning() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.proteinAmount))
                .setText(NutritionFormatter.format(this, nutritionFacts.getProtein()));
        ((TextView) findViewById(R.id.proteinWarning))
                .setVisibility(nutritionFacts.isProteinWarning() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.fatAmount))
                .setText(NutritionFormatter.format(this, nutritionFacts.getFat()));
        ((TextView) findViewById(R.id.fatWarning))
                .setVisibility(nutritionFacts.isFatWarning() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.carbohydratesAmount))
                .setText(NutritionFormatter.format(this, nutritionFacts.getCarbohydrates()));
        ((TextView) findViewById(R.id.carbohydratesWarning))
                .setVisibility(nutritionFacts.isCarbohydratesWarning() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.fiberAmount))
                .setText(NutritionFormatter.format(this, nutritionFacts.getFiber()));
        ((TextView) findViewById(R.id.fiberWarning))
                .setVisibility(nutritionFacts.isFiberWarning() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.sodiumAmount))
                .setText(NutritionFormatter.format(this, nutritionFacts.getSodium()));
        ((TextView) findViewById(R.id.sodiumWarning))
                .setVisibility(nutritionFacts.isSodiumWarning() ? View.VISIBLE : View.GONE);
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public void setMenuItem(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes after any returning activity, because neither requestCode nor resultCode is
        // checked.
        refreshViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_item_nutrition);

        final String menuItemId = this.getIntent().getStringExtra("MENU_ITEM_ID");
        // Without the extra, nothing is bound and adapter stays null.
        if (menuItemId == null) {
            return;
        }
        // MapsKt.getValue throws NoSuchElementException for an ID that is not in the instances
        // map.
        setMenuItem(MapsKt.getValue(MenuItem.Companion.getInstances(), menuItemId));

        showTitle(getMenuItem().getName());

        bindNutritionValues();

        layoutManager = new LinearLayoutManager(this);
        // CollectionsKt.sorted returns a new list in the ingredients' natural order, so they must
        // be Comparable. The item itself is given to the adapter only later, through refreshViews.
        adapter = new NutritionAdapter(CollectionsKt.sorted(getMenuItem().getIngredients()), this);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
        final DividerItemDecoration descriptionDivider =
                new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(descriptionDivider);
        setRecyclerView(recyclerView);
    }
}
