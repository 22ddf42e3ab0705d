// Shared by the stand-in providers of this package (not a stand-in itself): rows kept in memory, read back as a cursor.
package stubs.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Rows {
  private Rows() {}

  /** The rows with the asked columns (all of the first row's when projection is null), ordered by "column [ASC|DESC]". */
  static Cursor select(List<ContentValues> rows, String[] projection, String sortOrder) {
    List<ContentValues> sorted = new ArrayList<>(rows);
    if (sortOrder != null && !sortOrder.trim().isEmpty()) {
      String[] order = sortOrder.trim().split("\\s+");
      Comparator<ContentValues> byColumn = (a, b) -> {
        Object x = a.get(order[0]), y = b.get(order[0]);
        return x instanceof Number && y instanceof Number ? Long.compare(((Number) x).longValue(), ((Number) y).longValue())
            : String.valueOf(x).compareTo(String.valueOf(y));
      };
      sorted.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? byColumn.reversed() : byColumn);
    }
    String[] columns = projection != null ? projection
        : rows.isEmpty() ? new String[0] : rows.get(0).keySet().toArray(new String[0]);
    MatrixCursor cursor = new MatrixCursor(columns);
    for (ContentValues row : sorted) {
      Object[] values = new Object[columns.length];
      for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
      cursor.addRow(values);
    }
    return cursor;
  }
}
