/*
 * Declares one check over a context and a message, answering true or false.
 */
package app.scan;

import android.content.Context;

public abstract interface ContextValidator
{
    public abstract boolean validate(Context context, String message);
}
