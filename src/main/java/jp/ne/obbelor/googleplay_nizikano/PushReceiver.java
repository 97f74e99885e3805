/*
 * Takes the PUSH and MAIN strings and the PUSH_NUM integer from the broadcast's extras. It passes
 * them to UseJS.push_info_conf, using a UseJS built from the receiver's context with null as its
 * second argument.
 */
package jp.ne.obbelor.googleplay_nizikano;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
        Bundle bundle = intent.getExtras();
        String push = bundle.getString("PUSH");
        String main = bundle.getString("MAIN");
        // getInt yields 0 when PUSH_NUM is absent.
        int num = bundle.getInt("PUSH_NUM");

        UseJS useJs = new UseJS(context, null);
        useJs.push_info_conf(push, main, num);

	}

}
