// Stand-in for the external storage documents provider (authority com.android.externalstorage.documents), which
// Robolectric does not give: document "primary:<path>" is that file under the external storage; its name and size
// are queried (OpenableColumns), and it is opened to read or write, as pickers' answers are used.
package stubs.providers;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class DocumentsStandIn extends StandInProvider {
  public static final String AUTHORITY = "com.android.externalstorage.documents";

  /** The document URI a picker hands back for path (relative to the external storage). */
  public static Uri uriOf(String path) {
    return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + path);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    File file = file(uri);
    String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    Object[] row = new Object[columns.length];
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].equals(OpenableColumns.DISPLAY_NAME)) row[i] = file.getName();
      if (columns[i].equals(OpenableColumns.SIZE)) row[i] = file.length();
    }
    MatrixCursor cursor = new MatrixCursor(columns);
    cursor.addRow(row);
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = file(uri);
    file.getParentFile().mkdirs();
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
  }

  private static File file(Uri uri) {
    String id = DocumentsContract.getDocumentId(uri);
    return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
  }
}
