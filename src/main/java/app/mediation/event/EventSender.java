/*
 * Checks each event's id against the current mediate configuration and serialises the payload to
 * JSON on the caller's thread. It then posts the JSON on the executor with a fixed timeout.
 * Nothing is retried: a disabled event is dropped with a debug log, and a failed post is logged as
 * an error.
 */
package app.mediation.event;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.config.MediationConfig;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;

import mediation.config.Configuration;
import mediation.response.MediateResponseParser;

/**
 * Posts events as JSON to the events URL, unless the "events" configuration disables them.
 */
public class EventSender {

    /**
     * The limit in milliseconds handed to Utils.http for each post.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    @NonNull
    public final String eventsUrl;
    @NonNull
    public final MediationConfig config;
    @NonNull
    public final ScheduledExecutorService executor;

    public EventSender(@NonNull String eventsUrl,
                       @NonNull MediationConfig config,
                       @NonNull ScheduledExecutorService executor) {
        this.eventsUrl = eventsUrl;
        this.config = config;
        this.executor = executor;
    }

    /**
     * The body is built now, so later changes to the payload are not sent. The post itself runs on
     * the executor, and a failure is only logged.
     */
    public void send(@NonNull EventPayload payload) {
        // The id comes from the payload's BaseParams and is used both for the check and for the
        // log lines.
        final int eventId = payload.baseParams.eventId;
        if (!isEnabled(eventId)) {
            Logger.debug("EventSender - event " + eventId + " is disabled, not sent");
            return;
        }
        final String body = new JSONObject(payload.toMap()).toString();
        executor.execute(() -> post(eventId, body));
    }

    /**
     * Before the first configuration arrives every event is enabled. Otherwise "enabled" false
     * turns all events off, and an event id stored as false turns that one off.
     */
    private boolean isEnabled(int eventId) {
        // The configuration is read on every send, so a configuration that arrives later takes
        // effect from the next event.
        MediateResponseParser parser = config.getMediateResponseParser();
        if (parser == null) {
            return true;
        }
        // An absent events section also leaves every event enabled.
        Configuration events = parser.getSdkConfiguration().getValue("events", null);
        if (events == null) {
            return true;
        }
        Object enabled = events.<Object>getValue("enabled", Boolean.TRUE);
        Object eventEnabled = events.<Object>getValue(Integer.toString(eventId), Boolean.TRUE);
        // Only a real Boolean false disables an event. A missing key reads as TRUE, and a value of
        // another type, such as a String, never equals Boolean.FALSE. With events {"enabled":
        // true, "7": false}, event 7 is dropped and every other id is sent.
        return !Boolean.FALSE.equals(enabled) && !Boolean.FALSE.equals(eventEnabled);
    }

    private void post(int eventId, @NonNull String body) {
        try {
            // Runs on an executor thread; an IOException is logged with the event id and the event
            // is not sent again.
            Utils.http("POST", eventsUrl, body, TIMEOUT_MILLIS);
        } catch (IOException e) {
            Logger.error("EventSender - could not send event " + eventId, e);
        }
    }
}
