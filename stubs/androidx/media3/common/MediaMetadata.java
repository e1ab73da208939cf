// Stand-in for media3's MediaMetadata: keeps the title, artist and artwork that a Builder sets.
package androidx.media3.common;

public final class MediaMetadata {
    public static final int PICTURE_TYPE_FILE_ICON = 1;

    public final CharSequence title;
    public final CharSequence artist;
    public final byte[] artworkData;
    public final Integer artworkDataType;

    private MediaMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        artworkData = builder.artworkData;
        artworkDataType = builder.artworkDataType;
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    public static final class Builder {
        private CharSequence title;
        private CharSequence artist;
        private byte[] artworkData;
        private Integer artworkDataType;

        Builder(MediaMetadata from) {
            if (from == null) return;
            title = from.title;
            artist = from.artist;
            artworkData = from.artworkData;
            artworkDataType = from.artworkDataType;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(CharSequence artist) {
            this.artist = artist;
            return this;
        }

        /** Sets the artwork unless some is already set. */
        public Builder maybeSetArtworkData(byte[] artworkData, int artworkDataType) {
            // This stub keeps any artwork already set. Media3 also replaces it when the new type
            // is front cover or the old type is not, and it copies the array.
            if (this.artworkData == null) {
                this.artworkData = artworkData;
                this.artworkDataType = artworkDataType;
            }
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(this);
        }
    }
}
