/*
 * Installs itself as the process-wide handler for uncaught exceptions. It reports each crash's
 * stack traces to EventTracker, then passes the exception on to the handler that was installed
 * before it. init must run before any crash is handled, because it stores the application context
 * and that earlier handler. Connection failures off the main thread are ignored entirely and never
 * reach the earlier handler.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;


    /**
     * Created on first call; later calls share the same instance.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Stores the application context so no Activity is held. The previous default handler is saved
     * before it is replaced, so crashes can still be forwarded to it.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Walks the cause chain recursively and returns true when any link is an
     * HttpHostConnectException. Example: a RuntimeException caused by one returns true on the
     * second call.
     */
    private boolean isHttpConnectionError(Throwable ex) {
        boolean ret = false;
        if (ex instanceof HttpHostConnectException) {
            ret = true;
        } else {
            if (ex.getCause() != null) {
                ret = isHttpConnectionError(ex.getCause());
            }
        }

        return ret;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // 非主线程中连接失败引起的异常不处理
        if (isHttpConnectionError(ex) && thread != Looper.getMainLooper().getThread()) {
            return;
        }

        if (ex != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);

            // Each cause in the chain is appended again as its own trace after the main one.
            Throwable cause = ex.getCause();
            while (cause != null) {
                cause.printStackTrace(pw);
                cause = cause.getCause();
            }

            pw.close();
            String errInfo = sw.toString();
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("crashInfo", errInfo);
            EventTracker.getInstance().trackResourceCrash(data);
        }

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // With no earlier handler, the user is sent to the home screen and the process is
            // killed.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
            ActivityManager mActivityManager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            mActivityManager.killBackgroundProcesses(context.getPackageName());
        }
    }

}
