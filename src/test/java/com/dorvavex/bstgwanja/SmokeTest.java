package com.dorvavex.bstgwanja;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void opens() {
        ActivityController<Audio457504> c = Robolectric.buildActivity(Audio457504.class).setup();
        host.idle();
        Audio457504 a = c.get();
        android.support.v7.widget.RecyclerView r = a.findViewById(R.id.recycler);
        assertEquals(4, r.getAdapter().getItemCount());
    }
}
