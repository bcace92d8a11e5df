/*
 * Grid click listener that appends the chosen smiley text to the message input, then hides the
 * insert grid and clears the activity's grid-visible state.
 */
package cn.m15.isms.activity;

import android.view.View;
import android.widget.AdapterView;

import cn.m15.isms.util.SmileyParser;

final class ComposeSmileyClickListener
  implements AdapterView.OnItemClickListener
{

        ComposeSmileyClickListener(ComposeMessageActivity activity)
                {
                    this.activity = activity;
                               }

private ComposeMessageActivity activity;

  public final void onItemClick(AdapterView parent, View view, int position, long id)
  {
    // The clicked position indexes SMILEY_TEXTS directly, so the grid's items must line up with
    // that array.
    activity.messageInput.append(SmileyParser.SMILEY_TEXTS[position]);
    activity.insertGrid.setVisibility(View.GONE);
    ComposeMessageActivity.clearInsertGridVisible(activity);
  }
}
