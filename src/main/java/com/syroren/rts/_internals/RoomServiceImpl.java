/*
 * Implements the room API over an RPC channel and a message-queue service: joining and leaving
 * rooms, room and member attributes, room messages, and listener callbacks for pushed
 * notifications. join runs RPCJoinRoom, then subscribes a shared MQ source for the room topic and
 * records the room in mJoinedRooms. Each parser checks that set and the timeout state before
 * decoding and posting callbacks to the main queue. A channel state listener, installed by
 * openService and removed by closeService, records a server timestamp on connect, starts a
 * periodic offline check on disconnect, and on bind leaves parked rooms and clears the timestamp.
 * Rooms whose join reply asks for pings share one keep-alive Timer.
 */
package com.syroren.rts._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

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
import com.syroren._internals.report.statis.TextUtils;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.DispatchQueue;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.utility.Objects;
import com.syroren._internals.utility.RequestIdBuilder;
import com.syroren._internals.utility.RichCompletion;
import com.syroren._internals.utility.RichCompletionArg;
import com.syroren._internals.utility.ServiceProvider;
import com.syroren.model.MemberAttributeOptions;
import com.syroren.model.Message;
import com.syroren.model.MessagingOptions;
import com.syroren.model.RequestId;
import com.syroren.model.RoomAttributeOptions;
import com.syroren.model.RoomId;
import com.syroren.model.RoomJoiningOptions;
import com.syroren.rts.RoomService;
import com.syroren.rts._internals.proto.Room;
import com.syroren.rts._internals.proto.Signal;
import com.syroren.rts._internals.rpc.RPCAddOrUpdateRoomProps;
import com.syroren.rts._internals.rpc.RPCAddOrUpdateUserInfo;
import com.syroren.rts._internals.rpc.RPCBatchFetchOnlineUserCount;
import com.syroren.rts._internals.rpc.RPCClearRoomProps;
import com.syroren.rts._internals.rpc.RPCClearUserInfo;
import com.syroren.rts._internals.rpc.RPCDeleteRoomProps;
import com.syroren.rts._internals.rpc.RPCDeleteUserInfo;
import com.syroren.rts._internals.rpc.RPCFetchMembers;
import com.syroren.rts._internals.rpc.RPCGetAllRoomProps;
import com.syroren.rts._internals.rpc.RPCGetRoomProps;
import com.syroren.rts._internals.rpc.RPCJoinRoom;
import com.syroren.rts._internals.rpc.RPCLeaveRoom;
import com.syroren.rts._internals.rpc.RPCRoomKeepAlive;
import com.syroren.rts._internals.rpc.RPCSendBroadcast;
import com.syroren.rts._internals.rpc.RPCSetRoomProps;
import com.syroren.rts._internals.rpc.RPCSetUserInfo;
import com.syroren.rts._internals.rpc.RPCUserInfo;
import com.syroren.rts._internals.rpc.RPCUserInfoByKey;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Plays three roles: MQService calls parse with pushed messages, ServiceProvider drives the
 * lifecycle methods at the end, and apps call the RoomService methods. State is touched from
 * caller threads, RPC completion callbacks, the main and work queues, the keep-alive Timer thread
 * and the offline-check executor thread. The room and listener sets are CopyOnWriteArraySet, so
 * any of them can be iterated while another thread adds or removes.
 */
public class RoomServiceImpl implements MQService.MsgParser, ServiceProvider.Service, RoomService {

    public static final String TAG = "RoomServiceImpl";
    //join 获得
    private static final String OFFLINE_DURATION_KEY = "props_offline_check_duration";
    //是否需要ping
    private static final String NEED_PING_KEY = "props_need_ping";
    /**
     * Only the exact string "1" under NEED_PING_KEY turns keep-alive on for a joined room. A
     * missing key or any other value leaves the heartbeat duration unread and the room out of
     * keepAliveRooms.
     */
    private static final String NEED_PING_VALUE = "1";
    /**
     * Extra holding the heartbeat period in whole seconds. handleAppExtras reads it only when
     * pinging is on and passes the parsed number to updateDuration, which sets both the offline
     * gap and the ping interval from it.
     */
    private static final String COMMON_RES_PROPS_CROSS_REGION_HEARTBEAT_DURATION =
            "props_cross_region_heartbeat_duration";
    /**
     * server timestamp the room timeout check is measured from
     */
    private long mInitialTimeInterval = 0;
    /**
     * Receives room messages and room attribute set, delete, clear and update callbacks. Because
     * this is a set, adding the same listener twice keeps one entry. Each dispatch walks a
     * snapshot, so a listener may remove itself inside its callback.
     */
    private final CopyOnWriteArraySet<RoomEventListener> mRoomListeners =
            new CopyOnWriteArraySet<>();
    /**
     * Receives member join, leave, count, attribute and offline callbacks, with the same set and
     * snapshot behavior as mRoomListeners.
     */
    private final CopyOnWriteArraySet<MemberEventListener> mMemberListeners =
            new CopyOnWriteArraySet<>();
    /**
     * Rooms whose join RPC succeeded and whose MQ source the work queue has added. Every parser
     * drops notifications for a RoomId not in this set, so membership here decides whether
     * callbacks fire. Equality comes from RoomId, built from the room id and an area or region
     * string.
     */
    private final CopyOnWriteArraySet<RoomId> mJoinedRooms = new CopyOnWriteArraySet<>();
    /**
     * Rooms that leaveRoomIfNeed took out of mJoinedRooms after a timeout but has not yet sent
     * leave RPCs for. They are drained on the next bind through leaveRoomIfNeed(true) or by
     * teardownChannel, and handleLeaveRoom also removes entries from here.
     */
    private final CopyOnWriteArraySet<RoomId> waitLeaveRooms = new CopyOnWriteArraySet<>();
    /**
     * Non-null while prepareChannel's listener is registered. prepareChannel refuses to install a
     * second listener, and teardownChannel clears this field after removing the listener from the
     * channel.
     */
    private Channel.StateChangedListener mChannelStateListener;
    /**
     * Rooms that get periodic RPCRoomKeepAlive calls. The Timer runs while this set is non-empty:
     * addKeepAliveRoom starts it, and it is cancelled when removeKeepAliveChannel empties the set
     * or when a timeout or teardown clears it.
     */
    private final CopyOnWriteArraySet<RoomId> keepAliveRooms = new CopyOnWriteArraySet<>();
    /**
     * Single Timer for all keep-alive rooms. Only the synchronized setupKeepAliveTimer and
     * cancelKeepAliveTimer assign it, so concurrent starts cannot create two timers.
     */
    private Timer keepAliveTimer = null;
    /**
     * The one push onNotify handles. It matches only when serviceName + '/' + method equals this
     * text exactly.
     */
    private static final String GROUP_URI =
            "service_api_gateway/cim.proto.PushService.UnreliableIMPushGroupSysMsg";
    /**
     * Offline gap in milliseconds. isRoomTimeOut reports a timeout once the clock is this far past
     * mInitialTimeInterval, and the offline check polls at a tenth of it. It is static, so the
     * last join reply or updateDuration call changes it for every instance and room; resetDuration
     * restores 60000, not this initial 55000.
     */
    private static long kRejoinConditionGap = 55 * 1000;
    /**
     * Ping period in seconds for the keep-alive Timer, also static. It is read only when a new
     * Timer is created, so a change made while a timer runs takes effect only after that timer is
     * cancelled and set up again.
     */
    private static int keepAliveInterval = 10;
    /**
     * system service timer
     */
    private ScheduledExecutorService offlineCheckExecutor;

    /**
     * Joins the two names with an underscore, second argument first: getServiceName("a", "b")
     * returns "b_a".
     */
    public static String getServiceName(String sourceName, String name) {
        return String.format(Locale.US, "%s_%s", name, sourceName);
    }


    /**
     * Handles one specific group push rather than MQ messages. Any other service and method pair
     * is ignored, and the push is dropped while a room timeout is in effect. Decode and delivery
     * errors are caught and logged, so nothing propagates back to the caller.
     */
    public void onNotify(
            @NonNull String serviceName,
            @NonNull String method,
            @NonNull byte[] content) {
        if (Objects.equals(serviceName + '/' + method, GROUP_URI)) {
            if (isRoomTimeOut()) {
                Log.i(TAG, Trace.method("onNotify").msg("Ignore the join msg for heartbeat " +
                        "timeout"));
                return;
            }
            try {

                // The push wraps a signal message. Its topic gives the room id, and its region
                // string, mapped to an area, completes the RoomId that must be in mJoinedRooms.
                Push.UnreliableIMPushGroupSysMsgRequest request =
                        Push.UnreliableIMPushGroupSysMsgRequest.newBuilder()
                                .mergeFrom(content)
                                .build();
                // A push without a region cannot be matched to a RoomId, so it is logged with its
                // topic and dropped.
                if (!TextUtils.isEmpty(request.getRegion())) {
                    // Goes straight to the three-argument parseRoomMessage, skipping the
                    // Source.Shared check of the MQ path because no Source exists here. A topic of
                    // "SignalService/abc" yields room id "abc".
                    parseRoomMessage(request.getMsg().getContent(),
                            getRoomIdFromTopic(request.getTopic()),
                            HMRContext.Region.getArea(request.getRegion()));
                } else {
                    Log.i(TAG, Trace.method("onNotify")
                            .msg("ignored because of region is null")
                            .info("topic", request.getTopic()));
                }
            } catch (Throwable e) {
                Log.e(TAG, Trace.method("onNotify")
                        .msg("Failed parsing UnreliableIMPushGroupSysMsgRequest")
                        .info("Exception", e));
            }
        }
    }

    /**
     * Called by MQService for each message. The action code selects the decoder: 1000003 goes to
     * member attributes, 1000004 to member joins and leaves, 1000000 to room messages, 1000005 to
     * member counts and 1000006 to room attributes. Any other code decodes nothing.
     */
    @Override
    public void parse(@NonNull Im.Msg msg, @NonNull Source fromSource) {
        try {
            if (msg.getAction() == 1000003) {
                parseMemberInfoChangeNotify(msg.getContent(), fromSource);
            } else if (msg.getAction() == 1000004) {
                parseUserChangeNotify(msg.getContent(), fromSource);
            } else if (msg.getAction() == 1000000) {
                parseRoomMessage(msg.getContent(), fromSource);
            } else if (msg.getAction() == 1000005) {
                parseUserCountNotify(msg.getContent(), fromSource);
            } else if (msg.getAction() == 1000006) {
                parseRoomInfoChangeNotify(msg.getContent(), fromSource);
            }
            // checkIntegrity runs for every message that reaches this line, including ones with
            // unknown action codes. A parser that throws skips it, because the exception jumps
            // straight to the catch below.
            fromSource.checkIntegrity(msg);
        } catch (Throwable e) {
            // Decode failures from any parser land here and are only logged with the action and
            // raw content; they do not propagate back to MQService.
            Log.e(TAG, Trace.method("parse")
                    .info("action", msg.getAction())
                    .info("msg", msg.getContent())
                    .info("fromSource", fromSource)
                    .info("exception", e.getMessage()));
        }
    }


    /**
     * 人数变化
     */
    private void parseUserCountNotify(@NonNull ByteString content, Source fromSource) throws InvalidProtocolBufferException {
        // Like every parser here, it first drops the notification while a room timeout is in
        // effect, then checks mJoinedRooms. A room the offline check has parked is no longer in
        // that set, so it gets no callbacks until join adds it again.
        if (isRoomTimeOut()) {
            Log.i(TAG, Trace.method("parseUserCountNotify")
                    .msg("Ignore the join msg for heartbeat timeout"));
            return;
        }
        Room.NotifyRoomUserCountChange response = Room.NotifyRoomUserCountChange
                .newBuilder()
                .mergeFrom(content)
                .build();
        // The area comes from the MQ source that delivered the message, not from the payload. The
        // same group id arriving through sources of different areas therefore maps to different
        // RoomIds.
        String area = fromSource.getMode().getArea();
        RoomId roomId = new RoomId(response.getGroupId(), area);
        if (!mJoinedRooms.contains(roomId)) {
            Log.i(TAG, Trace.method("parseUserCountNotify")
                    .info("logId", response.getLogId())
                    .msg("user[%d] already leave the room[%s]", HMR.getMe(), roomId));
            return;
        }
        notifyRoomMemberCountChange(roomId, response.getCount());
    }

    /**
     * Posts to DispatchQueue.main so listeners run there whatever thread decoded the message.
     * roomId and count are final so the Runnable can capture them.
     */
    private void notifyRoomMemberCountChange(final RoomId roomId, final int count) {
        Log.i(TAG, Trace.method("notifyRoomMemberCountChange")
                .info("roomId", roomId)
                .info("memberCount", count));
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                // Iterates the snapshot the CopyOnWriteArraySet takes when iteration starts.
                // Listeners added or removed during this loop neither break it nor change who is
                // called in this round.
                for (Iterator<MemberEventListener> iter = mMemberListeners.iterator(); iter.hasNext(); ) {
                    MemberEventListener listener = iter.next();
                    listener.onRoomMemberCountChanged(roomId, count);
                }
            }
        });
    }

    /**
     * 房间聚合
     *
     * @param bytes 字节
     */
    private void parseRoomMessage(@NonNull ByteString bytes, @NonNull Source source) throws InvalidProtocolBufferException {
        // Room messages count only when they arrive on a Source.Shared mode, the kind join adds.
        // Messages from any other source mode are dropped without a log.
        if (!(source.getMode() instanceof Source.Shared)) {
            return;
        }
        if (isRoomTimeOut()) {
            Log.i(TAG, Trace.method("parseRoomMessage")
                    .msg("Ignore the join msg for heartbeat timeout"));
            return;
        }
        // Shared source topics have the form "SignalService/<roomId>", as built by getTopic, so
        // the second path segment is the room id.
        String roomId = getRoomIdFromTopic(source.getMode().topicName());
        String areaCode = source.getMode().getArea();
        parseRoomMessage(bytes, roomId, areaCode);
    }

    /**
     * Common tail for the MQ and push paths. It rejects a blank room id and checks membership,
     * then decodes a SignalMessage and hands its type, content bytes, extensions and sender uid to
     * the room listeners.
     */
    private void parseRoomMessage(@NonNull ByteString bytes, String roomId, String areaCode) throws InvalidProtocolBufferException {
        // Room ids that TextUtils.isBlank rejects, such as the result of a failed topic split, are
        // logged and dropped before any decoding.
        if (TextUtils.isBlank(roomId)) {
            Log.i(TAG, Trace.method("parseRoomMessage").msg("roomId is null"));
            return;
        }
        RoomId id = new RoomId(roomId, areaCode);
        if (!mJoinedRooms.contains(id)) {
            Log.i(TAG, Trace.method("parseRoomMessage")
                    .msg("user[%d] already leave the room[%s]", HMR.getMe(), id));
            return;
        }
        // Decoding happens only after the membership check, so messages for rooms not joined are
        // never parsed. A decode error throws InvalidProtocolBufferException up to the caller's
        // catch.
        Signal.SignalMessage msg = Signal.SignalMessage.newBuilder()
                .mergeFrom(bytes)
                .build();
        notifyReceivedMessage(id, new Message(msg.getType(), msg.getContent().toByteArray(),
                msg.getExtensionsMap()), msg.getFromUid());
    }

    /**
     * Unlike the other notifiers, this one logs inside the Runnable, so the log line appears when
     * delivery happens on the main queue rather than when the message was parsed.
     */
    private void notifyReceivedMessage(final RoomId roomId, final Message msg, final Long
            fromUserId) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyReceivedMessage")
                        .info("roomId", roomId)
                        .info("message.type", msg.getType())
                        .info("fromUserId", fromUserId));
                for (Iterator<RoomEventListener> iter = mRoomListeners.iterator(); iter.hasNext(); ) {
                    RoomEventListener listener = iter.next();
                    listener.onRoomMessageReceived(roomId, fromUserId, msg);
                }
            }
        });
    }

    /**
     * 用户进出通知
     */
    private void parseUserChangeNotify(
            @NonNull ByteString bytes, @NonNull Source fromSource) throws InvalidProtocolBufferException {
        if (isRoomTimeOut()) {
            Log.i(TAG, Trace.method("parseUserChangeNotify")
                    .msg("Ignore the join msg for heartbeat timeout"));
            return;
        }
        Room.NotifyUserStatusChange response = Room.NotifyUserStatusChange.newBuilder()
                .mergeFrom(bytes).build();

        String area = fromSource.getMode().getArea();
        RoomId roomId = new RoomId(response.getGroupId(), area);
        if (!mJoinedRooms.contains(roomId)) {
            Log.i(TAG, Trace.method("parseUserChangeNotify")
                    .info("roomId", roomId)
                    .msg("user[%d] already leave the room", HMR.getMe()));
            return;
        }
        // Joined members are queued before left members. Each list is copied into a LinkedHashSet,
        // which keeps the server's order and drops a uid listed twice. An empty list sends no
        // callback.
        if (response.getJoinuidsCount() > 0) {
            notifyUsersJoined(roomId, new LinkedHashSet<>(response.getJoinuidsList()));
        }
        if (response.getLeaveuidsCount() > 0) {
            notifyUsersLeaved(roomId, new LinkedHashSet<>(response.getLeaveuidsList()));
        }
    }

    /**
     * Decodes an attribute change for one uid and maps its op type to the matching
     * MemberEventListener callback. The infos map is passed on as decoded for every op type.
     */
    private void parseMemberInfoChangeNotify(
            @NonNull ByteString bytes, @NonNull Source fromSource) throws InvalidProtocolBufferException {
        if (isRoomTimeOut()) {
            Log.i(TAG, Trace.method("parseMemberInfoChangeNotify")
                    .msg("Ignore the join msg for heartbeat timeout"));
            return;
        }
        Signal.NotifyUinfoChange response = Signal.NotifyUinfoChange.newBuilder()
                .mergeFrom(bytes).build();
        String area = fromSource.getMode().getArea();
        RoomId roomId = new RoomId(response.getGroupId(), area);
        if (!mJoinedRooms.contains(roomId)) {
            Log.i(TAG, Trace.method("parseMemberInfoChangeNotify")
                    .info("logId", response.getLogId())
                    .msg("user[%d] already leave the room[%s]", HMR.getMe(), roomId));
            return;
        }
        // Any op type value the four branches do not match only produces a warning and no
        // callback.
        if (Objects.equals(response.getOpType(), Signal.NotifyUinfoChange.OpType.kOpSet)) {
            notifyUserInfoSet(roomId, response.getUid(), response.getInfosMap());
        } else if (Objects.equals(response.getOpType(), Signal.NotifyUinfoChange.OpType.kOpDel)) {
            notifyUserInfoDelete(roomId, response.getUid(), response.getInfosMap());
        } else if (Objects.equals(response.getOpType(), Signal.NotifyUinfoChange.OpType
                .kOpClear)) {
            notifyUserInfoClear(roomId, response.getUid(), response.getInfosMap());
        } else if (response.getOpType().equals(Signal.NotifyUinfoChange.OpType.kOpUpdate)) {
            notifyUserInfoUpdate(roomId, response.getUid(), response.getInfosMap());
        } else {
            Log.w(TAG, Trace.method("parseMemberInfoChangeNotify")
                    .msg("the operator type[%s] is not exist", response.getOpType()));
        }
    }

    /**
     * Same flow as parseMemberInfoChangeNotify, but for room attributes. The uid in the
     * notification is passed on, and callbacks go to the room listeners.
     */
    private void parseRoomInfoChangeNotify(
            @NonNull ByteString bytes, @NonNull Source fromSource) throws InvalidProtocolBufferException {
        if (isRoomTimeOut()) {
            Log.i(TAG, Trace.method("parseRoomInfoChangeNotify")
                    .msg("Ignore the join msg for heartbeat timeout"));
            return;
        }
        Room.NotifyRoomPropsChange response = Room.NotifyRoomPropsChange.newBuilder()
                .mergeFrom(bytes).build();
        String area = fromSource.getMode().getArea();
        RoomId roomId = new RoomId(response.getGroupId(), area);
        if (!mJoinedRooms.contains(roomId)) {
            Log.i(TAG, Trace.method("parseRoomInfoChangeNotify")
                    .info("logId", response.getLogId())
                    .msg("user[%d] already leave the room[%s]", HMR.getMe(), roomId));
            return;
        }

        if (Objects.equals(response.getOpType(), Room.NotifyRoomPropsChange.OpType.kOpSet)) {
            notifyRoomInfoSet(roomId,
                    response.getUid(),
                    response.getPropsMap());

        } else if (Objects.equals(response.getOpType(),
                Room.NotifyRoomPropsChange.OpType.kOpDel)) {
            notifyRoomInfoDelete(roomId,
                    response.getUid(),
                    response.getPropsMap());

        } else if (Objects.equals(response.getOpType(),
                Room.NotifyRoomPropsChange.OpType.kOpClear)) {
            notifyRoomInfoClear(roomId,
                    response.getUid(),
                    response.getPropsMap());

        } else if (response.getOpType().equals(Room.NotifyRoomPropsChange.OpType.kOpUpdate)) {
            notifyRoomInfoUpdate(roomId, response.getUid(), response.getPropsMap());
        } else {
            Log.w(TAG, Trace.method("parseRoomInfoChangeNotify")
                    .msg("the operation type[%s] is not exist", response.getOpType()));
        }

    }

    /**
     * Each notifier from here on posts one Runnable to the main queue. The Runnable logs, then
     * calls one callback with the same arguments on every registered listener.
     */
    private void notifyUsersLeaved(@NonNull final RoomId roomId,
                                   @NonNull final Set<Long> members) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyUsersLeaved")
                        .info("roomId", roomId)
                        .info("members", members));
                for (Iterator<MemberEventListener> iter = mMemberListeners.iterator(); iter.hasNext(); ) {
                    MemberEventListener listener = iter.next();
                    listener.onRoomMemberLeft(roomId, members);
                }
            }
        });
    }

    /**
     * Called with a copy of the joined rooms just before mJoinedRooms is cleared. Listeners
     * therefore see the rooms that were dropped even though the set is empty by the time the
     * Runnable runs.
     */
    private void notifyRoomMemberOffline(@NonNull final Set<RoomId> roomIds) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyRoomOffline")
                        .info("roomIds", roomIds));
                for (Iterator<MemberEventListener> iter = mMemberListeners.iterator(); iter.hasNext(); ) {
                    MemberEventListener listener = iter.next();
                    listener.onRoomMemberOffline(roomIds);
                }
            }
        });
    }

    /**
     * Members arrive as the LinkedHashSet built in parseUserChangeNotify, so iteration order
     * follows the server's join list.
     */
    private void notifyUsersJoined(@NonNull final RoomId roomId,
                                   @NonNull final Set<Long> members) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyUsersJoined")
                        .info("roomId", roomId)
                        .info("members", members));
                for (Iterator<MemberEventListener> iter = mMemberListeners.iterator(); iter.hasNext(); ) {
                    MemberEventListener listener = iter.next();
                    listener.onRoomMemberJoined(roomId, members);
                }
            }
        });
    }

    /**
     * Reached for op type kOpSet, with the decoded infos map passed through unchanged.
     */
    private void notifyUserInfoSet(@NonNull final RoomId roomId,
                                   final long userId,
                                   final @NonNull Map<String, String> attributes) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyUserInfoSet")
                        .info("roomId", roomId)
                        .info("userId", userId)
                        .info("attributes", attributes));
                for (Iterator<MemberEventListener> iter = mMemberListeners.iterator(); iter.hasNext(); ) {
                    MemberEventListener listener = iter.next();
                    listener.onRoomMemberAttributesSet(roomId, userId, attributes);
                }
            }
        });
    }

    private void notifyUserInfoDelete(@NonNull final RoomId roomId,
                                      final long userId,
                                      final @NonNull Map<String, String> attributes) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyUserInfoDelete")
                        .info("userId", userId)
                        .info("roomId", roomId)
                        .info("attributes", attributes));
                for (Iterator<MemberEventListener> iter = mMemberListeners.iterator(); iter.hasNext(); ) {
                    MemberEventListener listener = iter.next();
                    listener.onRoomMemberAttributesDeleted(roomId, userId, attributes);
                }
            }
        });
    }

    private void notifyUserInfoClear(@NonNull final RoomId roomId,
                                     final long userId,
                                     final @NonNull Map<String, String> attributes) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyUserInfoClear")
                        .info("userId", userId)
                        .info("roomId", roomId)
                        .info("attributes", attributes));
                for (Iterator<MemberEventListener> iter = mMemberListeners.iterator(); iter.hasNext(); ) {
                    MemberEventListener listener = iter.next();
                    listener.onRoomMemberAttributesCleared(roomId, userId, attributes);
                }
            }
        });
    }

    /**
     * Op type kOpUpdate lands in onRoomMemberAttributesAddedOrUpdated, the one case where the
     * callback name differs from the op name.
     */
    private void notifyUserInfoUpdate(@NonNull final RoomId roomId,
                                      final long userId,
                                      @NonNull final Map<String, String> attributes) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyUserInfoUpdate")
                        .info("roomId", roomId)
                        .info("userId", userId)
                        .info("attributes", attributes));
                for (Iterator<MemberEventListener> iter = mMemberListeners.iterator(); iter.hasNext(); ) {
                    MemberEventListener listener = iter.next();
                    listener.onRoomMemberAttributesAddedOrUpdated(roomId, userId, attributes);
                }
            }
        });
    }

    /**
     * Room attribute notifiers mirror the member ones but fan out to mRoomListeners. userId is the
     * uid carried in the props change notification.
     */
    private void notifyRoomInfoSet(@NonNull final RoomId roomId,
                                   final long userId,
                                   final @NonNull Map<String, String> attributes) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyRoomInfoSet")
                        .info("roomId", roomId)
                        .info("userId", userId)
                        .info("attributes", attributes));
                for (Iterator<RoomEventListener> iter = mRoomListeners.iterator(); iter.hasNext(); ) {
                    RoomEventListener listener = iter.next();
                    listener.onRoomAttributesSet(roomId, userId, attributes);
                }
            }
        });
    }

    private void notifyRoomInfoDelete(@NonNull final RoomId roomId,
                                      final long userId,
                                      final @NonNull Map<String, String> attributes) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyRoomInfoDelete")
                        .info("roomId", roomId)
                        .info("userId", userId)
                        .info("attributes", attributes));
                for (Iterator<RoomEventListener> iter = mRoomListeners.iterator(); iter.hasNext(); ) {
                    RoomEventListener listener = iter.next();
                    listener.onRoomAttributesDeleted(roomId, userId, attributes);
                }
            }
        });
    }

    private void notifyRoomInfoClear(@NonNull final RoomId roomId,
                                     final long userId,
                                     final @NonNull Map<String, String> attributes) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyRoomInfoClear")
                        .info("roomId", roomId)
                        .info("userId", userId)
                        .info("attributes", attributes));
                for (Iterator<RoomEventListener> iter = mRoomListeners.iterator(); iter.hasNext(); ) {
                    RoomEventListener listener = iter.next();
                    listener.onRoomAttributesCleared(roomId, userId, attributes);
                }
            }
        });
    }

    /**
     * As for members, kOpUpdate maps to onRoomAttributesAddedOrUpdated.
     */
    private void notifyRoomInfoUpdate(@NonNull final RoomId roomId,
                                      final long userId,
                                      @NonNull final Map<String, String> attributes) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyRoomInfoUpdate")
                        .info("roomId", roomId)
                        .info("userId", userId)
                        .info("attributes", attributes));
                for (Iterator<RoomEventListener> iter = mRoomListeners.iterator(); iter.hasNext(); ) {
                    RoomEventListener listener = iter.next();
                    listener.onRoomAttributesAddedOrUpdated(roomId, userId, attributes);
                }
            }
        });
    }

    /**
     * Builds the MQ topic for a room. Room id "abc" gives "SignalService/abc", which
     * getRoomIdFromTopic splits back to "abc" and djbHash turns into the source key.
     */
    private String getTopic(String roomId) {
        return String.format(Locale.US, "SignalService/%s", roomId);
    }


    /**
     * Threshold for a recorded start timestamp. isRoomTimeOut needs a value above it, and
     * initTimeInterval only overwrites a value below it; the 0 left by a reset satisfies the
     * latter.
     */
    private static final long kReferenceValue = 946656000;

    /**
     * Hashes the topic into the key for Source.Shared. It folds the Base64 text of the topic's
     * bytes, in the platform default charset, with hash = hash * 33 + char, starting at 5381 and
     * kept to 32 bits. A first character 'U' (85) gives 5381 * 33 + 85 = 177658. join,
     * handleLeaveRoom and teardownChannel each derive the key this way from the same topic, so
     * they compute the same value.
     */
    private static long djbHash(String data) {
        data = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
        long hash = 5381;

        for (int i = 0; i < data.length(); i++) {

            // hash << 5 plus hash is hash * 33. Masking after the shift and after the sum keeps
            // every intermediate value within 32 unsigned bits, so the result stays between 0 and
            // 4294967295.
            hash = ((hash << 5 & 0xFFFFFFFFL) + hash) & 0xFFFFFFFFL;
            hash += data.charAt(i);
            hash = hash & 0xFFFFFFFFL;
        }
        return hash;
    }

    /**
     * Acts only when isRoomTimeOut says the offline gap has passed. It stops the offline check,
     * tells member listeners which rooms went offline, and moves those rooms to waitLeaveRooms.
     * With needLoginAgainWhenLeavedRooms true, as on bind, it also sends leave RPCs for every
     * parked room; the executor's call with false only parks them. Keep-alive stops in both cases.
     */
    private void leaveRoomIfNeed(boolean needLoginAgainWhenLeavedRooms) {
        if (!isRoomTimeOut()) {
            Log.i(TAG, "leaveRoomIfNeed return");
            return;
        }
        // This is also the task the executor runs, so the periodic check stops after its first
        // timeout. The run in progress still finishes.
        shutdownOfflineCheckExecutor();
        if (mJoinedRooms.size() > 0) {
            Log.i(TAG, "leave all joinedRooms for offline");
            // The copy matters because mJoinedRooms is cleared a few lines below, before the
            // main-queue Runnable reads the set.
            notifyRoomMemberOffline(new HashSet<RoomId>(mJoinedRooms));
            waitLeaveRooms.addAll(mJoinedRooms);
            mJoinedRooms.clear();
        }
        if (needLoginAgainWhenLeavedRooms && waitLeaveRooms.size() > 0) {
            Log.i(TAG, "leave all waitLeaveRooms for offline");
            // doLeave(true) removes the room locally at once and sends RPCLeaveRoom with no caller
            // completion. handleLeaveRoom removes from waitLeaveRooms during this loop without
            // disturbing it, because the loop walks a snapshot.
            for (RoomId roomId : waitLeaveRooms) {
                doLeave(true, roomId, null);
            }
            waitLeaveRooms.clear();
        }
        // Clearing the set and cancelling the timer directly bypasses removeKeepAliveChannel, so
        // no per-room pings go out for rooms that are no longer joined.
        if (keepAliveRooms.size() > 0) {
            keepAliveRooms.clear();
            cancelKeepAliveTimer();
        }
    }

    /**
     * Compares the aligned server time with mInitialTimeInterval, falling back to the device clock
     * in milliseconds when the channel reports a value below 1. With the default gap, a start of S
     * and a now of S + 60000 give a difference of 60000, which is at least 55000, so it returns
     * true. With the start reset to 0 it returns false whatever the difference.
     */
    private boolean isRoomTimeOut() {
        long now = HMR.getService(Channel.class).getAlignmentServerTs();
        if (now < 1) {
            Log.w(TAG, "get alignment server ts: " + now);
            now = System.currentTimeMillis();
        }
        long ts = now - mInitialTimeInterval;
        Log.i(TAG, Trace.method("isRoomTimeOut")
                .msg("diff:" + ts)
                .info("now", now)
                .info("interval", mInitialTimeInterval));
        return mInitialTimeInterval > kReferenceValue && ts >= kRejoinConditionGap;
    }

    /**
     * Clearing the start makes isRoomTimeOut false until initTimeInterval records a new one, which
     * lets notifications be delivered again.
     */
    private void resetInitialTimeInterval() {
        mInitialTimeInterval = 0;
    }


    /**
     * Adding the same RoomId twice keeps one entry, and setupKeepAliveTimer returns early once a
     * timer exists.
     */
    private void addKeepAliveRoom(RoomId roomId) {
        keepAliveRooms.add(roomId);
        if (keepAliveRooms.size() > 0) {
            setupKeepAliveTimer();
        }
    }

    /**
     * Called from handleLeaveRoom for every left room, keep-alive or not. Removing an absent room
     * changes nothing, but the timer is cancelled whenever the set is left empty.
     */
    private void removeKeepAliveChannel(RoomId roomId) {
        keepAliveRooms.remove(roomId);
        if (keepAliveRooms.size() <= 0) {
            cancelKeepAliveTimer();
        }
    }

    /**
     * The first ping goes out one second after setup, then every keepAliveInterval seconds. A
     * heartbeat duration of 30 gives pings every 10 seconds, because updateDuration divides by 3.
     */
    private synchronized void setupKeepAliveTimer() {
        if (keepAliveTimer != null) {
            return;
        }
        Log.i(TAG, Trace.method("setupKeepAliveTimer").msg("setup KeepAlive Timer"));
        TimerTask keepAliveTask = new TimerTask() {
            @Override
            public void run() {
                roomsKeepAlive();
            }
        };

        keepAliveTimer = new Timer();
        keepAliveTimer.schedule(keepAliveTask, 1000, keepAliveInterval * 1000);
    }

    /**
     * cancel stops future runs, and purge drops the cancelled task from the timer queue. Nulling
     * the field lets the next addKeepAliveRoom create a fresh Timer with the current
     * keepAliveInterval.
     */
    private synchronized void cancelKeepAliveTimer() {
        if (keepAliveTimer == null) {
            return;
        }
        Log.i(TAG, Trace.method("cancelKeepAliveTimer").msg("cancel KeepAlive Timer"));
        keepAliveTimer.cancel();
        keepAliveTimer.purge();
        keepAliveTimer = null;
    }

    /**
     * Runs on the Timer's thread and sends one RPCRoomKeepAlive for each room in the set at that
     * moment. Success and failure are only logged, so a failed ping never removes the room or
     * stops the timer.
     */
    private void roomsKeepAlive() {
        Log.i(TAG, Trace.method("roomsKeepAlive").msg("keepalive, size: " + keepAliveRooms.size()));
        for (final RoomId roomId : keepAliveRooms) {
            HMR.getService(Channel.class).run(
                    new RPCRoomKeepAlive(
                            roomId,
                            null,
                            new RichCompletion(new RequestId(RequestIdBuilder.generateRequestId()),
                                    new HMR.Completion() {
                                        @Override
                                        public void onSuccess(RequestId rid) {
                                            Log.i(TAG, Trace.method("roomsKeepAlive").msg("pong: "
                                                    + roomId).info("requestId", rid));
                                        }

                                        @Override
                                        public void onFailed(RequestId rid, Error err) {
                                            Log.i(TAG, Trace.method("roomsKeepAlive")
                                                    .msg("pong fail: " + roomId + ", error: " +
                                                            err.toString())
                                                    .info("requestId", rid));
                                        }
                                    })));
        }
    }

    /**
     * Derives both periods from one heartbeat duration. 30 seconds gives a 30000 ms offline gap
     * and a 10 second ping interval, and 31 also gives 10 because of integer division. Zero
     * restores the defaults instead.
     */
    private void updateDuration(int seconds) {
        if (seconds == 0) {
            resetDuration();
            return;
        }
        // This overwrites any gap handleAppExtras set from the offline duration extra, because
        // handleAppExtras calls this method afterwards.
        kRejoinConditionGap = seconds * 1000;
        keepAliveInterval = seconds / 3;
    }

    /**
     * The gap default here is 60000 ms, while the field starts at 55000 ms when the class loads.
     */
    private void resetDuration() {
        kRejoinConditionGap = 60 * 1000;
        keepAliveInterval = 10;
    }

    /**
     * Installs the single channel state listener. A second call while one is set only logs an
     * error, so calling openService again adds no duplicate listener.
     */
    private void prepareChannel() {
        if (mChannelStateListener != null) {
            Log.e(TAG, Trace.method("prepareChannel")
                    .info("mChannelStateListener exception", null
                    ));
            return;
        }

        mChannelStateListener = new Channel.StateChangedListener() {
            @Override
            public void onChannelConnecting() {
                //nothing
            }

            @Override
            public void onChannelConnected() {
                // Runs on whatever thread the channel reports from. initTimeInterval records a
                // start only if none is set, so reconnects keep the original reference point.
                initTimeInterval();
                Log.i(TAG, Trace.method("onChannelConnected: " + mInitialTimeInterval));
            }

            @Override
            public void onChannelBinded() {
                // Order matters here. The executor is stopped first, then leaveRoomIfNeed(true)
                // sends leave RPCs for parked rooms if the timeout still holds, and only then is
                // the start cleared. Clearing it first would make isRoomTimeOut false, and
                // leaveRoomIfNeed would return without doing anything.
                HMRContext.work.async(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, Trace.method("onChannelBinded"));
                        shutdownOfflineCheckExecutor();
                        leaveRoomIfNeed(true);
                        resetInitialTimeInterval();
                    }
                });


            }

            @Override
            public void onChannelDisconnected() {
                // Starts the periodic offline check on the work queue. setupOfflineCheckExecutor
                // ignores the call when no room is joined or a check is already running.
                HMRContext.work.async(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, Trace.method("onChannelDisconnected"));
                        setupOfflineCheckExecutor();
                    }
                });
            }
        };

        HMR.getService(Channel.class).addStateListener(mChannelStateListener);
    }

    /**
     * Records the last synced server timestamp as the start for isRoomTimeOut, but only while the
     * current value is below kReferenceValue. An existing start therefore survives repeated
     * connects and disconnects.
     */
    private void initTimeInterval() {
        if (mInitialTimeInterval < kReferenceValue) {
            mInitialTimeInterval = HMR.getService(Channel.class).getLastSyncServerTs();
        }
        Log.i(TAG, Trace.method("initTimeInterval: " + mInitialTimeInterval));
    }

    /**
     * Without joined rooms there is nothing to watch, and a running executor is kept as it is.
     * Otherwise it makes sure a start is recorded and polls leaveRoomIfNeed(false) at a tenth of
     * the gap. A 55000 ms gap polls every 5500 ms; a 5000 ms gap would give 500, which is raised
     * to 1000.
     */
    private void setupOfflineCheckExecutor() {
        if (mJoinedRooms.size() < 1) {
            return;
        }
        if (offlineCheckExecutor != null) {
            return;
        }
        Log.i(TAG, Trace.method("setupOfflineCheckExecutor")
                .msg("start"));
        initTimeInterval();

        long timeInterval = kRejoinConditionGap / 10;
        if (timeInterval < 1000) {
            timeInterval = 1000;
        }
        // A one-thread executor, so checks never overlap. The first run comes one period after
        // setup, not immediately.
        offlineCheckExecutor = new ScheduledThreadPoolExecutor(1);
        offlineCheckExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                leaveRoomIfNeed(false);
            }
        }, timeInterval, timeInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Once the field is null, further calls do nothing. shutdown lets a running check finish but
     * stops further periodic runs, and nulling the field lets setupOfflineCheckExecutor create a
     * new executor.
     */
    private void shutdownOfflineCheckExecutor() {
        if (offlineCheckExecutor == null) {
            return;
        }
        Log.i(TAG, Trace.method("shutdownOfflineCheckExecutor")
                .msg("do it"));
        offlineCheckExecutor.shutdown();
        offlineCheckExecutor = null;
    }

    /**
     * Undoes prepareChannel and leaves every joined or parked room. The listener is removed first,
     * so no more channel events arrive. Each room is then left locally, gets a leave RPC and loses
     * its MQ source, and finally the executor, keep-alive timer and listener field are cleared.
     */
    private void teardownChannel() {
        HMR.getService(Channel.class).removeStateListener(mChannelStateListener);
        // Rooms that the offline check moved to waitLeaveRooms are left with the joined ones.
        mJoinedRooms.addAll(waitLeaveRooms);
        if (mJoinedRooms.size() > 0) {
            synchronized (mJoinedRooms) {
                // The loop walks a snapshot, so doLeave removing the room from mJoinedRooms
                // through handleLeaveRoom does not disturb it. The RPCLeaveRoom and removeSource
                // below still run when doLeave fails early because no user is logged in.
                for (final RoomId roomId : mJoinedRooms) {
                    doLeave(true, roomId, null);
                    HMR.getService(Channel.class).run(new RPCLeaveRoom(roomId,
                            null, null));

                    String topic = getTopic(roomId.getId());
                    HMR.getService(MQService.class)
                            .removeSource(
                                    new Source(
                                            new Source.Shared(
                                                    djbHash(topic),
                                                    topic,
                                                    roomId.getRegion())));

                }
            }
            // Both sets are emptied here as well, covering rooms whose doLeave returned before
            // handleLeaveRoom because no user was logged in.
            mJoinedRooms.clear();
            waitLeaveRooms.clear();
        }
        shutdownOfflineCheckExecutor();
        if (keepAliveRooms.size() > 0) {
            keepAliveRooms.clear();
            cancelKeepAliveTimer();
        }
        // Nulling the field lets a later openService install a fresh listener through
        // prepareChannel.
        mChannelStateListener = null;
    }

    /**
     * Registering a listener needs no login and no RPC. The returned RequestId is freshly
     * generated and used here only in the log. The synchronized block comes on top of the set's
     * own thread safety.
     */
    public RequestId addRoomEventListener(@NonNull RoomEventListener listener) {

        RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        synchronized (mRoomListeners) {
            mRoomListeners.add(listener);
        }
        Log.i(TAG, Trace.method("addRoomEventListener")
                .info("name", listener.getClass().getSimpleName())
                .info("size", mRoomListeners.size())
                .info("reqId", reqId));
        return reqId;
    }

    /**
     * Removing a listener that was never added changes nothing but still returns a new RequestId.
     * A main-queue Runnable that began iterating before the removal can still call this listener.
     */
    @Override
    public RequestId removeRoomEventListener(RoomEventListener listener) {
        RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        synchronized (mRoomListeners) {
            mRoomListeners.remove(listener);
        }
        Log.i(TAG, Trace.method("removeRoomEventListener")
                .info("name", listener.getClass().getSimpleName())
                .info("size", mRoomListeners.size())
                .info("reqId", reqId));
        return reqId;
    }

    @Override
    public RequestId addMemberEventListener(@NonNull MemberEventListener listener) {

        RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        synchronized (mMemberListeners) {
            mMemberListeners.add(listener);
        }
        Log.i(TAG, Trace.method("addMemberEventListener")
                .info("name", listener.getClass().getSimpleName())
                .info("size", mMemberListeners.size())
                .info("reqId", reqId));
        return reqId;
    }

    @Override
    public RequestId removeMemberEventListener(MemberEventListener listener) {
        RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        synchronized (mMemberListeners) {
            mMemberListeners.remove(listener);
        }
        Log.i(TAG, Trace.method("removeMemberEventListener")
                .info("name", listener.getClass().getSimpleName())
                .info("size", mMemberListeners.size())
                .info("reqId", reqId));
        return reqId;
    }

    /**
     * Applies server-provided extras from a successful join. The offline duration in seconds
     * becomes the gap minus five seconds: "60" gives (60 - 5) * 1000 = 55000 ms. If pinging is on,
     * a heartbeat duration then overrides that gap through updateDuration. The room joins the
     * keep-alive set even when no heartbeat duration is present.
     */
    private void handleAppExtras(RoomId roomId, Map<String, String> extraInfo) {
        String offlineCheckDuration = extraInfo.get(OFFLINE_DURATION_KEY);
        if (TextUtils.isNotBlank(offlineCheckDuration)) {
            kRejoinConditionGap = (Long.valueOf(offlineCheckDuration)
                    - 5) * 1000;
        }

        String needPing = extraInfo.get(NEED_PING_KEY);
        // equals is called on the constant, so a missing key, where get returns null, just means
        // no ping.
        if (NEED_PING_VALUE.equals(needPing)) {
            String duration =
                    extraInfo.get(COMMON_RES_PROPS_CROSS_REGION_HEARTBEAT_DURATION);
            if (!android.text.TextUtils.isEmpty(duration)) {
                try {
                    // A non-numeric heartbeat duration is logged and ignored, leaving the
                    // durations as they were. The room is still added for keep-alive below.
                    updateDuration(Integer.parseInt(duration));
                } catch (Exception e) {
                    Log.e(TAG, String.format(Locale.US,
                            "[%s] Parse duration exception!",
                            duration));
                }
            }
            addKeepAliveRoom(roomId);
        }
    }


    /**
     * 加入房间
     */
    public RequestId join(@NonNull final RoomId roomId,
                          @Nullable Map<String, String> extras,
                          @Nullable RoomJoiningOptions options,
                          @Nullable final HMR.Completion onCompletion) {

        // Joins in two stages. RPCJoinRoom runs first; on success the extras are applied, and the
        // work queue adds the room's shared MQ source with IgnoreBefore and marks the room joined.
        // Success is dispatched without waiting for that Runnable, so notifications arriving
        // before it runs can be dropped by the mJoinedRooms checks.
        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(TAG, Trace.method("join")
                .info("roomId", roomId)
                .info("extra", extras)
                .info("reqId", reqId));
        final RichCompletion rCompletion = new RichCompletion(reqId, onCompletion);
        // checkLoginMode returns true when HMR.getMe() is null. In that case the completion fails
        // with BAD_USER_ERROR and no RPC is sent. The same guard opens every public room operation
        // below.
        if (checkLoginMode()) {
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }
        HMR.getService(Channel.class).run(
                new RPCJoinRoom(roomId, extras,
                        new RichCompletionArg(reqId, new HMR.CompletionArg<Map<String, String>>() {
                            @Override
                            public void onSuccess(RequestId reqId, Map<String, String> values) {
                                Log.i(TAG, Trace.method("join Done")
                                        .info("roomId", roomId)
                                        .info("extras", values)
                                        .info("reqId", reqId));
                                // Runs before the source is added, so the gap, ping interval and
                                // keep-alive state are set by the time the room becomes joined.
                                handleAppExtras(roomId, values);//处理额外数据
                                HMRContext.work.async(new Runnable() {
                                    @Override
                                    public void run() {
                                        String topic = getTopic(roomId.getId());
                                        HMR.getService(MQService.class)
                                                .addSource(
                                                        new Source(
                                                                new Source.Shared(
                                                                        djbHash(topic),
                                                                        topic,
                                                                        roomId.getRegion(),
                                                                        MQService.FetchStrategy
                                                                                .IgnoreBefore)));
                                        mJoinedRooms.add(roomId);
                                    }
                                });
                                CompletionUtils.dispatchSuccess(rCompletion);
                            }

                            public void onFailed(RequestId reqId,
                                                 Error error) {
                                Log.i(TAG, Trace.method("join fail")
                                        .info("roomId", roomId)
                                        .info("reqId", reqId));
                                // A failed join leaves all local state untouched: no source, no
                                // mJoinedRooms entry and no keep-alive.
                                CompletionUtils.dispatchFailure(rCompletion, error);
                            }
                        })));

        return reqId;
    }

    /**
     * A leave requested by the app. Local state is removed only after the server confirms, unlike
     * the offline path.
     */
    @Override
    public RequestId leave(@NonNull RoomId roomId, @Nullable HMR.Completion onCompletion) {
        return doLeave(false, roomId, onCompletion);
    }

    /**
     * Shared by app leaves and offline cleanup. With isOffline true, the room's source, set
     * entries and keep-alive are removed before the RPC. With false they are removed on the work
     * queue only after RPCLeaveRoom succeeds, so a failed leave keeps the room joined and its
     * notifications flowing.
     */
    private RequestId doLeave(final boolean isOffline,
                              @NonNull final RoomId roomId,
                              @Nullable final HMR.Completion onCompletion) {
        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(
                TAG,
                Trace.method("leave")
                        .info("isOffline", isOffline)
                        .info("roomId", roomId)
                        .info("reqId", reqId));
        final RichCompletion rCompletion = new RichCompletion(reqId, onCompletion);

        if (checkLoginMode()) {
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }
        if (isOffline) {
            handleLeaveRoom(roomId);
        }
        HMR.getService(Channel.class)
                .run(new RPCLeaveRoom(roomId, null, new RichCompletion(reqId,
                        new HMR.Completion() {
                            @Override
                            public void onSuccess(RequestId requestId) {
                                Log.i(TAG, Trace.method("leave Done")
                                        .info("isOffline", isOffline)
                                        .info("roomId", roomId)
                                        .info("reqId", requestId));
                                if (!isOffline) {
                                    HMRContext.work.async(new Runnable() {
                                        @Override
                                        public void run() {
                                            handleLeaveRoom(roomId);
                                        }
                                    });
                                }
                                CompletionUtils.dispatchSuccess(rCompletion);
                            }

                            @Override
                            public void onFailed(RequestId requestId, Error err) {
                                Log.i(TAG, Trace.method("leaveChannel fail")
                                        .info("roomId", roomId)
                                        .info("error", err)
                                        .info("reqId", requestId));
                                CompletionUtils.dispatchFailure(rCompletion, err);
                            }
                        })));

        return reqId;
    }

    /**
     * Local side of leaving. It removes the shared MQ source keyed by the same topic hash join
     * used, drops the room from both room sets, and stops keep-alive for it, cancelling the timer
     * when it was the last keep-alive room.
     */
    private void handleLeaveRoom(RoomId roomId) {
        String topic = getTopic(roomId.getId());
        HMR.getService(MQService.class)
                .removeSource(
                        new Source(
                                new Source.Shared(
                                        djbHash(topic),
                                        topic,
                                        roomId.getRegion())));
        mJoinedRooms.remove(roomId);
        waitLeaveRooms.remove(roomId);
        removeKeepAliveChannel(roomId);
    }

    /**
     * Needs no joined room. It sends the raw id strings and region in one batch RPC and passes the
     * caller's completion through, so the result map comes from RPCBatchFetchOnlineUserCount.
     */
    @Override
    public RequestId queryMemberCounts(@NonNull Set<String> roomIds,
                                       @NonNull String region,
                                       @Nullable final HMR.CompletionArg<Map<RoomId, Integer>> onCompletion) {

        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(TAG, Trace.method("queryMemberCounts")
                .info("roomIds", roomIds)
                .info("region", region)
                .info("reqId", reqId));
        final RichCompletionArg rCompletion = new RichCompletionArg(reqId, onCompletion);
        if (checkLoginMode()) {
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }
        HMR.getService(Channel.class).run(
                new RPCBatchFetchOnlineUserCount(roomIds, region, rCompletion
                )
        );

        return reqId;
    }

    /**
     * The attribute, query and messaging methods share one shape: create a RequestId, wrap the
     * completion, fail fast when no user is logged in, otherwise run a single RPC that receives
     * the completion. None of them checks mJoinedRooms.
     */
    @Override
    public RequestId queryMembers(@NonNull RoomId roomId,
                                  @Nullable final HMR.CompletionArg<List<Long>> onCompletion) {
        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(TAG, Trace.method("queryMembers")
                .info("roomId", roomId)
                .info("reqId", reqId));
        final RichCompletionArg rCompletion = new RichCompletionArg(reqId, onCompletion);
        if (checkLoginMode()) {
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }
        HMR.getService(Channel.class).run(new RPCFetchMembers(roomId, rCompletion));
        return reqId;
    }

    @Override
    public RequestId setRoomAttributes(@NonNull RoomId roomId,
                                       @NonNull Map<String, String> attributes,
                                       @Nullable RoomAttributeOptions options,
                                       @Nullable HMR.Completion onCompletion) {
        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(TAG, Trace.method("setRoomAttributes")
                .info("roomId", roomId)
                .info("attributes", attributes)
                .info("reqId", reqId));
        final RichCompletion rCompletion = new RichCompletion(reqId, onCompletion);

        if (checkLoginMode()) {
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }
        HMR.getService(Channel.class)
                .run(new RPCSetRoomProps(roomId, attributes, rCompletion));
        return reqId;
    }

    @Override
    public RequestId addOrUpdateRoomAttributes(@NonNull RoomId roomId,
                                               @NonNull Map<String, String> attributes,
                                               @Nullable RoomAttributeOptions options,
                                               @Nullable HMR.Completion onCompletion) {
        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(TAG, Trace.method("addOrUpdateRoomAttributes")
                .info("roomId", roomId)
                .info("attributes", attributes)
                .info("reqId", reqId));
        final RichCompletion rCompletion = new RichCompletion(reqId, onCompletion);

        if (checkLoginMode()) {
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }
        HMR.getService(Channel.class)
                .run(new RPCAddOrUpdateRoomProps(roomId, attributes, rCompletion));
        return reqId;
    }

    @Override
    public RequestId deleteRoomAttributes(@NonNull RoomId roomId,
                                          @NonNull Set<String> keys,
                                          @Nullable RoomAttributeOptions options,
                                          @Nullable HMR.Completion onCompletion) {
        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(TAG, Trace.method("deleteRoomAttributes")
                .info("roomId", roomId).info("keys", keys)
                .info("reqId", reqId));
        final RichCompletion rCompletion = new RichCompletion(reqId, onCompletion);

        if (checkLoginMode()) {
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }
        HMR.getService(Channel.class)
                .run(new RPCDeleteRoomProps(roomId, keys, rCompletion));
        return reqId;
    }

    @Override
    public RequestId clearRoomAttributes(@NonNull RoomId roomId,
                                         @Nullable RoomAttributeOptions options,
                                         @Nullable HMR.Completion onCompletion) {
        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(TAG, Trace.method("deleteRoomAttributes")
                .info("roomId", roomId)
                .info("reqId", reqId));
        final RichCompletion rCompletion = new RichCompletion(reqId, onCompletion);

        if (checkLoginMode()) {
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }
        HMR.getService(Channel.class).run(new RPCClearRoomProps(roomId, rCompletion));
        return reqId;
    }


    @Override
    public RequestId queryRoomAttributesByKeys(@NonNull RoomId roomId,
                                               @NonNull Set<String> keys,
                                               @Nullable final HMR.CompletionArg<Map<String, String>>
                                                       onCompletion) {
        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(TAG, Trace.method("queryRoomAttributes")
                .info("roomId", roomId)
                .info("keys", keys)
                .info("reqId", reqId));

        final RichCompletionArg rCompletion = new RichCompletionArg(reqId, onCompletion);
        if (checkLoginMode()) {
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }
        HMR.getService(Channel.class)
                .run(new RPCGetRoomProps(roomId, keys, rCompletion));
        return reqId;
    }

    @Override
    public RequestId queryRoomAttributes(@NonNull RoomId roomId,
                                         @Nullable HMR.CompletionArg<Map<String, String>>
                                                 onCompletion) {
        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(TAG, Trace.method("queryAllChannelAttributes")
                .info("roomId", roomId)
                .info("reqId", reqId));
        final RichCompletionArg rCompletion = new RichCompletionArg(reqId, onCompletion);
        if (checkLoginMode()) {
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }
        HMR.getService(Channel.class).run(new RPCGetAllRoomProps(roomId, rCompletion));
        return reqId;
    }

    @Override
    public RequestId setMemberAttributes(@NonNull RoomId roomId,
                                         long uid,
                                         @NonNull Map<String, String> attributes,
                                         @Nullable MemberAttributeOptions options,
                                         @Nullable HMR.Completion onCompletion) {
        // The member attribute methods build the completion before the login check and log the
        // request only after it. A rejected call therefore logs an error line instead of the
        // request details.
        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        final RichCompletion richCompletion = new RichCompletion(reqId, onCompletion);
        if (checkLoginMode()) {
            Log.e(TAG, Trace.method("setMemberAttributes")
                    .msg("User not login"));
            CompletionUtils.dispatchFailure(richCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }
        Log.i(TAG,
                Trace.method("setMemberAttributes")
                        .info("roomId", roomId)
                        .info("uid", uid)
                        .info("attributes", attributes)
                        .info("reqId", reqId));
        HMR.getService(Channel.class).run(
                new RPCSetUserInfo(roomId, uid, attributes, richCompletion));
        return reqId;
    }

    @Override
    public RequestId addOrUpdateMemberAttributes(@NonNull RoomId roomId,
                                                 long uid,
                                                 @NonNull Map<String, String> attributes,
                                                 @Nullable MemberAttributeOptions options,
                                                 @Nullable HMR.Completion onCompletion) {
        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        final RichCompletion rCompletion = new RichCompletion(reqId, onCompletion);
        if (checkLoginMode()) {
            Log.e(TAG, Trace.method("addOrUpdateMemberAttributes")
                    .msg("User not login"));
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }
        Log.i(TAG,
                Trace.method("addOrUpdateMemberAttributes")
                        .info("roomId", roomId)
                        .info("uid", uid)
                        .info("attributes", attributes)
                        .info("reqId", reqId));
        HMR.getService(Channel.class).run(
                new RPCAddOrUpdateUserInfo(roomId, uid, attributes, rCompletion));
        return reqId;
    }

    @Override
    public RequestId deleteMemberAttributes(@NonNull RoomId roomId,
                                            long uid,
                                            @NonNull Set<String> keys,
                                            @Nullable MemberAttributeOptions options,
                                            @Nullable HMR.Completion onCompletion) {
        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        final RichCompletion rCompletion = new RichCompletion(reqId, onCompletion);

        if (checkLoginMode()) {
            Log.e(TAG, Trace.method("deleteMemberAttributes")
                    .msg("User not login"));
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }
        Log.i(TAG,
                Trace.method("deleteMemberAttributes")
                        .info("room", roomId)
                        .info("uid", uid)
                        .info("keys", keys)
                        .info("reqId", reqId));
        HMR.getService(Channel.class).run(
                new RPCDeleteUserInfo(roomId, uid, keys, rCompletion));
        return reqId;
    }

    @Override
    public RequestId clearMemberAttributes(@NonNull RoomId roomId,
                                           long uid,
                                           @Nullable MemberAttributeOptions options,
                                           @Nullable HMR.Completion onCompletion) {
        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        final RichCompletion rCompletion = new RichCompletion(reqId, onCompletion);

        if (checkLoginMode()) {
            Log.e(TAG, Trace.method("clearMemberAttributes")
                    .msg("User not login"));
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }
        Log.i(
                TAG,
                Trace.method("clearMemberAttributes")
                        .info("roomId", roomId)
                        .info("uid", uid)
                        .info("reqId", reqId));
        HMR.getService(Channel.class).run(
                new RPCClearUserInfo(roomId, uid, rCompletion));
        return reqId;
    }

    @Override
    public RequestId queryMemberAttributes(@NonNull RoomId roomId,
                                           final long uid,
                                           @Nullable final HMR.CompletionArg<Map<String, String>>
                                                   onCompletion) {
        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        final RichCompletionArg rCompletion = new RichCompletionArg(reqId, onCompletion);
        if (checkLoginMode()) {
            Log.e(TAG, Trace.method("queryMemberAttributes")
                    .msg("User not login"));
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }

        Log.i(
                TAG,
                Trace.method("queryMemberAttributes")
                        .info("roomId", roomId)
                        .info("user", uid)
                        .info("reqId", reqId));
        HMR.getService(Channel.class).run(
                new RPCUserInfo(roomId, uid, rCompletion));
        return reqId;
    }

    @Override
    public RequestId queryMemberAttributesByKeys(@NonNull RoomId roomId,
                                                 long uid,
                                                 @NonNull Set<String> keys,
                                                 @Nullable final HMR.CompletionArg<Map<String, String>>
                                                         onCompletion) {
        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        final RichCompletionArg rCompletion = new RichCompletionArg(reqId, onCompletion);
        if (checkLoginMode()) {
            Log.e(TAG, Trace.method("queryMemberAttributes")
                    .msg("User not login"));
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }
        Log.i(TAG,
                Trace.method("queryMemberAttributesByKey")
                        .info("roomId", roomId)
                        .info("user", uid)
                        .info("keys", keys)
                        .info("reqId", reqId));
        HMR.getService(Channel.class).run(
                new RPCUserInfoByKey(roomId, uid, keys, rCompletion));
        return reqId;
    }


    /**
     * Sending needs only a login, not a joined room. The RPC carries the message type, content
     * bytes and extras and completes the caller's completion.
     */
    @Override
    public RequestId sendMessage(@NonNull RoomId roomId,
                                 @NonNull Message message,
                                 @NonNull MessagingOptions options,
                                 @Nullable HMR.Completion onCompletion) {
        final RequestId reqId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(TAG, Trace.method("sendMessage")
                .info("roomId", roomId)
                .info("msg.type", message.getType())
                .info("reqId", reqId));
        final RichCompletion rCompletion = new RichCompletion(reqId, onCompletion);
        if (checkLoginMode()) {
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User not login"));
            return reqId;
        }
        HMR.getService(Channel.class).run(
                new RPCSendBroadcast(roomId, message.getType(), message.getContent(),
                        true, message.getExtras(), rCompletion));

        return reqId;
    }

    /**
     * Returns the second '/'-separated segment: "SignalService/abc" gives "abc", and "a/b/c" gives
     * "b". A null topic, or one that splits into fewer than two parts, gives null after an error
     * log.
     */
    private String getRoomIdFromTopic(String topic) {
        if (topic == null) {
            Log.e(TAG, Trace.method("getRoomIdFromTopic")
                    .info("topic", "null"));
            return null;
        }
        String[] topicPart = topic.split("/");
        if (topicPart.length < 2) {
            Log.e(TAG, Trace.method("getRoomIdFromTopic")
                    .info("topic", "length exception"));
            return null;
        }
        return topicPart[1];
    }

    /**
     * Returns true when HMR.getMe() is null. Every caller treats true as "not logged in" and fails
     * with BAD_USER_ERROR.
     */
    private boolean checkLoginMode() {
        return HMR.getMe() == null;
    }

    /**
     * Channel is the one declared dependency; the static and planting lists are empty.
     */
    @Override
    public Class[] staticDependencies() {
        return new Class[0];
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        return new Class[]{Channel.class};
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return new Class[0];
    }


    /**
     * Parser registration is tied to init and deinit, while channel listening is tied to open and
     * close. Between close and deinit, MQ messages are still parsed but all drop at the
     * mJoinedRooms check, because close emptied that set.
     */
    @Override
    public void initService() {
        HMR.getService(MQService.class).registerMsgParser(this);
    }

    @Override
    public void deInitService() {
        HMR.getService(MQService.class).unRegisterMsgParser(this);
    }

    /**
     * Success is reported right after prepareChannel returns.
     */
    @Override
    public void openService(@NonNull RichCompletion completion) {
        prepareChannel();
        CompletionUtils.dispatchSuccess(completion);
    }

    /**
     * Teardown runs first; then the start is cleared, so a later open begins with no timeout in
     * effect.
     */
    @Override
    public void closeService() {
        teardownChannel();
        resetInitialTimeInterval();
    }
}
