// Stand-in for the Firebase Storage SDK (not served by Maven Central): one file under the folder
// named by the System property "stub.firebase.storage". Results are real play-services-tasks
// Tasks; the file is read at the call and, as with the SDK, listeners added without an executor
// run later on the main thread.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    private File file() throws FileNotFoundException {
        String folder = System.getProperty("stub.firebase.storage");
        File f = folder == null ? null : new File(folder, path);
        if (f == null || !f.isFile()) throw new FileNotFoundException("Object does not exist at location: " + path);
        return f;
    }

    /** Fails for a missing file or one longer than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        try {
            File f = file();
            if (f.length() > maxDownloadSizeBytes) {
                throw new IOException("the maximum allowed buffer size was exceeded.");
            }
            return Tasks.forResult(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** A file:// Uri of the file, which Glide loads. */
    public Task<Uri> getDownloadUrl() {
        try {
            return Tasks.forResult(Uri.fromFile(file().getAbsoluteFile()));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
