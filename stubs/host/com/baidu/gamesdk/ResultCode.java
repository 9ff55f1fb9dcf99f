// Stand-in for the Baidu game SDK (a sign-in service: plain stand-in): the result codes of its calls.
package com.baidu.gamesdk;

public final class ResultCode {
    public static final int LOGIN_SUCCESS = 0;
    public static final int LOGIN_CANCEL = -20;
    public static final int LOGIN_FAIL = -21;

    private ResultCode() {}
}
