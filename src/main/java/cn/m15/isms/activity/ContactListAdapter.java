package cn.m15.isms.activity;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.m15.isms.R;
import cn.m15.isms.contact.ContactItem;
import cn.m15.isms.util.NumberUtils;

/**
 * Lists contact search results. As the scroll listener, it pauses the photo helper and defers
 * highlighting while flinging.
 */
final class ContactListAdapter extends ArrayAdapter implements AbsListView.OnScrollListener {
    private Context context;
    private SearchContactsActivity activity;
    private LayoutInflater inflater;

    public ContactListAdapter(SearchContactsActivity activity2, Context context2) {
        super(context2, R.layout.new_message_search_contact_list_item);
        activity = activity2;
        context = context2;
        // "layout_inflater" is Context.LAYOUT_INFLATER_SERVICE.
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        // Items must be ContactItem.
        ContactItem contact = (ContactItem) getItem(position);
        ViewHolder holder;
        View itemView = view;
        // The holder is stored as the tag, so findViewById runs once per row view, not once per
        // bind.
        if (view == null) {
            itemView = inflater.inflate(R.layout.new_message_search_contact_list_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) itemView.findViewById(R.id.ConversationListItem_Icon);
            holder.titleView = (TextView) itemView.findViewById(R.id.ConversationListItem_From);
            holder.subtitleView = (TextView) itemView.findViewById(R.id.ConversationListItem_Subject);
            holder.dateView = (TextView) itemView.findViewById(R.id.ConversationListItem_Date);
            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) itemView.getTag();
        }
        holder.address = contact.displayName;
        holder.body = contact.getNumber();
        holder.titleView.setText(holder.address);
        holder.subtitleView.setText(NumberUtils.stripSipUri(holder.body));
        holder.contact = contact;
        activity.cursorHelper.loadPhoto(holder.icon, contact.photoId);
        // While flinging, highlighting is deferred until scrolling settles.
        if (activity.pressCount != 2) {
            highlightMatch(holder);
            holder.dateView.setTag(null);
        } else {
            // The person id tag marks the row as not yet highlighted. Binding resets it, so a
            // recycled row never keeps a stale tag.
            holder.dateView.setTag(new Long(contact.personId));
            holder.dateView.setText("");
        }
        return itemView;
    }

    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        activity.pressCount = scrollState;
        // State 2 is SCROLL_STATE_FLING: photos pause, and rows bound meanwhile get a tag instead
        // of a highlight.
        if (scrollState == 2) {
            activity.cursorHelper.pause();
            return;
        }
        activity.cursorHelper.resume();
        int childCount = view.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ViewHolder viewHolder = (ViewHolder) view.getChildAt(i).getTag();
            if (viewHolder != null && viewHolder.dateView.getTag() != null) {
                long longValue = ((Long) viewHolder.dateView.getTag()).longValue();
                // The id must still match the holder's contact, so a view rebound to another
                // contact is skipped.
                if (viewHolder.contact.personId == longValue) {
                    highlightMatch(viewHolder);
                }
            }
        }
    }

    private void highlightMatch(ViewHolder holder) {
        try {
            // A priority other than 1 colors each matched name character. Priority 1 highlights
            // the query inside the number.
            if (holder.contact.priority != 1) {
                ArrayList arrayList = new ArrayList();
                String nameAndNumber = holder.contact.buildDisplayName(arrayList);
                SpannableString spannableString = new SpannableString(nameAndNumber);
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    int intValue = ((Integer) arrayList.get(i)).intValue();
                    // Each index colors one character, so indexes 0 and 3 color the first and
                    // fourth letters. Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
                    spannableString.setSpan(new ForegroundColorSpan(activity.matchedColor.intValue()),
                            intValue, intValue + 1, 33);
                }
                holder.dateView.setText(spannableString);
                return;
            }
            holder.dateView.setText("");
            String query = activity.contactSearcher.getQuery();
            int indexOf = holder.body.indexOf(query);
            // The end is the start plus the query length, so "800" in "13800" spans 2 to 5. A
            // query absent from the body gives -1; the setSpan throw is absorbed below and the
            // text set in getView stays.
            int length = query.length() + indexOf;
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
                    holder.body);
            spannableStringBuilder.setSpan(activity.highlightSpan, indexOf, length, 33);
            // Numbers containing "sip" are shown stripped and without the highlight.
            if (holder.body.contains("sip")) {
                holder.subtitleView.setText(NumberUtils.stripSipUri(holder.body));
            } else {
                holder.subtitleView.setText(spannableStringBuilder);
            }
        } catch (Exception e) {
        }
    }
}
