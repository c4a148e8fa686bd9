package com.fennorex.dabkalibanaisewithout;

      final class Audio95204$17 implements LoadListener
      {
         final Audio95204 audio;
         final AudioItem item;
         
         Audio95204$17(Audio95204 audio, AudioItem item)
         {
            this.audio = audio;
            this.item = item;
         }
         
         @Override
         @SuppressWarnings("deprecation")
         final public void onLoaded(TrackInfo trackInfo)
         {
            // Dialog 3 is removed before any track fields are filled, so it is already gone when
            // dialog 2 is shown.
            audio.removeDialog(3);
            
            Audio95204.access$5000(audio);
            
            audio.trackInfoTitle = item.title;
            
            // A null trackInfo still opens the dialog, with artist, album and year cleared so
            // values from an earlier track never show.
            if (trackInfo != null)
            {
               audio.trackInfoArtist = trackInfo.artist;
               audio.trackInfoAlbum = trackInfo.album;
               audio.trackInfoYear = trackInfo.year;
            }
            else
            {
               audio.trackInfoArtist = "";
               audio.trackInfoAlbum = "";
               audio.trackInfoYear = "";
            }
            
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            
            Audio95204.access$4800(audio);
            
            // Set before showDialog(2) so the flag is already true when the dialog appears.
            audio.showingTrackInfo = true;
            Audio95204.access$5200(audio);
            
            audio.showDialog(2);
         }
      }
