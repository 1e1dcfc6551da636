/*
 * Tests the peer jobs end to end: each test binds HMR in this process to one uid with open, and
 * drives the other side through TestClient connections that call gateway functions directly with
 * protobuf bodies. Results come back either through an Outcome passed as a job's completion or
 * through a Recorder listener, whose expect waits for a formatted event string. A listener must be
 * added before the action that raises its event and removed in finally, so one test's recorder
 * never sees another's events.
 */
package com.syroren;

import com.google.protobuf.ByteString;
import com.syroren._internals.mq.MQService;
import com.syroren._internals.mq.Source;
import com.syroren._internals.proto.Im;
import com.syroren._internals.utility.HMRContext;
import com.syroren.model.Message;
import com.syroren.model.MessagingOptions;
import com.syroren.model.RoomId;
import com.syroren.rts._internals.proto.Signal;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Open and close, P2P messages and online status, through HMR, the real channel and the
 * stand-in; the peer is a TestClient.
 */
public class PeerJobsTest extends StubTest {

    /**
     * Asks the gateway, as the given client, about a single uid; the tests read an empty online
     * list as offline and a one-element list as online.
     */
    private static Signal.BatchCheckUserIsOnlineResponse onlineSeenBy(TestClient client, long uid) throws Exception {
        byte[] request = Signal.BatchCheckUserIsOnlineRequest.newBuilder().addUids(uid).build().toByteArray();
        return Signal.BatchCheckUserIsOnlineResponse.parseFrom(
                client.call("service_api_gateway", "BatchCheckUserIsOnline", request).body);
    }

    /**
     * The reliable flag is passed as a string, "yes" or "no" in these tests. Asserting a zero
     * reply code here makes a refused send fail at once rather than as a timeout at a later
     * expect.
     */
    private static void sendP2P(TestClient client, long from, long to, String text, String reliable) throws Exception {
        byte[] request = Signal.P2PSignalRequest.newBuilder().setFromUid(from).setToUid(to).setType("text")
                .setContent(ByteString.copyFromUtf8(text))
                .setOption(Signal.SignalMessageOption.newBuilder().setReliable(reliable)).build().toByteArray();
        assertEquals(0, client.call("service_api_gateway", "P2PSignal", request).code);
    }

    @Test
    public void openBindsTheUserAndCloseReleasesIt() throws Exception {
        open(301);
        assertEquals(Long.valueOf(301), HMR.getMe());
        try (TestClient other = client(401)) {
            // Another client sees 301 online right after open returns, as the one-element list
            // [301].
            assertEquals(Collections.singletonList(301L), onlineSeenBy(other, 301).getOnlineUidsList());
            HMR.close();
            assertNull(HMR.getMe());
            // getMe is checked at once after close, but the server's view is polled, because it
            // may still list 301 online for a moment after close.
            waitUntil("301 offline", () -> onlineSeenBy(other, 301).getOnlineUidsCount() == 0);
        }
    }

    @Test
    public void everyCallBeforeOpenFailsWithBadUser() {
        // Each job is handed a room never joined or a uid that is not a peer, yet all must fail
        // with the same bad-user code, so the check for a bound user has to come before any other
        // validation or request.
        int badUser = ErrorEnum.BAD_USER_ERROR.getCode();
        Outcome<Void> join = new Outcome<>();
        rooms().join(room("closed"), null, null, join);
        assertEquals(badUser, join.failure().code);
        Outcome<List<Long>> members = new Outcome<>();
        rooms().queryMembers(room("closed"), members);
        assertEquals(badUser, members.failure().code);
        Outcome<Map<RoomId, Integer>> counts = new Outcome<>();
        rooms().queryMemberCounts(Collections.singleton("closed"), AREA, counts);
        assertEquals(badUser, counts.failure().code);
        Outcome<Void> attributes = new Outcome<>();
        // An empty attribute map and null options still give bad user, not an argument error.
        rooms().setMemberAttributes(room("closed"), 1, new HashMap<String, String>(), null, attributes);
        assertEquals(badUser, attributes.failure().code);
        Outcome<Void> sent = new Outcome<>();
        peers().sendMessage(1, new Message("text", new byte[0]), new MessagingOptions(), sent);
        assertEquals(badUser, sent.failure().code);
        Outcome<Map<Long, Boolean>> online = new Outcome<>();
        peers().queryUserOnlineStatus(Collections.singleton(1L), online);
        assertEquals(badUser, online.failure().code);
    }

    @Test
    public void peerMessagesAreSentAndReceivedWhileOnline() throws Exception {
        Recorder recorder = new Recorder();
        peers().addEventListener(recorder);
        open(302);
        try (TestClient other = client(402)) {
            // The peer sends first; expect then waits for "peerMessage <from uid> <text>", here
            // from 402.
            sendP2P(other, 402, 302, "hello", "yes");
            recorder.expect("peerMessage 402 hello");

            Outcome<Void> sent = new Outcome<>();
            peers().sendMessage(402, new Message("text", "hi back".getBytes(UTF8)), new MessagingOptions(), sent);
            // The send must have completed before the peer's next push is read, or nextPush could
            // wait for a push not yet sent.
            sent.get();
            // The message reaches the peer as an Im.FetchResponse on topic SignalService/P2P; its
            // first msg holds a SignalMessage whose fromUid is the sender, 302, and whose content
            // is the UTF-8 text.
            Im.FetchResponse push = Im.FetchResponse.parseFrom(other.nextPush("Push", 10000).body);
            assertEquals("SignalService/P2P", push.getTopic());
            Signal.SignalMessage received = Signal.SignalMessage.parseFrom(push.getMsgs(0).getContent());
            assertEquals(302, received.getFromUid());
            assertEquals("hi back", received.getContent().toStringUtf8());
        } finally {
            peers().removeEventListener(recorder);
        }
    }

    @Test
    public void aPeerMessageSentBeforeOpenIsFetchedAtOpen() throws Exception {
        // The peer's connection closes before 303 ever opens, so the message can only arrive
        // through the fetch done at open; the recorder is added before open so that event is not
        // missed.
        try (TestClient other = client(403)) {
            sendP2P(other, 403, 303, "while you were away", "yes");
        }
        Recorder recorder = new Recorder();
        peers().addEventListener(recorder);
        try {
            open(303);
            recorder.expect("peerMessage 403 while you were away");
        } finally {
            peers().removeEventListener(recorder);
        }
    }

    @Test
    public void onlineStatusIsQueried() throws Exception {
        open(304);
        try (TestClient other = client(404)) {
            Outcome<Map<Long, Boolean>> online = new Outcome<>();
            // 999 belongs to no client; it must still appear in the result, mapped to false, so
            // every queried uid gets an entry.
            peers().queryUserOnlineStatus(new HashSet<>(Arrays.asList(404L, 999L)), online);
            Map<Long, Boolean> expected = new HashMap<>();
            expected.put(404L, true);
            expected.put(999L, false);
            assertEquals(expected, online.get());
        }
    }

    // ---- the rules the peer jobs rest on ----

    /**
     * An unreliable push from another environment is ignored, one with no environment or the same
     * one is handled; a P2P message on a shared source is ignored. The serial queues let the last
     * handled message show that the ignored ones were not delivered.
     */
    @Test
    public void peerMessagesFromAnotherEnvironmentOrASharedSourceAreIgnored() throws Exception {
        Recorder recorder = new Recorder();
        peers().addEventListener(recorder);
        open(305);
        try (TestClient elsewhere = new TestClient(port, APP_ID, 405, "cn/other/x");
             TestClient noEnvironment = new TestClient(port, APP_ID, 406, "eu");
             TestClient same = client(407)) {
            // All three clients send unreliably and differ only in the area string they connect
            // with.
            sendP2P(elsewhere, 405, 305, "other env", "no");
            sendP2P(noEnvironment, 406, 305, "no env", "no");
            sendP2P(same, 407, 305, "same env", "no");
            // Waiting for the message sent last means the earlier two have been handled by then,
            // so seen() below is complete.
            recorder.expect("peerMessage 407 same env");

            // Casting to the parser lets raw messages and sources be fed straight to the peer job,
            // without the network.
            final MQService.MsgParser parser = (MQService.MsgParser) peers();
            // Both sources carry the P2P topic; only the kind of source differs, shared or
            // private.
            final Source shared = new Source(new Source.Shared(1, "SignalService/P2P", AREA));
            final Source own = new Source(new Source.Private("SignalService/P2P", MQService.FetchStrategy.IgnoreBefore, 0));
            // Both parse calls run in one task on the work queue, in order, so once the private
            // one's event is seen the shared one has already been handled.
            HMRContext.work.async(() -> {
                parser.parse(p2p(1, "on shared"), shared);
                parser.parse(p2p(2, "on private"), own);
            });
            recorder.expect("peerMessage 9 on private");
            // Comparing the whole list also shows that nothing arrived twice and that "other env"
            // and "on shared" never arrived.
            assertEquals(Arrays.asList("peerMessage 406 no env", "peerMessage 407 same env", "peerMessage 9 on private"),
                    recorder.seen());
        } finally {
            peers().removeEventListener(recorder);
        }
    }

    /**
     * The sender is fixed at uid 9, which is why the expected events read "peerMessage 9"; the
     * action value is the one RoomJobsTest uses for room signals.
     */
    private static Im.Msg p2p(long seq, String text) {
        return Im.Msg.newBuilder().setAction(1000000).setSeqId(seq).setContent(Signal.SignalMessage.newBuilder()
                .setFromUid(9).setContent(ByteString.copyFromUtf8(text)).build().toByteString()).build();
    }
}
