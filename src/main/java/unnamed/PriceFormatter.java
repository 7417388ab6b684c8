/*
 * Example: 1200 gives "12", 1250 gives "12.5" and 1234 gives "12.34", then the unit suffix is
 * added if requested. String.format uses the default locale, so the decimal separator can differ.
 */
package unnamed;

/*
 * 将整数值除以 100 格式化为字符串，可选附加单位后缀。
 */
public class PriceFormatter {
    public static String format(int price, boolean withSuffix) {
        String result;
        if (price % 100 == 0) {
            result =  String.format("%d", price / 100);
        } else if (price % 10 == 0) {
            result = String.format("%.1f", price / 100.0f);
        } else {
            result = String.format("%.2f", price / 100.0f);
        }
        if (withSuffix) {
            result += "Yo钻";
        }
        return result;
    }
}
