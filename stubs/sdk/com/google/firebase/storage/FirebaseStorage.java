// Stand-in for the Firebase Storage SDK (not served by Maven Central): gs://BUCKET/PATH names the
// file <folder>/PATH, where the folder is the System property "stub.firebase.storage" (read on
// each use; the bucket is ignored).
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** Like the SDK, rejects anything that is not a gs:// URL with a bucket. */
    public StorageReference getReferenceFromUrl(String url) {
        if (url == null || !url.startsWith("gs://") || url.length() <= 5) {
            throw new IllegalArgumentException("The storage Uri could not be parsed.");
        }
        int slash = url.indexOf('/', 5);
        return new StorageReference(slash < 0 ? "" : url.substring(slash + 1));
    }
}
