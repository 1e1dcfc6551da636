/*
 * Declares the room-level real-time API: joining and leaving rooms, reading and writing room and
 * per-member string attributes, sending room messages, and two listener types through which room
 * and member events arrive. Every call returns a RequestId and takes an optional completion, or a
 * CompletionArg when it yields data. Room-scoped calls identify the room by a non-null RoomId, and
 * member attribute calls add a long user id. Listeners are registered and unregistered in pairs
 * through the add and remove methods.
 */
package com.syroren.rts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.HMR;
import com.syroren.model.MemberAttributeOptions;
import com.syroren.model.Message;
import com.syroren.model.MessagingOptions;
import com.syroren.model.RequestId;
import com.syroren.model.RoomAttributeOptions;
import com.syroren.model.RoomId;
import com.syroren.model.RoomJoiningOptions;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for room-based real-time services.
 */
public interface RoomService {

    /**
     * {@link RoomEventListener} gives an interface for developer
     * to know the events occurred or followed in a room which this user
     * joined.
     */
    interface RoomEventListener {

        /**
         * Each room attribute callback carries the room, the id of the user who made the change,
         * and a non-null map of the affected keys and values.
         */
        void onRoomAttributesSet(@NonNull RoomId roomId, long updatedBy, @NonNull Map<String, String> changedAttributes);

        void onRoomAttributesDeleted(@NonNull RoomId roomId, long updatedBy, @NonNull Map<String, String> changedAttributes);

        void onRoomAttributesCleared(@NonNull RoomId roomId, long updatedBy, @NonNull Map<String, String> changedAttributes);

        void onRoomAttributesAddedOrUpdated(@NonNull RoomId roomId, long updatedBy, @NonNull Map<String, String> changedAttributes);

        /**
         * The message argument has no nullness annotation, unlike the room id.
         */
        void onRoomMessageReceived(@NonNull RoomId roomId, long senderId, Message message);
    }

    /**
     * Membership callbacks report the changed users as a set of long ids, so one call may cover
     * several members.
     */
    interface MemberEventListener {
        void onRoomMemberJoined(@NonNull RoomId roomId, @NonNull Set<Long> memberIds);

        void onRoomMemberLeft(@NonNull RoomId roomId, @NonNull Set<Long> memberIds);

        /**
         * Unlike the other member callbacks, this one receives a set of RoomId values rather than
         * a single room, with no nullness annotation.
         */
        void onRoomMemberOffline(Set<RoomId> roomIds);

        /**
         * The count arrives as a boxed Integer without a nullness annotation.
         */
        void onRoomMemberCountChanged(@NonNull RoomId roomId, Integer count);


        /**
         * Member attribute callbacks mirror the room attribute ones, but their long argument names
         * the member whose attributes changed.
         */
        void onRoomMemberAttributesSet(@NonNull RoomId roomId, long memberId, @NonNull Map<String, String> changedAttributes);

        void onRoomMemberAttributesAddedOrUpdated(@NonNull RoomId roomId, long memberId, @NonNull Map<String, String> changedAttributes);

        void onRoomMemberAttributesDeleted(@NonNull RoomId roomId, long memberId, @NonNull Map<String, String> changedAttributes);

        void onRoomMemberAttributesCleared(@NonNull RoomId roomId, long memberId, @NonNull Map<String, String> changedAttributes);

    }

    /**
     * Only the room id is required; the properties, options and completion may all be null.
     */
    RequestId join(
            @NonNull RoomId roomId,
            @Nullable Map<String, String> props,
            @Nullable RoomJoiningOptions options,
            @Nullable HMR.Completion completion);

    RequestId leave(@NonNull RoomId roomId, @Nullable HMR.Completion completion);

    // Room member queries
    RequestId queryMembers(
            @NonNull RoomId roomId,
            @Nullable HMR.CompletionArg<List<Long>> completion);

    /**
     * Room ids are passed here as strings together with a region, while the result map is keyed by
     * RoomId.
     */
    RequestId queryMemberCounts(
            @NonNull Set<String> roomIds, @NonNull String region,
            @Nullable HMR.CompletionArg<Map<RoomId, Integer>> completion);

    // Room-level attributes rw operations
    RequestId setRoomAttributes(
            @NonNull RoomId roomId,
            @NonNull Map<String, String> attributes,
            @Nullable RoomAttributeOptions options,
            @Nullable HMR.Completion completion);

    /**
     * Same parameter shape as setRoomAttributes: a non-null attribute map plus optional options
     * and completion.
     */
    RequestId addOrUpdateRoomAttributes(
            @NonNull RoomId roomId,
            @NonNull Map<String, String> attributes,
            @Nullable RoomAttributeOptions options,
            @Nullable HMR.Completion completion);

    /**
     * Takes only the keys to remove, as a non-null set, rather than a key/value map.
     */
    RequestId deleteRoomAttributes(
            @NonNull RoomId roomId,
            @NonNull Set<String> keys,
            @Nullable RoomAttributeOptions options,
            @Nullable HMR.Completion completion);

    /**
     * Takes neither keys nor a map; the room id alone selects what is affected.
     */
    RequestId clearRoomAttributes(
            @NonNull RoomId roomId,
            @Nullable RoomAttributeOptions options,
            @Nullable HMR.Completion completion);

    // Get the latest value of attributes from server remotely
    RequestId queryRoomAttributes(
            @NonNull RoomId roomId,
            @Nullable HMR.CompletionArg<Map<String, String>> completion);

    // Get the latest value of attributes from server remotely by given keys
    RequestId queryRoomAttributesByKeys(
            @NonNull RoomId roomId, @NonNull Set<String> keys,
            @Nullable HMR.CompletionArg<Map<String, String>> completion);


    // Room-level member attributes rw operations
    RequestId setMemberAttributes(@NonNull RoomId roomId, long userId,
                                  @NonNull Map<String, String> attributes,
                                  @Nullable MemberAttributeOptions options,
                                  @Nullable HMR.Completion completion);

    /**
     * Each member attribute write takes the room and the target user id, followed by the same
     * payload shape as its room-level counterpart.
     */
    RequestId addOrUpdateMemberAttributes(@NonNull RoomId roomId, long userId,
                                          @NonNull Map<String, String> attributes,
                                          @Nullable MemberAttributeOptions options,
                                          @Nullable HMR.Completion completion);

    RequestId deleteMemberAttributes(@NonNull RoomId roomId, long userId,
                                     @NonNull Set<String> keys,
                                     @Nullable MemberAttributeOptions options,
                                     @Nullable HMR.Completion completion);

    RequestId clearMemberAttributes(@NonNull RoomId roomId, long userId,
                                    @Nullable MemberAttributeOptions options,
                                    @Nullable HMR.Completion completion);

    /**
     * Both member queries deliver a string map through CompletionArg; the ByKeys variant narrows
     * the request to a non-null key set.
     */
    RequestId queryMemberAttributes(@NonNull RoomId roomId, long userId,
                                    @Nullable HMR.CompletionArg<Map<String, String>> completion);

    RequestId queryMemberAttributesByKeys(@NonNull RoomId roomId, long userId, @NonNull Set<String> keys,
                                          @Nullable HMR.CompletionArg<Map<String, String>> completion);


    /**
     * Options are required here, as in PeerService.sendMessage, while the completion stays
     * optional.
     */
    RequestId sendMessage(
            @NonNull RoomId roomId, @NonNull Message message,
            @NonNull MessagingOptions options,
            @Nullable HMR.Completion completion);


    /**
     * Adding or removing a listener also returns a RequestId, like the data operations.
     */
    RequestId addRoomEventListener(RoomEventListener listener);

    RequestId removeRoomEventListener(RoomEventListener listener);

    RequestId addMemberEventListener(MemberEventListener listener);

    RequestId removeMemberEventListener(MemberEventListener listener);
}
