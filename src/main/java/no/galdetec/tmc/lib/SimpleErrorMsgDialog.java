/*
 * Shows an error message, given as a string resource id, as a long toast.
 */
package no.galdetec.tmc.lib;

import android.content.Context;
import android.widget.Toast;

public abstract class SimpleErrorMsgDialog {

    public static void showErrorToast(Context context, int messageResId) {
        Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show();
    }
}
