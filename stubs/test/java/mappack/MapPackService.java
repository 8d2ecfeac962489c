// Stand-in for a map pack plug-in, a separate app that proves a map pack's licence and isn't here.
// Its Messenger answers message 1 (the nonce in arg1) with reply 0, whose bundle holds "data" made
// from the nonce and this package's name, and an empty "signature": a stand-in can't sign as the
// plug-in's maker, so its reply is unsigned and no check may take it as valid.
package mappack;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class MapPackService extends Service
{
	final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message request)
		{
			if (request.what != 1)
				return;
			Message reply = Message.obtain(null, 0);
			Bundle bundle = new Bundle();
			bundle.putString("data", getPackageName() + ":" + request.arg1);
			bundle.putString("signature", "");
			reply.setData(bundle);
			try
			{
				request.replyTo.send(reply);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent)
	{
		return messenger.getBinder();
	}
}
