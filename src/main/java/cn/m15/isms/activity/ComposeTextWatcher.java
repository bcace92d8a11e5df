package cn.m15.isms.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

/**
 * Keeps the compose box in step with the working message and caps its length.
 */
final class ComposeTextWatcher
  implements TextWatcher
{
  private CharSequence text;
  private ComposeMessageActivity activity;

  ComposeTextWatcher(ComposeMessageActivity paramComposeMessageActivity)
  {
    activity = paramComposeMessageActivity;
  }

  public final void afterTextChanged(Editable paramEditable)
  {
    // While the recipients editor is locked, any typed text is wiped at once.
    if ((activity.recipientsEditor != null) && (activity.recipientsEditor.hasSelectedItem()))
    {
      int k = paramEditable.length();
      paramEditable.delete(0, k);
      return;
    }
    // Text past 420 characters is cut off and a toast is shown; pasting 500 characters keeps the
    // first 420.
    if (paramEditable.length() > 420)
    {
      paramEditable.delete(420, paramEditable.length());
      Toast.makeText(activity, 2131165536, 0).show();
    }
  }

  public final void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
    text = paramCharSequence;
  }

  public final void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
    activity.onUserInteraction();
    activity.workingMessage.setText(paramCharSequence);
    activity.updateSendEnabled();
    ComposeMessageActivity.updateCounter(activity, paramCharSequence);
  }
}
