package cn.obvira.data;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.m15.isms.IsmsApp;
import cn.m15.isms.attachment.Attachment;
import cn.m15.isms.util.PlusManager;
import cn.m15.isms.xmpp.FileUploader;
import cn.m15.isms.xmpp.IChatManager;

import java.util.ArrayList;

/**
 * The class to manage data flow of file upload.
 */
public class UploadAttachmentManager {
    /**
     * Created on the first getInstance call. doAttachment locks on this object, so getInstance
     * must have run first.
     */
    private static UploadAttachmentManager instance = null;
    private String tag = "UploadAttachmentManager";
    /**
     * True while a drain loop runs. It is cleared only when a dequeue finds the queue empty.
     */
    private boolean uploading = false;
    private ArrayList queue = null;

    /**
     * Constructor, it is private for singleton.
     */
    private UploadAttachmentManager() {
        this.queue = new ArrayList();
    }
    
    /**
     * Get the instance of singleton.
     */
    public static UploadAttachmentManager getInstance() {
        if(instance == null) {
            instance = new UploadAttachmentManager();
        }
        return instance;
    }
    
    /**
     * Handle attachment.
     * 1. add the attachment to the queue and start uploading when dequeue is false
     * 2. take the first entry from the queue and return it when dequeue is true
     * @param attachment - the attachment to upload
     * @param messageId - the id of the message, sent in the broadcast after a successful upload
     * @param partId - the id passed to the uploader together with the attachment
     * @param dequeue - a flag to get an entry from the queue when it is true 
     * @param mHandler - the handler notified when an upload fails
     * @return the first queued entry when dequeue is true and the queue is not empty, otherwise null
     */
    public UploadEntry doAttachment(Attachment attachment, long messageId, long partId, boolean dequeue, Handler mHandler) {
        // Enqueue and dequeue share this lock. The enqueue path calls doUploadQueue inside it, so
        // the caller's thread uploads the whole queue while holding the lock. Other callers wait
        // until the queue is empty.
        synchronized(instance) {
            if (dequeue) {
                if(queue.size() > 0) {
                    // take the first queued entry
                    UploadEntry entry = (UploadEntry)queue.get(0);
                    queue.remove(0);
                    return entry;
                } else {
                    uploading = false;
                    return null;
                }          
            } 
            
            // queue a new entry
            UploadEntry entry = new UploadEntry();
            entry.attachment = attachment;
            // partId goes to the uploader. messageId names the message in the success broadcast
            // and in the failure update.
            entry.partId =  partId;
            entry.messageId = messageId;
            queue.add(entry);
            doUploadQueue(mHandler);
        }   
        return null;
    }
    
    /**
     * Do upload queue.
     */
    public void doUploadQueue(Handler mHandler) {
        // Prevents a nested drain. The loop ends only through the empty-queue dequeue, which
        // resets the flag.
        if(!uploading) {
            uploading = true;
            while(true) {
                // Entries come off the front, oldest first.
                UploadEntry entry = doAttachment(null, 0, 0, true, mHandler);
                if (entry == null) {
                    break;
                }
                FileUploader uploader = FileUploader.getInstance();
                boolean isOK = uploader.uploadFile(entry.attachment, entry.partId);
                if (isOK) {
                    sendBroadcast(entry.messageId);
                } else {
                    // notify the handler that the upload failed
                    Message m = new Message();
                    // The handler has to recognise this code. mHandler must be non-null whenever
                    // an upload fails.
                    m.what = 32;
                    mHandler.sendMessage(m);
                    // update message state
                    IChatManager chatMgr = IChatManager.getInstance();
                    // The message id is passed as its decimal string.
                    chatMgr.updateMessageType(entry.messageId+"",5);  
                }
            }
        }
    }
    
    
    /**
     * Send broadcast after upload attachment success
     * @param messageId - the id of the uploaded message
     */
    public void sendBroadcast(long messageId){
        Intent intent = new Intent();
        // If no action name is set (null or empty), no broadcast is sent.
        String action = PlusManager.getInstance().getSendAction(3);
        if (!TextUtils.isEmpty(action)) {
	        intent.setAction(action);
	        intent.putExtra("messageId", messageId);
	        IsmsApp.getInstance().sendBroadcast(intent);
        }
    }  
}
