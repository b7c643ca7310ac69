/*
 * Checks the player screen as first opened with the shipped tracks, and the row menu a long press
 * opens. The first test checks the action bar title, one row per shipped title in order, the idle
 * controls, the options menu items and submenus, and the toast shown by the go-to-current item.
 * The second checks that a long press on the first row opens a five-item dialog whose last item
 * shares that track. Each test launches through its own AppHost.
 */
package com.MileLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    @Test
    public void opensWithTrackListControlsAndMenu() {
        Audio74327 activity = new AppHost().launch(Audio74327.class, new Intent()).get();

        assertEquals("Audio", activity.getActionBar().getTitle().toString());
        ViewGroup rows = (ViewGroup) activity.recyclerView.getChildAt(0);
        String[] titles = activity.getResources().getStringArray(R.array.Audio74327_track_titles);
        // One row per entry in the titles array, so every row is laid out at once and in array
        // order.
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.audio_item_title)).getText().toString());
        }
        // Before anything plays: no track title, both times at zero, play shown and pause gone.
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[] {R.id.goto_current_track, R.id.share, R.id.stop}) {
            assertNotNull(menu.findItem(id));
        }
        // Two choices under shuffle and three under repeat, one per mode.
        assertEquals(2, menu.findItem(R.id.shuffle_mode).getSubMenu().size());
        assertEquals(3, menu.findItem(R.id.repeat_mode).getSubMenu().size());
        // The shipped tracks name no M3U list, so there is nothing to refresh.
        assertNull(menu.findItem(R.id.refresh));

        // With nothing playing, going to the current track only toasts.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOpensTheRowMenuWhoseItemsAct() {
        Audio74327 activity = new AppHost().launch(Audio74327.class, new Intent()).get();
        ViewGroup rows = (ViewGroup) activity.recyclerView.getChildAt(0);
        rows.getChildAt(0).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The long press's dialog lists five actions, headed by track info.
        assertEquals(5, items.getAdapter().getCount());
        assertEquals("Track info", items.getAdapter().getItem(0).toString());
        // Position 4 is share. For this row the text is the title alone, with no URL or details
        // after it.
        items.performItemClick(null, 4, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
