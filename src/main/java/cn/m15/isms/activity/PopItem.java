/*
 * Mutable holder for one pop-up message: ids, address, name, body, formatted date, plus type,
 * attachment, conversation and channel lists. Only channels starts non-null.
 */
package cn.m15.isms.activity;

import cn.obvira.data.Conversation;

import java.util.ArrayList;

final class PopItem {
    long attachmentId;
    String body;
    String address;
    ArrayList contactChannels;
    Conversation conversation;
    long messageId;
    String date;
    int plusType;
    long timestamp;
    ArrayList channels = new ArrayList();
    PopChannelAdapter channelAdapter;
    long threadId;
    String name;
    long photoId;

    PopItem() {
        
    }
}
