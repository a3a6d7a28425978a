/*
 * Gson-mapped model of radio media. A content record carries a source, a station key read from
 * "station_id", and a ContentDescriptor with display text and images. PlayableItem, and its
 * subclasses ContinuousPlayableSet and Station, reuse the descriptor fields, add ids, duration,
 * artist and liked state, and can turn themselves into an MXRTrack.
 */
package com.cyrilor.android.radio;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.cyrilor.android.api.models.MXRTrack;

import java.io.Serializable;

public class MXRMediaContent implements Serializable {

    private static final long serialVersionUID = 2463950009320126824L;
    public ContentDescriptor content;
    public String source;

    /**
     * getId returns this field, so the id comes from the JSON "station_id" value.
     */
    @SerializedName("station_id")
    public String foreignKey;

    public enum ContentType {
        MUSIC
    }

    public static class ContentDescriptor implements Serializable {
        
        private static final long serialVersionUID = -6414547887134986435L;
        public String category;
        public String name;
        public String title;
        public String description;

        @SerializedName("thumb")
        public String thumbURL;

        @SerializedName("image")
        public String imageURL;
        
        private String type;

        /**
         * Returns title when name is null or empty, so name "" with title "Jazz" gives "Jazz".
         */
        public String getName() {
            return TextUtils.isEmpty(name) ? title : name;
        }
        
        public String getOriginalContentType() {
            return type;
        }
    }

    public static class PlayableContent extends MXRMediaContent {
		private static final long serialVersionUID = -1894405257772694028L;
		public String url;

        /**
         * Hides the inherited content field. JSON "displayInfo" fills this one, and code reading
         * content through an MXRMediaContent reference sees the parent field instead.
         */
        @SerializedName("displayInfo")
        public ContentDescriptor content;
    }

    public String getId() {
        return foreignKey;
    }

    public static class Station extends ContinuousPlayableSet {
		private static final long serialVersionUID = 6977971754592980344L;
    }

    public static class ContinuousPlayableSet extends PlayableItem {
		private static final long serialVersionUID = 4417039612578973888L;
    }

    public static abstract class PlayableItem extends ContentDescriptor {
		private static final long serialVersionUID = 659930271363165283L;
		public String id;
        public int station_id;
        public int albumId;
        public int artistId;
        public long durationMS;
        public String artist;
        public int liked;

        @Override
        public String toString() {
            // Gives, for example, "Jazz - Trio [id:42] (Station)", where the name part follows
            // getName's title fallback.
            return String.format("%s - %s [id:%s] (%s)", this.getName(), this.artist, this.id, this.getClass().getSimpleName());
        }

        /**
         * The track id comes from the numeric station_id, not the String id, and only these five
         * fields are set on the new MXRTrack.
         */
        public MXRTrack track() {
            MXRTrack track = new MXRTrack();
            track.id = this.station_id;
            track.album_id = this.albumId;
            track.artist_id = this.artistId;
            track.duration_ms = durationMS;
            track.title = this.title;
            return track;
        }
    }
}
