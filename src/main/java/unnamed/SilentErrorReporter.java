/*
 * Drops every report. handleError still prints the stack trace and calls onCode.
 */
package unnamed;

public class SilentErrorReporter extends ErrorReporter {

    @Override
    public final void onCodeValue(int code, int sourceCode) {

    }

    @Override
    public final void onCodeMessage(int code, String message) {

    }
}
