/*
 * Declares the one-to-one messaging API: sending a Message to a user, batch-querying which users
 * are online, and registering listeners that receive incoming peer messages together with the
 * sender's id.
 */
package com.syroren.rts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.HMR;
import com.syroren.model.Message;
import com.syroren.model.MessagingOptions;
import com.syroren.model.RequestId;

import java.util.Map;
import java.util.Set;

/**
 * Interface for p2p real-time communicating APIs,
 * including p2p message sending/receiving and user online status queries.
 */
public interface PeerService {

    interface EventListener {
        void onPeerMessageReceived(long fromUserId, Message message);
    }

    RequestId sendMessage(long toUserId,
                            @NonNull Message message,
                            @NonNull MessagingOptions options,
                            @Nullable HMR.Completion completion);

    /**
     * The result maps each queried user id to a Boolean online flag.
     */
    RequestId queryUserOnlineStatus(@NonNull Set<Long> userIds, @Nullable HMR.CompletionArg<Map <Long, Boolean>> completion);

    RequestId addEventListener(PeerService.EventListener listener);

    RequestId removeEventListener(PeerService.EventListener listener);
}
