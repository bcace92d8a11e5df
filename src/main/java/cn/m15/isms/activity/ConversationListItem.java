/*
 * Draws one conversation row from a ConversationItemData: the title with message count, snippet,
 * unread count, favourite and failed markers, an attachment or content-type line, the contact
 * photo and a chat presence icon. bind fills every view and registers the row for contact updates
 * and chat callbacks. unregisterListeners removes both registrations, and each callback posts a
 * refresh to the row's own handler. In selection mode a check box tagged with the thread id adds
 * or removes that id in the activity's shared selectedThreadIds set.
 */
package cn.m15.isms.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.obvira.data.Channel;
import cn.obvira.data.Contact;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.xmpp.Callback;
import cn.m15.isms.xmpp.IChatManager;

import java.util.ArrayList;

public class ConversationListItem extends RelativeLayout implements CompoundButton.OnCheckedChangeListener, Callback, Contact.UpdateListener
{

    /**
     * Shows chat presence, set only by updateChannelIcon.
     */
    private ImageView channelIcon;
    private ImageView statusIcon;
    
    private QuickContactBadge contactBadge;
    private ImageView favoriteIcon;
    /**
     * 会话未读消息数
     */
    private TextView countView;
    private TextView smsCountView;
    /**
     * 会话主题
     */
    TextView titleView;
    private TextView snippetView;
    private TextView bodyView;
    /**
     * 是否显示联系人头像
     */
    public static boolean showContactPhoto = true;
    /**
     * Set by bind and read again by the refresh methods, which assume bind has already run.
     */
    ConversationItemData conversation;

    private CheckBox checkBox;

    private ConversationActivity activity;

    private Drawable onlineDrawable;
    private Drawable offlineDrawable;
	/**
	 * Null until bind supplies the activity's cache, and updatePhoto needs it set.
	 */
	private ContactPhotoCache photoLoader = null;
	/**
	 * Created when the row is constructed during inflation on the UI thread, so posted refreshes
	 * touch views there.
	 */
	private Handler handler = new Handler();
    
    
    /**
     * The cast fails unless the row is inflated with ConversationActivity as its context. Both
     * presence drawables are loaded once per row.
     */
    public ConversationListItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.activity = (ConversationActivity) context;
        this.onlineDrawable = this.getResources().getDrawable(R.drawable.balls);
        this.offlineDrawable = this.getResources().getDrawable(R.drawable.sm_offline);
        
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.contactBadge = (QuickContactBadge) findViewById(R.id.avatar);
        this.titleView = (TextView) findViewById(R.id.title);
        this.snippetView = (TextView) findViewById(R.id.subtitle);
        this.favoriteIcon = (ImageView) findViewById(R.id.favoritesIcon);
        this.countView = (TextView) findViewById(R.id.count);
        this.smsCountView = (TextView) findViewById(R.id.time);
        this.statusIcon = (ImageView) findViewById(R.id.statusIcon);
        this.bodyView = (TextView) findViewById(R.id.body);
        this.checkBox = (CheckBox) findViewById(R.id.checkbox);
        this.channelIcon = (ImageView) findViewById(R.id.channelIcon);
    }

    public final ConversationItemData getConversation()
    {
        return this.conversation;
    }
    
    /**
     * The count is appended only for more than one message: title "Home" with 3 messages gives
     * "Home (3) ", while with 1 message it gives "Home".
     */
    static CharSequence formatTitle(ConversationItemData cid) {
        String title = cid.getTitle();
        StringBuilder buf = new StringBuilder(title);

        if (cid.getMessageCount() > 1) {
            buf.append(" (" + cid.getMessageCount() + ") ");
        }
        return buf;
    }
    
    /**
     * Presence is looked up only when chat sending is on, the thread has exactly one recipient,
     * and the session is logged in and online; in any other case the icon is cleared.
     */
    final void updateChannelIcon()
    {
        SessionManager session = SessionManager.getInstance();
        IChatManager ichat = IChatManager.getInstance();
        if ((IChatManager.sendIchat) && (conversation.getRecipients().size() == 1)
                && (session.isLoggedIn()) && (ichat.isOnline()))
        {
            ArrayList channels = conversation.getRecipients().get(0).getChannels();
            int n = channels.size();
            // Only channels with plusType 3 are queried. The first one reporting 1 ends the loop
            // with the online icon. If no channel has plusType 3, presence stays -1 and the icon is
            // cleared. Otherwise the last presence queried gives the offline icon.
            int presence = -1;
            for (int i = 0; i < n; i++) {
                Channel channel = (Channel) channels.get(i);
                if (channel.plusType == 3) {
                    presence = ichat.getPresence(channel.address);
                    if (1 == presence) {
                        break;
                    }
                }
            }
            // Example: two plusType 3 channels reporting 0 then 1 give the online icon, while one
            // such channel reporting 0 gives the offline icon.
            switch (presence) {
                case -1:
                    this.channelIcon.setBackgroundDrawable(null);
                    break;
                case 1:
                    this.channelIcon.setBackgroundDrawable(this.onlineDrawable);
                    break;
                default:
                    this.channelIcon.setBackgroundDrawable(this.offlineDrawable);
            }
        }
        else
            this.channelIcon.setBackgroundDrawable(null);
    }
    
    /**
     * A saved contact gets its contact URI and photo id. An unsaved number gets a phone lookup
     * badge, except 15114, which gets the built-in system icon instead of a photo. Multi-recipient
     * threads load photo id 0 and an empty phone lookup. With photos off, the badge is hidden.
     */
    final void updatePhoto() {
        ConversationItemData cid = this.conversation;
        if (showContactPhoto) {
            if (cid.getRecipients().size() == 1) {
                Contact contact = cid.getRecipients().get(0);
                if (contact.existsInDatabase()) {
                    this.contactBadge.assignContactUri(contact.getUri());
                    this.photoLoader.loadPhoto(contactBadge, contact.mPhotoId);
                } else {
                    String number = contact.getNumber();
                    this.contactBadge.assignContactFromPhone(number, true);
                    if (TextUtils.equals("15114", number)) {
                    	this.contactBadge.setImageResource(R.drawable.sm_icon_system);
                    } else {
                    	this.photoLoader.loadPhoto(contactBadge, contact.mPhotoId);
                    }
                }
            } else {
            	this.photoLoader.loadPhoto(contactBadge, 0L);
            	this.contactBadge.assignContactFromPhone("", true);
            }
            this.contactBadge.setVisibility(View.VISIBLE);
        } else {
            this.contactBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the contact-dependent parts again: the title (names), the presence of its channels and
     * the photo.
     */
    final void refreshContactViews() {
        this.titleView.setText(formatTitle(this.conversation));
        this.updateChannelIcon();
        this.updatePhoto();
    }

    /**
     * Any contact update, for any contact, posts a full contact refresh of this row; the contact
     * passed in is not checked.
     */
    public void onUpdate(Contact updated) {
    	this.handler.post(new ConversationItemRefresher(this));
    }

    public final void onComplete() {
    	this.handler.post(new ConversationItemUpdater(this));
    }

    /**
     * Runs for fresh and recycled rows alike, so each view's visibility is set on both branches.
     * The photo cache is stored before updatePhoto needs it.
     */
    public final void bind(ConversationItemData cid, ContactPhotoCache photoLoader)
    {
        this.conversation = cid;
        this.photoLoader = photoLoader;
        // Registered before the title is read, so a contact update landing during bind is not lost.
        Contact.addListener(this);
        this.titleView.setText(formatTitle(cid));
        this.snippetView.setText(cid.getSnippet());
        int count = cid.getUnreadCount();
        boolean favorites = cid.isFavorite();
        // With photos on, the unread count goes in countView next to the favourite star. With
        // photos off, it goes in smsCountView and favoriteIcon is left untouched.
        if (showContactPhoto) {
            this.contactBadge.setVisibility(View.VISIBLE);
            this.smsCountView.setVisibility(View.GONE);
            if (favorites)
                this.favoriteIcon.setVisibility(View.VISIBLE);
            else {
                this.favoriteIcon.setVisibility(View.INVISIBLE);
            }
            if (count > 0) {
                this.countView.setVisibility(View.VISIBLE);
                this.countView.setText(String.valueOf(count));
            } else {
                this.countView.setVisibility(View.INVISIBLE);
            }
        } else {
            this.contactBadge.setVisibility(View.GONE);
            this.countView.setVisibility(View.GONE);
            if (count > 0) {
                this.smsCountView.setVisibility(View.VISIBLE);
                this.smsCountView.setText(String.valueOf(count));
            } else {
                this.smsCountView.setVisibility(View.INVISIBLE);
            }
        }

        // The failed icon shows only for threads that are not drafts and have failed.
        if (!cid.isDraft()) {
            if (cid.hasFailed()){
                this.statusIcon.setVisibility(View.VISIBLE);
                this.statusIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.sm_ic_list_alert_sms_failed));
            }else{
                this.statusIcon.setVisibility(View.GONE);
            }
        } else {
            // a recycled row must not keep a failed icon
            this.statusIcon.setVisibility(View.GONE);
        }

        String content = cid.getContentType();
        // An attachment is described by its content type prefix, image, audio or misc. Any other
        // type, and every row without an attachment, shows the content type string itself.
        if (conversation.hasAttachment()) {
            if (content.startsWith("image"))
                bodyView.setText(R.string.sm_attach_picture_descrip);
            else if (content.startsWith("audio"))
            	bodyView.setText(R.string.sm_attach_audio_descrip);
            else if (content.startsWith("misc"))
            	bodyView.setText(R.string.sm_attach_vcard_descrip);
            else
                bodyView.setText(cid.getContentType());
        }
        else {
            bodyView.setText(cid.getContentType());
        }

        // A Long tag, so onCheckedChanged can put it into the set directly, and the contains check
        // below boxes the long the same way.
        this.checkBox.setTag(Long.valueOf(cid.getThreadId()));
        if (ConversationActivity.selectionMode) {
            this.checkBox.setVisibility(View.VISIBLE);
            if (activity.selectedThreadIds.contains(cid.getThreadId()))
                this.checkBox.setChecked(true);
            else {
                this.checkBox.setChecked(false);
            }
            // setChecked only mirrors the set, so even if a listener from an earlier bind fires,
            // it adds an id already present or removes one that is absent.
            this.checkBox.setOnCheckedChangeListener(this);
        } else {
            this.checkBox.setVisibility(View.GONE);
        }
        // Registers on every bind; unregisterListeners removes it again.
        IChatManager.getInstance().addListener(this);
        
        this.updateChannelIcon();
        this.updatePhoto();
    }
    

    /**
     * Removes both listener registrations made in bind.
     */
    public final void unregisterListeners()
    {
        Contact.removeListener(this);
        IChatManager.getInstance().removeListener(this);
    }

    /**
     * Only the row's check box is handled; the tag set in bind says which thread changed.
     */
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (button.getId()) {
        case R.id.checkbox:
            Long tag = (Long) button.getTag();
            if (checked)
                activity.selectedThreadIds.add(tag);
            else {
                activity.selectedThreadIds.remove(tag);
            }
            break;
        }
    }
}
