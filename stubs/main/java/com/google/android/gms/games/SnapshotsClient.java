// Stand-in for Google Play Games (play-services-games): saved games. Each committed snapshot's
// bytes are kept by name in this process, so a later open gives them back; an open without create
// fails for a name never saved.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient {
    private static final Map<String, byte[]> saved = new HashMap<>();
    private static final Map<String, SnapshotMetadata> savedMetadata = new HashMap<>();

    SnapshotsClient() {
    }

    public static class SnapshotConflict {
        private final Snapshot snapshot;

        SnapshotConflict(Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }
    }

    /** The result of an open: the snapshot, or a conflict between two versions of it. */
    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }

        public T getData() {
            return data;
        }
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        synchronized (saved) {
            if (!saved.containsKey(name) && !createIfNotFound) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "snapshot not found: " + name)));
            }
            byte[] bytes = saved.containsKey(name) ? saved.get(name) : new byte[0];
            SnapshotMetadata metadata = savedMetadata.containsKey(name) ? savedMetadata.get(name) : new SnapshotMetadata(name, "", 0);
            return Tasks.forResult(new DataOrConflict<>(new Snapshot(metadata, bytes), null));
        }
    }

    /** The conflict policy is not used here: this stand-in never has two versions of a snapshot. */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        return open(name, createIfNotFound);
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata metadata = change.applyTo(snapshot.getMetadata());
        synchronized (saved) {
            saved.put(metadata.getUniqueName(), snapshot.getSnapshotContents().readBytes());
            savedMetadata.put(metadata.getUniqueName(), metadata);
        }
        return Tasks.forResult(metadata);
    }
}
