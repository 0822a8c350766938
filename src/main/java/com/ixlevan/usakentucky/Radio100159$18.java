package com.ixlevan.usakentucky;

import android.widget.Toast;

// Shows an error message when the track info can't be loaded
final class Radio100159$18 implements Runnable
{
    final Radio100159 owner;

    Radio100159$18(final Radio100159 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, then the message is shown with the activity as its context.
        this.owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
