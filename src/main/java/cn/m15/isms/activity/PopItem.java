package cn.m15.isms.activity;

import cn.obvira.data.Conversation;

import java.util.ArrayList;

/**
 * Fields of one pop-up message; PopQueryHandler fills them from the query row.
 */
final class PopItem {
    long attachmentId;
    String body;
    String address;
    ArrayList list;
    Conversation conversation;
    long messageId;
    String date;
    int plusType;
    long timestamp;
    ArrayList items = new ArrayList();
    PopItemState state;
    long threadId;
    String title;

    PopItem() {
        
    }
}
