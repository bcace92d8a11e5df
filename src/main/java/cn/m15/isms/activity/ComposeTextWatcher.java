/*
 * Text watcher on the message input that keeps the working message, send button and counter in
 * step with each edit, and caps the text length.
 */
package cn.m15.isms.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import cn.m15.isms.R;

final class ComposeTextWatcher
  implements TextWatcher
{
  private CharSequence text;
  private ComposeMessageActivity activity;

  ComposeTextWatcher(ComposeMessageActivity activity)
  {
    this.activity = activity;
  }

  public final void afterTextChanged(Editable s)
  {
    // While the recipients editor has a selected item, everything typed is removed at once.
    if ((activity.recipientsEditor != null) && (activity.recipientsEditor.hasSelectedItem()))
    {
      s.delete(0, s.length());
      return;
    }
    // Text past 420 characters is cut and a toast warns; pasting 430 characters keeps the first
    // 420. The delete fires the watcher again with text now inside the limit.
    if (s.length() > 420)
    {
      s.delete(420, s.length());
      Toast.makeText(activity, R.string.word_number_tanto, Toast.LENGTH_SHORT).show();
    }
  }

  public final void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
    text = s;
  }

  public final void onTextChanged(CharSequence s, int start, int before, int count)
  {
    // The working message gets the new text before the send state and counter are refreshed.
    activity.onUserInteraction();
    activity.workingMessage.setText(s);
    activity.updateSendEnabled();
    ComposeMessageActivity.updateCounter(activity, s);
  }
}
