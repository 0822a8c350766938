/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100161$18 implements Runnable
{
	final Radio100161 radio;
	
	Radio100161$18( Radio100161 radio )
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		
		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
	
}
