/*
 * Launches the screen through the test host, prints text pulled from the live view tree, and
 * renders the decor view into an offscreen bitmap. describe picks one line per list row or one
 * line per view, and texts walks a view's subtree recursively, so only visible TextViews and
 * leaves with a content description reach the output.
 */
package com.MileLix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches Audio74327 as the phone would (through AppHost), prints the
 * screen as text and writes a screenshot to target/screenshot.png. Its name keeps it out of the
 * test suite; run it with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Audio74327 activity = host.launch(Audio74327.class, new Intent()).get();
        View root = activity.getWindow().getDecorView();
        System.out.println("=== Audio74327 ===");
        System.out.println("Title: " + activity.getActionBar().getTitle());
        System.out.print(describe(activity.recyclerView, "Row: "));
        System.out.print(describe(activity.findViewById(R.id.music_controls), "Controls: "));
        // The decor view is measured and laid out at exactly the bitmap's 480 by 800 pixels, so
        // the drawing fills the bitmap at the size it is saved at.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /** The visible texts and buttons under a view, one line per row of the list or per control. */
    private static String describe(View view, String prefix) {
        StringBuilder out = new StringBuilder();
        // With a "Row" prefix, the group's first child is taken as the list and each of its
        // children becomes one line. Any other prefix, or a view that is not a group, gives a
        // single line.
        if (view instanceof ViewGroup && prefix.startsWith("Row")) {
            ViewGroup list = (ViewGroup) ((ViewGroup) view).getChildAt(0);
            // getChildAt(0) returns null for an empty group, which then prints no rows instead of
            // throwing.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                out.append(prefix).append(texts(list.getChildAt(i)).trim()).append('\n');
            }
        } else if (view != null) {
            out.append(prefix).append(texts(view).trim()).append('\n');
        }
        return out.toString();
    }

    private static String texts(View view) {
        // This check comes first, so a hidden or gone view contributes nothing and its children
        // are never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Buttons are TextViews too, so a labelled button appears in square brackets like any
        // other text.
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "] ";
        }
        // Other leaves, such as image buttons, appear as their content description in parentheses,
        // or not at all.
        if (!(view instanceof ViewGroup)) {
            CharSequence label = view.getContentDescription();
            return (label != null) ? "(" + label + ") " : "";
        }
        // A group joins its children's pieces in order. For example, a row holding a title text
        // and an image button described "Play" gives "[title] (Play) ".
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
