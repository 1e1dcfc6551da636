/*
 * Sends a point-to-point signal message from the current user to one receiver through the IMRPC
 * protobuf path. buildHummerRequest fills the request from the message and adds a reliability
 * option and extension entries, keeping those entries in the instance's extras map.
 * handleHummerSuccess later reads that same map and the uuid to report the sent message to
 * StatisticsReporter before completing. The request must therefore be built before success is
 * handled. The uuid is fixed when the instance is created, so the request and the report share it.
 */
package com.syroren.rts._internals.rpc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.protobuf.ByteString;
import com.syroren.Error;
import com.syroren.HMR;
import com.syroren._internals.channel.Channel;
import com.syroren._internals.report.StatisticsReporter;
import com.syroren._internals.report.statis.ReportMessage;
import com.syroren._internals.shared.StringChain;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.IMRPC;
import com.syroren._internals.utility.RichCompletion;
import com.syroren.model.Message;
import com.syroren.model.MessagingOptions;
import com.syroren.rts._internals.proto.Signal;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 发送P2P信令消息
 */
public class RPCSendP2PSignalMessage extends IMRPC<Signal.P2PSignalRequest, Signal.P2PSignalRequest.Builder, Signal.P2PSignalResponse> {

    private final Message mMessage;
    private final MessagingOptions mOptions;
    private final Long mReceiver;
    private final RichCompletion completion;
    /**
     * One random UUID per instance, used by both the request and the statistics report so that
     * both refer to the same message.
     */
    private String uuid = UUID.randomUUID().toString();
    /**
     * Filled in buildHummerRequest and read again on success; 16 is only the initial capacity.
     */
    private Map<String, String> extras = new HashMap<>(16);

    public RPCSendP2PSignalMessage(Message message,
                                   MessagingOptions options,
                                   Long receiver,
                                   RichCompletion completion) {
        mMessage = message;
        mOptions = options;
        mReceiver = receiver;
        this.completion = completion;
    }

    @Override
    public void buildHummerRequest(@NonNull Signal.P2PSignalRequest.Builder builder) {
        // ByteString.copyFrom copies the content bytes, so later changes to the message's array do
        // not alter this request.
        builder.setFromUid(HMR.getMe())
                .setToUid(mReceiver)
                .setType(mMessage.getType())
                .setUuid(uuid)
                .setContent(ByteString.copyFrom(mMessage.getContent()));

        Signal.SignalMessageOption.Builder option = Signal.SignalMessageOption.newBuilder();

        // Reliability is always the fixed string "yes" here.
        option.setReliable("yes");
        // The default entries go in first and the message's own extras after them. A message extra
        // named hmr_offline or hmr_timestamp therefore replaces the default, and the success
        // report reads that replaced value.
        extras.put("hmr_offline","yes");
        // The timestamp comes from the Channel service's server-aligned clock and is stored as a
        // decimal string; for example, 12345 becomes "12345".
        long timestamp = HMR.getService(Channel.class).getAlignmentServerTs();
        extras.put("hmr_timestamp",timestamp+"");
        // Null or empty message extras are skipped; only a non-empty map is merged.
        if (mMessage.getExtras()!=null && mMessage.getExtras().size()>0){
            extras.putAll(mMessage.getExtras());
        }

        builder.putAllExtensions(extras);
        builder.setOption(option);
    }

    @Override
    public void handleHummerSuccess(@NonNull Signal.P2PSignalResponse result) {
        // The report reuses the stored uuid and the offline and timestamp values from extras, so
        // it matches what was placed in the request.
        StatisticsReporter.report2SendMsg(new ReportMessage()
                .setFromUid(HMR.getMe())
                .setToUid(mReceiver)
                .setUuid(uuid)
                .setOffline(extras.get("hmr_offline"))
                .setTimestamp(extras.get("hmr_timestamp"))
        );

        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleHummerError(@Nullable Signal.P2PSignalResponse result, @NonNull Error error) {
        // Failures are not reported to statistics; only the completion learns of them.
        CompletionUtils.dispatchFailure(completion, error);
    }

    @Override
    public String getHummerFunction() {
        return "P2PSignal";
    }

    @Override
    public String describeHummerRequest(Signal.P2PSignalRequest p2PSignalRequest) {
        StringChain chain = new StringChain().acceptNullElements()
                .add("app_id", p2PSignalRequest.getAppId());
        // Content under 50 bytes is logged as UTF-8 text; at 50 bytes or more only its size is
        // logged. For example, a 49-byte payload appears in full, and a 50-byte one appears only
        // as its size, 50.
        if (p2PSignalRequest.getContent().size() < 50) {
            chain.add("content", p2PSignalRequest.getContent().toString(Charset.forName("UTF-8")));
        } else {
            chain.add("content.size", p2PSignalRequest.getContent().size());
        }
        // buildHummerRequest sets neither app_id nor log_id, so these show whatever values the
        // built request holds.
        chain.add("from_uid", p2PSignalRequest.getFromUid())
                .add("log_id", p2PSignalRequest.getLogId())
                .add("option", p2PSignalRequest.getOption().getReliable())
                .add("to_uid", p2PSignalRequest.getToUid())
                .add("type", p2PSignalRequest.getType());
        return chain.toString();
    }
}
