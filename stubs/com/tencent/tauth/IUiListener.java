// Stand-in for the QQ SDK's IUiListener (com.tencent.tauth, not served): the result of a QQ request.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
