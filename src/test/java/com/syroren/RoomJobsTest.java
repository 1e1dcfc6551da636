/*
 * Tests the room jobs end to end: this process opens HMR as one uid and joins rooms, while another
 * member is a TestClient that calls channel-service functions with RTSProto packets built by hand.
 * Results are checked three ways: through an Outcome passed as a job's completion, through a
 * Recorder added as a room or member listener, or by asking the server through the other client.
 * The parse tests instead cast rooms() to MQService.MsgParser and feed it raw messages on the work
 * queue, where their order is fixed.
 */
package com.syroren;

import com.google.protobuf.ByteString;
import com.syroren._internals.mq.MQService;
import com.syroren._internals.mq.Source;
import com.syroren._internals.proto.Im;
import com.syroren._internals.proto.Push;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.yyp.packet.Uint32;
import com.syroren._internals.yyp.packet.Uint64;
import com.syroren._internals.yyp.packet.Unpack;
import com.syroren.model.Message;
import com.syroren.model.MessagingOptions;
import com.syroren.model.RoomId;
import com.syroren.rts._internals.proto.RTSProto;
import com.syroren.rts._internals.proto.Room;
import com.syroren.rts._internals.proto.Signal;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The room jobs, through HMR, the real channel and the stand-in; another member is a TestClient.
 */
public class RoomJobsTest extends StubTest {

    /**
     * Pairs up alternating keys and values, so map("a", "1", "b", "2") gives {a=1, b=2}; an odd
     * count throws on its last key, and no arguments give the empty map the cleared attributes are
     * compared with.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Joins another uid to a room with the raw request the channel service takes: appid and uid go
     * through the unsigned wrappers, and roomId is the bare id without a region. A non-zero reply
     * code fails the test here.
     */
    private static void joinAs(TestClient client, long uid, String roomId) throws Exception {
        RTSProto.PCS_ChannelServiceJoinReq req = new RTSProto.PCS_ChannelServiceJoinReq();
        req.appid = Uint32.toUInt(APP_ID);
        req.uid = Uint64.toUInt(uid);
        req.roomId = roomId;
        assertEquals(0, client.call("cn_channel_service_auther", "JoinChannelService", TestClient.body(req)).code);
    }

    @Test
    public void joinMakesMeAMemberWithMyProps() throws Exception {
        // The join's props are stored on the server, as shown by another member reading them back.
        open(101);
        join(room("join"), map("name", "me"));
        try (TestClient other = client(201)) {
            RTSProto.PCS_ChannelServiceUserInfoReq req = new RTSProto.PCS_ChannelServiceUserInfoReq();
            req.appid = Uint32.toUInt(APP_ID);
            req.roomId = "join";
            req.uid = Uint64.toUInt(101);
            RTSProto.PCS_ChannelServiceUserInfoRes res = new RTSProto.PCS_ChannelServiceUserInfoRes();
            // The reply body is decoded in place: unmarshall fills res's fields from the Unpack
            // over its bytes.
            res.unmarshall(new Unpack(other.call("cn_channel_service_query", "GetUserInfo", TestClient.body(req)).body));
            assertEquals(map("name", "me"), res.extendProps);
        }
    }

    @Test
    public void leaveTakesMeOutOfTheRoom() throws Exception {
        open(102);
        Recorder recorder = new Recorder();
        rooms().addRoomEventListener(recorder);
        join(room("leave"), null);
        // A second room is joined so the group push sent after the leave has a room still joined
        // to go to.
        join(room("stay"), null);
        Outcome<Void> left = new Outcome<>();
        rooms().leave(room("leave"), left);
        left.get();
        try (TestClient other = client(202)) {
            // The server side of the leave: 102 is no longer among the members the other client
            // sees.
            assertFalse(membersSeenBy(other, "leave").contains(Uint64.toUInt(102)));
            // The SDK's side: a group push for the room left no longer reaches the listener; the
            // one after it, for a room still joined, does.
            MQService.MsgParser parser = (MQService.MsgParser) rooms();
            // Both notifies run in one queued task, in order, so by the time the "stay" event
            // arrives the "leave" push has been handled and dropped.
            HMRContext.work.async(() -> {
                parser.onNotify("service_api_gateway", "cim.proto.PushService.UnreliableIMPushGroupSysMsg",
                        groupPush("leave", "after leave"));
                parser.onNotify("service_api_gateway", "cim.proto.PushService.UnreliableIMPushGroupSysMsg",
                        groupPush("stay", "still here"));
            });
            recorder.expect("roomMessage cn/stay 9 still here");
            // seen() is also the assertion message, so a failure shows what did arrive.
            assertFalse(recorder.seen().toString(), recorder.seen().contains("roomMessage cn/leave 9 after leave"));
        } finally {
            rooms().removeRoomEventListener(recorder);
        }
    }

    /**
     * Topic SignalService/<roomId> and region AREA together name the room the push is for; the msg
     * inside is a room signal from uid 9.
     */
    private static byte[] groupPush(String roomId, String text) {
        return Push.UnreliableIMPushGroupSysMsgRequest.newBuilder().setTopic("SignalService/" + roomId)
                .setRegion(AREA).setMsg(msg(1000000, 0, signal(text))).build().toByteArray();
    }

    @Test
    public void queryMembersListsEveryMember() throws Exception {
        open(103);
        join(room("members"), null);
        try (TestClient other = client(203)) {
            // The other member joins through the channel service directly, so the list has to come
            // from the server, not from this process's own join.
            joinAs(other, 203, "members");
            Outcome<List<Long>> members = new Outcome<>();
            rooms().queryMembers(room("members"), members);
            // Compared as sets, since this check does not rely on the order of members.
            assertEquals(new HashSet<>(Arrays.asList(103L, 203L)), new HashSet<>(members.get()));
        }
    }

    @Test
    public void queryMemberCountsCountsEachRoom() throws Exception {
        open(104);
        join(room("count1"), null);
        try (TestClient other = client(204)) {
            joinAs(other, 204, "count1");
            joinAs(other, 204, "count2");
            Outcome<Map<RoomId, Integer>> counts = new Outcome<>();
            // "empty" has no members yet is still answered, with 0, so each queried id gets an
            // entry. Each key is a RoomId built from the id and the queried region, and room(...)
            // must build equal ones for the map comparison to hold.
            rooms().queryMemberCounts(new HashSet<>(Arrays.asList("count1", "count2", "empty")), AREA, counts);
            Map<RoomId, Integer> expected = new HashMap<>();
            expected.put(room("count1"), 2);
            expected.put(room("count2"), 1);
            expected.put(room("empty"), 0);
            assertEquals(expected, counts.get());
        }
    }

    @Test
    public void roomAttributesAreWrittenAndRead() {
        open(105);
        RoomId roomId = room("roomAttrs");
        join(roomId, null);
        Outcome<Void> set = new Outcome<>();
        // setRoomAttributes gives {a=1, b=2}; the add-or-update then overwrites b with 3 and adds
        // c=4 while keeping a, which gives {a=1, b=3, c=4}.
        rooms().setRoomAttributes(roomId, map("a", "1", "b", "2"), null, set);
        set.get();
        Outcome<Void> update = new Outcome<>();
        rooms().addOrUpdateRoomAttributes(roomId, map("b", "3", "c", "4"), null, update);
        update.get();
        Outcome<Map<String, String>> all = new Outcome<>();
        rooms().queryRoomAttributes(roomId, all);
        assertEquals(map("a", "1", "b", "3", "c", "4"), all.get());

        Outcome<Void> delete = new Outcome<>();
        rooms().deleteRoomAttributes(roomId, Collections.singleton("a"), null, delete);
        delete.get();
        Outcome<Map<String, String>> byKeys = new Outcome<>();
        // Querying by keys returns only the keys present: a was deleted, so asking for a and b
        // gives {b=3}.
        rooms().queryRoomAttributesByKeys(roomId, new HashSet<>(Arrays.asList("a", "b")), byKeys);
        assertEquals(map("b", "3"), byKeys.get());

        Outcome<Void> clear = new Outcome<>();
        // After clear, a query succeeds with an empty map rather than failing.
        rooms().clearRoomAttributes(roomId, null, clear);
        clear.get();
        Outcome<Map<String, String>> none = new Outcome<>();
        rooms().queryRoomAttributes(roomId, none);
        assertEquals(map(), none.get());
    }

    @Test
    public void memberAttributesAreWrittenAndRead() {
        open(106);
        RoomId roomId = room("memberAttrs");
        // The join sets name=me, but the later setMemberAttributes replaces the whole map: the
        // full query below has no name key.
        join(roomId, map("name", "me"));
        Outcome<Void> set = new Outcome<>();
        rooms().setMemberAttributes(roomId, 106, map("a", "1", "b", "2"), null, set);
        set.get();
        Outcome<Void> update = new Outcome<>();
        // Same trace as the room attributes: b goes from 2 to 3 and c=4 is added, giving {a=1,
        // b=3, c=4}.
        rooms().addOrUpdateMemberAttributes(roomId, 106, map("b", "3", "c", "4"), null, update);
        update.get();
        Outcome<Map<String, String>> all = new Outcome<>();
        rooms().queryMemberAttributes(roomId, 106, all);
        assertEquals(map("a", "1", "b", "3", "c", "4"), all.get());

        Outcome<Void> delete = new Outcome<>();
        rooms().deleteMemberAttributes(roomId, 106, Collections.singleton("a"), null, delete);
        delete.get();
        Outcome<Map<String, String>> byKeys = new Outcome<>();
        rooms().queryMemberAttributesByKeys(roomId, 106, new HashSet<>(Arrays.asList("a", "b")), byKeys);
        assertEquals(map("b", "3"), byKeys.get());

        Outcome<Void> clear = new Outcome<>();
        rooms().clearMemberAttributes(roomId, 106, null, clear);
        clear.get();
        Outcome<Map<String, String>> none = new Outcome<>();
        // A member with all attributes cleared is still queried successfully and yields the empty
        // map.
        rooms().queryMemberAttributes(roomId, 106, none);
        assertEquals(map(), none.get());
    }

    @Test
    public void roomMessagesAreSentAndReceived() throws Exception {
        open(107);
        Recorder recorder = new Recorder();
        rooms().addRoomEventListener(recorder);
        try (TestClient other = client(207)) {
            join(room("chat"), null);
            joinAs(other, 207, "chat");

            Outcome<Void> sent = new Outcome<>();
            // The other member receives the room message as a push over its own connection.
            rooms().sendMessage(room("chat"), new Message("text", "hello".getBytes(UTF8)), new MessagingOptions(), sent);
            sent.get();
            Signal.SignalMessage received = null;
            // Pushes come in arriving order and can include ones from the joins, so pushes are
            // skipped until the first msg carries the action value this file uses for room
            // signals.
            while (received == null) {
                TestClient.Frame push = other.nextPush("Push", 10000);
                Im.Msg msg = Im.FetchResponse.parseFrom(push.body).getMsgs(0);
                if (msg.getAction() == 1000000) {
                    received = Signal.SignalMessage.parseFrom(msg.getContent());
                }
            }
            // The signal names the sender as 107, this process's uid, and carries the text
            // unchanged.
            assertEquals(107, received.getFromUid());
            assertEquals("hello", received.getContent().toStringUtf8());

            // The peer broadcasts to the room through the channel service; the reliable one
            // reaches the recorder as "roomMessage <region>/<room> <from> <text>".
            RTSProto.PCS_ChannelServiceSendBroadcastReq req = new RTSProto.PCS_ChannelServiceSendBroadcastReq();
            req.appid = Uint32.toUInt(APP_ID);
            req.uid = Uint64.toUInt(207);
            req.roomId = "chat";
            req.type = "text";
            req.content = "hi back".getBytes(UTF8);
            req.reliable = true;
            assertEquals(0, other.call("cn_channel_service_auther", "SendBroadcast", TestClient.body(req)).code);
            recorder.expect("roomMessage cn/chat 207 hi back");
            // An unreliable one comes as a group push, through onNotify.
            req.content = "hi unreliably".getBytes(UTF8);
            // The same request object is reused with only content and reliable changed.
            req.reliable = false;
            assertEquals(0, other.call("cn_channel_service_auther", "SendBroadcast", TestClient.body(req)).code);
            recorder.expect("roomMessage cn/chat 207 hi unreliably");
        } finally {
            rooms().removeRoomEventListener(recorder);
        }
    }

    @Test
    public void memberAndRoomEventsReachListeners() throws Exception {
        open(108);
        Recorder recorder = new Recorder();
        rooms().addRoomEventListener(recorder);
        rooms().addMemberEventListener(recorder);
        try (TestClient other = client(208)) {
            join(room("events"), null);
            joinAs(other, 208, "events");
            // Another member's join raises a joined event listing [208], and then a count event of
            // 2: this process and 208.
            recorder.expect("joined cn/events [208]");
            recorder.expect("count cn/events 2");

            RTSProto.PCS_ChannelServiceSetUserInfoReq info = new RTSProto.PCS_ChannelServiceSetUserInfoReq();
            info.appid = Uint32.toUInt(APP_ID);
            info.uid = Uint64.toUInt(208);
            info.roomId = "events";
            info.extendProps = map("mood", "happy");
            // The peer changes its own member props through SetUserInfo; the event carries the uid
            // and the new props.
            assertEquals(0, other.call("cn_channel_service_auther", "SetUserInfo", TestClient.body(info)).code);
            recorder.expect("memberSet cn/events 208 {mood=happy}");

            Outcome<Void> set = new Outcome<>();
            rooms().setRoomAttributes(room("events"), map("topic", "x", "keep", "y"), null, set);
            set.get();
            // The room-attribute event names this process's uid, 108, as the one who set them and
            // carries both keys.
            recorder.expect("roomSet cn/events 108 {keep=y, topic=x}");
            RTSProto.PCS_ChannelServiceDeleteChannelPropsReq props = new RTSProto.PCS_ChannelServiceDeleteChannelPropsReq();
            props.appid = Uint32.toUInt(APP_ID);
            props.uid = Uint64.toUInt(208);
            props.roomId = "events";
            props.keys = Collections.singleton("topic");
            assertEquals(0, other.call("cn_channel_service_auther", "DeleteChannelProps", TestClient.body(props)).code);
            // The delete event is raised by 208 and carries the deleted key together with its old
            // value, x.
            recorder.expect("roomDeleted cn/events 208 {topic=x}");

            RTSProto.PCS_ChannelServiceLeaveReq leave = new RTSProto.PCS_ChannelServiceLeaveReq();
            leave.appid = Uint32.toUInt(APP_ID);
            leave.uid = Uint64.toUInt(208);
            leave.roomId = "events";
            assertEquals(0, other.call("cn_channel_service_auther", "LeaveChannelService", TestClient.body(leave)).code);
            recorder.expect("left cn/events [208]");
            // After 208 leaves, the count is back to 1, only this process.
            recorder.expect("count cn/events 1");
        } finally {
            rooms().removeRoomEventListener(recorder);
            rooms().removeMemberEventListener(recorder);
        }
    }

    // ---- the rules the room jobs rest on ----

    @Test
    public void aFailedReplyReachesTheCompletionWithTheServersCode() {
        // The 404 comes straight from the server's reply and reaches failure() unchanged, not
        // mapped to an SDK error code.
        open(111);
        Outcome<List<Long>> members = new Outcome<>();
        rooms().queryMembers(room("never-joined"), members);
        assertEquals(404, members.failure().code);
    }

    /**
     * A room message on a private source and a notification for a room not joined are dropped;
     * the serial work and main queues let the last, delivered message show that the others were
     * not.
     */
    @Test
    public void roomParsingDropsWrongSourcesAndRoomsNotJoined() throws Exception {
        open(112);
        Recorder recorder = new Recorder();
        rooms().addRoomEventListener(recorder);
        rooms().addMemberEventListener(recorder);
        join(room("parse"), null);
        // Feeding the parser directly fixes which source each message comes from.
        MQService.MsgParser parser = (MQService.MsgParser) rooms();
        // The shared source is for the joined room "parse"; the private one has the same topic,
        // and otherRoom is for a room never joined.
        Source shared = new Source(new Source.Shared(1, "SignalService/parse", AREA));
        Source privateSource = new Source(new Source.Private("SignalService/parse",
                MQService.FetchStrategy.IgnoreBefore, 0));
        Source otherRoom = new Source(new Source.Shared(2, "SignalService/other", AREA));
        try {
            // On the work queue, as the MQ calls parsers, so the join's own work has run first.
            HMRContext.work.async(() -> {
                // A room message on a private source: dropped.
                parser.parse(msg(1000000, 1, signal("private")), privateSource);
                // A member notice for room "other" arrives on a shared source of its own; since
                // that room is not joined it raises no member event.
                parser.parse(msg(1000004, 2, Room.NotifyUserStatusChange.newBuilder().setGroupId("other")
                        .addJoinuids(5).build().toByteString()), otherRoom);
                // Only this one, the shared-source message for the joined room, is delivered.
                parser.parse(msg(1000000, 3, signal("shared")), shared);
            });
            recorder.expect("roomMessage cn/parse 9 shared");
            // Every event is checked, not just the last, because the dropped notice would have
            // shown up as a member event naming cn/other.
            for (String event : recorder.seen()) {
                assertFalse(event, event.contains("private") || event.contains("cn/other"));
            }
        } finally {
            rooms().removeRoomEventListener(recorder);
            rooms().removeMemberEventListener(recorder);
        }
    }

    /**
     * The sender is fixed at uid 9, hence "roomMessage cn/parse 9 shared" above.
     */
    private static ByteString signal(String text) {
        return Signal.SignalMessage.newBuilder().setFromUid(9).setType("text")
                .setContent(ByteString.copyFromUtf8(text)).build().toByteString();
    }

    /**
     * Package-private so other tests in the package can build raw MQ messages; action and seq are
     * set exactly as given.
     */
    static Im.Msg msg(long action, long seq, ByteString content) {
        return Im.Msg.newBuilder().setAction(action).setSeqId(seq).setContent(content).build();
    }
}
