package com.valdelia.voicechanger;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: Robolectric builds MainActivity through create, start and resume,
 * as Android would, and this prints what the record screen shows. Run by README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // Only the direct children of the layout root are listed, not nested views.
        print((ViewGroup) root.getChildAt(0));
    }

    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            String state = child.getVisibility() == View.VISIBLE ? "visible" : "hidden";
            // Text is printed for TextViews and their subclasses; other views print only class, id
            // and visibility.
            String text = child instanceof TextView ? " \"" + ((TextView) child).getText() + "\"" : "";
            System.out.println(child.getClass().getSimpleName() + " #" + child.getId() + " " + state + text);
        }
    }
}
