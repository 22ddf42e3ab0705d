// Stand-in for androidx.viewbinding (not served by any registry): only the members this project calls.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/** Lookup helper used by the generated bindings. */
public class ViewBindings {

  private ViewBindings() {}

  /**
   * Finds the view with the given id below root (root itself excluded): each direct child is
   * searched with findViewById, and the first hit is returned. Null when root is no ViewGroup or
   * nothing matches.
   */
  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(View root, int id) {
    if (!(root instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) root;
    int count = group.getChildCount();
    for (int i = 0; i < count; i++) {
      View view = group.getChildAt(i).findViewById(id);
      if (view != null) {
        return (T) view;
      }
    }
    return null;
  }
}
