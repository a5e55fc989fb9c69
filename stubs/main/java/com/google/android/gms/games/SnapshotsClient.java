// Stand-in for Google Play Games (play-services-games): saved games. Each committed snapshot's
// bytes are kept by name in this process, so a later open gives them back; an open without create
// fails for a name never saved. A snapshot stays open on this device until it is committed or
// discarded, and a second open of it fails meanwhile. A version saved on another device puts this
// device's copy in conflict: an open with the manual policy answers the conflict, which must be
// resolved before a commit; any other policy settles it for the server's version.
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MANUAL = -1;

    private static final Map<String, byte[]> saved = new HashMap<>();
    private static final Map<String, SnapshotMetadata> savedMetadata = new HashMap<>();
    private static final Set<String> openNames = new HashSet<>();
    /** The id of each snapshot's unresolved conflict, by name. */
    private static final Map<String, String> conflicts = new HashMap<>();
    private static int conflictCount;

    SnapshotsClient() {
    }

    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        /** The server's version. */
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

    /** Another device commits these bytes: the server keeps them, and this device's copy is in conflict. */
    public static void savedOnAnotherDevice(String name, byte[] bytes) {
        synchronized (saved) {
            saved.put(name, bytes.clone());
            conflicts.put(name, name + "-conflict-" + (++conflictCount));
        }
    }

    private static <T> Task<T> failure(String message) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, message)));
    }

    private static Snapshot serverVersion(String name) {
        byte[] bytes = saved.containsKey(name) ? saved.get(name) : new byte[0];
        SnapshotMetadata metadata = savedMetadata.containsKey(name) ? savedMetadata.get(name) : new SnapshotMetadata(name, "", 0);
        return new Snapshot(metadata, bytes);
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        return open(name, createIfNotFound, RESOLUTION_POLICY_MANUAL);
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        synchronized (saved) {
            if (!saved.containsKey(name) && !createIfNotFound) {
                return failure("snapshot not found: " + name);
            }
            if (openNames.contains(name)) {
                return failure("snapshot already open: " + name);
            }
            if (conflicts.containsKey(name) && conflictPolicy == RESOLUTION_POLICY_MANUAL) {
                return Tasks.forResult(new DataOrConflict<Snapshot>(null, new SnapshotConflict(conflicts.get(name), serverVersion(name))));
            }
            conflicts.remove(name);
            openNames.add(name);
            return Tasks.forResult(new DataOrConflict<>(serverVersion(name), null));
        }
    }

    /** The given snapshot's bytes become the server's version, and it is open again. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        String name = snapshot.getMetadata().getUniqueName();
        synchronized (saved) {
            if (!conflictId.equals(conflicts.get(name))) {
                return failure("no such conflict: " + conflictId);
            }
            conflicts.remove(name);
            saved.put(name, snapshot.getSnapshotContents().readBytes());
            openNames.add(name);
            return Tasks.forResult(new DataOrConflict<>(serverVersion(name), null));
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata metadata = change.applyTo(snapshot.getMetadata());
        synchronized (saved) {
            if (conflicts.containsKey(metadata.getUniqueName())) {
                return failure("snapshot in conflict: " + metadata.getUniqueName());
            }
            saved.put(metadata.getUniqueName(), snapshot.getSnapshotContents().readBytes());
            savedMetadata.put(metadata.getUniqueName(), metadata);
            openNames.remove(metadata.getUniqueName());
        }
        return Tasks.forResult(metadata);
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        synchronized (saved) {
            openNames.remove(snapshot.getMetadata().getUniqueName());
        }
        return Tasks.forResult(null);
    }
}
