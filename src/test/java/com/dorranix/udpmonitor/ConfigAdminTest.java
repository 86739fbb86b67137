/*
 * Checks how the known-remotes list takes new entries, edits them and removes them, and how a
 * fresh ConfigAdmin reads the knownRemotes.txt file back. The single test works on the live config
 * of the main activity. It then appends malformed lines to the same file, builds a second
 * ConfigAdmin from that activity and compares the second config's list with the expected entries
 * and their order.
 */
package com.dorranix.udpmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorranix.udpmonitor.views.ActivityMain;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileWriter;

/** The rules of the known remotes list and its file. */
public class ConfigAdminTest extends AppTest {

    @Test
    public void knownRemotesAreUniqueNamedOnesFirstAndBadLinesAreSkipped() throws Exception {
        // Setting up the activity fills the static ActivityMain.configAdmin that the next line
        // reads.
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ConfigAdmin config = ActivityMain.configAdmin;
        assertTrue(config.addKnownRemote("127.0.0.9", "80"));
        // The same ip and port a second time is refused, while the same ip with port 81 counts as
        // a new remote.
        assertFalse(config.addKnownRemote("127.0.0.9", "80"));
        assertTrue(config.addKnownRemote("127.0.0.9", "81"));
        assertTrue(config.addKnownRemote("127.0.0.1", "80"));
        // The name " zed " is stored trimmed, as the reload below shows. Index 3 lies past the
        // three entries, so both the edit and the remove on the next lines report false.
        assertTrue(config.editKnownRemote(2, "127.0.0.9", "81", " zed "));
        assertFalse(config.editKnownRemote(3, "127.0.0.2", "80", ""));
        assertFalse(config.removeKnownRemote(3));

        // Opening with append set keeps the saved lines. The added lines have no ip, no port, or
        // an empty port, and the reload must skip every one of them, so the count stays at 3.
        try (FileWriter file = new FileWriter(a.getFileStreamPath("knownRemotes.txt"), true)) {
            file.write("\n:80\n127.0.0.5\n127.0.0.5:\n");
        }
        ConfigAdmin next = new ConfigAdmin(a);
        assertEquals(3, next.knownRemotes.size());
        // The one named entry is listed first, and the two unnamed ones follow it.
        assertArrayEquals(new String[]{"127.0.0.9", "81", "zed"}, next.knownRemotes.get(0));
        assertArrayEquals(new String[]{"127.0.0.1", "80"}, next.knownRemotes.get(1));
        assertArrayEquals(new String[]{"127.0.0.9", "80"}, next.knownRemotes.get(2));
    }
}
