/*
 * Tests the rules under the jobs that need no server connection. Packets are encoded and decoded
 * through RTSProto types and compared with hand-built bytes; an MQService on its own is fed pushes
 * to check which messages its parsers get. One RPC is given a raw gateway reply, and a registry of
 * fake services is opened to check both the opening order and the rollback after a failure.
 */
package com.syroren;

import com.google.protobuf.ByteString;
import com.syroren._internals.mq.MQService;
import com.syroren._internals.mq.Source;
import com.syroren._internals.proto.Im;
import com.syroren._internals.utility.RichCompletion;
import com.syroren._internals.utility.RichCompletionArg;
import com.syroren._internals.utility.ServiceProvider;
import com.syroren._internals.yyp.packet.Pack;
import com.syroren._internals.yyp.packet.Uint32;
import com.syroren._internals.yyp.packet.Uint64;
import com.syroren._internals.yyp.packet.Unpack;
import com.syroren.model.RequestId;
import com.syroren.rts._internals.proto.RTSProto;
import com.syroren.rts._internals.proto.Signal;
import com.syroren.rts._internals.rpc.RPCBatchQueryUserOnlineStatus;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules under the jobs that need no server: the packet codec against RTSProto's layouts, the
 * MQ's delivery, the gateway's reply codes and the services' dependency order.
 */
public class RulesTest {

    @Test
    public void requestsAreWrittenLittleEndianInFieldOrder() {
        RTSProto.PCS_ChannelServiceJoinReq join = new RTSProto.PCS_ChannelServiceJoinReq();
        join.appid = Uint32.toUInt(1);
        join.uid = Uint64.toUInt(2);
        join.roomId = "r";
        join.extendProps = Collections.singletonMap("k", "v");
        assertArrayEquals(new byte[]{1, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 'r',
                1, 0, 0, 0, 1, 0, 'k', 1, 0, 'v'}, TestClient.body(join));

        RTSProto.PCS_ChannelServiceUserInfoReq info = new RTSProto.PCS_ChannelServiceUserInfoReq();
        info.appid = Uint32.toUInt(1);
        // This request puts roomId before uid. The length counts UTF-8 bytes: "é" is C3 A9, so its
        // length is 2. uid -1 is written as eight 0xFF bytes.
        info.roomId = "é";
        info.uid = Uint64.toUInt(-1);
        assertArrayEquals(new byte[]{1, 0, 0, 0, 2, 0, (byte) 0xC3, (byte) 0xA9, -1, -1, -1, -1, -1, -1, -1, -1},
                TestClient.body(info));
    }

    @Test
    public void repliesAreReadInTheirWireOrder() {
        // The reply is packed as uint32, uint64, string, two uint32 zeros and a string; unmarshall
        // must read the fields in that same order, or roomId and msg would come from the wrong
        // bytes.
        Pack pack = new Pack().push(Uint32.toUInt(1)).push(Uint64.toUInt(2)).push("r").push(Uint32.toUInt(0))
                .push(Uint32.toUInt(0)).push("ok");
        RTSProto.PCS_ChannelServiceOnlineUserPingRes ping = new RTSProto.PCS_ChannelServiceOnlineUserPingRes();
        ping.unmarshall(new Unpack(pack.toByteArray()));
        assertEquals("r", ping.roomId);
        assertEquals("ok", ping.msg);
    }

    /**
     * Each new message of an added source reaches every parser once; after the source is removed
     * by an equal one built anew its messages stop; every other push goes to onNotify.
     */
    @Test
    public void mqDeliversNewMessagesOfItsSourcesOnce() throws Exception {
        // Parsers may be called off the test thread, so deliveries go into a blocking queue that
        // awaitDelivery drains in arrival order.
        final LinkedBlockingQueue<String> delivered = new LinkedBlockingQueue<>();
        MQService mq = new MQService();
        mq.registerMsgParser(new MQService.MsgParser() {
            public void parse(Im.Msg msg, Source from) {
                delivered.add(from.getMode().topicName() + " " + msg.getSeqId());
                from.checkIntegrity(msg);
            }

            public void onNotify(String service, String function, byte[] data) {
                delivered.add(service + "/" + function);
            }
        });
        mq.addSource(new Source(new Source.Shared(1, "SignalService/a", "cn", MQService.FetchStrategy.IgnoreBefore)));
        mq.addSource(new Source(new Source.Shared(2, "SignalService/b", "cn", MQService.FetchStrategy.IgnoreBefore)));

        // Traced: seq 1 is delivered; the repeated seq 1 is not; the seq 2 for region eu does not
        // match the source's cn and is not; seq 3 is.
        mq.onPush("mq", "Push", StubTest.push("SignalService/a", "cn", 1));
        mq.onPush("mq", "Push", StubTest.push("SignalService/a", "cn", 1));
        mq.onPush("mq", "Push", StubTest.push("SignalService/a", "eu", 2));
        mq.onPush("mq", "Push", StubTest.push("SignalService/a", "cn", 3));
        List<String> got = new ArrayList<>();
        awaitDelivery(delivered, got, "SignalService/a 3");
        // The source is removed through a Source built anew with the three-argument constructor,
        // so removal has to go by equality, not identity.
        mq.removeSource(new Source(new Source.Shared(1, "SignalService/a", "cn")));
        mq.onPush("mq", "Push", StubTest.push("SignalService/a", "cn", 4));
        // A push that is not mq/Push goes to onNotify and is recorded as service/function.
        mq.onPush("service_api_gateway", "other", new byte[0]);
        mq.onPush("mq", "Push", StubTest.push("SignalService/b", "cn", 1));
        // b's seq 1 is pushed last, so once it has arrived, the absence of "SignalService/a 4"
        // shows the removed source got nothing.
        awaitDelivery(delivered, got, "SignalService/b 1");
        assertEquals(Arrays.asList("SignalService/a 1", "SignalService/a 3", "service_api_gateway/other",
                "SignalService/b 1"), got);
    }

    /**
     * Moves deliveries into got until the expected last one appears; each poll waits up to 10
     * seconds, and a timeout fails with everything received so far. Deliveries after the last one
     * stay in the queue.
     */
    private static void awaitDelivery(LinkedBlockingQueue<String> delivered, List<String> got, String last)
            throws InterruptedException {
        while (!got.contains(last)) {
            String next = delivered.poll(10, TimeUnit.SECONDS);
            assertTrue("missing " + last + ", got " + got, next != null);
            got.add(next);
        }
    }

    @Test
    public void aGatewayReplyWithANonZeroCodeFails() throws Exception {
        StubTest.Outcome<Map<Long, Boolean>> refused = new StubTest.Outcome<>();
        // The reply's code, 3, reaches the completion's failure unchanged; the request id is only
        // a label here.
        new RPCBatchQueryUserOnlineStatus(Collections.singleton(5L),
                new RichCompletionArg<>(new RequestId("refused"), refused)).handleResponse(
                Signal.BatchCheckUserIsOnlineResponse.newBuilder().setCode(3).setDesc("no").build().toByteArray());
        assertEquals(3, refused.failure().code);
    }

    /**
     * A service opens after its inherent and static dependencies and before its planting ones;
     * a failed open closes the ones already opened, in reverse.
     */
    @Test
    public void servicesOpenInDependencyOrder() {
        final List<String> log = new ArrayList<>();
        Map<Class, ServiceProvider.Service> services = new LinkedHashMap<>();
        // Registered so that only the declared dependencies give the order: failing needs room
        // (static), room needs mq (inherent), mq needs channel (static), channel plants push.
        services.put(Double.class, new Fake("failing", log, new Class[]{String.class}, new Class[0], new Class[0]));
        services.put(String.class, new Fake("room", log, new Class[0], new Class[]{Long.class}, new Class[0]));
        services.put(Long.class, new Fake("mq", log, new Class[]{Integer.class}, new Class[0], new Class[0]));
        services.put(Integer.class, new Fake("channel", log, new Class[0], new Class[0], new Class[]{Float.class}));
        services.put(Float.class, new Fake("push", log, new Class[0], new Class[0], new Class[0]));
        // register replaces the shared registry, so clear in finally keeps the fakes from reaching
        // other tests.
        ServiceProvider.register(services);
        try {
            StubTest.Outcome<Void> opened = new StubTest.Outcome<>();
            // Order traced: channel has no dependencies and opens first; it plants push, which
            // opens next; mq needs channel, room needs mq, failing needs room. failing fails with
            // code 9, and the four already open close in reverse, while failing itself is not
            // closed.
            ServiceProvider.open(ServiceProvider.ordered(), 0, new RichCompletion(new RequestId("open"), opened));
            assertEquals(9, opened.failure().code);
            assertEquals(Arrays.asList("open channel", "open push", "open mq", "open room", "open failing",
                    "close room", "close mq", "close push", "close channel"), log);
        } finally {
            ServiceProvider.clear();
        }
    }

    /**
     * Logs each open and close into the shared list, and fails its open only when named "failing",
     * with code 9; init and de-init do nothing and are not logged.
     */
    private static final class Fake implements ServiceProvider.Service {
        private final String name;
        private final List<String> log;
        private final Class[] statics;
        private final Class[] inherent;
        private final Class[] planting;

        Fake(String name, List<String> log, Class[] statics, Class[] inherent, Class[] planting) {
            this.name = name;
            this.log = log;
            this.statics = statics;
            this.inherent = inherent;
            this.planting = planting;
        }

        public Class[] staticDependencies() {
            return statics;
        }

        public Class[] inherentDynamicDependencies() {
            return inherent;
        }

        public Class[] plantingDynamicDependencies() {
            return planting;
        }

        public void initService() {
        }

        public void deInitService() {
        }

        public void openService(RichCompletion completion) {
            log.add("open " + name);
            if (name.equals("failing")) {
                com.syroren._internals.utility.CompletionUtils.dispatchFailure(completion, new Error(9, "down"));
            } else {
                com.syroren._internals.utility.CompletionUtils.dispatchSuccess(completion);
            }
        }

        public void closeService() {
            log.add("close " + name);
        }
    }
}
