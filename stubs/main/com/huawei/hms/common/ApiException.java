// Stand-in for the Huawei HMS base SDK (not served by any registry): only the members this project calls.
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
