/*
 * Draws the compose screen's title bar: the recipient's name, address and photo badge, plus the
 * list of delivery channels the user can pick from. setConversation calls updateRecipients, which
 * builds the channel list from the contact and keeps iChat-type channels (plusType 3) only while
 * presence says they are online. It then picks a default channel, preferring plusType 3, then 4,
 * then index 0. Status goes to the handler given by setHandler as messages 22, 24 and 25, so
 * setHandler must run before setConversation or any channel loader. loadChannels,
 * loadChannelsIfEnabled and refreshPlusChannels later add or drop plusType 3 channels as presence
 * changes.
 */
package cn.m15.isms.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.account.SessionManager;
import cn.obvira.data.Channel;
import cn.obvira.data.Contact;
import cn.obvira.data.ContactList;
import cn.obvira.data.Conversation;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.util.NumberUtils;
import cn.m15.isms.xmpp.IChatManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ComposeTitle extends RelativeLayout {
	
	String TAG = "ComposeTitle";
    ChannelAdapter channelAdapter;
    Conversation conversation;
    LayoutInflater inflater;
    /**
     * Shared channel list backing the picker and the conversation's channel data;
     * updateRecipients, loadPlusChannels and removePlusChannels all change it in place.
     */
    ArrayList channels = new ArrayList();
    QuickContactBadge photoBadge;
    private View root;
    ImageView channelTypeIcon;
    // Chat presence of the recipient (done / sending), set by the compose handler
    View statusIcon;
    private TextView nameView;
    private ImageButton actionButton;
    private TextView addressView;
    
    /**
     * Used with threadSelection to learn which channel types already have messages in the current
     * thread.
     */
    private static String[] projection = {
    	"distinct plus_type"
    };
    
    private static String threadSelection = "thread_id=?";
	private Context context;
	Handler handler;
	private ListView listView;
	/**
	 * Set from the saved default channel in setConversation.
	 */
	private int currentPlusType = -1;
	/**
	 * True once a saved default channel was found; loadPlusChannels then keeps the user's choice
	 * instead of recomputing a default.
	 */
	private boolean channelChecked = false;
	private int plusTypeState = 1;
	/**
	 * Counts setConversation calls whose thread id is positive; while it is zero, the same
	 * conversation is never skipped.
	 */
	private int switchCount = 0;
	private boolean defaultSet = false;
	private boolean ready = false;
	private boolean dirty = false;
	private String contactName = "";
	// 归属于该隐私过的联系人的频道集合
	private ArrayList contactChannels = new ArrayList();
	boolean dialogShowing = false;
	/**
	 * An address equal to this gets a fixed service photo and counts as plusType 3 in
	 * updateChannelTypes.
	 */
	private String serviceNumber = "15114";
	/**
	 * Photo id currently shown. The starting value of -1 makes the first single-contact update
	 * load a photo; 0 marks the generic placeholder.
	 */
	private long photoId = -1;
	private Handler updateHandler = new ChannelListHandler(this);
	
    /**
     * The layout is inflated with this view as its parent, so every view looked up below is a
     * child of this title.
     */
    public ComposeTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    root = inflater.inflate(R.layout.composetitle, this, true);
        photoBadge = (QuickContactBadge) root.findViewById(R.id.avatar_composetitle);
        nameView = (TextView) root.findViewById(R.id.name_composetitle);
        actionButton = (ImageButton) root.findViewById(R.id.p2p_composetitle);
        addressView = (TextView) root.findViewById(R.id.address_composetitle);
        channelTypeIcon = (ImageView) root.findViewById(R.id.channeltype_composetitle);
        statusIcon = root.findViewById(R.id.compose_title_ichat_online);
    }
    
    /*
	 * selectDefaultChannel
	 * 
	 * 在ios通道存在的情况下，优先选中ios通道，其次是sip，然后是sms
	 * 
	 */
	private void selectDefaultChannel(){
		// Reduces to returning when there is no conversation or no channel list.
		if( (conversation == null) || (conversation != null) && (channels == null) ) return;
		conversation.setChannelsData(channels);
		boolean isSIP = false;
		boolean isIOS = false;
		int sipIndex = -1;
		int iosIndex = -1;
		int size = channels.size();
		// If a type appears more than once, the last index wins. For example, with [sms, sip, ios,
		// ios] the default becomes index 3.
		for( int i = 0; i < size; ++ i ){
			Channel channel = (Channel) channels.get(i);
			if( channel.plusType == 3 ){
				iosIndex = i;
				isIOS = true;
			}else if( channel.plusType == 4 ){
				sipIndex = i;
				isSIP = true;
			}
		}
		
		conversation.setChannelsData(channels);
		if( isIOS ){
			conversation.setDefaultChannel(iosIndex, handler);
			updateHandler.sendEmptyMessage(0);
		}else if( isSIP ){
			conversation.setDefaultChannel(sipIndex, handler);
			updateHandler.sendEmptyMessage(0);
		}else{
			conversation.setDefaultChannel(0, handler);
			updateHandler.sendEmptyMessage(0);
		}
	}
    
    public final void setConversation(Conversation conv) {
    	// A conversation is skipped only when it equals the current one and at least one earlier
    	// call had a positive thread id.
    	if( (switchCount > 0) && (conv.equals(conversation)) ){
    		return;
    	}
    	
    	
        if( conv.getThreadId() > 0 ) switchCount++;
    	conversation = conv;    	
    	// setChannels appends every channel to the adapter, so without clearing it first the
    	// picker would list entries twice.
    	if( channelAdapter != null ) channelAdapter.clear();
    	
        try {
            // The first pass with -1 rebuilds channels from the contact; the saved default is
            // looked up only after that.
            updateRecipients(-1);
            int existChannel = -1;//已存在的默认频道
            // The saved default is stored as an address keyed by thread id; a null value matches
            // no channel, so existChannel stays -1.
            String existAddress = (String) Conversation.defaultChannelMap.get(conversation.getThreadId());
            for( int i = 0; i < channels.size(); ++ i ){
				Channel channel = (Channel) channels.get(i);
				if( channel.address.equals(existAddress) ){
					existChannel = i;
					break;
				}
			}
            // 存在保存的默认通道信息
            if( existChannel >= 0 ){
            	defaultSet = true; //一次与联系人通信只需要选一次channel
            	// A second pass with the found index applies the saved channel to the title and
            	// the conversation.
            	updateRecipients(existChannel);
            	currentPlusType = ((Channel) channels.get(existChannel)).plusType; //刚进入时已有历史消息的channel
            	ready = true;
            	channelChecked = true;
            }
        } catch(Exception e) {
            // Any failure is printed and swallowed, so the title may stay partly updated.
            e.printStackTrace();
        }
    }
    
  //当Recipients改变时，需要更新TitlePicker中显示的信息
  	//如果用户选定了频道，直接读取频道中的信息
  	//如果用户没有选定频道，就要确定一个频道来显示
    final void updateRecipients(int checkedItem) {
    	// The adapter is created lazily on the first update.
    	if(channelAdapter == null){
    		channelAdapter = new ChannelAdapter(this, context);
    	}
    	ContactList contacts = conversation.getRecipients();

        int size = contacts.size();
        boolean sameRecipient = false;
        
        String number = "";
    	if (size != 0) {
    		sameRecipient = true;

    		// sameRecipient is true only when every recipient has the same non-zero person id. For
    		// example, two numbers of person 42 are shown as one contact, while unknown numbers
    		// (id 0) never are.
    		long firstRecipientId = contacts.get(0).mPersonId;
            for (int i = 1; i < size; i++) {
                if (firstRecipientId != contacts.get(i).mPersonId) {
                    sameRecipient = false;
                    break;
                }
            }

            if ((firstRecipientId == 0) && sameRecipient) {
                sameRecipient = false;
            }
        }
    	Contact contact;
    	ArrayList channelsData;
    	// Zero recipients also take this branch, because sameRecipient stays false; then the query
    	// is skipped and only the placeholder and empty name are set.
    	if (contacts.size() != 1 && !sameRecipient) {
    		// 多个联系人：根据会话中已有消息的频道类型决定显示
    		if (contacts.size() > 0) {
    			actionButton.setVisibility(View.GONE);
    			// One distinct type in the thread is reported as is, and several are reported as
    			// 5. For example, sms plus iChat rows give count 2, so plusType becomes 0 and 5 is
    			// sent. With no cursor or no rows, 1 is sent.
    			Cursor cursor = ProviderHelper.query(context, context.getContentResolver(),
    					MessageContract.CONTENT_URI, projection, threadSelection,
    					new String[]{Long.toString(conversation.getThreadId())}, null);
    			int plusType = 1;
    			int count = 0;
    			if (cursor != null) {
    				if (cursor.moveToNext()) {
    					plusType = cursor.getInt(0);
    				}
    				count = cursor.getCount();
    				cursor.close();
    			}
    			if (count > 1) {
    				plusType = 0;
    			}
    			if (plusType == 0) {
    				sendPlusType(5);
    			} else {
    				sendPlusType(plusType);
    			}
    		}
    		// The placeholder is set only once; photoId 0 records that it is already shown.
    		if (photoId != 0) {
    			photoBadge.setImageResource(R.drawable.contact_photo);
    			photoId = 0;
    		}
    		photoBadge.assignContactFromPhone("", true);
    		addressView.setText("");
    		nameView.setText(contacts.formatNames(", "));
    	} else {
    		contact = contacts.get(0);
    		contactName = contact.getName();
    		number = contact.getNumber();
    		/*
    		 * 如果频道集合为空，说明这是第一条消息，就需要将头像和名称显示出来
    		 */
    		if( channels == null || channels.size() == 0 || checkedItem == -1 ){
    			this.contactChannels = contact.getChannels();	//获得用户所有的可用频道(包括短信，手机)	    			
    			channelsData = contactChannels;
    			
    			//遍历channels获得ios通道
    			boolean isIchat = true;
    			// iChat counts only when the send flag is on, the session is logged in and the
    			// chat manager is online.
    			if ((!IChatManager.sendIchat)
    					|| (!SessionManager.getInstance().isLoggedIn())
    					|| (!IChatManager.getInstance().isOnline())) {
    				isIchat = false;
    			}
    			
    			IChatManager chatManager = IChatManager.getInstance();
    			HashMap presences = chatManager.getPresenceMap();
    			int i = 0;
    			int channelCount = channelsData.size();
    			boolean isIos = false;
    			boolean offlineIos = false;
    			boolean hasnotRegisted = false;//当前频道可能存在但还未来得及创建
    			channels.clear();
    			
                // Non-iChat channels are always kept. An iChat channel is kept only when its
                // presence value is above 0; a value of 0 or less marks it offline, and a missing
                // entry marks it not yet registered.
                for ( i = 0; i < channelCount; ++ i ){
    				Channel channel = (Channel) channelsData.get(i);
    				if( channel.plusType != 3 ){    					
    					channels.add(channel);
    				}else{
    					if( !isIchat ) continue;
    					if( presences == null ) continue;
    					
    					// 确保ios可用
    					Object offlineObj = presences.get(channel.address);
    					if (offlineObj != null) {
    						int offline = ((Integer)offlineObj).intValue();
    						if (offline > 0 ) {
    							channels.add(channel);
    							isIos = true;
    						} else {
    							offlineIos = true;
    						}
    					} else {
    						hasnotRegisted = true;
    					}
    				}          			
				}
				
                // Message 22 reports iChat state: arg1 is 0 if any iChat channel was kept, 10 if
                // one exists but is offline or unregistered, and -2 otherwise, including when
                // iChat is disabled.
                Message m = new Message();
            	m.what = 22;
            	if(isIos){
            		m.arg1 = 0;
            	}else if(offlineIos ||hasnotRegisted){
            		m.arg1 = 10;
            	}else{
            		m.arg1 = -2;
            	}
            	handler.sendMessage(m);
                setChannels(channels);
    		}
    	
	    	if( checkedItem != -1 ){
	    		// If the conversation rejects the index, its channel data is refreshed from
	    		// channels and the call is retried once.
	    		boolean isSuccess = conversation.setDefaultChannel(checkedItem, handler);
	    		if( !isSuccess ){
	    			conversation.setChannelsData(channels);
	    			conversation.setDefaultChannel(checkedItem, handler);
	    		}
	    		String address = ((Channel) channels.get(checkedItem)).address;
	    		String name = conversation.getDefaultChannel().name;
	    		conversation.setChannelsData(channels);
	    		plusTypeState = ((Channel) channels.get(checkedItem)).plusType;
	    		
	    		// The name falls back from the channel's name, to the contact name unless it is
	    		// just the address, to a default string.
	    		if (!TextUtils.isEmpty(name)) {
	    			nameView.setText(name);
	    		} else if (!TextUtils.isEmpty(contactName) && !contactName.equals(address)) {
	    			nameView.setText(contactName);
	    		} else {
	    			nameView.setText(context.getResources().getText(R.string.default_compose_name));
	    		}
	    		
	            addressView.setText(NumberUtils.stripSipUri(address));
	    	}else if( conversation.getDefaultChannel()!= null ){
	    		String address = conversation.getDefaultChannel().address;
	    		String name = conversation.getDefaultChannel().name;
	    		 addressView.setText(NumberUtils.stripSipUri(address));
	    		if (!TextUtils.isEmpty(name)) {
	     			nameView.setText(name);
	     		} else if (!TextUtils.isEmpty(contactName) && !contactName.equals(address)) {
	     			nameView.setText(contactName);
	     		} else {
	     			nameView.setText(context.getResources().getText(R.string.default_compose_name));
	     		}
	    	}else{
	    		// Without a default channel, the raw contact number is shown.
	    		addressView.setText(number);	
	    		if (!TextUtils.isEmpty(contactName)) {
	    			nameView.setText(contactName);
	    		} else {
	    			nameView.setText(context.getResources().getText(R.string.default_compose_name));
	    		}
	    	}
	    	
	    	// The photo is reloaded only when the contact's photo id changed; the service number
	    	// uses a fixed image, and other photos load on a background thread.
	    	if(photoId != contact.mPhotoId){
	        	if(TextUtils.equals(serviceNumber, number)){
	        		photoBadge.setImageResource(R.drawable.privacy_service_photo);
	        	}else{
	        		new Thread(new TitlePhotoLoader(this, context, contact.mPhotoId)).start();
	        	}
	        	photoId = contact.mPhotoId;
	    	}
	    	
	    	// A badge for a saved contact opens that contact; otherwise it is tied to the phone
	    	// number.
	    	if (contact.existsInDatabase()) {
				photoBadge.assignContactUri(contact.getUri());
			} else {
				photoBadge.assignContactFromPhone(number, true);
			}
    	}
    	
    	// When all recipients are the same person, every entry after the first is removed from the
    	// list returned by getRecipients.
    	if (sameRecipient) {
    		// 从末尾开始删除，避免下标移位
            for (int i = contacts.size() - 1; i >= 1; i--) {
            	contacts.remove(i);
            }
        }
    }
    
    public final void setActionBackground(int resId) {
    	try {
            actionButton.setBackgroundResource(resId);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void setOnClickListener(View.OnClickListener listener){
    	// Overridden so a listener set on the title only reacts to the action button, not to taps
    	// elsewhere on the layout.
    	actionButton.setOnClickListener(listener);
    }
    
    //点击频道按钮，弹出选择频道画面,根据点击的频道改变当前最上方的地址显示
    public final void showChannelPicker(){
    	// The flag is set before the dialog shows, so repeated taps open only one picker.
    	if( !dialogShowing ){
    		dialogShowing = true;
    		View view = inflater.inflate(R.layout.conversation_title_switcher, null);
    		listView = (ListView) view.findViewById(R.id.list_view);

    		AlertDialog dialog = new AlertDialog.Builder(context)
    	        .setView(view)
    	        .setTitle(R.string.select_reces)
    	        .show();

    		dialog.setOnDismissListener(new ComposeTitleDismissListener(this));
    		listView.setOnItemClickListener(new ChannelItemClickListener(this, dialog));

    		// The adapter is the same one setChannels fills, so the picker lists the current
    		// channels.
    		listView.setAdapter(channelAdapter);
    	}
    }
    
    public final void setHandler(Handler mHandler){
    	handler = mHandler;
    }
    
    // 返回频道类型对应的文字资源id
    static int getPlusTypeLabel(String address, int plusType){
    	int sourceId;
    	
    	if (plusType == 1 && address.startsWith("12520")) {
    		sourceId = R.string.compose_title_dialog_fetion12520;
    	} else if (plusType == 4) {
    		sourceId = R.string.compose_title_dialog_fetion;
    	} else if (plusType == 3) {
    		sourceId = R.string.compose_title_dialog_ichat;
    	} else {
    		sourceId = R.string.compose_title_dialog_sms;
    	}
    	
    	return sourceId;
    }

    // 设置联系人的channel集合
    private void setChannels(ArrayList list) {
    	conversation.setChannelsData(list);
    	int size = list.size();
    	boolean isSIP = false;
    	boolean isIOS = false;
    	int sipIndex = 0;
    	int iosIndex = 0;
		for( int i = 0; i < size; ++ i ){
			int type = ((Channel) list.get(i)).plusType;
			if( type == 4 ){
				isSIP = true;
				conversation.setDefaultChannel(i, handler);
				plusTypeState = 4;
				sipIndex = i;
			}
			if( type == 3 ){
				isIOS = true;
				conversation.setDefaultChannel(i, handler);
				plusTypeState = 3;
				iosIndex = i;
			}
			
			channelAdapter.add((Channel) list.get(i));
		}
		
		if( isIOS ){
			conversation.setDefaultChannel(iosIndex, handler);
		}else if( isSIP ){
			conversation.setDefaultChannel(sipIndex, handler);
		}else{
			conversation.setDefaultChannel(0, handler);
		}
    }
 
    /**
     * Returns without changes if the views, conversation or default channel are missing; otherwise
     * it uses the same name fallback as updateRecipients.
     */
    public final void refreshTitle(){
    	if( addressView == null || nameView == null || conversation == null
        		|| conversation.getDefaultChannel() == null )
        	return;
        	
        String address = NumberUtils.stripSipUri(conversation.getDefaultChannel().address);
        addressView.setText(address);
        
        String name = conversation.getDefaultChannel().name;
        if (!TextUtils.isEmpty(name)) {
            nameView.setText(name);
        } else if (!TextUtils.isEmpty(contactName) && !address.equals(contactName)) {
            nameView.setText(contactName);
        } else {
            nameView.setText(context.getResources().getText(R.string.default_compose_name));
        }
    }
    
    // Reloads the photo of a single recipient, e.g. after the contact was edited.
    public final void refreshPhoto() {
    	// Only a single recipient has a photo to reload; for the service number, photoId is
    	// updated but no photo is loaded.
    	if (conversation == null || conversation.getRecipients().size() != 1) {
    		return;
    	}
    	Contact contact = conversation.getRecipients().get(0);
    	if (!TextUtils.equals(serviceNumber, contact.getNumber())) {
    		new Thread(new TitlePhotoLoader(this, context, contact.mPhotoId)).start();
    	}
    	photoId = contact.mPhotoId;
    }

    public final void loadChannels() {
		// Chooses by the chat manager's online state, while loadChannelsIfEnabled below chooses by
		// the send flag and login state.
		if (IChatManager.getInstance().isOnline()) {
			loadPlusChannels();
		} else {
			removePlusChannels();
		}
	}
    
    public final void loadChannelsIfEnabled() {
		if (IChatManager.sendIchat
				&& SessionManager.getInstance().isLoggedIn()) {
            loadPlusChannels();
        } else {
        	removePlusChannels();
        }
	}
    
    // 读取某联系人的频道集合，用于判断是否显示ios channel
    // 频道选中状态
    private void loadPlusChannels() {
    	ArrayList chs = contactChannels;
    	IChatManager chatManager = IChatManager.getInstance();
    	HashMap presences = chatManager.getPresenceMap();
    	boolean offline = false;
    	boolean online = false;
    	int size = chs.size();
    	for( int i = 0; i < size; ++ i ){
    		Channel channel = (Channel) chs.get(i);
    		if( channel.plusType != 3 ) continue;
    		
    		String address = channel.address;
    		if( presences == null ) continue;
    		
    		// 确保ios可用
    		Object offlineObj = presences.get(address);
    		if (offlineObj != null) {
    			int off = ((Integer)offlineObj).intValue();
    			if (off > 0) {
    				boolean exist = false;
    				int channelCount = channels.size();
    				for( int j = 0; j < channelCount; ++ j ){
    					String channelAddress = ((Channel) channels.get(j)).address;
    					if( channelAddress.equals(address) ){ 
    						exist = true;
    					}
    				}
    				
    				if( !exist ) channels.add(channel);
    				online = true;
    			} else {
    				channels.remove(channel);
    				offline = true;
    			}
    		}         			
		}
    	
    	// Message 24 uses the same arg1 codes as message 22: 0 online, 10 offline, -2 none.
    	Message m = new Message();
        m.what = 24;
    	if(online){
    		m.arg1 = 0;
    	}else if(offline){
    		m.arg1 = 10;
    	}else{
    		m.arg1 = -2;
    	}
    	handler.sendMessage(m);
    	
		// 用户已选择，并且现在无法获得ios通道时，应切去默认通道
    	if (channelChecked && !online ) {
    		updateHandler.sendEmptyMessage(0);
    		int channelCount = channels.size();
    		conversation.setChannelsData(channels);
        	boolean isSIP = false;
        	int sipIndex = -1;
    		for( int i = 0; i < channelCount; ++ i ){
    			Channel channel = (Channel) channels.get(i);
    			if( channel.plusType == 4 ){
    				sipIndex = i;
    				isSIP = true;
    			}
        	}
    		
    		Channel defaultChannel = conversation.getDefaultChannel();
    		if( (channelChecked && (defaultChannel != null && defaultChannel.plusType == 3)) || !channelChecked ){
    			if( isSIP ){
        			conversation.setDefaultChannel(sipIndex, handler);
        			updateHandler.sendEmptyMessage(0);
        		}else{
        			conversation.setDefaultChannel(0, handler);
        			updateHandler.sendEmptyMessage(0);
        		} 
    		}
        } else if (channelChecked && online ){
        	// 用户已经选择，并且现在仍有可用ios通道，刷新一下即可
        	updateHandler.sendEmptyMessage(0);
        }else{
        	// Without a user choice, the default is recomputed from scratch.
        	selectDefaultChannel();
        }
    }
    
    private void removePlusChannels(){
    	int size = channels.size();
		ArrayList removeList = new ArrayList();
		for( int i = 0; i< size; ++ i ){
			if( ((Channel) channels.get(i)).plusType == 3 )
				removeList.add(i);
		}
		
		int removeCount = removeList.size();
		// 从末尾开始删除，避免下标移位
		for( int i = removeCount - 1; i >= 0; -- i ){
			// The cast unboxes to int, so remove(int) drops by position rather than matching an
			// Integer object.
			int index = (Integer) removeList.get(i);
			channels.remove(index);
		}
		
		// Reports no iChat channel (-2) and then reselects a default from what remains.
		Message m = new Message();
    	m.what = 24;
    	m.arg1 = -2;
    	handler.sendMessage(m);
    	selectDefaultChannel();
    }
    
    public final void refreshPlusChannels(){
    	// Only the send flag is checked here, not login or online state.
    	if (IChatManager.sendIchat) loadPlusChannels();
    }
    
    public final void updateChannelTypes(List addresses){
    	boolean isSMS = false;
    	boolean isIOS = false;
    	boolean isSIP = false;
    	
    	int size = addresses.size();
    	for (int i = 0; i < size; ++ i) {
    		String address = (String) addresses.get(i);
    		// An address equal to the service number, or one with a dot after its first character,
    		// counts as iChat; a "sip" prefix counts as fetion; anything else counts as SMS.
    		if (address.equals(serviceNumber)) {
				isIOS = true;
			} else if (address.startsWith("sip")) {
				isSIP = true;
			} else {
				if (address.indexOf(".") > 0) {
					isIOS = true;
				} else {
					isSMS = true;
				}
			}
    		
    		if( isIOS && isSMS && isSIP ){
    			break;
    		}
    	}
    	
    	// Any two kinds or more are reported as mixed (5). For example, a plain number plus a sip:
    	// address gives 5, and an empty list gives 1.
    	if( (isIOS && isSMS && isSIP) || (isIOS && isSMS) || (isIOS && isSIP) || (isSMS && isSIP) ){
    		sendPlusType(5);
    	}else if( isIOS ){
    		sendPlusType(3);
    	}else if( isSIP ){
    		sendPlusType(4);
    	}else{
    		sendPlusType(1);
    	}
    	
    }
    
    /**
     * Message 25 carries the plus type in arg1 to the handler set by setHandler.
     */
    private void sendPlusType(int type){
    	Message m = new Message();
    	m.arg1 = type;
    	m.what = 25;
    	handler.sendMessage(m);
    }
}
