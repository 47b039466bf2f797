// Stand-in for Answers' login event, which no registry serves.
package com.crashlytics.android.answers;

public class LoginEvent {
    public boolean success;

    public LoginEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
