// Shared by the stand-in providers of this package (not a stand-in itself): what a provider must declare and
// these do not serve.
package stubs.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

public abstract class StandInProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
