/*
 * Dialog button listener whose onClick ignores both the dialog and the pressed button.
 */
package com.pelrovik.replaybutton;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener
{

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
