/*
 * Restores HostActivity's input layout after an error display: it shows the password row if the
 * password error row is shown, otherwise the host row.
 */
package de.ellano.dwtremotecontrol;

import android.widget.LinearLayout;

final class HostStatusRunnable implements Runnable{
    final HostActivity activity;
    
    HostStatusRunnable(HostActivity activity)
    {
        this.activity = activity;
    }                                                               
    
    public final void run()
    {
        // isShown is false when any ancestor is hidden too, so that case also takes the host
        // branch.
        if(((LinearLayout) activity.findViewById(R.id.ll_HostPasswortError)).isShown())
        {
            ((LinearLayout) activity.findViewById(R.id.ll_HostPasswort)).setVisibility(android.view.View.VISIBLE);
            ((LinearLayout) activity.findViewById(R.id.ll_HostPasswortError)).setVisibility(android.view.View.INVISIBLE);
        } else
        {
            ((LinearLayout) activity.findViewById(R.id.ll_HostError)).setVisibility(android.view.View.INVISIBLE);
            ((LinearLayout) activity.findViewById(R.id.ll_Host)).setVisibility(android.view.View.VISIBLE);
        }
    }
}
