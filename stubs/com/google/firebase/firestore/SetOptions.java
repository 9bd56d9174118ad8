/* Stand-in for Cloud Firestore's SetOptions: see FirebaseFirestore. */
package com.google.firebase.firestore;

public final class SetOptions {

    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    /** Fields given to set() replace those of the document; the document's other fields stay. */
    public static SetOptions merge() {
        return new SetOptions(true);
    }
}
