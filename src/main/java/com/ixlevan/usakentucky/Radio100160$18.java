/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100160$18
  implements Runnable
{
  final Radio100160 radio;

  Radio100160$18(Radio100160 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
