/*
 * Gives JUnit test classes a shared harness: before a class's tests it starts a StubServer on a
 * free loopback port and points HMR at that port, and after each test it closes whatever user the
 * test opened. The static stub and port are set once per class by startStub and read by every
 * helper, so startStub must run before open, join or client. open and join block on an Outcome
 * until their callback arrives, TestClient gives a second user a raw connection, and waitUntil
 * polls for state that settles later. Recorder turns listener callbacks into text lines that
 * expect then waits for.
 */
package com.syroren;

import com.syroren._internals.proto.Im;
import com.syroren._internals.yyp.packet.Uint32;
import com.syroren._internals.yyp.packet.Uint64;
import com.syroren._internals.yyp.packet.Unpack;
import com.syroren.model.Message;
import com.syroren.model.RequestId;
import com.syroren.model.RoomId;
import com.syroren.rts.PeerService;
import com.syroren.rts.RoomService;
import com.syroren.rts._internals.proto.RTSProto;
import com.syroren.stubs.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the stand-in on a free loopback port and inits the SDK against it; each test opens as
 * its own user and is closed after.
 */
public abstract class StubTest {
    /**
     * Goes to HMR.init, to every TestClient bind and to the membersSeenBy request, so the SDK and
     * the raw clients all speak for the same app.
     */
    static final long APP_ID = 7;
    /**
     * Every RoomId built by room() uses this area, and it matches the first segment of REGION.
     */
    static final String AREA = "cn";
    static final String REGION = "cn/test/demo";
    /**
     * The stand-in's heartbeat seconds: a member without pings is dropped after this. TestClient
     * members never ping, so it outlasts any test; RoomLivenessTest starts its own, shorter one.
     */
    static final int HEARTBEAT_SECONDS = 60;
    /**
     * Decodes message content to text in Recorder, so a test can compare a received message with a
     * plain string.
     */
    static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Shared by all tests of one class and replaced by each startStub call; client() reads port to
     * reach the same server that HMR was pointed at.
     */
    static StubServer stub;
    static int port;

    @BeforeClass
    public static void startStub() throws Exception {
        startStub(HEARTBEAT_SECONDS);
    }

    /**
     * Port 0 asks for any free port, and start() returns the one actually bound; HMR.init must
     * follow start so it gets that port. The third argument is the server's offlineCheckSeconds.
     */
    static void startStub(int heartbeatSeconds) throws Exception {
        stub = new StubServer(0, heartbeatSeconds, 8);
        port = stub.start();
        HMR.init(APP_ID, "127.0.0.1", port);
    }

    /**
     * Tears down in the reverse order of startStub: HMR first, then the server it was connected
     * to.
     */
    @AfterClass
    public static void stopStub() {
        HMR.deInit();
        stub.stop();
    }

    /**
     * Skips close when getMe() gives null, that is, when the test never opened a user or already
     * closed it, so the next test starts with no user open.
     */
    @After
    public void closeUser() {
        if (HMR.getMe() != null) {
            HMR.close();
        }
    }

    static RoomService rooms() {
        return HMR.getService(RoomService.class);
    }

    static PeerService peers() {
        return HMR.getService(PeerService.class);
    }

    /**
     * All rooms live in AREA, so a test names a room only by its id.
     */
    static RoomId room(String id) {
        return new RoomId(id, AREA);
    }

    /**
     * Blocks for up to 10 s; get() fails the test on a timeout or on any reported error, so later
     * steps may assume the user is open.
     */
    static void open(long uid) {
        Outcome<Void> opened = new Outcome<>();
        HMR.open(uid, REGION, opened);
        opened.get();
    }

    /**
     * The third join argument is passed as null. As with open, the test fails if the join fails or
     * does not finish within 10 s.
     */
    static void join(RoomId roomId, Map<String, String> props) {
        Outcome<Void> joined = new Outcome<>();
        rooms().join(roomId, props, null, joined);
        joined.get();
    }

    /**
     * Asks the server directly, over the client's own connection, which uids are in the room. The
     * service name carries the "cn" prefix, so this only sees rooms in AREA. The reply code is not
     * checked; only the reply body is unmarshalled into res.
     */
    static List<Uint64> membersSeenBy(TestClient client, String roomId) throws Exception {
        RTSProto.PCS_ChannelServiceUserListReq req = new RTSProto.PCS_ChannelServiceUserListReq();
        req.appid = Uint32.toUInt(APP_ID);
        req.roomId = roomId;
        RTSProto.PCS_ChannelServiceUserListRes res = new RTSProto.PCS_ChannelServiceUserListRes();
        res.unmarshall(new Unpack(client.call("cn_channel_service_query", "GetUserList", TestClient.body(req)).body));
        return res.users;
    }

    /** An MQ push of one message, as the gateway sends it for a source's topic. */
    static byte[] push(String topic, String region, long seq) {
        // The message holds only an action and a seq id and has no content.
        return Im.FetchResponse.newBuilder().setTopic(topic).setRegion(region)
                .addMsgs(Im.Msg.newBuilder().setAction(1000000).setSeqId(seq)).build().toByteArray();
    }

    /**
     * The constructor sends Bind and waits for its reply, so the returned client is already bound
     * as uid.
     */
    static TestClient client(long uid) throws Exception {
        return new TestClient(port, APP_ID, uid, REGION);
    }

    /**
     * Polls every 100 ms for up to 15 s. The check runs before each deadline test, so it runs at
     * least once, and an exception it throws ends the wait at once. A check that never passes runs
     * about 150 times before fail throws.
     */
    static void waitUntil(String what, Check check) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /**
     * Allows checks that throw, such as a lambda that calls membersSeenBy.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * The outcome of one call, waited for with a time limit.
     */
    static final class Outcome<T> implements HMR.Completion, HMR.CompletionArg<T> {
        /**
         * Released by whichever callback comes first. The writes to result and error happen before
         * countDown, and CountDownLatch makes them visible to the thread that returns from await.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private T result;
        private Error error;

        /**
         * Used for calls that have no result; result stays null, which get() returns for
         * Outcome<Void>.
         */
        public void onSuccess(RequestId requestId) {
            done.countDown();
        }

        public void onSuccess(RequestId requestId, T result) {
            this.result = result;
            done.countDown();
        }

        public void onFailed(RequestId requestId, Error error) {
            this.error = error;
            done.countDown();
        }

        /**
         * A completion that takes more than 10 s fails the assertion. An interrupt is turned into
         * an AssertionError, so get and failure need no throws clause.
         */
        private void await() {
            try {
                assertTrue("no completion", done.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Any reported error fails the test and shows the error's value in the message.
         */
        T get() {
            await();
            assertEquals(null, error);
            return result;
        }

        /**
         * The reverse of get: the test fails if the call succeeded.
         */
        Error failure() {
            await();
            assertNotNull("expected a failure", error);
            return error;
        }
    }

    /**
     * Records every listener call as a line of text.
     */
    static final class Recorder implements RoomService.RoomEventListener,
            RoomService.MemberEventListener, PeerService.EventListener {
        /**
         * A blocking queue, so expect can wait on it while callbacks add to it from the thread
         * that calls them.
         */
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * Only expect adds to it. It holds every event that expect took off the queue, including
         * the ones it skipped, so a failure message shows what arrived instead.
         */
        private final ArrayList<String> seen = new ArrayList<>();

        /**
         * Each line reads "<event> <region>/<id> <detail>". For a join of uid 5 to room "r1" the
         * detail is "[5]".
         */
        private void add(String event, RoomId roomId, Object detail) {
            events.add(event + " " + roomId.getRegion() + "/" + roomId.getId() + " " + detail);
        }

        /**
         * Waits for the event, skipping the others; fails after the time limit.
         */
        void expect(String event) throws InterruptedException {
            // The 10 s limit covers the whole wait, not each poll. Math.max keeps the poll timeout
            // at least 1 ms once the deadline has passed, so events still in the queue are drained
            // and only an empty queue fails. Skipped events are removed from the queue for good,
            // so expecting B and then A fails if A arrived before B.
            long deadline = System.currentTimeMillis() + 10000;
            while (true) {
                String next = events.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (next == null) {
                    fail("no event " + event + "; saw " + seen);
                }
                seen.add(next);
                if (next.equals(event)) {
                    return;
                }
            }
        }

        /**
         * The events seen so far, while waiting with expect.
         */
        ArrayList<String> seen() {
            return seen;
        }

        public void onRoomAttributesSet(RoomId roomId, long updatedBy, Map<String, String> changed) {
            // The TreeMap sorts the keys, so the text does not depend on the map's order: {b=2,
            // a=1} prints as "{a=1, b=2}", after the updatedBy id.
            add("roomSet", roomId, updatedBy + " " + new TreeMap<>(changed));
        }

        public void onRoomAttributesDeleted(RoomId roomId, long updatedBy, Map<String, String> changed) {
            add("roomDeleted", roomId, updatedBy + " " + new TreeMap<>(changed));
        }

        public void onRoomAttributesCleared(RoomId roomId, long updatedBy, Map<String, String> changed) {
            add("roomCleared", roomId, updatedBy + " " + new TreeMap<>(changed));
        }

        public void onRoomAttributesAddedOrUpdated(RoomId roomId, long updatedBy, Map<String, String> changed) {
            add("roomUpdated", roomId, updatedBy + " " + new TreeMap<>(changed));
        }

        public void onRoomMessageReceived(RoomId roomId, long senderId, Message message) {
            add("roomMessage", roomId, senderId + " " + new String(message.getContent(), UTF8));
        }

        public void onRoomMemberJoined(RoomId roomId, Set<Long> memberIds) {
            // The TreeSet sorts the ids, so several uids print in ascending order, as in "[3, 5]".
            add("joined", roomId, new TreeSet<>(memberIds));
        }

        public void onRoomMemberLeft(RoomId roomId, Set<Long> memberIds) {
            add("left", roomId, new TreeSet<>(memberIds));
        }

        public void onRoomMemberOffline(Set<RoomId> roomIds) {
            // Has no single room, so it skips add and prints the set of room ids in whatever order
            // the given set iterates.
            events.add("offline " + roomIds);
        }

        public void onRoomMemberCountChanged(RoomId roomId, Integer count) {
            // The count is an Integer, so a null count prints as "null".
            add("count", roomId, count);
        }

        public void onRoomMemberAttributesSet(RoomId roomId, long memberId, Map<String, String> changed) {
            add("memberSet", roomId, memberId + " " + new TreeMap<>(changed));
        }

        public void onRoomMemberAttributesAddedOrUpdated(RoomId roomId, long memberId, Map<String, String> changed) {
            add("memberUpdated", roomId, memberId + " " + new TreeMap<>(changed));
        }

        public void onRoomMemberAttributesDeleted(RoomId roomId, long memberId, Map<String, String> changed) {
            add("memberDeleted", roomId, memberId + " " + new TreeMap<>(changed));
        }

        public void onRoomMemberAttributesCleared(RoomId roomId, long memberId, Map<String, String> changed) {
            add("memberCleared", roomId, memberId + " " + new TreeMap<>(changed));
        }

        public void onPeerMessageReceived(long fromUserId, Message message) {
            // Peer messages have no room, so the line holds only the sender id and the decoded
            // text.
            events.add("peerMessage " + fromUserId + " " + new String(message.getContent(), UTF8));
        }
    }
}
