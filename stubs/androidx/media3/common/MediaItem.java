// Stand-in for media3's MediaItem: a URI with the media id, cache key and metadata a Builder sets.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    /**
     * Here the URI and cache key sit directly on the item; media3 keeps them in the item's
     * localConfiguration.
     */
    public final Uri uri;
    public final String mediaId;
    public final String customCacheKey;
    public final MediaMetadata mediaMetadata;

    private MediaItem(Builder builder) {
        uri = builder.uri;
        mediaId = builder.mediaId;
        customCacheKey = builder.customCacheKey;
        mediaMetadata = builder.mediaMetadata;
    }

    public static MediaItem fromUri(Uri uri) {
        Builder builder = new Builder();
        builder.uri = uri;
        return builder.build();
    }

    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.uri = uri;
        builder.mediaId = mediaId;
        builder.customCacheKey = customCacheKey;
        builder.mediaMetadata = mediaMetadata;
        return builder;
    }

    public static final class Builder {
        private Uri uri;
        private String mediaId = "";
        private String customCacheKey;
        private MediaMetadata mediaMetadata = new MediaMetadata.Builder(null).build();

        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setCustomCacheKey(String customCacheKey) {
            this.customCacheKey = customCacheKey;
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(this);
        }
    }
}
