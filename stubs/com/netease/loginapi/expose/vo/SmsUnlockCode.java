// Stand-in for the maker's sign-in SDK (com.netease.loginapi, not served): the number and text the user
// must send by SMS when the SMS-code quota is used up.
package com.netease.loginapi.expose.vo;

public class SmsUnlockCode {

    private final String number;
    private final String unlockCode;

    public SmsUnlockCode(String number, String unlockCode) {
        this.number = number;
        this.unlockCode = unlockCode;
    }

    public String getNumber() {
        return number;
    }

    public String getUnlockCode() {
        return unlockCode;
    }
}
