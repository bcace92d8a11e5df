/*
 * Reacts to the XMPP connection closing on error; the other connection callbacks do nothing. A
 * stream error with code conflict opens the conflict dialog and stops there. Any other error
 * starts a login through the shared IChatManager, but only when it is offline and
 * IChatManager.running is false.
 */
package cn.m15.isms.xmpp;

import android.content.Intent;

import cn.m15.isms.activity.IChatConflictDialog;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;

final class ConnectionEventListener
  implements ConnectionListener
{
  private IChatManager owner;

  ConnectionEventListener(IChatManager manager)
  {
    this.owner = manager;
  }

  public final void connectionClosed()
  {
  }

  public final void connectionClosedOnError(Exception exception)
  {
	  if (exception instanceof XMPPException ) {
		  XMPPException err = (XMPPException)exception;
		  StreamError streamError = null;
		  
		  if (err != null && (streamError = err.getStreamError()) != null) {
			  if (streamError.getCode().equals("conflict")) {
				  Intent intent = new Intent(owner.context, IChatConflictDialog.class);
				  // Starting an activity from a context that is not an Activity needs this flag.
				  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				  owner.context.startActivity(intent);
				  // Returning here keeps a conflict from also triggering the login below.
				  return;
			  }
		  }
	  }
    if ((!this.owner.isOnline()) && (!IChatManager.running))
      this.owner.login(null, false);
  }

  public final void reconnectingIn(int seconds)
  {
  }

  public final void reconnectionFailed(Exception exception)
  {
  }

  public final void reconnectionSuccessful()
  {
  }
}
