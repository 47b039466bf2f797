/*
 * Shows the photos that belong to one parent record, whose ID, name and type arrive as intent
 * extras, and fetches them from the server as a JSON array. onCreate reads the extras, builds the
 * toolbar and the list, and starts the first load. Each successful response replaces the
 * activity's photo set and hands it to the adapter, which sorts it by creation time. Tapping a row
 * opens the photo's details, and the add button opens PhotoActivity. Returning from PhotoActivity
 * (request code 33) triggers a reload.
 */
package com.dordator.fillet;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import common.ParentTypePaths;
import common.PhotoViewHolder;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class PhotoListActivity extends AppCompatActivity {

    /**
     * Starts empty and is swapped for a new set on each successful load, never changed in place.
     */
    private Set<Photo> photos = SetsKt.emptySet();
    public String parentID;
    public String parentName;
    public String parentType;

    private PhotoAdapter viewAdapter;
    private RecyclerView.LayoutManager viewManager;
    /**
     * The adapter's click handler reads row positions through this view, so it must be set before
     * any row can be tapped.
     */
    public RecyclerView recyclerView;

    /**
     * Sends a GET for the parent's photos and shows the progress bar until the response or error
     * callback hides it; parentPath is the URL segment for the parent's type.
     */
    private void loadPhotos(String parentID, String parentPath) {

        RequestQueue queue = FilletAppKt.requestQueue(this);
        // parentPath comes from ParentTypePaths.toPath, giving a URL of the form base/path/id/photos.
        String url = AccountActivityKt.REMOTE_URL + "/" + parentPath + "/" + parentID + "/photos";

        // The request has no body, and the organization ID from AccountActivityKt goes along with
        // it.
        FilletJsonArrayRequest request = new FilletJsonArrayRequest(
                Request.Method.GET, url, null,
                AccountActivityKt.getFilletOrganizationID(this), result -> {
                    try {
                        // true means loading is done, so this hides the progress bar before the
                        // rows are parsed.
                        setLoading(true);

                        // Each array element becomes a Photo, and elements with the same id and
                        // created value collapse into one entry.
                        Set<Photo> photos = new LinkedHashSet<>();

                        for (int i = 0; i < result.length(); i++) {
                            photos.add(new Photo(result.getJSONObject(i)));
                        }

                        this.photos = photos;
                        viewAdapter.updatePhotos(this.photos);
                    } catch (JSONException e) {
                        // The JSONException leaves the Volley listener unwrapped, because the
                        // listener cannot declare a checked exception.
                        throw rethrow(e);
                    }
                },
                error -> {
                    Log.e("Fillet", error.toString());
                    // After a failure the indicator is hidden and the previous list stays on
                    // screen.
                    setLoading(true);
                }
        );

        queue.add(request);
        // Runs right after enqueueing and before any response, so the bar shows until a callback
        // hides it.
        setLoading(false);
    }

    /**
     * Request code 33 is the one onActivityResult answers with a reload.
     */
    private void onAddPhotoClick(View view) {
        Intent photoIntent = new Intent(view.getContext(), PhotoActivity.class);
        photoIntent.putExtra("PARENT_ID", getParentID());
        photoIntent.putExtra("PARENT_TYPE", getParentType());
        photoIntent.putExtra("PARENT_NAME", getParentName());
        startActivityForResult(photoIntent, 33);
    }

    private void setupToolbar(String title) {

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            // The title is always the fixed list title, and the parent's name goes in the
            // subtitle.
            actionBar.setTitle(getString(R.string.title_activity_photo_list));
            actionBar.setSubtitle(title);
        }
    }

    public String getParentID() {
        return parentID;
    }

    public String getParentName() {
        return parentName;
    }

    public String getParentType() {
        return parentType;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public void setParentType(String parentType) {
        this.parentType = parentType;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads for code 33 whatever the resultCode is; returning from PhotoDetailActivity (code
        // 32) does not reload.
        if (requestCode == 33) {
            loadPhotos(getParentID(), ParentTypePaths.toPath(getParentType()));
        }
    }

    /**
     * isLoaded true hides the indicator (GONE), and false shows it.
     */
    private void setLoading(boolean isLoaded) {
        ProgressBar view = findViewById(R.id.ctrlActivityIndicator);
        view.setVisibility(isLoaded ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);

        // If any of the three extras is missing, onCreate stops after the layout, with no toolbar,
        // add button, list or load.
        String parentID = getIntent().getStringExtra("PARENT_ID");
        if (parentID == null) {
            return;
        }
        setParentID(parentID);
        String parentName = getIntent().getStringExtra("PARENT_NAME");
        if (parentName == null) {
            return;
        }
        setParentName(parentName);
        String parentType = getIntent().getStringExtra("PARENT_TYPE");
        if (parentType == null) {
            return;
        }
        setParentType(parentType);

        setupToolbar(getParentName());

        Button btnAdd = findViewById(R.id.photoButton);
        btnAdd.setOnClickListener(it -> onAddPhotoClick(it));

        viewManager = new LinearLayoutManager(this);
        // photos is still empty here, so the adapter starts with an empty list until loadPhotos
        // fills it.
        viewAdapter = new PhotoAdapter(CollectionsKt.toList(photos), this);

        RecyclerView list = findViewById(R.id.my_recycler_view);
        list.setHasFixedSize(true);
        list.setLayoutManager(viewManager);
        list.setAdapter(viewAdapter);
        list.addItemDecoration(new DividerItemDecoration(list.getContext(), DividerItemDecoration.VERTICAL));
        setRecyclerView(list);

        // ParentTypePaths turns the parent type into the URL segment loadPhotos puts between the
        // base URL and the ID.
        loadPhotos(getParentID(), ParentTypePaths.toPath(getParentType()));
    }

    // Rethrows a checked exception unchanged from a callback that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Type erasure makes the cast a no-op, so the original exception is thrown as is; the
        // RuntimeException return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }

    /**
     * Photos are ordered only by creation time but are equal only when both id and created match.
     */
    public static final class Photo implements Comparable<Photo> {

        private final String id;
        private final Timestamp created;

        public Photo(String id, Timestamp created) {
            this.id = id;
            this.created = created;
        }

        /**
         * Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
         * IllegalArgumentException for anything else, while a missing key throws JSONException.
         */
        public Photo(JSONObject jsonObject) throws JSONException {
            this(
                    jsonObject.getString("id"),
                    Timestamp.valueOf(jsonObject.getString("created"))
            );
        }

        @Override
        public int compareTo(Photo other) {
            // Two photos with the same timestamp compare as 0, and the stable sort in updatePhotos
            // keeps them in the order the server sent them.
            return created.compareTo(other.created);
        }

        public Timestamp getCreated() {
            return created;
        }

        public String getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Photo)) {
                return false;
            }
            Photo other = (Photo) o;
            if (!Objects.equals(id, other.id)) {
                return false;
            }
            if (!Objects.equals(created, other.created)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so photos that are equal land in the same
            // LinkedHashSet bucket.
            return id.hashCode() * 31 + created.hashCode();
        }

        @Override
        public String toString() {
            return "Photo(id=" + id + ", created=" + created + ")";
        }
    }

    /**
     * Binds the sorted photos to rows that show a 1-based index and a readable date, and opens the
     * detail screen when a row is tapped.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

        /**
         * Replaced with a new sorted list by updatePhotos, never changed in place.
         */
        private List<Photo> entities;
        private final PhotoListActivity activity;

        public PhotoAdapter(List<Photo> entities, PhotoListActivity activity) {
            super();
            this.entities = entities;
            this.activity = activity;
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.simple_detail_text_view, parent, false);

            view.setOnClickListener(it -> {

                // Gives NO_POSITION while the row is being laid out or removed, and the tap is
                // then ignored.
                int childPosition = activity.getRecyclerView().getChildAdapterPosition(it);

                if (RecyclerView.NO_POSITION == childPosition) {
                    return;
                }

                Photo entity = entities.get(childPosition);
                Intent photosIntent = new Intent(parent.getContext(), PhotoDetailActivity.class);

                photosIntent.putExtra("PHOTO_ID", entity.getId());
                photosIntent.putExtra("PARENT_ID", activity.getParentID());
                photosIntent.putExtra("PARENT_TYPE", activity.getParentType());
                photosIntent.putExtra("PARENT_NAME", activity.getParentName());

                // Started with code 32, which onActivityResult ignores.
                activity.startActivityForResult(photosIntent, 32);
            });

            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {

            Photo entity = entities.get(position);
            holder.getDateView().setText(EntityKt.toHumanReadableString(entity.getCreated()));
            // The index is shown 1-based and formatted for the locale, so position 0 shows "1",
            // and position 1499 shows "1,500" in an English locale.
            holder.getIndexView().setText(NumberFormat.getIntegerInstance().format(position + 1));
        }

        @Override
        public int getItemCount() {
            return entities.size();
        }

        public void updatePhotos(Set<Photo> data) {
            // Sorts oldest first by created and redraws every row, since the whole list is
            // replaced.
            entities = CollectionsKt.sorted(data);
            notifyDataSetChanged();
        }
    }
}
