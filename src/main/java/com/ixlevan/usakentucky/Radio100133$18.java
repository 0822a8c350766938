package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100133$18
  implements Runnable
{
  final Radio100133 radio;

  Radio100133$18(Radio100133 activity)
  {
    this.radio = activity;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Dialog 3 is removed first so the toast is not hidden behind it.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
