// Stand-in (stubs/) for Huawei Mobile Services, which is not served here. Written from the
// project's use.
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
