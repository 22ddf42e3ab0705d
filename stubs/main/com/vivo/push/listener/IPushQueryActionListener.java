// Stand-in for the vivo push SDK (not served by any registry): only the members this project calls.
package com.vivo.push.listener;

public interface IPushQueryActionListener {
    void onSuccess(String result);

    void onFail(Integer errorCode);
}
