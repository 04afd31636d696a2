package app.activation;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONException;
import org.json.JSONObject;

import app.camera.async.TaskRunnable;
import app.channel.ChannelFrame;
import app.slider.SliderRow;

// Mode 0 stores the user id, marks activation complete and rewrites the queued
// requests to carry the id as "uid"; other modes forward a referrer result
// after cancelling its timeout.
public final class UserActivationTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Comparable value;
    public final Object completion;

    public UserActivationTask(Object owner, Comparable value, Object completion, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
        this.completion = completion;
    }

    @Override
    public final void run() {
        // In non-zero modes, owner is a SliderRow, value the timeout future and completion the
        // referrer result. cancel(false) does not interrupt a timeout that is already running.
        if (this.mode != 0) {
            SliderRow row = (SliderRow) this.owner;
            ((ScheduledFuture) this.value).cancel(false);
            ((Telemetry) row.telemetry).onInstallReferrerResult((ChannelFrame) this.completion, null);
            return;
        }
        Telemetry owner2 = (Telemetry) this.owner;
        owner2.loadQueue();
        ArrayList<PendingRequest> arrayList = owner2.queue;
        String userId = (String) this.value;
        // Walks backwards so that removing an entry does not shift entries not yet visited.
        for (int size = arrayList.size() - 1; size >= 0; size--) {
            PendingRequest pendingRequest = (PendingRequest) arrayList.get(size);
            if (pendingRequest.marksActivationComplete) {
                // Requests that only complete the activation are no longer needed.
                arrayList.remove(size);
            } else {
                String str2 = pendingRequest.body;
                String nonBlankOrNull = Telemetry.nonBlankOrNull(userId);
                // A blank id leaves every body unchanged. A null body becomes "{}" first, and the
                // old "user_id" key is dropped. For example, {"user_id":"a"} with id "u7" becomes
                // {"uid":"u7"}.
                if (nonBlankOrNull != null) {
                    try {
                        JSONObject jSONObject = new JSONObject(str2 == null ? "{}" : str2);
                        jSONObject.put("uid", nonBlankOrNull);
                        jSONObject.remove("user_id");
                        str2 = jSONObject.toString();
                    } catch (JSONException e) {
                        // A body that is not JSON is kept unchanged.
                    }
                }
                pendingRequest.body = str2;
            }
        }
        // commit() writes synchronously, so both keys are stored before the queue is persisted and
        // drained. These are the two keys that PrefsChangeListener reacts to.
        owner2.prefs.edit().putString("userId", userId).putBoolean("activationCompleteV2", true).commit();
        owner2.persistQueue();
        owner2.drainQueue(false);
        ((TaskRunnable) this.completion).run();
    }
}
