package com.syroren;

import com.syroren._internals.yyp.packet.Uint64;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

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
        startStub(SHORT_HEARTBEAT_SECONDS);
    }

    @Test
    public void keepAliveKeepsMeInTheRoomPastTheHeartbeat() throws Exception {
        open(109);
        join(room("alive"), null);
        final long joinedAt = System.currentTimeMillis();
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
            stub.stop();
            recorder.expect("offline [RoomId{cn/offline}]");
            Outcome<List<Long>> whileDown = new Outcome<>();
            rooms().queryMembers(room("offline"), whileDown);
            assertEquals(ErrorEnum.NETWORK_ERROR.getCode(), whileDown.failure().code);
        } finally {
            stub.start();
            rooms().removeMemberEventListener(recorder);
        }
        waitUntil("the leave after the rebind",
                () -> stub.handled.contains("cn_channel_service_auther/LeaveChannelService 110"));
        try (TestClient other = client(210)) {
            assertFalse(membersSeenBy(other, "offline").contains(Uint64.toUInt(110)));
        }
    }
}
