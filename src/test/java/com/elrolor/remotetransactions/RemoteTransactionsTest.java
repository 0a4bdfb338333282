package com.elrolor.remotetransactions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RemoteTransactionsTest {

    //Launches the app's launcher activity as the phone does: resolved from the manifest
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    @Test
    public void launch_showsEmptyListAndFirstBatch() throws Exception {
        Activity activity = launch().get();
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getCount());
        assertEquals("#1 -- Items In List: 0", ((TextView) activity.findViewById(R.id.textView_result)).getText().toString());
    }
}
