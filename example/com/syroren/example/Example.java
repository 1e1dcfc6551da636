/*
 * Drives the SDK end to end from the command line. It starts the SDK and issues one room query
 * before any user is open. It then opens as uid, adds listeners, joins the room and polls until
 * the peer is a member. Next it writes and reads room and member attributes, sends a room and a
 * peer message, waits five seconds for events, clears its attributes, leaves and shuts down. Every
 * call goes through run, which passes a fresh Step as the callback and blocks on it, so the calls
 * happen one at a time in the written order. Queries hand their result back through the Step,
 * which the polling loop reads.
 */
package com.syroren.example;

import com.syroren.Error;
import com.syroren.HMR;
import com.syroren.model.Message;
import com.syroren.model.MessagingOptions;
import com.syroren.model.RequestId;
import com.syroren.model.RoomId;
import com.syroren.rts.PeerService;
import com.syroren.rts.RoomService;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Uses the SDK as an app would. Arguments: host port uid peerUid [roomId]. Run two copies with
 * their uids swapped to see each other's events and messages.
 */
public class Example {
    /**
     * Passed to HMR.init, which stores it in HMRContext.appId; the channel sends it in the body of
     * every Bind.
     */
    private static final long APP_ID = 1;
    /**
     * Used in three places: the area of the RoomId, the first part of the "area/type/name" region
     * given to open, and the area for queryMemberCounts.
     */
    private static final String AREA = "cn";
    /**
     * Message content is encoded with this charset on send and decoded with it on receipt, so two
     * copies of the example read each other's text.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Prints the outcome of one call and lets the example wait for it.
     */
    static class Step<T> implements HMR.Completion, HMR.CompletionArg<T> {
        private final String name;
        /**
         * One-shot latch: whichever callback arrives first releases await, and a later callback
         * only prints.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Stays null for Void calls, after a failure and after a timeout; the polling loop in main
         * treats null as "not yet".
         */
        T result;

        Step(String name) {
            this.name = name;
        }

        @Override
        public void onSuccess(RequestId requestId) {
            System.out.println("[ok] " + name);
            latch.countDown();
        }

        @Override
        public void onSuccess(RequestId requestId, T result) {
            this.result = result;
            System.out.println("[ok] " + name + ": " + result);
            latch.countDown();
        }

        @Override
        public void onFailed(RequestId requestId, Error error) {
            System.out.println("[failed] " + name + ": " + error);
            latch.countDown();
        }

        /**
         * Waits at most 10 seconds and does not throw on timeout: it prints and returns whatever
         * result holds, usually null, so the example goes on to the next call.
         */
        T await() throws InterruptedException {
            if (!latch.await(10, TimeUnit.SECONDS)) {
                System.out.println("[timeout] " + name);
            }
            return result;
        }
    }

    public static void main(String[] args) throws Exception {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        final long uid = Long.parseLong(args[2]);
        long peer = Long.parseLong(args[3]);
        // The fifth argument is optional; without it both copies meet in the room "lobby".
        RoomId roomId = new RoomId(args.length > 4 ? args[4] : "lobby", AREA);

        HMR.init(APP_ID, host, port);
        RoomService rooms = HMR.getService(RoomService.class);
        PeerService peers = HMR.getService(PeerService.class);

        // Issued before open, so its printed outcome shows how the service answers while nobody is
        // open.
        run("queryMembers before open", (Step<List<Long>> s) -> rooms.queryMembers(roomId, s));

        Step<Void> open = new Step<>("open as " + uid);
        // The region follows the "area/type/name" form that HMR.open expects, here
        // "cn/example/demo".
        HMR.open(uid, AREA + "/example/demo", open);
        // Blocks until open reports back or 10 seconds pass; on failure the example still
        // continues, and the later calls print their own failures.
        open.await();
        // Listeners go in before join so that the join and the attribute and message events that
        // follow are printed.
        listen(rooms, peers);

        // The "name" member attribute set here at join is what the other copy reads back with
        // queryMemberAttributesByKeys.
        Map<String, String> props = map("name", "user" + uid);
        run("join " + roomId, (Step<Void> s) -> rooms.join(roomId, props, null, s));
        // Waits until the peer is in the room too, so that each sees the other's changes.
        List<Long> members = null;
        // Up to 60 queries, the first with no sleep and then 500 ms apart, so about 30 seconds; it
        // stops once the list holds peer, and a failed or timed-out query leaves members null and
        // keeps it going. If the peer never appears the example continues anyway.
        for (int i = 0; i < 60 && (members == null || !members.contains(peer)); i++) {
            Thread.sleep(i == 0 ? 0 : 500);
            members = run("queryMembers", (Step<List<Long>> s) -> rooms.queryMembers(roomId, s));
        }
        // This query takes bare room id strings and the area separately, unlike the other calls
        // that take a RoomId.
        run("queryMemberCounts", (Step<Map<RoomId, Integer>> s) ->
                rooms.queryMemberCounts(set(roomId.getId()), AREA, s));

        // Three awaited writes in a row: set topic and owner, overwrite topic, then delete owner;
        // the two queries after them read the outcome.
        run("setRoomAttributes", (Step<Void> s) ->
                rooms.setRoomAttributes(roomId, map("topic", "from " + uid, "owner", "" + uid), null, s));
        run("addOrUpdateRoomAttributes", (Step<Void> s) ->
                rooms.addOrUpdateRoomAttributes(roomId, map("topic", "changed by " + uid), null, s));
        run("deleteRoomAttributes", (Step<Void> s) ->
                rooms.deleteRoomAttributes(roomId, set("owner"), null, s));
        run("queryRoomAttributes", (Step<Map<String, String>> s) -> rooms.queryRoomAttributes(roomId, s));
        run("queryRoomAttributesByKeys", (Step<Map<String, String>> s) ->
                rooms.queryRoomAttributesByKeys(roomId, set("topic"), s));

        // Same sequence on this user's own member attributes: set mood and seat, change mood,
        // delete seat.
        run("setMemberAttributes", (Step<Void> s) ->
                rooms.setMemberAttributes(roomId, uid, map("mood", "calm", "seat", "1"), null, s));
        run("addOrUpdateMemberAttributes", (Step<Void> s) ->
                rooms.addOrUpdateMemberAttributes(roomId, uid, map("mood", "happy"), null, s));
        run("deleteMemberAttributes", (Step<Void> s) ->
                rooms.deleteMemberAttributes(roomId, uid, set("seat"), null, s));
        run("queryMemberAttributes", (Step<Map<String, String>> s) ->
                rooms.queryMemberAttributes(roomId, uid, s));
        run("queryMemberAttributesByKeys of " + peer, (Step<Map<String, String>> s) ->
                rooms.queryMemberAttributesByKeys(roomId, peer, set("name"), s));

        run("room sendMessage", (Step<Void> s) -> rooms.sendMessage(roomId,
                new Message("text", ("hello room from " + uid).getBytes(UTF8)), new MessagingOptions(), s));
        run("peer sendMessage", (Step<Void> s) -> peers.sendMessage(peer,
                new Message("text", ("hello " + peer + " from " + uid).getBytes(UTF8)), new MessagingOptions(), s));
        run("queryUserOnlineStatus", (Step<Map<Long, Boolean>> s) -> peers.queryUserOnlineStatus(set(peer), s));

        System.out.println("waiting for events...");
        // Leaves five seconds for events from the other copy to be printed before this one clears
        // its attributes and leaves.
        Thread.sleep(5000);
        // Teardown order: member attributes, room attributes, leave the room, then HMR.close and
        // HMR.deInit.
        run("clearMemberAttributes", (Step<Void> s) -> rooms.clearMemberAttributes(roomId, uid, null, s));
        run("clearRoomAttributes", (Step<Void> s) -> rooms.clearRoomAttributes(roomId, null, s));
        run("leave", (Step<Void> s) -> rooms.leave(roomId, s));
        HMR.close();
        HMR.deInit();
        System.out.println("closed");
        System.exit(0);
    }

    /**
     * Adapter for a lambda that starts one asynchronous call, given the Step to use as its
     * callback.
     */
    interface Call<T> {
        void start(Step<T> step);
    }

    /**
     * Starts one call and waits for its outcome, which is printed.
     */
    private static <T> T run(String name, Call<T> call) throws InterruptedException {
        // A Step is both a Completion and a CompletionArg, so the same lambda shape serves calls
        // with and without a result.
        Step<T> step = new Step<>(name);
        call.start(step);
        return step.await();
    }

    /**
     * Registers one member listener, one room listener and one peer listener that only print; none
     * is removed before exit.
     */
    private static void listen(RoomService rooms, PeerService peers) {
        rooms.addMemberEventListener(new RoomService.MemberEventListener() {
            public void onRoomMemberJoined(RoomId roomId, Set<Long> memberIds) {
                System.out.println("[event] joined " + roomId + " " + memberIds);
            }

            public void onRoomMemberLeft(RoomId roomId, Set<Long> memberIds) {
                System.out.println("[event] left " + roomId + " " + memberIds);
            }

            public void onRoomMemberOffline(Set<RoomId> roomIds) {
                System.out.println("[event] offline " + roomIds);
            }

            public void onRoomMemberCountChanged(RoomId roomId, Integer count) {
                System.out.println("[event] count " + roomId + " " + count);
            }

            public void onRoomMemberAttributesSet(RoomId roomId, long memberId, Map<String, String> changed) {
                System.out.println("[event] member attributes set " + roomId + " " + memberId + " " + changed);
            }

            public void onRoomMemberAttributesAddedOrUpdated(RoomId roomId, long memberId, Map<String, String> changed) {
                System.out.println("[event] member attributes updated " + roomId + " " + memberId + " " + changed);
            }

            public void onRoomMemberAttributesDeleted(RoomId roomId, long memberId, Map<String, String> changed) {
                System.out.println("[event] member attributes deleted " + roomId + " " + memberId + " " + changed);
            }

            public void onRoomMemberAttributesCleared(RoomId roomId, long memberId, Map<String, String> changed) {
                System.out.println("[event] member attributes cleared " + roomId + " " + memberId + " " + changed);
            }
        });
        rooms.addRoomEventListener(new RoomService.RoomEventListener() {
            public void onRoomAttributesSet(RoomId roomId, long updatedBy, Map<String, String> changed) {
                System.out.println("[event] room attributes set " + roomId + " by " + updatedBy + " " + changed);
            }

            public void onRoomAttributesDeleted(RoomId roomId, long updatedBy, Map<String, String> changed) {
                System.out.println("[event] room attributes deleted " + roomId + " by " + updatedBy + " " + changed);
            }

            public void onRoomAttributesCleared(RoomId roomId, long updatedBy, Map<String, String> changed) {
                System.out.println("[event] room attributes cleared " + roomId + " by " + updatedBy + " " + changed);
            }

            public void onRoomAttributesAddedOrUpdated(RoomId roomId, long updatedBy, Map<String, String> changed) {
                System.out.println("[event] room attributes updated " + roomId + " by " + updatedBy + " " + changed);
            }

            public void onRoomMessageReceived(RoomId roomId, long senderId, Message message) {
                System.out.println("[event] room message " + roomId + " from " + senderId + ": "
                        + new String(message.getContent(), UTF8));
            }
        });
        peers.addEventListener(new PeerService.EventListener() {
            public void onPeerMessageReceived(long fromUserId, Message message) {
                System.out.println("[event] peer message from " + fromUserId + ": "
                        + new String(message.getContent(), UTF8));
            }
        });
    }

    /**
     * Pairs the arguments in order as key, value; an odd trailing key is dropped and a repeated
     * key keeps its last value. For example, map("a", "1", "b") gives {a=1}.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SafeVarargs
    private static <T> Set<T> set(T... items) {
        // Duplicate items collapse, and iteration order is not the argument order.
        return new HashSet<>(Arrays.asList(items));
    }
}
