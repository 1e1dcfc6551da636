package com.syroren;

import com.syroren._internals.mq.MQService;
import com.syroren._internals.mq.Source;
import com.syroren._internals.proto.Im;
import com.syroren._internals.yyp.packet.Uint64;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Staying in a room: the keep-alive pings and the offline report, against a stand-in with a short
 * heartbeat.
 */
public class RoomLivenessTest extends StubTest {
    /** Short, so that a member still there after two periods shows that the SDK pings. */
    static final int SHORT_HEARTBEAT_SECONDS = 3;

    /** Shadows StubTest.startStub, so that only this stand-in starts. */
    @BeforeClass
    public static void startStub() throws Exception {
        // Restarts the stub server with a 3-second heartbeat for this class only.
        startStub(SHORT_HEARTBEAT_SECONDS);
    }

    @Test
    public void keepAliveKeepsMeInTheRoomPastTheHeartbeat() throws Exception {
        open(109);
        join(room("alive"), null);
        final long joinedAt = System.currentTimeMillis();
        // Needs both more than 6000 ms (2 * 3 * 1000) since the join and at least one ping logged
        // from 109.
        waitUntil("two heartbeat periods", () -> System.currentTimeMillis() - joinedAt > 2 * SHORT_HEARTBEAT_SECONDS * 1000
                && stub.handled.contains("cn_channel_service_heartbeat/OnlineUserHeartBeat 109"));
        try (TestClient other = client(209)) {
            assertTrue(membersSeenBy(other, "alive").contains(Uint64.toUInt(109)));
        }
    }

    @Test
    public void aLostConnectionReportsOfflineAndLeavesOnRebind() throws Exception {
        open(110);
        Recorder recorder = new Recorder();
        rooms().addMemberEventListener(recorder);
        join(room("offline"), null);
        try {
            // Stopping the stub server drops the connection; the offline event lists the joined
            // room.
            stub.stop();
            recorder.expect("offline [RoomId{cn/offline}]");
            Outcome<List<Long>> whileDown = new Outcome<>();
            rooms().queryMembers(room("offline"), whileDown);
            // While the connection is down, a call fails with NETWORK_ERROR through its
            // completion.
            assertEquals(ErrorEnum.NETWORK_ERROR.getCode(), whileDown.failure().code);
        } finally {
            // Restarted in finally, so later steps and tests have a server even after a failed
            // assert.
            stub.start();
            rooms().removeMemberEventListener(recorder);
        }
        // After the rebind the SDK leaves the room; waits for the stub server to log that leave.
        waitUntil("the leave after the rebind",
                () -> stub.handled.contains("cn_channel_service_auther/LeaveChannelService 110"));
        try (TestClient other = client(210)) {
            assertFalse(membersSeenBy(other, "offline").contains(Uint64.toUInt(110)));
        }
    }

    /**
     * The offline report moves the rooms out of the joined set; closing then must still drop their
     * MQ sources. A push for the dropped room and then one for a source of the test's own show,
     * through the serial work queue, that only the second reaches a parser.
     */
    @Test
    public void closingWhileOfflineDropsTheRoomsWaitingToBeLeft() throws Exception {
        open(111);
        Recorder recorder = new Recorder();
        rooms().addMemberEventListener(recorder);
        join(room("waiting"), null);
        try {
            stub.stop();
            recorder.expect("offline [RoomId{cn/waiting}]");
            // Closed while still offline, with the room out of the joined set but not yet left.
            HMR.close();
        } finally {
            stub.start();
            rooms().removeMemberEventListener(recorder);
        }
        // The MQ is still reachable after close and is used directly with a parser of the test's
        // own.
        MQService mq = HMR.getService(MQService.class);
        final List<String> parsed = new CopyOnWriteArrayList<>();
        MQService.MsgParser parser = new MQService.MsgParser() {
            @Override
            public void parse(Im.Msg msg, Source from) {
                parsed.add(from.getMode().topicName());
            }

            @Override
            public void onNotify(String service, String function, byte[] data) {
            }
        };
        Source own = new Source(new Source.Shared(3, "SignalService/own", AREA));
        mq.registerMsgParser(parser);
        mq.addSource(own);
        try {
            for (String topic : new String[]{"SignalService/waiting", "SignalService/own"}) {
                // Both pushes carry seq 1 and go in order; the serial work queue handles the
                // "waiting" push before the "own" one.
                mq.onPush("mq", "Push", push(topic, AREA, 1));
            }
            // Once the own push is parsed, the earlier push has already been handled, so the
            // single entry proves it was dropped.
            waitUntil("the push for the test's own source", () -> !parsed.isEmpty());
            assertEquals(Collections.singletonList("SignalService/own"), parsed);
        } finally {
            mq.unRegisterMsgParser(parser);
            mq.removeSource(own);
        }
    }
}
