package com.pelrovik.replaybutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import com.pelrovik.smartcursor1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnWelcomePageOneAndMovesOnToPageTwo() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();

        View button = activity.findViewById(R.id.button);
        assertEquals(View.VISIBLE, ((View) button.getParent()).getVisibility());
        assertFalse(activity.getActionBar().isShowing());

        button.performClick();
        assertEquals(View.INVISIBLE, ((View) button.getParent()).getVisibility());
        assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.button2).getParent()).getVisibility());
    }
}
