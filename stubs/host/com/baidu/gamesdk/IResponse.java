// Stand-in for the Baidu game SDK (a sign-in service: plain stand-in): the callback its calls answer.
package com.baidu.gamesdk;

public interface IResponse<T> {
    void onResponse(int resultCode, String resultDesc, T extraData);
}
