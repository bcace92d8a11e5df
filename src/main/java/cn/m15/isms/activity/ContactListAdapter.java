/*
 * Lists contact search results as rows showing photo, name, number and a highlighted match line,
 * and it also tracks the list's scroll state. Each row keeps a holder in its view tag. While the
 * list flings, photo loading is paused and highlighting is deferred: the row's date view is tagged
 * with the contact's personId instead. When scrolling settles, photos resume and each visible row
 * whose tag still matches its current contact is highlighted. The scroll state is stored on the
 * activity so that getView can read it.
 */
package cn.m15.isms.activity;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

final class ContactListAdapter extends ArrayAdapter implements AbsListView.OnScrollListener {
    private Context context;
    private SearchContactsActivity activity;
    private LayoutInflater inflater;

    public ContactListAdapter(SearchContactsActivity activity, Context context) {
        super(context, R.layout.new_message_search_contact_list_item);
        this.activity = activity;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Items must be ContactItem.
        ContactItem contact = (ContactItem) getItem(position);
        ViewHolder holder;
        View itemView = convertView;
        // A null convertView means a new row, so it is inflated and its child views are cached in
        // a holder. A recycled row reuses the holder from its tag.
        if (convertView == null) {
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
        holder.displayName = contact.displayName;
        holder.number = contact.getNumber();
        holder.titleView.setText(holder.displayName);
        holder.subtitleView.setText(NumberUtils.stripSipUri(holder.number));
        holder.contact = contact;
        // The photo loader binds the photo for photoId into the icon view.
        activity.photoLoader.loadPhoto(holder.icon, contact.photoId);
        // While flinging, highlighting is deferred until scrolling settles.
        if (activity.listScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            highlightMatch(holder);
            // A null tag marks the row as already highlighted, so the settle pass in
            // onScrollStateChanged skips it.
            holder.dateView.setTag(null);
        } else {
            // The personId tag lets the settle pass check that this row still shows the same
            // contact. Rows are recycled, so another contact may have been bound in the meantime.
            holder.dateView.setTag(new Long(contact.personId));
            holder.dateView.setText("");
        }
        return itemView;
    }

    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        activity.listScrollState = scrollState;
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            activity.photoLoader.pause();
            return;
        }
        activity.photoLoader.resume();
        // Only the attached children are walked. For example, 8 visible rows means 8 holders are
        // checked, not the whole result list.
        int childCount = view.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ViewHolder viewHolder = (ViewHolder) view.getChildAt(i).getTag();
            if (viewHolder != null && viewHolder.dateView.getTag() != null) {
                long personId = ((Long) viewHolder.dateView.getTag()).longValue();
                if (viewHolder.contact.personId == personId) {
                    highlightMatch(viewHolder);
                }
            }
        }
    }

    /**
     * Works in one of two modes, depending on priority. For any priority other than 1,
     * buildDisplayName returns the text and fills matchIndexes, and each listed character is
     * coloured. For priority 1, the date line is cleared and the search query is highlighted
     * inside the number in the subtitle. Exceptions are caught and ignored, which leaves whatever
     * text was already set.
     */
    private void highlightMatch(ViewHolder holder) {
        try {
            if (holder.contact.priority != 1) {
                ArrayList matchIndexes = new ArrayList();
                String nameAndNumber = holder.contact.buildDisplayName(matchIndexes);
                SpannableString spannableString = new SpannableString(nameAndNumber);
                int size = matchIndexes.size();
                for (int i = 0; i < size; i++) {
                    int index = ((Integer) matchIndexes.get(i)).intValue();
                    // Each index colours one character, from index to index+1. For example,
                    // indexes 0 and 3 colour the first and fourth characters.
                    spannableString.setSpan(new ForegroundColorSpan(activity.matchedColor.intValue()),
                            index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.dateView.setText(spannableString);
                return;
            }
            holder.dateView.setText("");
            String query = activity.contactSearcher.getQuery();
            // For example, query "123" in number "0123456" gives start 1 and end 4.
            int start = holder.number.indexOf(query);
            int end = query.length() + start;
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
                    holder.number);
            spannableStringBuilder.setSpan(activity.highlightSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Numbers containing "sip" are shown stripped and without the span, because the span
            // offsets were measured on the unstripped number.
            if (holder.number.contains("sip")) {
                holder.subtitleView.setText(NumberUtils.stripSipUri(holder.number));
            } else {
                holder.subtitleView.setText(spannableStringBuilder);
            }
        } catch (Exception e) {
        }
    }
}
