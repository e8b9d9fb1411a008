// Stand-in for Firebase Storage's StorageReference: a path in the stand-in bucket.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Uploads finish on the calling thread before the UploadTask is returned, unlike Firebase, which
 * uploads in the background.
 */
public final class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public UploadTask putBytes(byte[] bytes) {
        return upload(bytes, null);
    }

    /** Reads a file: Uri. */
    public UploadTask putFile(Uri uri) {
        return upload(null, new File(uri.getPath()));
    }

    private UploadTask upload(byte[] bytes, File file) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        try {
            if (file != null) {
                bytes = Files.readAllBytes(file.toPath());
            }
            source.setResult(new UploadTask.TaskSnapshot(storage.store(path, bytes)));
        } catch (IOException e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }
}
