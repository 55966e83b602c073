/*
 * Runnable that shows KonfigActivity's password row and hides its error row, using INVISIBLE so
 * the error row keeps its layout space.
 */
package de.ellano.dwtremotecontrol;

import android.widget.LinearLayout;

final class KonfigPasswordRunnable implements Runnable{
    final KonfigActivity activity;
    
    KonfigPasswordRunnable(KonfigActivity activity)
    {
        this.activity = activity;
    }                                                               
    
    public final void run()
    {
        ((LinearLayout) activity.findViewById(R.id.ll_Passwort)).setVisibility(android.view.View.VISIBLE);
        ((LinearLayout) activity.findViewById(R.id.ll_Error)).setVisibility(android.view.View.INVISIBLE);
    }
}
