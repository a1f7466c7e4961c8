package com.dalvolix.com.dalvolix.rerewards;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start on this host (`mvn -B test -Dtest=StartApp`): Robolectric is the device and the
 * API replacement the server. It launches MainActivity, follows each screen that it opens and
 * prints each screen's title and texts.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Rewards API replacement at " + api.url());
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (screen != null) {
            System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
            print(screen.getWindow().getDecorView());
            Activity next = null;
            for (String name : started(screen)) {
                if (name.startsWith(App.class.getPackage().getName())) {
                    next = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
                }
            }
            screen = next;
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            System.out.println("   " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
