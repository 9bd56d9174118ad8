/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served): an in-memory document
 * store with collections, documents, set with merge, network on/off and pending writes. Written from the
 * calls of net.melvirix.android.jade.firebase.FirestoreUtil; Tasks are the served play-services-tasks.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final FirebaseApp app;
    /** collection path -> document id -> fields */
    final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();
    private final List<TaskCompletionSource<Void>> pendingWrites = new ArrayList<>();
    private boolean networkEnabled = true;

    private FirebaseFirestore(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseFirestore(app);
        }
        return instance;
    }

    public FirebaseApp getApp() {
        return app;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public synchronized Task<Void> disableNetwork() {
        networkEnabled = false;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> enableNetwork() {
        networkEnabled = true;
        for (TaskCompletionSource<Void> write : pendingWrites) {
            write.trySetResult(null);
        }
        pendingWrites.clear();
        return Tasks.forResult(null);
    }

    /** Completes once every write made so far has reached the backend, that is when the network is on. */
    public synchronized Task<Void> waitForPendingWrites() {
        if (pendingWrites.isEmpty()) {
            return Tasks.forResult(null);
        }
        List<Task<Void>> writes = new ArrayList<>();
        for (TaskCompletionSource<Void> write : pendingWrites) {
            writes.add(write.getTask());
        }
        return Tasks.whenAll(writes);
    }

    /** Writes into the local store at once; the task completes when the write is sent, now or on enableNetwork(). */
    synchronized Task<Void> write(String collectionPath, String id, Map<String, Object> data, boolean merge) {
        Map<String, Map<String, Object>> documents = collections.get(collectionPath);
        if (documents == null) {
            documents = new LinkedHashMap<>();
            collections.put(collectionPath, documents);
        }
        Map<String, Object> document = documents.get(id);
        if (document == null || !merge) {
            document = new LinkedHashMap<>();
            documents.put(id, document);
        }
        merge(document, data);

        TaskCompletionSource<Void> write = new TaskCompletionSource<>();
        if (networkEnabled) {
            write.setResult(null);
        } else {
            pendingWrites.add(write);
        }
        return write.getTask();
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, Object> data) {
        for (Map.Entry<String, Object> field : data.entrySet()) {
            Object value = field.getValue();
            Object current = target.get(field.getKey());
            if (value instanceof Map && current instanceof Map) {
                merge((Map<String, Object>) current, (Map<String, Object>) value);
            } else if (value instanceof Map) {
                Map<String, Object> copy = new LinkedHashMap<>();
                merge(copy, (Map<String, Object>) value);
                target.put(field.getKey(), copy);
            } else {
                // Values are kept as given, so an Integer reads back as an Integer here. Cloud
                // Firestore stores whole numbers as 64-bit and returns them as Long.
                target.put(field.getKey(), value);
            }
        }
    }

    synchronized List<DocumentSnapshot> read(String collectionPath, String id) {
        List<DocumentSnapshot> snapshots = new ArrayList<>();
        Map<String, Map<String, Object>> documents = collections.get(collectionPath);
        if (documents != null) {
            for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
                if (id == null || id.equals(document.getKey())) {
                    // Only the top level is copied, so the nested maps in a snapshot are the
                    // store's own, and a later merged write changes them. Cloud Firestore
                    // snapshots do not change after they are taken.
                    snapshots.add(new DocumentSnapshot(document.getKey(), new LinkedHashMap<>(document.getValue())));
                }
            }
        }
        return snapshots;
    }
}
