package com.syroren.stubs;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.syroren._internals.proto.Im;
import com.syroren._internals.proto.Push;
import com.syroren._internals.yyp.packet.MarshalContainer;
import com.syroren._internals.yyp.packet.Pack;
import com.syroren._internals.yyp.packet.Uint32;
import com.syroren._internals.yyp.packet.Uint64;
import com.syroren._internals.yyp.packet.UnmarshalContainer;
import com.syroren._internals.yyp.packet.Unpack;
import com.syroren.rts._internals.proto.Room;
import com.syroren.rts._internals.proto.Signal;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the service's backend, which can't be had here: a small TCP server on 127.0.0.1
 * that speaks the channel's frames and keeps rooms, members, attributes and message topics in
 * memory, per area. It is for tests and the example only; it never ships in the SDK.
 *
 * Frames are a little-endian uint32 length, then Pack fields:
 * request {uint32 seq, String service, String function, string32 body},
 * reply {uint32 seq, uint32 code, String desc, string32 body},
 * push {uint32 0, String service, String function, string32 body}.
 */
public class StubServer {
    private static final int MAX_FRAME = 16 * 1024 * 1024;
    private static final String GATEWAY = "service_api_gateway";
    private static final String P2P_TOPIC = "SignalService/P2P";
    /** The op types of NotifyUinfoChange and NotifyRoomPropsChange. */
    private static final int OP_SET = 0, OP_DEL = 1, OP_CLEAR = 2, OP_UPDATE = 3;
    /** The auther writes; index % 4 is the op type, index >= 4 the room props. */
    private static final List<String> WRITES = Arrays.asList(
            "SetUserInfo", "DeleteUserInfo", "DeleteAllUserInfo", "AddOrUpdateUserInfo",
            "SetChannelProps", "DeleteChannelProps", "DeleteAllChannelProps", "AddOrUpdateChannelProps");

    /** "<service>/<function> <uid of the bound connection>" for each served request. */
    public final List<String> handled = Collections.synchronizedList(new ArrayList<String>());

    private final int heartbeatSeconds;
    private final int offlineCheckSeconds;
    private int port;

    /** Guards all state below, and every write to a connection goes out while holding it. */
    private final Object lock = new Object();
    private final List<Conn> conns = new ArrayList<>();
    /** area -> roomId -> room; a room is created by the first join and kept. */
    private final Map<String, Map<String, RoomState>> areas = new HashMap<>();
    /** receiver uid -> its private "SignalService/P2P" topic. */
    private final Map<Long, List<Im.Msg>> privateTopics = new HashMap<>();
    /** Pushes made while serving a request; sent after its reply. */
    private final List<Runnable> outbox = new ArrayList<>();
    private long nextLogId = 1;
    private ServerSocket listener;
    private ScheduledExecutorService timer;

    private static final class Member {
        Map<String, String> attrs = new LinkedHashMap<>();
        long lastBeat;
    }

    private static final class RoomState {
        final String area;
        final String id;
        final Map<Long, Member> members = new LinkedHashMap<>();
        final Map<String, String> props = new LinkedHashMap<>();
        final List<Im.Msg> msgs = new ArrayList<>();

        RoomState(String area, String id) {
            this.area = area;
            this.id = id;
        }
    }

    /** A reply with a non-zero frame code and an empty body. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    public StubServer(int port, int heartbeatSeconds, int offlineCheckSeconds) {
        this.port = port;
        this.heartbeatSeconds = heartbeatSeconds;
        this.offlineCheckSeconds = offlineCheckSeconds;
    }

    /**
     * Binds 127.0.0.1 (port 0 picks a free one; after a stop the same port again) and returns the
     * port. State survives a stop and start, and every member's heartbeat time restarts now.
     */
    public int start() throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        synchronized (lock) {
            port = ss.getLocalPort();
            listener = ss;
            long now = System.currentTimeMillis();
            for (Map<String, RoomState> rooms : areas.values()) {
                for (RoomState r : rooms.values()) {
                    for (Member m : r.members.values()) {
                        m.lastBeat = now;
                    }
                }
            }
            timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "stub-expiry"));
            timer.scheduleAtFixedRate(this::expire, 1, 1, TimeUnit.SECONDS);
        }
        daemon(() -> accept(ss), "stub-accept").start();
        return port;
    }

    /** Closes the listener and every connection and stops the expiry timer; state is kept. */
    public void stop() {
        synchronized (lock) {
            if (listener != null) {
                try {
                    listener.close();
                } catch (IOException ignored) {
                }
                listener = null;
            }
            if (timer != null) {
                timer.shutdownNow();
                timer = null;
            }
            for (Conn c : new ArrayList<>(conns)) {
                c.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int heartbeat = args.length > 1 ? Integer.parseInt(args[1]) : 30;
        int offlineCheck = args.length > 2 ? Integer.parseInt(args[2]) : 60;
        StubServer server = new StubServer(port, heartbeat, offlineCheck);
        System.out.println("StubServer listening on 127.0.0.1:" + server.start());
        Thread.currentThread().join();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void accept(ServerSocket ss) {
        while (true) {
            Socket s;
            try {
                s = ss.accept();
                s.setTcpNoDelay(true);
            } catch (IOException e) {
                return;
            }
            Conn c;
            try {
                c = new Conn(s);
            } catch (IOException e) {
                continue;
            }
            synchronized (lock) {
                if (listener != ss) {
                    c.close();
                    return;
                }
                conns.add(c);
            }
            daemon(c, "stub-conn-" + s.getPort()).start();
        }
    }

    /** One client connection; "online" for its uid while bound and open. */
    private final class Conn implements Runnable {
        final Socket socket;
        final OutputStream out;
        Long uid;
        String region = "", area = "", type = "", name = "";

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    int len = Integer.reverseBytes(in.readInt());
                    if (len < 0 || len > MAX_FRAME) {
                        throw new IOException("bad frame length " + len);
                    }
                    byte[] frame = new byte[len];
                    in.readFully(frame);
                    Unpack u = new Unpack(frame);
                    serve(this, u.popUint32().longValue(), u.popString(), u.popString(), u.popString32());
                }
            } catch (IOException | RuntimeException e) {
                // closed by either side, or a frame that can't be read
            } finally {
                close();
            }
        }

        synchronized void send(Pack fields) {
            byte[] payload = fields.toByteArray();
            ByteBuffer frame = ByteBuffer.allocate(4 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(payload.length).put(payload);
            try {
                out.write(frame.array());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void push(String service, String function, byte[] body) {
            send(new Pack().push(u32(0)).push(service).push(function).pushString32(body));
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (lock) {
                conns.remove(this);
            }
        }
    }

    private void serve(Conn c, long seq, String service, String function, byte[] body) {
        synchronized (lock) {
            int code = 0;
            String desc = "ok";
            byte[] reply = new byte[0];
            try {
                reply = handle(c, service, function, new Unpack(body), body);
            } catch (Fail f) {
                code = f.code;
                desc = f.getMessage();
            } catch (BufferUnderflowException | com.google.protobuf.InvalidProtocolBufferException e) {
                code = 400;
                desc = "malformed body";
            } catch (RuntimeException e) {
                code = 500;
                desc = String.valueOf(e);
            }
            if (code != 0) {
                outbox.clear();
            }
            handled.add(service + "/" + function + " " + c.uid);
            System.out.println("stub " + service + "/" + function + " uid=" + c.uid + " -> " + code
                    + (code != 0 ? " " + desc : ""));
            c.send(new Pack().push(u32(seq)).push(u32(code)).push(desc).pushString32(reply));
            flush();
        }
    }

    private void flush() {
        List<Runnable> pending = new ArrayList<>(outbox);
        outbox.clear();
        for (Runnable r : pending) {
            r.run();
        }
    }

    private byte[] handle(Conn c, String service, String function, Unpack u, byte[] body)
            throws Fail, com.google.protobuf.InvalidProtocolBufferException {
        if (service.equals("channel") && function.equals("Bind")) {
            u.popUint32();
            c.uid = u.popUint64().longValue();
            c.region = u.popString();
            String[] parts = c.region.split("/", 3);
            c.area = parts[0];
            c.type = parts.length > 1 ? parts[1] : "";
            c.name = parts.length > 2 ? parts[2] : "";
            return new Pack().push(u64(System.currentTimeMillis())).toByteArray();
        }
        if (c.uid == null) {
            throw new Fail(401, "not bound");
        }
        if (service.equals(GATEWAY)) {
            return gateway(c, function, body);
        }
        int cut = service.indexOf('_');
        if (cut < 0) {
            throw new Fail(404, "unknown service " + service);
        }
        String area = service.substring(0, cut);
        int write = WRITES.indexOf(function);
        if (write >= 0 && service.substring(cut + 1).equals("channel_service_auther")) {
            return write(area, u, write >= 4, write % 4);
        }
        switch (service.substring(cut + 1) + "/" + function) {
            case "channel_service_auther/JoinChannelService":
                return join(area, u);
            case "channel_service_auther/LeaveChannelService":
                return leave(area, u);
            case "channel_service_auther/SendBroadcast":
                return broadcast(area, u);
            case "channel_service_query/GetUserList":
                return userList(area, u);
            case "channel_service_query/BatchGetChannelUserCount":
                return userCounts(area, u);
            case "channel_service_query/GetUserInfo":
            case "channel_service_query/GetUserInfoByKey":
                return userInfo(area, u, function.endsWith("ByKey"));
            case "channel_service_sinfo/GetChannelProps":
            case "channel_service_sinfo/GetAllChannelProps":
                return roomProps(area, u, function.equals("GetChannelProps"));
            case "channel_service_heartbeat/OnlineUserHeartBeat":
                return heartbeat(area, u);
            default:
                throw new Fail(404, "unknown function " + service + "/" + function);
        }
    }

    // ---- rooms ----

    private RoomState room(String area, String roomId) throws Fail {
        Map<String, RoomState> rooms = areas.get(area);
        RoomState r = rooms == null ? null : rooms.get(roomId);
        if (r == null) {
            throw new Fail(404, "unknown room " + area + "/" + roomId);
        }
        return r;
    }

    private static Member member(RoomState r, long uid) throws Fail {
        Member m = r.members.get(uid);
        if (m == null) {
            throw new Fail(404, "user " + Long.toUnsignedString(uid) + " not in room " + r.id);
        }
        return m;
    }

    private byte[] join(String area, Unpack u) {
        long appid = u.popUint32().longValue();
        long uid = u.popUint64().longValue();
        String roomId = u.popString();
        Map<String, String> props = map(u);
        Map<String, RoomState> rooms = areas.get(area);
        if (rooms == null) {
            areas.put(area, rooms = new HashMap<>());
        }
        RoomState r = rooms.get(roomId);
        if (r == null) {
            rooms.put(roomId, r = new RoomState(area, roomId));
        }
        Member m = r.members.get(uid);
        boolean fresh = m == null;
        if (fresh) {
            r.members.put(uid, m = new Member());
        }
        m.attrs = new LinkedHashMap<>(props);
        m.lastBeat = System.currentTimeMillis();
        if (fresh) {
            publishMembership(r, uid, true);
        }
        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("props_offline_check_duration", String.valueOf(offlineCheckSeconds));
        extra.put("props_need_ping", "1");
        extra.put("props_cross_region_heartbeat_duration", String.valueOf(heartbeatSeconds));
        Pack p = ok(new Pack().push(u32(appid)).push(u64(uid)).push(roomId));
        MarshalContainer.marshalMapStringString(p, extra);
        return p.toByteArray();
    }

    private byte[] leave(String area, Unpack u) throws Fail {
        long appid = u.popUint32().longValue();
        long uid = u.popUint64().longValue();
        String roomId = u.popString();
        map(u);
        RoomState r = room(area, roomId);
        member(r, uid);
        r.members.remove(uid);
        publishMembership(r, uid, false);
        return standard(appid, uid, roomId);
    }

    /** Notifies a join or leave, then the new count, to the members after the change. */
    private void publishMembership(RoomState r, long uid, boolean joined) {
        Room.NotifyUserStatusChange.Builder status = Room.NotifyUserStatusChange.newBuilder()
                .setLogId(nextLogId++).setGroupId(r.id);
        if (joined) {
            status.addJoinuids(uid);
        } else {
            status.addLeaveuids(uid);
        }
        publish(r, 1000004, status.build());
        publish(r, 1000005, Room.NotifyRoomUserCountChange.newBuilder()
                .setLogId(nextLogId++).setGroupId(r.id).setCount(r.members.size()).build());
    }

    /** Member attribute or (roomProps) room prop writes. */
    private byte[] write(String area, Unpack u, boolean roomProps, int op) throws Fail {
        long appid = u.popUint32().longValue();
        long uid = u.popUint64().longValue();
        String roomId = u.popString();
        Map<String, String> in = op == OP_SET || op == OP_UPDATE ? map(u) : new LinkedHashMap<String, String>();
        Set<String> keys = op == OP_DEL ? strings(u) : new LinkedHashSet<String>();
        RoomState r = room(area, roomId);
        Member m = member(r, uid);
        Map<String, String> target = roomProps ? r.props : m.attrs;
        Map<String, String> changed = new LinkedHashMap<>();
        if (op == OP_SET || op == OP_UPDATE) {
            if (op == OP_SET) {
                target.clear();
            }
            target.putAll(in);
            changed.putAll(in);
        } else {
            for (String key : op == OP_CLEAR ? new ArrayList<>(target.keySet()) : keys) {
                if (target.containsKey(key)) {
                    changed.put(key, target.remove(key));
                }
            }
        }
        if (op == OP_SET || op == OP_UPDATE || !changed.isEmpty()) {
            if (roomProps) {
                publish(r, 1000006, Room.NotifyRoomPropsChange.newBuilder().setLogId(nextLogId++)
                        .setGroupId(roomId).setUid(uid)
                        .setOpType(Room.NotifyRoomPropsChange.OpType.forNumber(op))
                        .putAllProps(changed).build());
            } else {
                publish(r, 1000003, Signal.NotifyUinfoChange.newBuilder().setLogId(nextLogId++)
                        .setGroupId(roomId).setUid(uid)
                        .setOpType(Signal.NotifyUinfoChange.OpType.forNumber(op))
                        .putAllInfos(changed).build());
            }
        }
        return standard(appid, uid, roomId);
    }

    private byte[] broadcast(String area, Unpack u) throws Fail {
        long appid = u.popUint32().longValue();
        long uid = u.popUint64().longValue();
        String roomId = u.popString();
        String type = u.popString();
        byte[] content = u.popString32();
        boolean reliable = u.popBoolean();
        Map<String, String> extra = map(u);
        RoomState r = room(area, roomId);
        member(r, uid);
        Signal.SignalMessage msg = Signal.SignalMessage.newBuilder().setFromUid(uid).setType(type)
                .setContent(ByteString.copyFrom(content)).setUuid(UUID.randomUUID().toString())
                .putAllExtensions(extra).build();
        if (reliable) {
            publish(r, 1000000, msg);
        } else {
            final byte[] push = Push.UnreliableIMPushGroupSysMsgRequest.newBuilder()
                    .setTopic(topic(roomId)).setRegion(area)
                    .setMsg(Im.Msg.newBuilder().setAction(1000000).setContent(msg.toByteString()))
                    .build().toByteArray();
            for (final Conn c : online(r.members.keySet())) {
                outbox.add(() -> c.push(GATEWAY, "cim.proto.PushService.UnreliableIMPushGroupSysMsg", push));
            }
        }
        return standard(appid, uid, roomId);
    }

    private byte[] userList(String area, Unpack u) throws Fail {
        long appid = u.popUint32().longValue();
        String roomId = u.popString();
        RoomState r = room(area, roomId);
        Pack p = new Pack().push(u32(appid)).push(roomId).push(u32(r.members.size()));
        for (long uid : r.members.keySet()) {
            p.push(u64(uid));
        }
        return ok(p).toByteArray();
    }

    private byte[] userCounts(String area, Unpack u) {
        long appid = u.popUint32().longValue();
        Set<String> roomIds = strings(u);
        Map<String, RoomState> rooms = areas.get(area);
        Pack p = new Pack().push(u32(appid)).push(u32(roomIds.size()));
        for (String roomId : roomIds) {
            RoomState r = rooms == null ? null : rooms.get(roomId);
            p.push(roomId).push(u32(r == null ? 0 : r.members.size()));
        }
        return ok(p).toByteArray();
    }

    private byte[] userInfo(String area, Unpack u, boolean byKey) throws Fail {
        long appid = u.popUint32().longValue();
        String roomId = u.popString();
        long uid = u.popUint64().longValue();
        Set<String> keys = byKey ? strings(u) : null;
        Member m = member(room(area, roomId), uid);
        Pack p = new Pack().push(u32(appid)).push(roomId).push(u64(uid));
        MarshalContainer.marshalMapStringString(p, pick(m.attrs, keys));
        return ok(p).toByteArray();
    }

    private byte[] roomProps(String area, Unpack u, boolean byKey) throws Fail {
        long appid = u.popUint32().longValue();
        long uid = u.popUint64().longValue();
        String roomId = u.popString();
        Set<String> keys = byKey ? strings(u) : null;
        RoomState r = room(area, roomId);
        Pack p = ok(new Pack().push(u32(appid)).push(u64(uid)).push(roomId));
        MarshalContainer.marshalMapStringString(p, pick(r.props, keys));
        return p.toByteArray();
    }

    private byte[] heartbeat(String area, Unpack u) throws Fail {
        long appid = u.popUint32().longValue();
        long uid = u.popUint64().longValue();
        String roomId = u.popString();
        map(u);
        member(room(area, roomId), uid).lastBeat = System.currentTimeMillis();
        Pack p = new Pack().push(u32(appid)).push(u64(uid)).push(roomId).push(u32(0));
        MarshalContainer.marshalMapStringString(p, new HashMap<String, String>());
        return p.push("ok").toByteArray();
    }

    /** Drops members with no join or heartbeat within heartbeatSeconds, as if they left. */
    private void expire() {
        synchronized (lock) {
            long deadline = System.currentTimeMillis() - heartbeatSeconds * 1000L;
            for (Map<String, RoomState> rooms : areas.values()) {
                for (RoomState r : rooms.values()) {
                    for (Long uid : new ArrayList<>(r.members.keySet())) {
                        if (r.members.get(uid).lastBeat < deadline) {
                            r.members.remove(uid);
                            System.out.println("stub expired uid=" + uid + " room=" + r.area + "/" + r.id);
                            publishMembership(r, uid, false);
                        }
                    }
                }
            }
            flush();
        }
    }

    // ---- messages ----

    private static String topic(String roomId) {
        return "SignalService/" + roomId;
    }

    private static Im.Msg store(List<Im.Msg> topic, long action, MessageLite content) {
        Im.Msg msg = Im.Msg.newBuilder().setAction(action).setContent(content.toByteString())
                .setSeqId(topic.size() + 1).setTimestamp(System.currentTimeMillis()).build();
        topic.add(msg);
        return msg;
    }

    /** Stores a message on the room topic and pushes it to the members' online connections. */
    private void publish(RoomState r, long action, MessageLite content) {
        Im.Msg msg = store(r.msgs, action, content);
        final byte[] push = Im.FetchResponse.newBuilder().setCode(0).setTopic(topic(r.id))
                .setRegion(r.area).addMsgs(msg).build().toByteArray();
        for (final Conn c : online(r.members.keySet())) {
            outbox.add(() -> c.push("mq", "Push", push));
        }
    }

    private List<Conn> online(Collection<Long> uids) {
        List<Conn> out = new ArrayList<>();
        for (Conn c : conns) {
            if (c.uid != null && uids.contains(c.uid)) {
                out.add(c);
            }
        }
        return out;
    }

    // ---- gateway (protobuf bodies) ----

    private byte[] gateway(Conn c, String function, byte[] body)
            throws Fail, com.google.protobuf.InvalidProtocolBufferException {
        switch (function) {
            case "P2PSignal": {
                Signal.P2PSignalRequest q = Signal.P2PSignalRequest.parseFrom(body);
                p2p(c, q);
                return Signal.P2PSignalResponse.newBuilder().setCode(0).setDesc("ok")
                        .setLogId(q.getLogId()).build().toByteArray();
            }
            case "BatchCheckUserIsOnline": {
                Signal.BatchCheckUserIsOnlineRequest q = Signal.BatchCheckUserIsOnlineRequest.parseFrom(body);
                Signal.BatchCheckUserIsOnlineResponse.Builder res = Signal.BatchCheckUserIsOnlineResponse
                        .newBuilder().setCode(0).setDesc("ok").setLogId(q.getLogId());
                for (long uid : new LinkedHashSet<>(q.getUidsList())) {
                    if (!online(Collections.singleton(uid)).isEmpty()) {
                        res.addOnlineUids(uid);
                    }
                }
                return res.build().toByteArray();
            }
            case "Fetch":
                return fetch(c, Im.FetchRequest.parseFrom(body));
            default:
                throw new Fail(404, "unknown function " + GATEWAY + "/" + function);
        }
    }

    private void p2p(Conn sender, Signal.P2PSignalRequest q) {
        Signal.SignalMessage msg = Signal.SignalMessage.newBuilder().setFromUid(q.getFromUid())
                .setType(q.getType()).setContent(q.getContent()).setUuid(q.getUuid())
                .putAllExtensions(q.getExtensionsMap()).build();
        List<Conn> targets = online(Collections.singleton(q.getToUid()));
        if ("yes".equals(q.getOption().getReliable())) {
            List<Im.Msg> topic = privateTopics.get(q.getToUid());
            if (topic == null) {
                privateTopics.put(q.getToUid(), topic = new ArrayList<>());
            }
            Im.Msg stored = store(topic, 1000000, msg);
            for (final Conn c : targets) {
                final byte[] push = Im.FetchResponse.newBuilder().setCode(0).setTopic(P2P_TOPIC)
                        .setRegion(c.area).addMsgs(stored).build().toByteArray();
                outbox.add(() -> c.push("mq", "Push", push));
            }
        } else {
            final byte[] push = Push.UnreliableIMPushMsgRequest.newBuilder().setRegion(sender.region)
                    .setEnvType(sender.type).setEnvName(sender.name)
                    .setMsg(Im.Msg.newBuilder().setAction(1000000).setContent(msg.toByteString()))
                    .build().toByteArray();
            for (final Conn c : targets) {
                outbox.add(() -> c.push(GATEWAY, "cim.proto.PushService.UnreliableIMPushMsg", push));
            }
        }
    }

    private byte[] fetch(Conn c, Im.FetchRequest q) {
        List<Im.Msg> topic;
        if (q.getTopic().equals(P2P_TOPIC)) {
            topic = privateTopics.get(c.uid);
        } else {
            String area = q.getRegion().split("/", 2)[0];
            Map<String, RoomState> rooms = areas.get(area);
            String prefix = topic("");
            RoomState r = rooms == null || !q.getTopic().startsWith(prefix) ? null
                    : rooms.get(q.getTopic().substring(prefix.length()));
            topic = r == null ? null : r.msgs;
        }
        Im.FetchResponse.Builder res = Im.FetchResponse.newBuilder().setCode(0).setDesc("ok")
                .setLogId(q.getLogId()).setTopic(q.getTopic()).setRegion(q.getRegion());
        if (topic != null) {
            for (Im.Msg msg : topic) {
                if (msg.getSeqId() > q.getAfterSeq() && msg.getTimestamp() >= q.getSince()) {
                    res.addMsgs(msg);
                }
            }
        }
        return res.build().toByteArray();
    }

    // ---- packet helpers ----

    private static Uint32 u32(long v) {
        return Uint32.toUInt(v);
    }

    private static Uint64 u64(long v) {
        return Uint64.toUInt(v);
    }

    /** Appends rescode 0 and msg "ok". */
    private static Pack ok(Pack p) {
        return p.push(u32(0)).push("ok");
    }

    /** The common reply: appid, uid, roomId, rescode, msg. */
    private static byte[] standard(long appid, long uid, String roomId) {
        return ok(new Pack().push(u32(appid)).push(u64(uid)).push(roomId)).toByteArray();
    }

    private static Map<String, String> map(Unpack u) {
        Map<String, String> m = new LinkedHashMap<>();
        UnmarshalContainer.unmarshalMapStringString(u, m);
        return m;
    }

    private static Set<String> strings(Unpack u) {
        long count = u.popUint32().longValue();
        Set<String> out = new LinkedHashSet<>();
        for (long i = 0; i < count; i++) {
            out.add(u.popString());
        }
        return out;
    }

    /** The whole map, or only the present ones among keys. */
    private static Map<String, String> pick(Map<String, String> all, Set<String> keys) {
        if (keys == null) {
            return all;
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (String key : keys) {
            if (all.containsKey(key)) {
                out.put(key, all.get(key));
            }
        }
        return out;
    }
}
