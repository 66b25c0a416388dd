package com.ixdaren.kamran.hooman;

      /**
       * Callback bound to one activity and item. A result is passed on to access$3300 together
       * with that item.
       */
      final class Audio271328$16
        implements OperationTask.OperationCallback
      {
        final Audio271328 activity;
        final AudioItem item;

        Audio271328$16(Audio271328 activity, AudioItem item)
        {
          this.activity = activity;
          this.item = item;
        }

        @Override
        public final void onResult(OperationResult result)
        {
          Audio271328.access$3300(this.activity, this.item, result);
        }

        @Override
        public final void onError(String url, int errorType)
        {
          // Only error types -3 and -1 store the url in errorUrl; all other types are ignored.
          switch (errorType)
          {
          case -3:
          case -1:
            this.activity.errorUrl = url;
          }
        }
      }
