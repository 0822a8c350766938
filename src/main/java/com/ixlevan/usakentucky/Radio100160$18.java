package com.ixlevan.usakentucky;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
final class Radio100160$18
  implements Runnable
{
  final Radio100160 this$0;

  Radio100160$18(Radio100160 radio)
  {
    this.this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
