package app.scan;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FSMSPasswordUtility;

import java.io.Serializable;

public final class PasswordValidator implements Serializable
{
  public String password;
  
  public PasswordValidator() {}
  
  public PasswordValidator(String paramString, byte paramByte)
  {
    this(paramString);
  }
  
  private PasswordValidator(String paramString)
  {
    this.password = paramString;
  }
  
  /**
   * Returns 0 when the password is accepted (and stores it), otherwise the
   * string resource id describing why it was rejected.
   */
  public static int validatePassword(String paramString1, String paramString2)
  {
    // Starts as the rejection id for a password of five or more characters that fails the content
    // rules. Only a password that passes every check reaches 0.
    int i = 2131755563;
    check:
    {
      if ((paramString1 != null) && (paramString2 != null))
      {
        MobileSecurityApplication.getInstance();
        if (!paramString1.equals(paramString2))
        {
          i = 2131755562;
        }
        else
        {
          // Any whitespace character rejects the password before its length is checked.
          for (int j = 0; j < paramString1.length(); j++)
          {
            if (Character.isWhitespace(paramString1.charAt(j)))
            {
              i = 2131755560;
              break check;
            }
          }
          if (paramString1.length() >= 5)
          {
            // Reject passwords made of one repeated character.
            boolean hasDifferentChars = false;
            for (int k = 1; k < paramString1.length(); k++)
            {
              if (paramString1.charAt(k) != paramString1.charAt(k - 1))
              {
                hasDifferentChars = true;
                break;
              }
            }
            // A password of five or more characters passes only if it is not one repeated
            // character and is not "12345". For example, "aaaaa" keeps the initial id.
            if ((hasDifferentChars) && (!paramString1.equals("12345"))) {
              i = 0;
            }
          }
          else
          {
            i = 2131755561;
          }
        }
      }
      else
      {
        i = 2131755561;
      }
    }
    // The master password is stored only on success, so both arguments were non-null and equal.
    if (i == 0)
    {
      FSMSPasswordUtility.setMasterPassword(paramString1, null);
      return 0;
    }
    return i;
  }
}
