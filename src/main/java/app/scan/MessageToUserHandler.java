/*
 * Handles bundles carrying a message_to_user entry by showing that text through the protection
 * manager's helper, then reporting abort as true.
 */
package app.scan;

import android.os.Bundle;

public final class MessageToUserHandler
  extends GuardedReceiver
{
  @Override
  public final boolean isValidBundle(Bundle bundle)
  {
    return bundle.containsKey("message_to_user");
  }
  
  @Override
  public final boolean shouldAbort(Bundle bundle)
  {
    ProtectionManager.getInstance().getHelper().showMessage(bundle.getString("message_to_user"));
    return true;
  }
}
