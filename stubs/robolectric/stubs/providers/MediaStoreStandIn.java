// Stand-in for the system media store (authority media), which Robolectric does not give: image and video rows
// kept in memory, each backed by a file under the external storage; insert, query (with the file's name and its
// size now, as OpenableColumns), and open to write or read.
package stubs.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends StandInProvider {
  private final List<ContentValues> rows = new ArrayList<>();

  /** Adds an item to the collection at uri (e.g. external/images/media): its file is RELATIVE_PATH/DISPLAY_NAME. */
  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    ContentValues row = new ContentValues(values);
    String folder = values.containsKey(MediaStore.MediaColumns.RELATIVE_PATH)
        ? values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) : Environment.DIRECTORY_PICTURES;
    File file = new File(new File(Environment.getExternalStorageDirectory(), folder), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    row.put(MediaStore.MediaColumns._ID, rows.size() + 1L);
    row.put(MediaStore.MediaColumns.DATA, file.getPath());
    row.put(MediaStore.MediaColumns.DATE_ADDED, ShadowSystem.currentTimeMillis() / 1000); // the device's clock, in seconds
    row.put("collection", uri.getPath());
    rows.add(row);
    return ContentUris.withAppendedId(uri, rows.size());
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    List<ContentValues> found = new ArrayList<>();
    for (ContentValues row : rows) {
      if (uri.getPath().equals(row.getAsString("collection")) || uri.equals(item(row))) {
        ContentValues sized = new ContentValues(row);
        sized.put(MediaStore.MediaColumns.SIZE, new File(row.getAsString(MediaStore.MediaColumns.DATA)).length());
        found.add(sized);
      }
    }
    return Rows.select(found, projection, sortOrder);
  }

  @Override
  public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    for (ContentValues row : rows) {
      if (uri.equals(item(row))) {
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
      }
    }
    throw new FileNotFoundException(uri.toString());
  }

  private static Uri item(ContentValues row) {
    return new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY)
        .path(row.getAsString("collection")).appendPath(row.getAsString(MediaStore.MediaColumns._ID)).build();
  }
}
