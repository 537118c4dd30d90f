// Stand-in (stubs/) for Huawei Mobile Services, which is not served here: the result code the
// project's availability check compares with. Written from the project's use.
package com.huawei.hms.api;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
