/*
 * Starts the InsuranceSync service on each broadcast received while NetworkState reports a
 * connection; broadcasts that arrive while disconnected do nothing.
 */
package lorvotro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lorvotro.background.InsuranceSync;
import lorvotro.util.NetworkState;

public class NetworkStateReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(NetworkState.isConnected(context))
		{
			Intent syncService = new Intent(context, InsuranceSync.class);
			context.startService(syncService);
		}
	}
}
