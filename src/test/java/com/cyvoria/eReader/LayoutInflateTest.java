package com.cyvoria.eReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Every layout of the code inflates and holds the ids its classes look up in it (layout-ids.txt). */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflateTest {

    @Test
    public void everyLayoutInflatesWithItsLookedUpIds() throws Exception {
        // The main activity hosts the screens: some views register with it when inflated, and its
        // inflater handles <fragment> tags.
        MainActivityV5 activity = Robolectric.buildActivity(MainActivityV5.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        List<String> failures = new ArrayList<>();
        int layouts = 0;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("layout-ids.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#") || line.trim().isEmpty()) continue;
                String[] names = line.trim().split(" ");
                layouts++;
                View root;
                try {
                    root = inflater.inflate(R.layout.class.getField(names[0]).getInt(null),
                            new FrameLayout(activity), false);
                } catch (Exception | LinkageError e) {
                    failures.add(names[0] + ": " + e);
                    continue;
                }
                for (int i = 1; i < names.length; i++) {
                    if (root.findViewById(R.id.class.getField(names[i]).getInt(null)) == null) {
                        failures.add(names[0] + " lacks @id/" + names[i]);
                    }
                }
            }
        }
        assertEquals(R.layout.class.getFields().length, layouts);
        assertTrue(failures.size() + " failures: " + failures, failures.isEmpty());
    }
}
