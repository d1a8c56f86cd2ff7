/*
 * Shows a web page in a scaled floating dialog with a title bar, keeping link navigation inside
 * the embedded WebView. The left button walks the page history and is hidden for the
 * register-service title; the right button and a touch outside close it. Only one such dialog
 * exists, held in a static field that each new instance replaces.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.yr.gamesdk.R;
import com.yr.gamesdk.utils.DialogUtil;

public class WebDialog {
    private static final String TAG = WebDialog.class.getSimpleName();

    private Activity activity;
    private static Dialog dialog;
    private View rootView;



    private String url,title;
    private int titleResId;

    public WebDialog(Activity activity, String title, String url) {
        this.activity = activity;
        this.url = url;
        this.title = title;

        if(dialog!=null){
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            dialog = null;
        }
        createDialog();
    }

    public WebDialog(Activity activity,int titleResId, String url) {
        // The title string is resolved first because the delegated constructor builds the whole
        // dialog; titleResId is set only after that.
        this(activity, activity.getString(titleResId),url);
        this.titleResId = titleResId;
    }

    private void createDialog() {
        rootView = LayoutInflater.from(activity).inflate(R.layout.yr_sdk_dialog_float_web, null);
        initWebView();
        dialog = DialogUtil.createDialogWithScaledSize(activity, rootView);
        dialog.setCanceledOnTouchOutside(true);
    }

    private void initWebView() {
        TextView title = (TextView) rootView.findViewById(R.id.yr_sdk_tv_title);
        title.setText(this.title);
        WebView webView = (WebView) rootView.findViewById(R.id.sdk_float_webview);
        webView.loadUrl(url);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webView.setWebViewClient(new WebViewClient() {
            // Loading the link in the same view and returning true keeps every navigation inside
            // the dialog.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        View leftTitle = rootView.findViewById(R.id.yr_sdk_iv_title_left);
        // The match is on the title text, so either constructor hides the back button when its
        // title equals the register-service string.
        if(this.title.equals(activity.getString( R.string.yr_sdk_register_service_tile))){
            leftTitle.setVisibility(View.GONE);
        }else{
            leftTitle.setVisibility(View.VISIBLE);
            leftTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no page history the tap does nothing.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
        }
        View close = rootView.findViewById(R.id.yr_sdk_iv_title_rigth);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
    }

    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
