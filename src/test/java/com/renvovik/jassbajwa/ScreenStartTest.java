package com.renvovik.jassbajwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts each screen from its launcher entry and prints what it shows: its title and its track rows.
 * The README's start command for a screen runs one of these methods.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

    /** Starts the screen, waits until its list shows, prints it and returns the row titles. */
    static List<String> show(String screen) throws Exception {
        // A new host per call, so each screen starts from its own services.
        AppHost host = new AppHost().withServices();
        Activity activity = host.open(screen);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Settled after the list is found, so its rows are bound before they are read.
        host.settle();
        List<String> rows = new ArrayList<String>();
        System.out.println("Screen: " + activity.getTitle());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The recycler's first child holds the rows, so row i is its child i.
            View row = ((ViewGroup) list.getChildAt(0)).getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
            rows.add(title);
            // Printed numbered from 1, as the README's start command shows them.
            System.out.println("  " + (i + 1) + ". " + title);
        }
        return rows;
    }

    @Test
    public void audio308089() throws Exception {
        List<String> rows = show("Audio308089");
        // Three tracks, then the two that the expandable entry's playlist file holds.
        assertEquals(5, rows.size());
        assertTrue(rows.contains("Studio Intro"));
    }

    @Test
    public void audio308127() throws Exception {
        assertEquals(5, show("Audio308127").size());
    }

    @Test
    public void audio308120() throws Exception {
        assertEquals(5, show("Audio308120").size());
    }
}
