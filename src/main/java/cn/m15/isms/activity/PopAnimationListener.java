package cn.m15.isms.activity;

import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;

import cn.m15.isms.util.NumberUtils;

final class PopAnimationListener
  implements Animation.AnimationListener
{
       
    private PopActivity activity;


    PopAnimationListener(PopActivity activity2)
                   {
                    this.activity= activity2;
                                                         }

  /**
   * When the animation ends, fills the views with the current message and slides them in. Nothing
   * happens if no messages are pending.
   */
  public final void onAnimationEnd(Animation paramAnimation)
  {
    int i = activity.pendingMessages.size();
    if (i > 0)
    {
      PopItem localPopItem = activity.getCurrentMessage();
      // The counter is one-based: index 0 of 3 shows "1/3".
      activity.pageCounter.setText(activity.currentIndex + 1 + "/" + i);
      activity.nameText.setText(localPopItem.name);
      activity.addressText.setText(NumberUtils.stripSipUri(localPopItem.address));
      // An empty body clears the text instead of being formatted.
      if (TextUtils.isEmpty(localPopItem.body))
        activity.attachmentText.setText("");
      else
        activity.attachmentText.setText(activity.smsFormatter.addSmileys(localPopItem.body));
      activity.timeText.setText(localPopItem.date);
      activity.avatarLoader.loadPhoto(activity.contactBadge, localPopItem.photoId);
      activity.updateTypeIcons(localPopItem);
      activity.viewFlipper.startAnimation(PopActivity.slideInFromLeft);
      // Next reappears only when more than one message is pending, undoing the hide in
      // onAnimationStart.
      if (i > 1)
          activity.nextButton.setVisibility(View.VISIBLE);
    }
  }

  public final void onAnimationRepeat(Animation paramAnimation)
  {
  }

  public final void onAnimationStart(Animation paramAnimation)
  {
    if (activity.pendingMessages.size() > 1)
      activity.nextButton.setVisibility(View.GONE);
  }
}
