/*
 * Tracks message sources and parsers, and turns fetch replies and pushes into calls on the
 * parsers. fetch asks the channel for a source's messages after its lastSeq, with a since time
 * derived from the source's first fetch. Replies and pushes alike are handled on HMRContext.work
 * and reach the parsers through deliver. Listening for channel binds refetches every source after
 * a reconnect. closeService resets each source's progress but keeps the sources and parsers
 * registered.
 */
package com.syroren._internals.mq;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.Error;
import com.syroren.HMR;
import com.syroren._internals.channel.Channel;
import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren._internals.proto.Im;
import com.syroren._internals.shared.StringChain;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.utility.IMRPC;
import com.syroren._internals.utility.Objects;
import com.syroren._internals.utility.RichCompletion;
import com.syroren._internals.utility.ServiceProvider;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Delivers the messages of the added sources to the registered parsers, on HMRContext.work. A
 * source is fetched when the service opens, when the channel binds again and when it is added
 * while open; a push "mq"/"Push" brings one new message. Every other push goes to the parsers'
 * onNotify.
 */
public class MQService implements ServiceProvider.Service {
    private static final String TAG = "MQService";

    /**
     * Receiver for messages and notices: parse gets each message with the source it came from, and
     * onNotify gets every push not addressed to "mq"/"Push".
     */
    public interface MsgParser {
        void parse(Im.Msg msg, Source from);

        void onNotify(String service, String function, byte[] data);
    }

    public enum FetchStrategy {
        /**
         * Skips the messages older than the first fetch less the source's window.
         */
        IgnoreBefore
    }

    /**
     * A set, so registering the same parser twice has no effect; copy-on-write, so register and
     * unregister do not disturb a delivery in progress.
     */
    private final CopyOnWriteArraySet<MsgParser> parsers = new CopyOnWriteArraySet<>();
    /**
     * addIfAbsent keeps each source at most once.
     */
    private final CopyOnWriteArrayList<Source> sources = new CopyOnWriteArrayList<>();
    /**
     * Lets addSource tell whether to fetch at once.
     */
    private volatile boolean opened;

    private final Channel.StateChangedListener channelListener = new Channel.StateChangedListener() {
        @Override
        public void onChannelConnecting() {
        }

        @Override
        public void onChannelConnected() {
        }

        @Override
        public void onChannelBinded() {
            // Runs after every bind, reconnects included, so messages sent while the connection
            // was down are asked for again.
            fetchAll();
        }

        @Override
        public void onChannelDisconnected() {
        }
    };

    public void registerMsgParser(MsgParser parser) {
        parsers.add(parser);
    }

    public void unRegisterMsgParser(MsgParser parser) {
        parsers.remove(parser);
    }

    public void addSource(Source source) {
        // A source fetches only when newly added while the service is open; otherwise it waits for
        // open or the next bind.
        if (sources.addIfAbsent(source) && opened) {
            fetch(source);
        }
    }

    public void removeSource(Source source) {
        sources.remove(source);
    }

    /**
     * Called by the channel for every push.
     */
    public void onPush(final String service, final String function, final byte[] data) {
        // Moved to the work executor so parsers never run on the channel's reader thread.
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                // This push carries a fetch reply for one source; if it cannot be parsed it is
                // logged and dropped.
                if ("mq".equals(service) && "Push".equals(function)) {
                    try {
                        deliver(Im.FetchResponse.parseFrom(data));
                    } catch (Throwable e) {
                        Log.e(TAG, Trace.method("onPush").info("exception", e));
                    }
                    return;
                }
                for (MsgParser parser : parsers) {
                    parser.onNotify(service, function, data);
                }
            }
        });
    }

    /**
     * Hands each message above the source's last seq to every parser, in seq order. Runs on
     * HMRContext.work.
     */
    private void deliver(Im.FetchResponse response) {
        Source source = null;
        // A source matches on topic name and area; if several match, the last in the list is used.
        for (Source candidate : sources) {
            if (Objects.equals(candidate.getMode().topicName(), response.getTopic())
                    && Objects.equals(candidate.getMode().getArea(), response.getRegion())) {
                source = candidate;
            }
        }
        if (source == null) {
            Log.i(TAG, Trace.method("deliver").msg("no source")
                    .info("topic", response.getTopic()).info("region", response.getRegion()));
            return;
        }
        for (Im.Msg msg : response.getMsgsList()) {
            // Messages at or below lastSeq were handled before. For example, with lastSeq 5 and
            // messages 4, 5 and 6, only 6 is delivered.
            if (msg.getSeqId() <= source.lastSeq) {
                continue;
            }
            for (MsgParser parser : parsers) {
                parser.parse(msg, source);
            }
        }
    }

    private void fetchAll() {
        for (Source source : sources) {
            fetch(source);
        }
    }

    private void fetch(final Source source) {
        Channel channel = HMR.getService(Channel.class);
        // Records the aligned server time once. Before the first bind that time is 0, so the field
        // stays 0 and the next fetch tries again.
        if (source.firstFetchTs == 0) {
            source.firstFetchTs = channel.getAlignmentServerTs();
        }
        // Example: firstFetchTs 1,000,000 and windowMs 60,000 give since = 940,000; any other
        // strategy, or none, gives 0.
        final long since = source.getMode().strategy == FetchStrategy.IgnoreBefore
                ? source.firstFetchTs - source.getMode().windowMs : 0;
        // The channel fails the call at once when it is not bound; the failure is only logged, and
        // the next bind fetches again.
        channel.run(new Fetch(source, since));
    }

    /**
     * One fetch for one source, with since fixed when the fetch is created.
     */
    private class Fetch extends IMRPC<Im.FetchRequest, Im.FetchRequest.Builder, Im.FetchResponse> {
        private final Source source;
        private final long since;

        Fetch(Source source, long since) {
            this.source = source;
            this.since = since;
        }

        @Override
        public void buildHummerRequest(@NonNull Im.FetchRequest.Builder builder) {
            // after_seq is the source's lastSeq at the moment the request is built.
            builder.setTopic(source.getMode().topicName())
                    .setRegion(source.getMode().getArea())
                    .setAfterSeq(source.lastSeq)
                    .setSince(since);
        }

        @Override
        public void handleHummerSuccess(@NonNull final Im.FetchResponse res) {
            // Handled on the same work executor as pushes.
            HMRContext.work.async(new Runnable() {
                @Override
                public void run() {
                    deliver(res);
                }
            });
        }

        @Override
        public void handleHummerError(@Nullable Im.FetchResponse res, @NonNull Error error) {
            Log.w(TAG, Trace.method("fetch").info("source", source).info("error", error));
        }

        @Override
        public String getHummerFunction() {
            return "Fetch";
        }

        @Override
        public String describeHummerRequest(Im.FetchRequest req) {
            return new StringChain().add("topic", req.getTopic()).add("region", req.getRegion())
                    .add("after_seq", req.getAfterSeq()).add("since", req.getSince()).toString();
        }
    }

    @Override
    public Class[] staticDependencies() {
        return new Class[0];
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        // Channel is listed because this service adds a listener to it and fetches through it.
        return new Class[]{Channel.class};
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return new Class[0];
    }

    @Override
    public void initService() {
    }

    @Override
    public void deInitService() {
    }

    @Override
    public void openService(@NonNull RichCompletion completion) {
        // Set before fetchAll, so sources added from now on fetch at once.
        opened = true;
        HMR.getService(Channel.class).addStateListener(channelListener);
        fetchAll();
        // Reports success at once; the fetches started above finish later.
        CompletionUtils.dispatchSuccess(completion);
    }

    /**
     * Forgets what was fetched, so the next user to open starts afresh.
     */
    @Override
    public void closeService() {
        opened = false;
        HMR.getService(Channel.class).removeStateListener(channelListener);
        for (Source source : sources) {
            // Zeroing both makes the next fetch ask from the start and take a new first-fetch
            // time.
            source.lastSeq = 0;
            source.firstFetchTs = 0;
        }
    }
}
