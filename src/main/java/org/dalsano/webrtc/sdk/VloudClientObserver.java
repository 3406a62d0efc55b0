/*
 * Base implementation of the connection and client callback interfaces in which every method does
 * nothing, so a subclass overrides only the events it needs. DefaultVloudClientObserver extends it
 * and relays each call to a replaceable delegate of this type. An app observer handed there
 * therefore needs only this class as its parent.
 */
package org.dalsano.webrtc.sdk;

import org.dalsano.webrtc.sdk.bean.RoomState;
import org.dalsano.webrtc.sdk.bean.UpdateUserInfo;
import org.dalsano.webrtc.sdk.bean.VloudRoomInfo;

public class VloudClientObserver implements VloudClientImp.ConnectObserver, VloudClientImp.ClientObserver {

    @Override
    public void onConnect() {

    }

    @Override
    public void onConnectFailed(int code, String message) {

    }

    @Override
    public void onDisConnect() {

    }

    @Override
    public void onReConnect() {

    }

    @Override
    public void onReConnectFailed() {

    }

    @Override
    public void onFailed(int code, String message) {

    }

    @Override
    public void onRoomJoined(String roomId, VloudRoomInfo roomInfo) {

    }

    @Override
    public void onRoomSynced(String roomId, VloudRoomInfo roomInfo) {

    }

    /**
     * This is a separate method from the UsersPageInfo overload, so overriding one does not handle
     * calls made to the other.
     */
    @Override
    @Deprecated
    public void onUserList(String roomId, VloudUser[] users, int total, int pageSize, int pageIndex) {

    }

    @Override
    public void onUserList(String roomId, VloudClientImp.UsersPageInfo usersPageInfo) {

    }

    /**
     * The same split applies to room state: overriding the RoomState overload does not receive
     * calls made to this six-field form.
     */
    @Deprecated
    @Override
    public void onUpdateStats(String roomId, String creatorId, String masterId, boolean audioOff,
                              boolean secret, boolean doorOpen) {

    }

    @Override
    public void onUpdateStats(String roomId, RoomState roomState) {

    }

    @Override
    public void onUpdateUser(String roomId, VloudUser user, UpdateUserInfo updateInfo) {

    }

    /**
     * Likewise, this user-and-text form is separate from the MessageInfo form.
     */
    @Deprecated
    @Override
    public void onMessage(String roomId, VloudUser user, String message) {

    }

    @Override
    public void onMessage(String roomId, VloudClientImp.MessageInfo messageInfo) {

    }

    @Override
    public void onMessageList(String roomId, VloudClientImp.MessageListInfo messageListInfo) {

    }

    @Override
    public void onCustomMessage(String roomId, VloudClientImp.MessageInfo messageInfo) {

    }

    @Override
    public void onChangeMaster(String roomId, String masterId) {

    }

    @Override
    public void onParticipantJoin(String roomId, VloudUser user) {

    }

    @Override
    public void onParticipantLeft(String roomId, VloudUser user) {

    }

    @Override
    public void onEvicted(String roomId, VloudUser user) {

    }

    @Override
    public void onUserRejoined(String roomId, VloudClientImp.UserRejoinedInfo userRejoinedInfo){

    }

    @Override
    public void onStreamPublished(VloudStream stream) {

    }

    @Override
    public void onStreamUnpublished(VloudStream stream) {

    }

    @Override
    public void onStreamDisconnect(VloudStream stream) {

    }

    @Override
    public void onRoomClosed(String roomId) {

    }
}
