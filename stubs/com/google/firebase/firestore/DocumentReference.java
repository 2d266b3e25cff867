/*
 * Part of the in-memory stand-in for Cloud Firestore (see FirebaseFirestore): one document of a
 * collection; set() replaces its data.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {

    private final CollectionReference collection;
    private final String id;

    DocumentReference(CollectionReference collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public Task<Void> set(Object data) {
        collection.documents.put(id, data);
        return Tasks.forResult(null);
    }
}
