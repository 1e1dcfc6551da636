/*
 * Defines the request and reply messages of the RTS room service as nested classes, each
 * implementing Marshallable with getUri, marshall and unmarshall. Upstream requests write their
 * fields onto a Pack in a fixed order and leave unmarshall empty. Replies and the server broadcast
 * leave marshall empty and read their fields back from an Unpack in a fixed order. That order is
 * the wire layout, so it has to match the peer field for field. Most message ids come from
 * shifting a message number left by SHIFT_DIGIT and ORing in RTS_SVC_ID; the rest are written as
 * hex literals. The only shared state is these two constants.
 */
package com.syroren.rts._internals.proto;

import com.syroren._internals.yyp.packet.MarshalContainer;
import com.syroren._internals.yyp.packet.Marshallable;
import com.syroren._internals.yyp.packet.Pack;
import com.syroren._internals.yyp.packet.Uint32;
import com.syroren._internals.yyp.packet.Uint64;
import com.syroren._internals.yyp.packet.UnmarshalContainer;
import com.syroren._internals.yyp.packet.Unpack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * RTS协议包定义.
 */
public class RTSProto {

    // uri = (消息号 << SHIFT_DIGIT) | RTS_SVC_ID
    private static final int RTS_SVC_ID = 0xCD;
    /**
     * Shifting by 8 bits leaves the low byte free for the service id. For example, 20001 is
     * 0x4E21, and 0x4E21 << 8 gives 0x4E2100; ORing in 0xCD gives 0x4E21CD, which is 5120461. The
     * result stays a positive int for any message number below 2^23.
     */
    private static final int SHIFT_DIGIT = 8;


    // 上行协议: client -> server
/* PCS_ChannelServiceJoinReq */
    public static class PCS_ChannelServiceJoinReq implements Marshallable {
        /**
         * These defaults give every field an object before the first push, so a request that is
         * only partly filled can still be marshalled.
         */
        public Uint32 appid = new Uint32(0);
        public Uint64 uid = new Uint64(0);
        public String roomId = "";
        /**
         * Written after the fixed fields. An empty map is still passed to MarshalContainer and is
         * not skipped.
         */
        public Map<String/*key*/, String/*value*/> extendProps = new HashMap<>();

        @Override
        public int getUri() {
            // (20001 << 8) | 0xCD = 0x4E21CD. The reply below uses the next number, 20002.
            return (20001 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
            // The pushes are chained, and their order (appid, uid, roomId, then the map) is the
            // layout the receiver reads. Reordering or inserting a push changes the protocol.
            p.push(appid).push(uid).push(roomId);
            MarshalContainer.marshalMapStringString(p, extendProps);
        }

        /**
         * Decoding is not implemented for this outgoing type, so calling this leaves every field
         * as it was.
         */
        @Override
        public void unmarshall(Unpack p) {
        }
    }

/* PCS_ChannelServiceJoinRes */
    public static class PCS_ChannelServiceJoinRes implements Marshallable {
        public Uint32 appid = new Uint32(0);
        public Uint64 uid = new Uint64(0);
        public String roomId = "";
        public Uint32 rescode = new Uint32(0);
        public String msg = "";
        public Map<String/*key*/, String/*value*/> extendProps = new HashMap<>();

        @Override
        public int getUri() {
            return (20002 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        /**
         * Nothing is written here, so marshalling a reply of this type produces an empty body.
         */
        @Override
        public void marshall(Pack p) {
        }

        @Override
        public void unmarshall(Unpack p) {
            // Each pop consumes bytes from the Unpack. The order appid, uid, roomId, rescode, msg,
            // map must match the server's layout exactly, or every later field is read from the
            // wrong offset.
            appid = p.popUint32();
            uid = p.popUint64();
            roomId = p.popString();
            rescode = p.popUint32();
            msg = p.popString();
            // The existing extendProps is handed over to be filled, so it must be non-null before
            // unmarshall. The initialiser above provides that.
            UnmarshalContainer.unmarshalMapStringString(p, extendProps);
        }
    }

/* PCS_ChannelServiceLeaveReq */
    public static class PCS_ChannelServiceLeaveReq implements Marshallable {
        public Uint32 appid = new Uint32(0);
        public Uint64 uid = new Uint64(0);
        public String roomId = "";
        public Map<String/*key*/, String/*value*/> extendProps = new HashMap<>();

        @Override
        public int getUri() {
            return (20003 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
            // Same layout as the join request; only the message number differs.
            p.push(appid).push(uid).push(roomId);
            MarshalContainer.marshalMapStringString(p, extendProps);
        }

        @Override
        public void unmarshall(Unpack p) {
        }
    }

/* PCS_ChannelServiceLeaveRes */
    public static class PCS_ChannelServiceLeaveRes implements Marshallable {
        public Uint32 appid = new Uint32(0);
        public Uint64 uid = new Uint64(0);
        public String roomId = "";
        public Uint32 rescode = new Uint32(0);
        public String msg = "";

        @Override
        public int getUri() {
            return (20004 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
        }

        /**
         * Unlike the join reply, this one carries no property map, so decoding stops after msg.
         */
        @Override
        public void unmarshall(Unpack p) {
            appid = p.popUint32();
            uid = p.popUint64();
            roomId = p.popString();
            rescode = p.popUint32();
            msg = p.popString();
        }
    }

/* PCS_ChannelServiceSetUserInfoReq */
    public static class PCS_ChannelServiceSetUserInfoReq implements Marshallable  {
        /**
         * These fields have no initialisers and start null, so the caller assigns each one,
         * extendProps included, before marshall.
         */
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;
        public Map<String/*key*/, String/*value*/> extendProps;

        @Override
        public int getUri() {
            return (20005 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
            // Same order as the join request: appid, uid, roomId, then the key/value map.
            p.push(appid).push(uid).push(roomId);
            MarshalContainer.marshalMapStringString(p, extendProps);
        }

        @Override
        public void unmarshall(Unpack p) {
        }
    }

/* PCS_ChannelServiceSetUserInfoRes */
    public static class PCS_ChannelServiceSetUserInfoRes implements Marshallable {
        /**
         * Fields stay null until unmarshall assigns them.
         */
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;
        public Uint32 rescode;
        public String msg;

        @Override
        public int getUri() {
            return (20006 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
        }

        @Override
        public void unmarshall(Unpack p) {
            appid = p.popUint32();
            uid = p.popUint64();
            roomId = p.popString();
            rescode = p.popUint32();
            msg = p.popString();
        }
    }

/* PCS_ChannelServiceDeleteUserInfoReq */
    public static class PCS_ChannelServiceDeleteUserInfoReq implements Marshallable {
        public Uint32 appid = new Uint32(0);
        public Uint64 uid = new Uint64(0);
        public String roomId = "";
        /**
         * A Set holds each key once, so a key added twice is sent once.
         */
        public Set<String/*key*/> keys = new HashSet<>();

        @Override
        public int getUri() {
            return (20007 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
            p.push(appid).push(uid).push(roomId);
            // The keys follow the three fixed fields, in whatever order the HashSet iterates them,
            // so their order on the wire can differ between runs.
            MarshalContainer.marshalSetString(p, keys);
        }

        @Override
        public void unmarshall(Unpack p) {
        }
    }

/* PCS_ChannelServiceDeleteUserInfoRes */
    public static class PCS_ChannelServiceDeleteUserInfoRes implements Marshallable {
        public Uint32 appid = new Uint32(0);
        public Uint64 uid = new Uint64(0);
        public String roomId = "";
        public Uint32 rescode = new Uint32(0);
        public String msg = "";

        @Override
        public int getUri() {
            return (20008 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {

        }

        @Override
        public void unmarshall(Unpack p) {
            appid = p.popUint32();
            uid = p.popUint64();
            roomId = p.popString();
            rescode = p.popUint32();
            msg = p.popString();
        }
    }

/* PCS_ChannelServiceUserListReq */
    public static class PCS_ChannelServiceUserListReq implements Marshallable {
        /**
         * This request carries no uid: the layout is only appid, then roomId.
         */
        public Uint32 appid = new Uint32(0);
        public String roomId = "";

        @Override
        public int getUri() {
            return (22001 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
            p.push(appid).push(roomId);
        }

        @Override
        public void unmarshall(Unpack p) {
        }
    }

/* PCS_ChannelServiceUserListRes */
    public static class PCS_ChannelServiceUserListRes implements Marshallable {
        public Uint32 appid = new Uint32(0);
        public String roomId = "";
        /**
         * Starts empty and is filled in place by unmarshalColUint64 during unmarshall.
         */
        public List<Uint64> users = new ArrayList<>();
        public Uint32 rescode = new Uint32(0);
        public String msg = "";

        @Override
        public int getUri() {
            return (22002 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
        }

        @Override
        public void unmarshall(Unpack p) {
            appid = p.popUint32();
            roomId = p.popString();
            // The user list sits between roomId and rescode, so rescode and msg are read only
            // after the whole list has been consumed.
            UnmarshalContainer.unmarshalColUint64(p, users);
            rescode = p.popUint32();
            msg = p.popString();
        }
    }

/* PCS_ChannelServiceSendBroadcastReq */
    public static class PCS_ChannelServiceSendBroadcastReq implements Marshallable {
        public Uint32 appid = new Uint32(0);
        public Uint64 uid = new Uint64(0);
        public String roomId = "";
        public String type = "";
        /**
         * Defaults to an empty array, so a broadcast with no payload still has a byte array to
         * write.
         */
        public byte[] content = new byte[0];
        public boolean reliable = false;
        public Map<String/*key*/, String/*value*/> extra = new HashMap<>();

        @Override
        public int getUri() {
            // (20009 << 8) | 0xCD = 0x4E29CD.
            return (20009 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
            // Order is appid, uid, roomId, type, content, reliable, then extra. content goes
            // through pushString32 rather than push, unlike the String fields.
            p.push(appid).push(uid).push(roomId).push(type).pushString32(content).push(reliable);
            MarshalContainer.marshalMapStringString(p, extra);
        }

        @Override
        public void unmarshall(Unpack p) {
        }
    }

/* PCS_ChannelServiceSendBroadcastRes */
    public static class PCS_ChannelServiceSendBroadcastRes implements Marshallable {
        public Uint32 appid = new Uint32(0);
        public Uint64 uid = new Uint64(0);
        public String roomId = "";
        public Uint32 rescode = new Uint32(0);
        public String msg = "";

        @Override
        public int getUri() {
            // 20011 is 0x4E2B, so the id is 0x4E2BCD.
            return (20011 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
        }

        @Override
        public void unmarshall(Unpack p) {
            appid = p.popUint32();
            uid = p.popUint64();
            roomId = p.popString();
            rescode = p.popUint32();
            msg = p.popString();
        }
    }

    /**
     * Sends only appid, uid and roomId, with no key list. Its fields start null and must be set
     * before marshall.
     */
    public static class PCS_ChannelServiceDeleteAllUserInfoReq implements Marshallable {
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;

        @Override
        public int getUri() {
            return (20013 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
            // Three fixed fields and nothing after them.
            p.push(appid).push(uid).push(roomId);
        }

        @Override
        public void unmarshall(Unpack p) {
        }
    }

    /**
     * Decodes the common five-field reply: appid, uid, roomId, rescode, msg.
     */
    public static class PCS_ChannelServiceDeleteAllUserInfoRes implements Marshallable {
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;
        public Uint32 rescode;
        public String msg;

        @Override
        public int getUri() {
            return (20014 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
        }

        @Override
        public void unmarshall(Unpack p) {
            appid = p.popUint32();
            uid = p.popUint64();
            roomId = p.popString();
            rescode = p.popUint32();
            msg = p.popString();
        }
    }


    /**
     * Same layout as the set-user-info request under message number 20015. extendProps starts null
     * here too, so it has to be assigned before marshall.
     */
    public static class PCS_ChannelServiceAddOrUpdateUserInfoReq implements Marshallable  {
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;
        public Map<String/*key*/, String/*value*/> extendProps;

        @Override
        public int getUri() {
            return (20015 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
            p.push(appid).push(uid).push(roomId);
            MarshalContainer.marshalMapStringString(p, extendProps);
        }

        @Override
        public void unmarshall(Unpack p) {
        }
    }


    /**
     * Same five-field reply layout as the other user-info replies.
     */
    public static class PCS_ChannelServiceAddOrUpdateUserInfoRes implements Marshallable {
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;
        public Uint32 rescode;
        public String msg;

        @Override
        public int getUri() {
            return (20016 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {

        }

        @Override
        public void unmarshall(Unpack p) {
            appid = p.popUint32();
            uid = p.popUint64();
            roomId = p.popString();
            rescode = p.popUint32();
            msg = p.popString();
        }
    }


    /**
     * Unlike the other requests, this one puts roomId before uid.
     */
    public static class PCS_ChannelServiceUserInfoReq implements Marshallable {
        public Uint32 appid;
        public String roomId;
        public Uint64 uid;

        @Override
        public int getUri() {
            return (22005 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
            // appid, roomId, uid: this order matches the reply, which also reads roomId before
            // uid.
            p.push(appid).push(roomId).push(uid);
        }

        @Override
        public void unmarshall(Unpack p) {

        }
    }


    public static class PCS_ChannelServiceUserInfoRes implements Marshallable {
        public Uint32 appid;
        public String roomId;
        public Uint64 uid;
        /**
         * Only extendProps has an initialiser, because unmarshall fills it in place. The other
         * fields are assigned by the pops.
         */
        public Map<String/*key*/, String/*value*/> extendProps = new HashMap<>();
        public Uint32 rescode;
        public String msg;


        @Override
        public int getUri() {
            return (22006 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {

        }

        @Override
        public void unmarshall(Unpack p) {
            // Order is appid, roomId, uid, map, rescode, msg. The map comes before rescode here,
            // but after msg in the channel-props replies.
            appid = p.popUint32();
            roomId = p.popString();
            uid = p.popUint64();
            UnmarshalContainer.unmarshalMapStringString(p, extendProps);
            rescode = p.popUint32();
            msg = p.popString();
        }

        /**
         * Prints only roomId, uid and extendProps. appid, rescode and msg do not appear.
         */
        @Override
        public String toString() {
            return "GetUserInfo{" +
                    ", roomId='" + roomId +
                    ", uid=" + uid +
                    ", extendProps=" + extendProps +
                    '}';
        }
    }


    public static class PCS_ChannelServiceUserInfoByKeyReq implements Marshallable {
        public Uint32 appid;
        public String roomId;
        public Uint64 uid;
        /**
         * Starts null, so the caller supplies the key set before marshall.
         */
        public Set<String> keys;

        @Override
        public int getUri() {
            return (22007 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
            // Same leading order as the user-info request (appid, roomId, uid), followed by the
            // requested keys.
            p.push(appid).push(roomId).push(uid);
            MarshalContainer.marshalSetString(p, keys);

        }

        @Override
        public void unmarshall(Unpack p) {

        }
    }


    public static class PCS_ChannelServiceUserInfoByKeyRes implements Marshallable {
        public Uint32 appid;
        public String roomId;
        public Uint64 uid;
        public Map<String/*key*/, String/*value*/> extendProps = new HashMap<>();
        public Uint32 rescode;
        public String msg;


        @Override
        public int getUri() {
            return (22008 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
        }

        /**
         * Same layout as the full user-info reply; only the message number differs.
         */
        @Override
        public void unmarshall(Unpack p) {
            appid = p.popUint32();
            roomId = p.popString();
            uid = p.popUint64();
            UnmarshalContainer.unmarshalMapStringString(p, extendProps);
            rescode = p.popUint32();
            msg = p.popString();
        }

        @Override
        public String toString() {
            // Like the user-info reply, this prints only roomId, uid and the map.
            return "GetUserInfoByKey{" +
                    ", roomId='" + roomId +
                    ", uid=" + uid +
                    ", extendProps=" + extendProps +
                    '}';
        }
    }


    /**
     * Channel property messages use message numbers from 31000 up. For example, 31000 is 0x7918,
     * giving 0x7918CD.
     */
    public static class PCS_ChannelServiceSetChannelPropsReq implements Marshallable {
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;
        public Map<String/*key*/, String/*value*/> extendProps = new HashMap<>();

        @Override
        public int getUri() {
            return (31000 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
            // Layout is appid, uid, roomId, then the property map, the same as the user-info
            // requests.
            p.push(appid).push(uid).push(roomId);
            MarshalContainer.marshalMapStringString(p, extendProps);
        }

        @Override
        public void unmarshall(Unpack p) {
        }
    }


    public static class PCS_ChannelServiceSetChannelPropsRes implements Marshallable {
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;
        public Uint32 rescode;
        public String msg;


        @Override
        public int getUri() {
            return (31001 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
        }

        @Override
        public void unmarshall(Unpack p) {
            // Five-field reply with no map.
            appid = p.popUint32();
            uid = p.popUint64();
            roomId = p.popString();
            rescode = p.popUint32();
            msg = p.popString();
        }
    }


    public static class PCS_ChannelServiceAddOrUpdateChannelPropsReq implements Marshallable {
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;
        public Map<String/*key*/, String/*value*/> extendProps = new HashMap<>();

        @Override
        public int getUri() {
            return (31002 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
            // Same layout as the set-channel-props request; only the message number 31002 tells
            // them apart.
            p.push(appid).push(uid).push(roomId);
            MarshalContainer.marshalMapStringString(p, extendProps);
        }

        @Override
        public void unmarshall(Unpack p) {

        }
    }


    public static class PCS_ChannelServiceAddOrUpdateChannelPropsRes implements Marshallable {
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;
        public Uint32 rescode;
        public String msg;


        @Override
        public int getUri() {
            return (31003 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {

        }

        /**
         * The parameter is named u here, but the read order is the same five fields as the other
         * replies.
         */
        @Override
        public void unmarshall(Unpack u) {
            appid = u.popUint32();
            uid = u.popUint64();
            roomId = u.popString();
            rescode = u.popUint32();
            msg = u.popString();
        }
    }


    public static class PCS_ChannelServiceDeleteChannelPropsReq implements Marshallable {
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;
        public Set<String/*key*/> keys = new HashSet<>();

        @Override
        public int getUri() {
            return (31004 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
            p.push(appid).push(uid).push(roomId);
            // Keys are written after the fixed fields in HashSet iteration order.
            MarshalContainer.marshalSetString(p, keys);
        }

        @Override
        public void unmarshall(Unpack p) {

        }
    }


    public static class PCS_ChannelServiceDeleteChannelPropsRes implements Marshallable {
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;
        public Uint32 rescode;
        public String msg;


        @Override
        public int getUri() {
            return (31005 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {

        }

        @Override
        public void unmarshall(Unpack p) {
            appid = p.popUint32();
            uid = p.popUint64();
            roomId = p.popString();
            rescode = p.popUint32();
            msg = p.popString();
        }
    }


    public static class PCS_ChannelServiceDeleteAllChannelPropsReq implements Marshallable {
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;

        @Override
        public int getUri() {
            return (31007 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
            // Sends only the three fixed fields, with no keys.
            p.push(appid).push(uid).push(roomId);
        }

        @Override
        public void unmarshall(Unpack p) {

        }
    }


    public static class PCS_ChannelServiceDeleteAllChannelPropsRes implements Marshallable {
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;
        public Uint32 rescode;
        public String msg;


        @Override
        public int getUri() {
            return (31008 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
        }

        @Override
        public void unmarshall(Unpack p) {
            // Same five-field reply.
            appid = p.popUint32();
            uid = p.popUint64();
            roomId = p.popString();
            rescode = p.popUint32();
            msg = p.popString();
        }
    }


    public static class PCS_ChannelServiceGetChannelPropsReq implements Marshallable {
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;
        public Set<String> keys = new HashSet<>();

        public int getUri() {
            return (31008 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        public void marshall(Pack p) {
            // The requested keys follow appid, uid and roomId.
            p.push(appid).push(uid).push(roomId);
            MarshalContainer.marshalSetString(p, keys);
        }

        public void unmarshall(Unpack p) {
        }
    }


    public static class PCS_ChannelServiceGetChannelPropsRes implements Marshallable {
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;
        public Uint32 rescode;
        public String msg;
        /**
         * Starts empty because unmarshall fills it in place, as the last field read.
         */
        public Map<String/*key*/, String/*value*/> extendProps = new HashMap<>();

        @Override
        public int getUri() {
            return (31009 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
        }

        @Override
        public void unmarshall(Unpack p) {
            appid = p.popUint32();
            uid = p.popUint64();
            roomId = p.popString();
            rescode = p.popUint32();
            msg = p.popString();
            // The map is read after rescode and msg, unlike the user-info replies, where it comes
            // before rescode.
            UnmarshalContainer.unmarshalMapStringString(p, extendProps);
        }
    }


    public static class PCS_ChannelServiceGetAllChannelPropsReq implements Marshallable {
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;

        @Override
        public int getUri() {
            return (31010 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
            // No key set is sent; the layout ends after roomId.
            p.push(appid).push(uid).push(roomId);
        }

        @Override
        public void unmarshall(Unpack p) {
        }
    }


    public static class PCS_ChannelServiceGetAllChannelPropsRes implements Marshallable {
        public Uint32 appid;
        public Uint64 uid;
        public String roomId;
        public Uint32 rescode;
        public String msg;
        public Map<String/*key*/, String/*value*/> extendProps = new HashMap<>();

        @Override
        public int getUri() {
            return (31011 << SHIFT_DIGIT) | RTS_SVC_ID;
        }

        @Override
        public void marshall(Pack p) {
        }

        @Override
        public void unmarshall(Unpack p) {
            appid = p.popUint32();
            uid = p.popUint64();
            roomId = p.popString();
            rescode = p.popUint32();
            msg = p.popString();
            // Same layout as the get-channel-props reply: five fixed fields, then the map.
            UnmarshalContainer.unmarshalMapStringString(p, extendProps);
        }
    }

    /* ------------------- 下行协议：server -> client    --------------------- */
    public static class PCS_UserGroupChangeBc implements Marshallable {
        /**
         * This server-to-client broadcast has only a reader: marshall below is empty.
         */
        public Uint32 appKey = new Uint32(0);
        public String groupid = "";
        /**
         * A Set collapses duplicate uids, and both sets start empty so they can be filled in
         * place.
         */
        public Set<Uint64> joinUsers = new HashSet<>();
        public Set<Uint64> leaveUsers = new HashSet<>();
        /**
         * Public and static, so the id can be read without an instance; getUri returns it. Its low
         * byte 0xCD equals RTS_SVC_ID.
         */
        public static final int uri = 0x3440cd;

        @Override
        public int getUri() {
            return uri;
        }

        @Override
        public void marshall(Pack p) {
        }

        @Override
        public void unmarshall(Unpack p) {
            // Read order is appKey, groupid, the joined users, then the users who left. Both sets
            // are filled by the same unmarshalColUint64 call that fills the List in the user-list
            // reply.
            appKey = p.popUint32();
            groupid = p.popString();
            UnmarshalContainer.unmarshalColUint64(p, joinUsers);
            UnmarshalContainer.unmarshalColUint64(p, leaveUsers);
        }
    }


/* -------------------------------BatchOnlineUserCount---------------------------------- */

    public static class PCS_BatchOnlineUserCountReq implements Marshallable {
        public Uint32 appId = new Uint32(0);
        public Set<String> roomIds = new HashSet<>();

        public int getUri() {
            // 0x55f3cd equals (22003 << SHIFT_DIGIT) | RTS_SVC_ID, written here as a literal.
            return 0x55f3cd;
        }

        @Override
        public void marshall(Pack p) {
            // appId goes first, then the set of room ids.
            p.push(appId);
            MarshalContainer.marshalSetString(p, roomIds);
        }

        @Override
        public void unmarshall(Unpack p) {
        }
    }

    public static class PCS_BatchOnlineUserCountRes implements Marshallable {
        public Uint32 appId = new Uint32(0);
        /**
         * Filled in place during unmarshall, mapping each roomId to its Uint32 value.
         */
        public Map<String, Uint32> roomIdCount = new HashMap<String, Uint32>();
        public Uint32 rescode = new Uint32(0);
        public String msg = "";

        public int getUri() {
            // Literal equal to (22004 << SHIFT_DIGIT) | RTS_SVC_ID.
            return 0x55f4cd;
        }

        @Override
        public void marshall(Pack p) {
        }

        @Override
        public void unmarshall(Unpack p) {
            appId = p.popUint32();
            // The map sits between appId and rescode, so rescode is read only after every entry
            // has been consumed.
            UnmarshalContainer.unmarshalMapStringUint32(p, roomIdCount);
            rescode = p.popUint32();
            msg = p.popString();
        }
    }

/* -------------------------------ChannelServiceOnlineUserPing---------------------------------- */

    public static class PCS_ChannelServiceOnlineUserPingReq implements Marshallable {
        public Uint32 appId = new Uint32(0);
        public Uint64 uid = new Uint64(0);
        public String roomId = "";
        public Map<String, String> ext = new HashMap<String, String>();

        public int getUri() {
            // Literal equal to (22005 << SHIFT_DIGIT) | RTS_SVC_ID.
            return 0x55f5cd;
        }

        @Override
        public void marshall(Pack p) {
            // appId, uid and roomId come first, then the ext map.
            p.push(appId).push(uid).push(roomId);

            MarshalContainer.marshalMapStringString(p, ext);
        }

        @Override
        public void unmarshall(Unpack p) {
        }
    }

    public static class PCS_ChannelServiceOnlineUserPingRes implements Marshallable {
        public Uint32 appId = new Uint32(0);
        public Uint64 uid = new Uint64(0);
        public String roomId = "";
        public Uint32 rescode = new Uint32(0);
        /**
         * ext is declared before msg, and unmarshall reads the fields in that same order.
         */
        public Map<String, String> ext = new HashMap<String, String>();
        public String msg = "";

        public int getUri() {
            // Literal equal to (22006 << SHIFT_DIGIT) | RTS_SVC_ID.
            return 0x55f6cd;
        }

        @Override
        public void marshall(Pack p) {
        }

        @Override
        public void unmarshall(Unpack p) {
            appId = p.popUint32();
            uid = p.popUint64();
            roomId = p.popString();

            // rescode comes straight after roomId, then the ext map, then msg. This places the map
            // in a different position from the other replies.
            rescode = p.popUint32();
            UnmarshalContainer.unmarshalMapStringString(p, ext);
            msg = p.popString();
        }
    }
}
