package app.scan;

import android.os.Bundle;

public final class MessageToUserHandler
  extends GuardedReceiver
{
  @Override
  public final boolean isValidBundle(Bundle paramBundle)
  {
    return paramBundle.containsKey("message_to_user");
  }
  
  /**
   * Always returns true after showing the bundled message.
   */
  @Override
  public final boolean shouldAbort(Bundle paramBundle)
  {
    ProtectionManager.getInstance().getHelper().showMessage(paramBundle.getString("message_to_user"));
    return true;
  }
}
