/*
 * Handles a tapped push notification by parsing the JSON in the PUSH_DATA extra and storing its
 * three fields in the shared AppDataManager. It then routes by page-history length: the intro
 * screen when it is 0, otherwise index.html or main.html depending on whether custNo is empty. The
 * activity always finishes, even after a parse failure.
 */
package com.bramevia.happykoong.activity;

import android.content.Intent;
import android.os.Bundle;

import com.bramevia.happykoong.ESLog;
import com.bramevia.happykoong.manager.AppDataManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PushActivity extends StampActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // intent 받기
        Intent intent = getIntent();
        String arg = intent.getStringExtra("PUSH_DATA");


        try
        {
            int length = 0; //page history
            length = AppDataManager.getInstance().getPageLength();

            JSONObject fromPush = new JSONObject(arg);
            // getString throws JSONException when a key is absent, so fields stored before the
            // missing one stay in AppDataManager and the routing below is skipped.
            AppDataManager.getInstance().putData("sendCtntGbnCd",fromPush.getString("sendCtntGbnCd"));
            AppDataManager.getInstance().putData("alertMsg",fromPush.getString("alertMsg"));
            AppDataManager.getInstance().putData("sendCtntGbnMsg",fromPush.getString("sendCtntGbnMsg"));
            ESLog.d("pageLength : " + length);
            ESLog.d("sendCtntGbnCd : " + fromPush.getString("sendCtntGbnCd"));
            ESLog.d("alertMsg : " + fromPush.getString("alertMsg"));
            ESLog.d("sendCtntGbnMsg : " + fromPush.getString("sendCtntGbnMsg"));

            if (length == 0) {
                startActivity(new Intent(PushActivity.this, IntroActivity.class));

            } else {

                // An empty custNo shows index.html and any other value shows main.html, both drawn
                // in this activity's own view.
                if(AppDataManager.getInstance().loadData("custNo").equals("")) {
                    stampView.showPage("index.html", "none", "none");
                } else {
                    stampView.showPage("main.html", "none", "none");
                }
            }
        } catch(JSONException je) {
            // 오류 무시 하고 종료
        }
        // Reached on the success path and after the empty catch alike.
        finish();
    }


    @Override
    protected void onDestroy() {
        stampView.onFinish();
        super.onDestroy();
    }
}
