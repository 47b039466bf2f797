package com.dordator.fillet

// Whether a sync with the server is running; screens that must not close during a sync read it.
class SyncIntentService {
    companion object {
        var runningFlag = false
    }
}
