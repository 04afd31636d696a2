/*
 * Handles a dialog click in one of two ways, chosen by the mode given at construction. Mode 0
 * treats target as a ProActivity and payload as an order string: it sets the binding state, shows
 * loading, and asks the billing controller to verify the order. Any other mode treats payload as
 * an int array of red, green, blue and alpha and sends the packed color to an IntCallback.
 */
package app.camera;

import android.content.DialogInterface;
import android.graphics.Color;

import com.mm.camera.ProActivity;

import app.editor.IntCallback;

import java.io.Serializable;

public final class ActionClickListener2 implements DialogInterface.OnClickListener
{
	public final Object target;
	public final Serializable payload;
	public final int mode;

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		int mode = this.mode;
		Serializable args;
		Object obj;
		switch(mode)
		{
			case 0:
				obj = this.target;
				args = this.payload;
				ProActivity activity = (ProActivity)obj;
				ProSceneView proView = activity.proView;
				proView.setWechatBindingState(2);
				activity.showLoading(true);
				BillingController billingClient = activity.billingClient;
				// The order is only verified when claimRestoreCallback accepts the new callback;
				// otherwise loading stays shown and nothing is sent.
				if (billingClient.claimRestoreCallback(new ProActivityCallback(activity, 2)))
				{
					String str = (String)args;
					billingClient.verifyOrder(1, str);
				}
				break;
			
			default:
				IntCallback callback = (IntCallback)this.target;
				args = this.payload;
				int[] rgba = (int[])args;
				int alpha = rgba[3];
				// Array order is red, green, blue, alpha, but argb takes alpha first. For example,
				// {255, 0, 0, 128} becomes 0x80FF0000.
				callback.onValueChanged(Color.argb(alpha, rgba[0], rgba[1], rgba[2]));
		}
	}

	public ActionClickListener2(Object target, Serializable payload, int switchVar)
	{
		this.mode = switchVar;
		this.target = target;
		this.payload = payload;
	}
}
