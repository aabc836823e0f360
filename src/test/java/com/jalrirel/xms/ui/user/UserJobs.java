package com.jalrirel.xms.ui.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.R;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.ui.ActivityMainTab;

import org.json.JSONException;
import org.json.JSONObject;


/** Helpers of the user-centre job tests (J35-J49). */
abstract class UserJobs extends AppTest {

    /** My profile as the server holds it now. */
    static JSONObject me() throws JSONException {
        return new JSONObject(call(NetManager::getMyInfo));
    }

    static String inviteCode() throws JSONException {
        return new JSONObject(call(NetManager::getInviteCode)).getString("invite_code");
    }

    static ActivityMainTab userTab() {
        ActivityMainTab main = start(ActivityMainTab.class);
        click(main, R.id.ll_user);
        return main;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts under root, each followed by '|'. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        if (root instanceof TextView) out.append(((TextView) root).getText()).append('|');
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.append(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out.toString();
    }

    /** The shown row of the list that holds this text, once it shows. */
    static View row(ListView list, String text) {
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text + "|")) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The class of the Activity that this one started last. */
    static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
