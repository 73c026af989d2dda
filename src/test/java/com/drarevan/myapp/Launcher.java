package com.drarevan.myapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app in its host, Robolectric, as Android does: the MAIN/LAUNCHER activity, and prints
// the screen once its playlist is ready. Run it with: mvn -q test -Dtest=Launcher
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        System.out.println(describe(host.launch().get()));
    }

    static String describe(Activity activity) {
        StringBuilder screen = new StringBuilder("== " + activity.getTitle() + " ==\n");
        rows(activity.findViewById(R.id.recycler), screen);
        screen.append("[").append(text(activity, R.id.track_title)).append("]  ")
                .append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total))
                .append("  ").append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "(play)" : "(pause)");
        return screen.toString();
    }

    private static void rows(View view, StringBuilder screen) {
        if (view.getId() == R.id.row_title) {
            View row = (View) view.getParent();
            screen.append(row.isSelected() ? "> " : "  ").append(((TextView) view).getText())
                    .append(" - ").append(text(row, R.id.row_description)).append("\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    private static CharSequence text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }
}
