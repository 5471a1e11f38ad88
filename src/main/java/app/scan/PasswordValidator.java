/*
 * Checks a chosen password against its confirmation and a few simple rules, and on success stores
 * it as the master password. validatePassword runs the checks in order, the first failure fixing
 * the returned resource id; only a result of 0 reaches setMasterPassword.
 */
package app.scan;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FSMSPasswordUtility;

import java.io.Serializable;

public final class PasswordValidator implements Serializable
{
  public String password;
  
  public PasswordValidator() {}
  
  /**
   * The byte argument is ignored and only selects this constructor.
   */
  public PasswordValidator(String password, byte unused)
  {
    this(password);
  }
  
  private PasswordValidator(String password)
  {
    this.password = password;
  }
  
  /**
   * Returns 0 when the password is accepted (and stores it), otherwise the
   * string resource id describing why it was rejected.
   */
  public static int validatePassword(String password, String confirmation)
  {
    // This starting id is what a rejected password of five or more characters returns, e.g.
    // "aaaaa" or "12345".
    int result = 2131755563;
    check:
    {
      if ((password != null) && (confirmation != null))
      {
        MobileSecurityApplication.getInstance();
        if (!password.equals(confirmation))
        {
          result = 2131755562;
        }
        else
        {
          // Whitespace is checked before length, so " ab" fails as whitespace rather than as too
          // short.
          for (int j = 0; j < password.length(); j++)
          {
            if (Character.isWhitespace(password.charAt(j)))
            {
              result = 2131755560;
              break check;
            }
          }
          if (password.length() >= 5)
          {
            // Reject passwords made of one repeated character.
            boolean hasDifferentChars = false;
            // Any neighbouring pair that differs is enough, e.g. "aaaab" passes at k = 4.
            for (int k = 1; k < password.length(); k++)
            {
              if (password.charAt(k) != password.charAt(k - 1))
              {
                hasDifferentChars = true;
                break;
              }
            }
            if ((hasDifferentChars) && (!password.equals("12345"))) {
              result = 0;
            }
          }
          else
          {
            result = 2131755561;
          }
        }
      }
      else
      {
        result = 2131755561;
      }
    }
    if (result == 0)
    {
      FSMSPasswordUtility.setMasterPassword(password, null);
      return 0;
    }
    return result;
  }
}
