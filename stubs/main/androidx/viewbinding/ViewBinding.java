// Stand-in for androidx.viewbinding (not served by any registry): only the members this project calls.
package androidx.viewbinding;

import android.view.View;

/** A class holding the views of one inflated layout. */
public interface ViewBinding {
  /** The root view of the bound layout. */
  View getRoot();
}
