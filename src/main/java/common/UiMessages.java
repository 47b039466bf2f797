package common;

import android.app.Activity;
import android.support.design.widget.Snackbar;

/** Short messages to the user, shown over an activity's content. */
public final class UiMessages {
    private UiMessages() {
    }

    public static void showMessage(Activity activity, String text) {
        Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
    }
}
