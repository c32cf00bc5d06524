/*
 * Routes the hardware back key in a Capacitor activity to either web history or a two-press exit,
 * depending on the WebView's current URL. onCreate must run first so the WebView field is set
 * before any key press arrives. Both exit paths share the isExit flag. A task delayed on the main
 * looper clears that flag, so a second press exits only if it comes within EXIT_TIME_OUT
 * milliseconds (2000) of the first.
 */
package top.brivafen.rsfree;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "CapacitorBack";
    private WebView capacitorWebView;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean isExit = false;
    private static final int EXIT_TIME_OUT = 2000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取Capacitor的WebView实例
        capacitorWebView = this.getBridge().getWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat events are excluded so holding the key down never counts as the second press;
        // other keys and repeats go to the default handler at the end.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Log.d(TAG, "===== \u7269\u7406\u8fd4\u56de\u952e\u88ab\u70b9\u51fb =====");

            String currentUrl = capacitorWebView.getUrl();
            Log.d(TAG, "\u5f53\u524dWebView\u5730\u5740\uff1a" + (currentUrl == null ? "null" : currentUrl));

            if (currentUrl == null) {
                Log.w(TAG, "\u5f53\u524dURL\u4e3anull\uff0c\u6267\u884c\u9ed8\u8ba4\u56de\u9000");
                return super.onKeyDown(keyCode, event);
            }

            // 以"/"或"index.html"结尾视为根地址
            boolean isRootUrl = currentUrl.endsWith("/")
                    || currentUrl.endsWith("index.html");

            // For example, a URL ending in "/" or "index.html" never uses history, so the root
            // page always asks for a second press even when back history exists.
            if (isRootUrl) {
                Log.d(TAG, "\u5339\u914d\u5230\u6839\u5730\u5740\uff0c\u6267\u884c\u9000\u51faAPP");
                // 第一次按下：提示并在超时后重置标记
                if (!isExit) {
                    isExit = true;
                    Toast.makeText(getApplicationContext(), "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u5e94\u7528", Toast.LENGTH_SHORT).show();

                    // Runs on the main looper and clears the flag after EXIT_TIME_OUT.
                    mHandler.postDelayed(() -> isExit = false, EXIT_TIME_OUT);
                    return true;
                }
                // 超时内第二次按下：退出应用
                Log.d(TAG, "2\u79d2\u5185\u4e8c\u6b21\u6309\u8fd4\u56de\u952e\uff0c\u6267\u884c\u9000\u51faAPP");
                finish();
                System.exit(0);
                return true;
            }

            // 非根地址：有历史则返回上一页
            if (capacitorWebView.canGoBack()) {
                capacitorWebView.goBack();
            } else {
                // 无历史记录：同样双击退出
                Log.d(TAG, "\u65e0\u5386\u53f2\u7f51\u9875\uff0c\u515c\u5e95\u53cc\u51fb\u9000\u51fa");
                if (!isExit) {
                    isExit = true;
                    Toast.makeText(getApplicationContext(), "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u5e94\u7528", Toast.LENGTH_SHORT).show();
                    mHandler.postDelayed(() -> isExit = false, EXIT_TIME_OUT);
                } else {
                    finish();
                    System.exit(0);
                }
            }
            // The event is consumed whenever the URL is non-null, so the activity's default back
            // handling never also runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
