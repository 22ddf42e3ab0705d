// Stand-in for the vivo push SDK (not served by any registry): only the members this project calls.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
