/* Stand-in for Cloud Firestore's DocumentReference: see FirebaseFirestore. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        return firestore.write(collectionPath, id, data, options.merge);
    }

    /**
     * Completes at once, from memory. Cloud Firestore's get() completes later, from the server or
     * its cache.
     */
    public Task<DocumentSnapshot> get() {
        List<DocumentSnapshot> found = firestore.read(collectionPath, id);
        return Tasks.forResult(found.isEmpty() ? new DocumentSnapshot(id, null) : found.get(0));
    }
}
