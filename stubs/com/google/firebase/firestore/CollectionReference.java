/*
 * Part of the in-memory stand-in for Cloud Firestore (see FirebaseFirestore): a collection of
 * documents, each kept by its id.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CollectionReference {

    /** The documents written so far, by id. */
    public final Map<String, Object> documents = new ConcurrentHashMap<>();

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, documentPath);
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference document = document(UUID.randomUUID().toString());
        document.set(data);
        return Tasks.forResult(document);
    }
}
