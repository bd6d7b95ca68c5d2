/*
 * Starts an audit sync through Common.syncAudits whenever any broadcast reaches this receiver,
 * whatever action the intent carries.
 */
package com.dradaza.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//========================================================================================================
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context , Intent intent ) {
        Common.syncAudits( context );

    }
}
//========================================================================================================
