/* Stand-in for Cloud Firestore's CollectionReference: see FirebaseFirestore. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class CollectionReference {

    private static final String ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** @return a reference to a new document with a random 20-character id. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARACTERS.charAt(RANDOM.nextInt(ID_CHARACTERS.length())));
        }
        return document(id.toString());
    }

    /**
     * The argument is taken whole as the document id here. Cloud Firestore reads it as a
     * slash-separated path, which can reach into subcollections.
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path, documentPath);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(firestore.read(path, null)));
    }
}
