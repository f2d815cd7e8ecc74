/*
 * Holds the common event fields in final fields that cannot change. The main constructor takes all
 * six values, and the copy constructor reproduces another instance.
 */
package app.mediation.event.params;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Params that every event carries: which event it is, when it was made, and the session it
 * belongs to.
 */
public class BaseParams {

    /**
     * EventSender reads this id to decide whether the event may be sent and to name it in its
     * logs.
     */
    public final int eventId;
    public final long eventCreationTimestamp;
    public final int eventVersion;
    public final long sdkInitTimestamp;
    @Nullable
    public final String sdkSessionId;
    @Nullable
    public final String connectionType;

    public BaseParams(int eventId,
                      long eventCreationTimestamp,
                      int eventVersion,
                      long sdkInitTimestamp,
                      @Nullable String sdkSessionId,
                      @Nullable String connectionType) {
        this.eventId = eventId;
        this.eventCreationTimestamp = eventCreationTimestamp;
        this.eventVersion = eventVersion;
        this.sdkInitTimestamp = sdkInitTimestamp;
        this.sdkSessionId = sdkSessionId;
        this.connectionType = connectionType;
    }

    /**
     * Copies every field; the two strings are shared with the source.
     */
    public BaseParams(@NonNull BaseParams other) {
        this(other.eventId,
                other.eventCreationTimestamp,
                other.eventVersion,
                other.sdkInitTimestamp,
                other.sdkSessionId,
                other.connectionType);
    }
}
