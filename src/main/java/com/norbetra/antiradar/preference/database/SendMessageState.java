/*
 * Sends one chat message as soon as it is constructed and reports the outcome to an optional
 * observer. The constructor stores the observer and message, then calls sendMessage, which passes
 * a fresh MessageInfo and the message to the profile. On success, the observer gets ids read from
 * that MessageInfo with Delivered. On failure, it gets server id 0, the message's own local id and
 * SendFailed. With a null observer, nothing is reported.
 */
package com.norbetra.antiradar.preference.database;

import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;

import unnamed.ChatMessage;
import unnamed.MessageInfo;
import unnamed.MessageSendInfo;

public class SendMessageState {
    /**
     * On success, this is read for the server and local ids.
     */
    MessageInfo messageInfo = new MessageInfo();
    ChatMessage message;

    private ChatChangeMessageStatusObserver statusObserver;

    /**
     * The fields are set before sendMessage so that its callbacks can reach them.
     */
    public SendMessageState(ChatChangeMessageStatusObserver statusObserver, ChatMessage message) {
        this.statusObserver = statusObserver;
        this.message = message;
        sendMessage();
    }

    private void sendMessage() {
        AppProfile.INSTANCE.sendChatMessage(messageInfo, message,new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                if (statusObserver != null)
                    statusObserver.onChangeMessageStatus(messageInfo.getServerId(), messageInfo.getLocalId(), MessageSendInfo.Delivered);
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode code, String errorMessage) {
                if (statusObserver != null)
                    statusObserver.onChangeMessageStatus(0, message.getLocalId(), MessageSendInfo.SendFailed);
            }
        });
    }

    /**
     * Receives the delivery result of a sent message, keyed by server id and local id.
     */
    public interface ChatChangeMessageStatusObserver {
        void onChangeMessageStatus(long serverId, int localId, MessageSendInfo messageSendInfo);
    }
}
