package com.fennorex.dabkalibanaisewithout;

      final class Audio95204$16 implements RemoteTrackInfoTask.ItemCallback
      {
         final Audio95204 audio;
         final AudioItem item;
         
         Audio95204$16(Audio95204 audio, AudioItem item)
         {
            this.audio = audio;
            this.item = item;
         }
         
         @Override
         public final void onItemLoaded(ShoutcastInfo info)
         {
            Audio95204.access$3000(audio, item, info);
         }
         
         @Override
         public final void onItemError(String html, int responseCode)
         {
            // Only response codes -3 and -1 keep the returned HTML on the activity as lastBadHtml;
            // every other error code is dropped here without any other effect.
            switch (responseCode)
            {
               case -3:
               case -1:
                  audio.lastBadHtml = html;
                  break;
                  
               default:
                  break;
            }
         }
      }
