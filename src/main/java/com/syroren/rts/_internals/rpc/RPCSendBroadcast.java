/*
 * Broadcasts a typed payload to a room over the YYP channel. The constructor holds the room, a
 * type string, raw content bytes, a reliable flag, optional extras and a completion. requestObj
 * copies all of these, plus the app id and the current user, into a SendBroadcast request, and the
 * handlers report bare success or the error. The sender is always the current user, never a value
 * passed in.
 */
package com.syroren.rts._internals.rpc;

import android.support.annotation.NonNull;

import com.syroren.Error;
import com.syroren.HMR;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.utility.RichCompletion;
import com.syroren._internals.yyp.YYPRPC;
import com.syroren._internals.yyp.packet.Marshallable;
import com.syroren._internals.yyp.packet.Uint32;
import com.syroren._internals.yyp.packet.Uint64;
import com.syroren.model.RoomId;
import com.syroren.rts._internals.RoomServiceImpl;
import com.syroren.rts._internals.proto.RTSProto;

import java.util.Map;

public class RPCSendBroadcast extends YYPRPC<RTSProto.PCS_ChannelServiceSendBroadcastRes> {
    private RoomId roomId;
    private String type;
    /**
     * The array is stored and put into the request by reference, so changing it before requestObj
     * runs changes what is sent.
     */
    private byte[] content;
    /**
     * Passed through unchanged as the request's reliable field; this class does not act on it in
     * any other way.
     */
    private boolean reliable;
    private Map<String, String> extras;
    private RichCompletion completion;

    public RPCSendBroadcast(RoomId roomId,
                            String type,
                            byte[] content,
                            boolean reliable,
                            Map<String, String> extras,
                            RichCompletion completion
    ) {
        this.roomId = roomId;
        this.type = type;
        this.content = content;
        this.reliable = reliable;
        this.extras = extras;
        this.completion = completion;
    }

    @Override
    public String getServiceName() {
        return RoomServiceImpl.getServiceName("channel_service_auther", roomId.getRegion());
    }

    @Override
    public String getFunctionName() {
        return "SendBroadcast";
    }

    @Override
    public Marshallable requestObj() {
        RTSProto.PCS_ChannelServiceSendBroadcastReq req = new RTSProto.PCS_ChannelServiceSendBroadcastReq();

        req.appid = Uint32.toUInt(HMRContext.appId);
        req.type = type;
        req.roomId = roomId.getId();
        req.uid = Uint64.toUInt(HMR.getMe());
        req.content = content;
        req.reliable = reliable;

        // Extras are optional: null leaves the extra field as the request object starts it.
        if(extras != null) {
            req.extra = extras;
        }

        return req;
    }

    @Override
    public void handleSuccess(@NonNull RTSProto.PCS_ChannelServiceSendBroadcastRes result) {
        // Success carries no data back; the response object is not read.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleError(@NonNull Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
