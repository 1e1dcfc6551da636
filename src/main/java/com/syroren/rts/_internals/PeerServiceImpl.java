/*
 * Implements peer messaging on top of the Channel and MQService. Each outgoing call generates a
 * RequestId and fails through its completion when no user is logged in; otherwise it hands an RPC
 * object to the Channel. Incoming signal messages arrive by two paths: as MQ messages through
 * parse, and as unreliable push notifications through onNotify. Both paths decode a SignalMessage,
 * report it to statistics and pass a Message to every registered listener on the main dispatch
 * queue. MQ delivery depends on initService registering this object as a parser and adding the
 * private P2P source, and deInitService undoes both steps.
 */
package com.syroren.rts._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.syroren.Error;
import com.syroren.ErrorEnum;
import com.syroren.HMR;
import com.syroren._internals.channel.Channel;
import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren._internals.mq.MQService;
import com.syroren._internals.mq.Source;
import com.syroren._internals.proto.Im;
import com.syroren._internals.proto.Push;
import com.syroren._internals.report.StatisticsReporter;
import com.syroren._internals.report.statis.ReportMessage;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.DispatchQueue;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.utility.Objects;
import com.syroren._internals.utility.RequestIdBuilder;
import com.syroren._internals.utility.RichCompletion;
import com.syroren._internals.utility.RichCompletionArg;
import com.syroren._internals.utility.ServiceProvider;
import com.syroren.model.Message;
import com.syroren.model.MessagingOptions;
import com.syroren.model.RequestId;
import com.syroren.rts.PeerService;
import com.syroren.rts._internals.proto.Signal;
import com.syroren.rts._internals.rpc.RPCBatchQueryUserOnlineStatus;
import com.syroren.rts._internals.rpc.RPCSendP2PSignalMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PeerServiceImpl implements PeerService, ServiceProvider.Service, MQService.MsgParser {
    private static final String TAG = "PeerService";

    /**
     * Listeners live in a copy-on-write set, so the main-queue notification loop iterates a
     * snapshot while add and remove run on other threads, and adding the same listener twice keeps
     * one entry.
     */
    private final CopyOnWriteArraySet<PeerService.EventListener> mMessageListeners =
            new CopyOnWriteArraySet<>();

    /**
     * Compared against service + '/' + operation in onNotify; any other pair is ignored without
     * logging.
     */
    private static final String IM_URI = "service_api_gateway/cim.proto.PushService.UnreliableIMPushMsg";

    public void onNotify(String service, String operation, byte[] data) {
        if (Objects.equals(service + '/' + operation, IM_URI)) {
            try {
                // Any decode failure here, or later during signal parsing, lands in the catch
                // below and is only logged.
                Push.UnreliableIMPushMsgRequest request = Push.UnreliableIMPushMsgRequest.newBuilder().mergeFrom(data).build();
                // Environment filtering applies only when the push names an environment; an empty
                // name lets the message through unchecked.
                if (request.getEnvName() != null && !request.getEnvName().isEmpty()) {
                    // Without a local region there is nothing to compare against, so the push is
                    // dropped.
                    if (HMRContext.region == null) {
                        Log.w(TAG, Trace.method("onNotify").msg("region is null, maybe hmr already close"));
                        return;
                    }
                    // Both sides are rendered as area/type/name, and the message is kept only when
                    // the two strings match exactly, so a differing type alone is enough to drop
                    // it.
                    String localEnv = String.format(Locale.US, "%s/%s/%s", HMRContext.region.area, HMRContext.region.type, HMRContext.region.name);
                    String remoteEnv = String.format(Locale.US, "%s/%s/%s", HMRContext.Region.getArea(request.getRegion()), request.getEnvType(), request.getEnvName());
                    if (!Objects.equals(remoteEnv, localEnv)) {
                        Log.i(TAG, Trace.method("onNotify")
                                .msg("Ignored parse of different env")
                                .info("localEnv", localEnv)
                                .info("remoteEnv", remoteEnv));
                        return;
                    }
                }
                // Only action 1000000, the same value parse checks, is decoded as a signal; other
                // actions are logged and dropped.
                if (request.getMsg().getAction() == 1000000) {
                    parseSignalMessage(request.getMsg().getContent());
                } else {
                    Log.i(TAG, Trace.method("onNotify").msg("Unregonized action for unreliable message"));
                }
            } catch (Throwable e) {
                Log.e(TAG, Trace.method("onNotify")
                        .msg("Failed parsing UnreliableIMPushMsgRequest")
                        .info("Exception", e));
            }
        }
    }

    /**
     * Entry point for messages fetched through MQService sources.
     */
    public void parse(Im.Msg msg, Source from) {
        try {
            if (msg.getAction() == 1000000) {
                // Signal content from a Shared-mode source is skipped inside the overload.
                parseSignalMessage(msg.getContent(), from);
            }
            // checkIntegrity runs for every action, after any signal handling; if parsing throws
            // first, it is skipped and the error is only logged.
            from.checkIntegrity(msg);
        } catch (Throwable e) {
            Log.e(TAG, Trace.method("parse")
                    .info("action", msg.getAction())
                    .info("msg", msg.getContent())
                    .info("fromSource", from)
                    .info("exception", e.getMessage()));
        }
    }

    private void parseSignalMessage(ByteString content, Source from) throws InvalidProtocolBufferException {
        // Shared-mode sources are ignored here; the P2P source added in initService is built with
        // Source.Private.
        if (from.getMode() instanceof Source.Shared) {
            return;
        }
        parseSignalMessage(content);
    }

    private void parseSignalMessage(ByteString content) throws InvalidProtocolBufferException {
        // Both delivery paths end here, so the statistics report and the extras cleanup apply to
        // push and MQ messages alike.
        Signal.SignalMessage msg = Signal.SignalMessage.newBuilder().mergeFrom(content).build();
        // The two hmr_ extension values feed the report; a missing key passes null.
        StatisticsReporter.report2RecvMsg(new ReportMessage()
                .setFromUid(msg.getFromUid())
                .setToUid(HMR.getMe())
                .setUuid(msg.getUuid())
                .setOffline(msg.getExtensionsMap().get("hmr_offline"))
                .setTimestamp(msg.getExtensionsMap().get("hmr_timestamp")));
        // Copied into a HashMap because the protobuf map accessor returns a read-only view; the
        // two bookkeeping keys are then removed so listeners see only the remaining extensions.
        Map<String, String> extras = new HashMap<>(msg.getExtensionsMap());
        extras.remove("hmr_offline");
        extras.remove("hmr_timestamp");
        notifyReceivedMessage(
                new Message(msg.getType(), msg.getContent().toByteArray(), extras),
                msg.getFromUid());
    }


    @Override
    public RequestId queryUserOnlineStatus(@NonNull Set<Long> userIds, @Nullable HMR.CompletionArg<Map<Long, Boolean>> completion) {
        // Generated before any checks so the caller gets an id even when the request fails
        // immediately.
        final RequestId hummerRequestId = new RequestId(RequestIdBuilder.generateRequestId());

        Log.i(TAG, Trace.method("queryUsersOnlineStatus")
                .info("userIds", userIds)
                .info("hummerRequestId", hummerRequestId));

        final RichCompletionArg<Map<Long, Boolean>> richCompletion = new RichCompletionArg<>(
                hummerRequestId, completion);

        // With no logged-in user, the failure is dispatched through the completion and no RPC is
        // started; the id is still returned.
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(
                    richCompletion, new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return hummerRequestId;
        }

        // The RPC receives the RichCompletion, which carries the same id the caller gets back.
        HMR.getService(Channel.class).run(new RPCBatchQueryUserOnlineStatus(userIds, richCompletion));
        return hummerRequestId;
    }

    @Override
    public RequestId sendMessage(
            long toUserId, @NonNull Message message,
            @NonNull MessagingOptions options, @Nullable HMR.Completion completion) {
        final RequestId jobId = new RequestId(RequestIdBuilder.generateRequestId());

        Log.i(TAG, Trace.method("sendMessage")
                .info("toUserId", toUserId)
                .info("msg.type", message.getType())
                .info("hummerRequestId", jobId));

        final RichCompletion richCompletion = new RichCompletion(jobId,
                completion);

        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(
                    richCompletion, new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return jobId;
        }


        // The message, options and target user pass through unchanged; the RPC object performs the
        // send and completes richCompletion.
        HMR.getService(Channel.class).run(new RPCSendP2PSignalMessage(message, options, toUserId,
                richCompletion));
        return jobId;
    }

    @Override
    public RequestId addEventListener(PeerService.EventListener listener) {
        final RequestId hummerRequestId = new RequestId(RequestIdBuilder.generateRequestId());
        // Add and remove both lock on the set itself, so the two never interleave with each other.
        synchronized (mMessageListeners) {
            mMessageListeners.add(listener);
        }

        Log.i(TAG, Trace
                .method("addRoomEventListener")
                .info("name", listener.getClass().getSimpleName())
                .info("size", mMessageListeners.size())
                .info("hummerRequestId", hummerRequestId));
        return hummerRequestId;
    }

    @Override
    public RequestId removeEventListener(PeerService.EventListener listener) {
        final RequestId hummerRequestId = new RequestId(RequestIdBuilder.generateRequestId());
        synchronized (mMessageListeners) {
            mMessageListeners.remove(listener);
        }

        Log.i(TAG, Trace
                .method("removeRoomEventListener")
                .info("name", listener.getClass().getSimpleName())
                .info("size", mMessageListeners.size())
                .info("hummerRequestId", hummerRequestId));
        return hummerRequestId;
    }


    // callback wrapping
    private void notifyReceivedMessage(@NonNull Message message, long fromUserId) {

        Log.i(TAG, Trace.method("notifyReceivedMessage")
                .info("message.type", message.getType())
                .info("fromUserId", fromUserId));

        // Listeners are always called on the main dispatch queue rather than on the parsing
        // thread, and the loop sees the listeners present when it starts, so one removed after
        // that still receives this message.
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Iterator<PeerService.EventListener> itr = mMessageListeners.iterator();
                while (itr.hasNext()) {
                    PeerService.EventListener listener = itr.next();
                    listener.onPeerMessageReceived(fromUserId, message);
                }
            }
        });
    }

    @Override
    public Class[] staticDependencies() {
        return new Class[0];
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        // Channel is the only declared dependency, matching the sends and queries that run through
        // it.
        return new Class[]{
                Channel.class
        };
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return new Class[0];
    }

    @Override
    public void initService() {
        // Registers this object as the MQ parser, then adds the private SignalService/P2P source
        // with the IgnoreBefore strategy and a value of 60 * 5 * 1000, which is 300000.
        HMR.getService(MQService.class).registerMsgParser(this);
        HMR.getService(MQService.class).addSource(new Source(new Source.Private("SignalService/P2P",
                MQService.FetchStrategy.IgnoreBefore, 60 * 5 * 1000)));
    }

    @Override
    public void deInitService() {
        HMR.getService(MQService.class).unRegisterMsgParser(this);
        // Builds the Source from the same arguments as initService; keep the two calls in step
        // when changing either one.
        HMR.getService(MQService.class).removeSource(new Source(new Source.Private("SignalService/P2P",
                MQService.FetchStrategy.IgnoreBefore, 60 * 5 * 1000)));
    }

    @Override
    public void openService(@NonNull RichCompletion completion) {
        // Nothing needs opening, so the completion succeeds at once.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void closeService() {
    }
}
