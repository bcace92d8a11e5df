/*
 * Animation listener for stepping back in the pop-up message viewer: the next button is hidden
 * while the outgoing animation runs, and at its end the current pending message is shown and slid
 * in from the left.
 */
package cn.m15.isms.activity;

import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;

import cn.m15.isms.util.NumberUtils;

final class PopPreviousAnimationListener
  implements Animation.AnimationListener
{
       
    private PopActivity activity;


    PopPreviousAnimationListener(PopActivity activity)
                   {
                    this.activity= activity;
                                                         }

  public final void onAnimationEnd(Animation animation)
  {
    // With no pending messages the views are left unchanged.
    int count = activity.pendingMessages.size();
    if (count > 0)
    {
      PopItem message = activity.getCurrentMessage();
      // The counter is one-based, so index 0 of three messages shows "1/3".
      activity.pageCounter.setText(activity.currentIndex + 1 + "/" + count);
      activity.nameText.setText(message.name);
      activity.addressText.setText(NumberUtils.stripSipUri(message.address));
      // An empty body clears the text; otherwise smileys are rendered into it.
      if (TextUtils.isEmpty(message.body))
        activity.attachmentText.setText("");
      else
        activity.attachmentText.setText(activity.smileyParser.addSmileys(message.body));
      activity.timeText.setText(message.date);
      activity.avatarLoader.loadPhoto(activity.contactBadge, message.photoId);
      activity.updateTypeIcons(message);
      activity.viewFlipper.startAnimation(PopActivity.slideInFromLeft);
      // Next reappears only with more than one message, matching the hide in onAnimationStart.
      if (count > 1)
          activity.nextButton.setVisibility(View.VISIBLE);
    }
  }

  public final void onAnimationRepeat(Animation animation)
  {
  }

  public final void onAnimationStart(Animation animation)
  {
    if (activity.pendingMessages.size() > 1)
      activity.nextButton.setVisibility(View.GONE);
  }
}
