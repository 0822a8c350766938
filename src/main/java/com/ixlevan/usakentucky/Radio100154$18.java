package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100154$18 implements Runnable
{
  final Radio100154 outer;

  Radio100154$18(Radio100154 radio)
  {
    super();
    outer = radio;
  }

  // Reports that no track info could be obtained
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Dialog 3 is removed first so it does not stay open behind the message.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
