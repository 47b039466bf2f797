// Stand-in for Fabric Answers (analytics), which no registry serves: events are dropped.
package com.crashlytics.android.answers;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logLogin(LoginEvent event) {
    }
}
