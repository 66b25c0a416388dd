package com.ixdaren.kamran.hooman;

      final class Audio271328$17
        implements TrackInfoListener
      {
        final Audio271328 activity;
        final AudioItem item;

        Audio271328$17(Audio271328 activity, AudioItem item)
        {
          this.activity = activity;
          this.item = item;
        }

        /**
         * Replaces dialog 3 with dialog 2 once the track fields are filled. A null trackInfo sets
         * artist, album and genre to empty strings.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
          this.activity.removeDialog(3);
          Audio271328.access$5300(this.activity);
          this.activity.trackTitle = this.item.title;

          if (trackInfo != null)
          {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
          }
          else
          {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
          }

          this.activity.trackDetails = "";
          this.activity.trackSource = this.item.source;
          Audio271328.access$5100(this.activity);
          this.activity.showingTrackInfo = true;
          // Here access$5500 runs after showingTrackInfo is set, whereas Audio271328$18 calls it
          // before the fields change.
          Audio271328.access$5500(this.activity);
          this.activity.showDialog(2);
        }
      }
