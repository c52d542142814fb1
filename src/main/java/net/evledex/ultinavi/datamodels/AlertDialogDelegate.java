/*
 * Receives an alert dialog's outcome: the dialog, button index, cancel and selection flags, and
 * input text.
 */
package net.evledex.ultinavi.datamodels;

import android.content.DialogInterface;

public interface AlertDialogDelegate {
   public void alertDialogFinished(DialogInterface dialog, int which, Boolean withCancel , Boolean optionSelected, String inputString);
}
