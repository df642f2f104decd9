package com.bramevia.happykoong.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bramevia.happykoong.manager.AppDataManager;
import com.bramevia.happykoong.ui.StampView;

import org.json.JSONObject;

public class RedirectActivity extends StampActivity {

    /**
     * Produces a quoted, escaped JSON string literal to splice into a javascript: URL as one
     * argument; String.valueOf turns null into the text null first.
     */
    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    private String[] splitQueryValues(String param) {
        // Keeps what follows the first ? (the whole string if none, since indexOf gives -1 and
        // substring(0) follows) and splits on &, so x?a&b yields [a, b]; no key=value parsing or
        // decoding.
        String paramValue = param.substring(param.indexOf("?") + 1);

        String[] paramValueArray = paramValue.split("&");

        return paramValueArray;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent 에서 데이터 받기
        if (getIntent() != null) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                String link = uri.toString();

                // contains, not startsWith, is used, so the first matching tag wins in the order
                // auth, eq, success, fail.
                if(link.contains("happykoongweb://auth")) {
                    int length = AppDataManager.getInstance().getPageLength();
                    if(length != 0) {
                        AppDataManager appmng = AppDataManager.getInstance();
                        appmng.saveData("gbnCd","1");
                        StampView view = appmng.getCurrentView();
                        if(view != null) {
                            view.refresh();
                        }

                    } else {
                        // intro 화면 display
                        startActivity(new Intent(RedirectActivity.this, IntroActivity.class));
                    }

                } else if(link.contains("happykoongweb://eq")) {
                    int length = AppDataManager.getInstance().getPageLength();
                    if(length == 0) {
                        // intro 화면 display
                        startActivity(new Intent(RedirectActivity.this, IntroActivity.class));
                    }

                } else if(link.contains("happykoongweb://success")) {
                    String cmd = link.toString();

                    // Expects at least four &-separated values after ?, passed by position as the
                    // four authSuccess arguments.
                    String[] param = splitQueryValues(cmd);
                    StampView view =  AppDataManager.getInstance().getPrevView();
                    // The link is passed on only while WebViewActivity has an auth view open;
                    // otherwise it is dropped.
                    if(view != null && WebViewActivity.authOpen) {
                        view._webView.loadUrl("javascript:authSuccess(" + jsString(param[0]) + ", " + jsString(param[1]) + ", " + jsString(param[2]) + ", " + jsString(param[3]) + ");");
                    }
                } else if(link.contains("happykoongweb://fail")) {
                    new AlertDialog.Builder(RedirectActivity.this)
                            .setTitle("휴대폰 본인 인증")
                            .setMessage("본인 인증에 실패하였습니다.")
                            .setCancelable(false)
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return;
                }
            } else {
                int length = AppDataManager.getInstance().getPageLength();
                if(length == 0) {
                    // intro 화면 display
                    startActivity(new Intent(RedirectActivity.this, IntroActivity.class));
                }

            }
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        stampView.onFinish();
        super.onDestroy();
    }
}
