package dev.pages.slgrace_bass_guitar.twa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Serves the app's own files to the apps that a share goes to, read-only:
 * content://&lt;package&gt;.share/takes/&lt;name&gt; is that file of Takes.dir.
 */
public final class ShareProvider extends ContentProvider {

    public static Uri uriFor(Context c, String key, String name) {
        return new Uri.Builder().scheme("content").authority(c.getPackageName() + ".share")
                .appendPath(key).appendPath(name).build();
    }

    /** The file behind a URI; another key, or a name that leaves the folder, is refused. */
    private File fileFor(Uri uri) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        if (seg.size() != 2 || !"takes".equals(seg.get(0))) throw new FileNotFoundException("Not shared: " + uri);
        try {
            File dir = Takes.dir(getContext()).getCanonicalFile();
            File f = new File(dir, seg.get(1)).getCanonicalFile();
            if (!dir.equals(f.getParentFile()) || !f.isFile()) throw new FileNotFoundException("Not shared: " + uri);
            return f;
        } catch (IOException e) {
            throw new FileNotFoundException("Not shared: " + uri);
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        String p = uri.getPath() == null ? "" : uri.getPath();
        if (p.endsWith(".wav")) return "audio/x-wav";
        if (p.endsWith(".m4a")) return "audio/mp4";
        if (p.endsWith(".mid")) return "audio/midi";
        return "application/octet-stream";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f;
        try { f = fileFor(uri); } catch (FileNotFoundException e) { return null; }
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
