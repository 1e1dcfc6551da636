package com.syroren._internals.mq;

import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren._internals.proto.Im;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.utility.Objects;

/**
 * A topic that the MQ fetches and delivers. Two sources are equal when their modes are of the same
 * kind with the same topic and area, so a source built anew with the same arguments removes the
 * one that was added.
 */
public class Source {
    private static final String TAG = "Source";

    /**
     * Shared modes pass windowMs 0 and may pass a null strategy; both fields are read only within
     * this package.
     */
    public abstract static class Mode {
        final MQService.FetchStrategy strategy;
        final long windowMs;

        Mode(MQService.FetchStrategy strategy, long windowMs) {
            this.strategy = strategy;
            this.windowMs = windowMs;
        }

        public abstract String topicName();

        public abstract String getArea();
    }

    /**
     * The open user's own topic, in the user's area.
     */
    public static class Private extends Mode {
        private final String topic;

        public Private(String topic, MQService.FetchStrategy strategy, long windowMs) {
            super(strategy, windowMs);
            this.topic = topic;
        }

        @Override
        public String topicName() {
            return topic;
        }

        @Override
        public String getArea() {
            // Read on each call, so a Private source's area, and with it equals, follows whatever
            // region is open at that moment; it is null when none is.
            return HMRContext.region == null ? null : HMRContext.region.area;
        }
    }

    /**
     * A topic shared by many users, such as a room's.
     */
    public static class Shared extends Mode {
        private final long id;
        private final String topic;
        private final String area;

        public Shared(long id, String topic, String area) {
            this(id, topic, area, null);
        }

        public Shared(long id, String topic, String area, MQService.FetchStrategy strategy) {
            super(strategy, 0);
            this.id = id;
            this.topic = topic;
            this.area = area;
        }

        @Override
        public String topicName() {
            return topic;
        }

        @Override
        public String getArea() {
            return area;
        }

        @Override
        public String toString() {
            return "Shared{id=" + id + ", topic=" + topic + ", area=" + area + "}";
        }
    }

    private final Mode mode;
    /**
     * The highest seq seen; 0 before the first message.
     */
    volatile long lastSeq;
    /**
     * The aligned server time of the first fetch; 0 before it.
     */
    volatile long firstFetchTs;

    public Source(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Keeps the highest seq seen, and logs a gap when a message skips over seqs.
     */
    public synchronized void checkIntegrity(Im.Msg msg) {
        // Example: lastSeq 5 and seq 8 logs a gap over 6 and 7, then lastSeq becomes 8. The first
        // message never logs a gap, and a repeated or older seq leaves lastSeq as it is.
        long seq = msg.getSeqId();
        if (lastSeq > 0 && seq > lastSeq + 1) {
            Log.w(TAG, Trace.method("checkIntegrity").msg("gap").info("source", this)
                    .info("lastSeq", lastSeq).info("seq", seq));
        }
        // The lock keeps compare and store together; lastSeq is volatile so toString and other
        // readers see it without the lock.
        if (seq > lastSeq) {
            lastSeq = seq;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Source)) {
            return false;
        }
        // A Source never equals a non-Source, and id, strategy and windowMs do not count.
        Mode other = ((Source) o).mode;
        return other.getClass() == mode.getClass()
                && Objects.equals(other.topicName(), mode.topicName())
                && Objects.equals(other.getArea(), mode.getArea());
    }

    @Override
    public int hashCode() {
        // Area is left out, so the hash stays fixed while a Private area changes; equal sources
        // still share a hash.
        return mode.getClass().hashCode() * 31 + (mode.topicName() == null ? 0 : mode.topicName().hashCode());
    }

    @Override
    public String toString() {
        return "Source{" + mode.getClass().getSimpleName() + ", topic=" + mode.topicName()
                + ", area=" + mode.getArea() + ", lastSeq=" + lastSeq + "}";
    }
}
