// Stand-in for Google Play Games (play-services-games): the changes a commit makes to a saved
// game's metadata.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    private final String description;
    private final Long playedTimeMillis;

    private SnapshotMetadataChange(String description, Long playedTimeMillis) {
        this.description = description;
        this.playedTimeMillis = playedTimeMillis;
    }

    /** The metadata after this change: what it sets, the rest as it was. */
    public SnapshotMetadata applyTo(SnapshotMetadata metadata) {
        return new SnapshotMetadata(metadata.getUniqueName(),
                description != null ? description : metadata.getDescription(),
                playedTimeMillis != null ? playedTimeMillis : metadata.getPlayedTime());
    }

    public static final class Builder {
        private String description;
        private Long playedTimeMillis;

        public Builder fromMetadata(SnapshotMetadata metadata) {
            description = metadata.getDescription();
            playedTimeMillis = metadata.getPlayedTime();
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description, playedTimeMillis);
        }
    }
}
