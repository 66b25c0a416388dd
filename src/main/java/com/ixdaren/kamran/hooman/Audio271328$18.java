package com.ixdaren.kamran.hooman;

      final class Audio271328$18
        implements Runnable
      {
        final Audio271328 activity;
        final AudioItem item;

        Audio271328$18(Audio271328 activity, AudioItem item)
        {
          this.activity = activity;
          this.item = item;
        }

        @Override
        public final void run()
        {
          // Fallback that shows dialog 2 with only title and source. Artist, album, genre and
          // details are cleared, so values left from an earlier track are not shown.
          this.activity.removeDialog(3);
          Audio271328.access$5300(this.activity);
          Audio271328.access$5500(this.activity);
          this.activity.trackTitle = this.item.title;
          this.activity.trackArtist = "";
          this.activity.trackAlbum = "";
          this.activity.trackGenre = "";
          this.activity.trackDetails = "";
          this.activity.trackSource = this.item.source;
          Audio271328.access$5100(this.activity);
          this.activity.showingTrackInfo = true;
          this.activity.showDialog(2);
        }
      }
