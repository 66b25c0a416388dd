package com.ixdaren.kamran.hooman;

import android.widget.Toast;

      final class Audio271328$19
        implements Runnable
      {
        final Audio271328 activity;

        Audio271328$19(Audio271328 activity)
        {
          this.activity = activity;
        }

        @Override
        public final void run()
        {
          // Closes dialog 3 and reports the failure with a toast; no track fields are changed.
          this.activity.removeDialog(3);
          Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
        }
      }
