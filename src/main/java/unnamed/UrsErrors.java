/*
 * Turns login SDK result codes into Chinese messages for the user. It also keeps two small records
 * in app preferences: the time of the last SMS code request, which drives a 60-second countdown,
 * and a ';'-joined history of entered accounts. getUrsErrorMessage chooses a message by API and
 * code, getErrorMessage by code alone, and getUrsErrorDetail covers internal, network, TLS and
 * data-format codes. recordSmsTime, getSmsCountdown and clearSmsTime share one preference key, and
 * addLoginHistory and getLoginHistory share another.
 */
package unnamed;

import android.text.TextUtils;

import com.netease.loginapi.expose.URSAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * URS登录相关的错误提示文案，以及登录历史和短信发送时间的记录
 */
public class UrsErrors {

    /**
     * The cases fall through: a LOGIN code its own block does not handle is tried against the SMS
     * blocks and then the third-party auth block. So LOGIN with 413 returns the
     * wrong-verification-code text, and LOGIN with 300 returns the session-error text. SDK_INIT
     * returns at once. An API not listed here, or a code that none of the reached blocks knows,
     * ends in the unknown-error text with the code appended.
     */
    public static String getUrsErrorMessage(URSAPI api, int code) {
        switch (api) {
            case SDK_INIT: {
                return "初始化登录失败";
            }
            case LOGIN: {
                if (code == 401) {
                    return "账号格式错误";
                }
                if (code == 412) {
                    return "登录失败次数过多";
                }
                if (code == 412414 || code == 412415) {
                    return "登录失败次数过多，登录被限制";
                }
                if (code == 460416 || code == 460419) {
                    return "登录太频繁，请稍后再试";
                }
                if (code == 460417 || code == 460418) {
                    return "登录次数过多，请稍后再试";
                }
                if (code == 420) {
                    return "用户不存在";
                }
                if (code == 422) {
                    return "帐号被锁定";
                }
                if (code == 423) {
                    return "VIP或188帐号被冻结";
                }
                if (code == 460) {
                    return "密码不正确";
                }
                if (code == 500) {
                    return "服务器错误";
                }
                if (code == 503) {
                    return "服务器维护中，请稍后再试";
                }
                // 未处理的错误码继续按后续分支查找
            }
            // Reached directly or from LOGIN; any code other than 401 carries on into the next
            // block.
            case AQUIRE_SMS_CODE: {
                if (code == 401) {
                    return "手机格式错误";
                }
            }
            case VERTIFY_SMS_CODE: {
                if (code == 401) {
                    return "手机格式错误";
                }
                if (code == 413) {
                    return "验证码不正确";
                }
                if (code == 420) {
                    return "用户不存在";
                }
                if (code == 422) {
                    return "帐号被锁定";
                }
                if (code == 500) {
                    return "服务器错误";
                }
                if (code == 635) {
                    return "账号处于换号考察期内，请改天再试";
                }
            }
            // This is the last block that fall-through reaches; its break sends any unmatched code
            // to the unknown-error text.
            case AUTH_WX:
            case AUTH_SINA_WEIBO:
            case AUTH_QQ: {
                if (code == 300) {
                    return "会话错误";
                }
                if (code == 301) {
                    return "无效的token";
                }
                if (code == 302) {
                    return "取消登录";
                }
                if (code == 400) {
                    return "未安装微信应用";
                }
                if (code == 409) {
                    return "内部请求异常";
                }
                if (code == 410) {
                    return "无效的token";
                }
                if (code == 411) {
                    return "获取token失败";
                }
                if (code == 500) {
                    return "无法执行登录请求";
                }
                if (code == 501) {
                    return "无效的token";
                }
                if (code == 502) {
                    return "取消登录";
                }
                if (code == -2) {
                    return "取消登录";
                }
                if (code == -4) {
                    return "拒绝授权";
                }
                break;
            }
        }
        return "未知错误（" + code + "）";
    }

    /**
     * Maps by code alone, without the API. Codes 500, 501, 502 and 504 share one server-error text
     * that shows the code, while 503 has its own.
     */
    public static String getErrorMessage(int code) {
        String errorText;
        switch (code) {
            case 401:
                errorText = "请求参数错误";
                break;
            case 412:
                errorText = "尝试失败次数过多";
                break;
            case 414:
                errorText = "IP登录失败次数过多";
                break;
            case 415:
                errorText = "用户登录失败次数过多";
                break;
            case 416:
            case 417:
            case 418:
            case 419:
                errorText = "登录次数过多，请稍后再试";
                break;
            case 420:
                errorText = "用户不存在";
                break;
            case 422:
                errorText = "帐号被锁定";
                break;
            case 427:
                errorText = "初始化失败，请重新启动客户端";
                break;
            case 433:
                errorText = "Referer受限";
                break;
            case 460:
                errorText = "密码错误";
                break;
            case 500:
            case 501:
            case 502:
            case 504:
                errorText = "服务器错误[" + code + "]";
                break;
            case 503:
                errorText = "服务器维护中";
                break;
            case 601:
                errorText = "非手机帐号";
                break;
            case 602:
                errorText = "帐号已被冻结";
                break;
            case 605:
                errorText = "帐号已被回收";
                break;
            default:
                errorText = "未知错误[" + code + "]";
                break;
        }
        return errorText;
    }

    /**
     * The checks run in order, so 1003 gets an API-specific message before the general 1001–1023
     * range is tested. For example, LOGIN with 1003 gives the account-format text, while 1010
     * gives the generic data-format text with the code.
     */
    public static String getUrsErrorDetail(URSAPI api, int code, Object extra) {
        String error;
        if (code == -1) { // 内部异常
            // Shows the extra detail when it is a String, and otherwise the code -1 itself.
            if (extra instanceof String) {
                error = "内部异常（" + extra + "）";
            } else {
                error = "内部异常（" + code + "）";
            }
        } else if (code == 2002) {
            error = ("网络异常（网络不可用），请检查网络后重试");
        } else if (code == 2003) {
            error = ("网络异常（连接超时），请检查网络后重试");
        } else if (code == 2004) {
            error = ("网络异常（无法连接），请检查网络后重试");
        } else if (code == 2005) {
            error = ("网络异常（连接中断），请检查网络后重试");
        } else if (code == 2006) {
            error = ("网络异常（无法解析服务器地址），请检查网络后重试");
        } else if (code == 2010) {
            error = ("HTTPS证书异常");
        } else if (code == 2011) {
            error = ("HTTPS连接异常");
        } else if (code == 2012) {
            error = ("SSL协议异常");
        } else if (code == 2013) {
            error = ("SSL握手异常");
        } else if (code == 2014) {
            error = ("SSL连接异常");
        } else if (code == 2015) {
            error = ("HTTP请求任务意外终止");
        } else if (code == 2016) {
            error = ("HTTP状态码异常");
        } else if (code == 2030) {
            error = ("SDK使用非法");
        } else if (code == 1003) { // 数据格式错误
            switch (api) {
                case LOGIN:
                    error = "账号格式错误";
                    break;
                case AQUIRE_SMS_CODE:
                    error = "手机号格式错误";
                    break;
                case VERTIFY_SMS_CODE:
                    error = "手机验证码错误";
                    break;
                default:
                    error = "数据格式错误[" + code + "]";
                    break;
            }
        } else if (code >= 1001 && code <= 1023) {
            error = "数据格式错误（" + code + "）";

        } else {
            error = "未知错误（" + code + "）";
        }
        return error;
    }

    /**
     * Returns the whole seconds left of a 60-second window since the last recorded request, or -1
     * when nothing is stored. A request 15500 ms ago gives (60000 - 15500) / 1000 = 44, using long
     * division before the rounding. A request 90000 ms ago gives -30, so any value below 1 means
     * the window has passed.
     */
    public static int getSmsCountdown() {
        String str = PrefCache.getAppString("urs_get_sms_time");
        if (!TextUtils.isEmpty(str)) {
            try {
                long last = Long.parseLong(str);
                return Math.round((60000 - (System.currentTimeMillis() - last)) / 1000);
            } catch (NumberFormatException e) {
                // Stored text that does not parse is removed, and -1 is returned.
                clearSmsTime();
            }
        }
        return -1;
    }

    public static void recordSmsTime() {
        // Stores milliseconds since the epoch as text, the format getSmsCountdown parses.
        PrefCache.putAppString("urs_get_sms_time", String.valueOf(System.currentTimeMillis()));
    }

    public static void clearSmsTime() {
        PrefCache.removeApp("urs_get_sms_time");
    }

    /**
     * Adds the account to the ';'-joined list unless the same entry is already there. For example,
     * 'a;b' plus 'c' stores 'a;b;c', while 'a;b' plus 'b' stays unchanged. Empty input is ignored.
     */
    public static void addLoginHistory(String str) {
        if (!CommonUtils.isEmpty(str)) {
            String value = PrefCache.getAppString("login_history");
            if (!CommonUtils.isEmpty(value)) {
                String[] segs = value.split(";");
                boolean result = false;
                for (String seg : segs) {
                    if (seg.equals(str)) {
                        result = true;
                    }
                }
                if (!result) {
                    value += ";" + str;
                }
            } else {
                value = str;
            }
            PrefCache.putAppString("login_history", value);
        }
    }

    // type为1时取邮箱帐号，为0时取非邮箱帐号
    public static List<String> getLoginHistory(int type, String str) {
        List<String> results = new ArrayList<String>();
        String value = PrefCache.getAppString("login_history");
        if (!CommonUtils.isEmpty(value) && !CommonUtils.isEmpty(str)) {
            String[] segs = value.split(";");
            for (String seg : segs) {
                // Offers entries that extend the typed prefix, leaving out an exact match. Typing
                // 'ab' with history 'abc;ab;abd@x' and type 0 returns ['abc']. Any type other than
                // 0 or 1 returns nothing.
                if (seg.startsWith(str) && !seg.equals(str)) {
                    if ((type == 1 && seg.contains("@"))
                            || (type == 0 && !seg.contains("@"))) {
                        results.add(seg);
                    }
                }
            }
        }
        return results;
    }
}
