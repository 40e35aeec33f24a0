/*
 * Records emoji picks as recents through EmojiPaletteDataManager, saves them, and checks that a
 * newly built manager reads back two entries, most recent first.
 */
package net.talveren.asdk.core.dashboard;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import net.talveren.asdk.core.notifications.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiPaletteDataManagerTest {

    @Test
    public void keepsTheRecentEmojiMostRecentFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EmojiPaletteDataManager manager = new EmojiPaletteDataManager(context);
        EmojiPaletteAdapter faces = new EmojiPaletteAdapter(context, manager.getEmojiClass(1));
        // Item 0 of class 1 is recorded twice, with item 1 recorded in between.
        manager.setRecentIconItem(faces, 1, 0);
        manager.setRecentIconItem(faces, 1, 1);
        manager.setRecentIconItem(faces, 1, 0);
        // This pick is made from the recents tab itself.
        manager.setRecentIconItem(faces, EmojiPaletteDataManager.EMOJI_RECENT_TAB_ID, 2);
        manager.saveRecentIconItems();

        // The save may finish later, so fresh managers are polled until at least two entries are
        // stored.
        SignedIn.await(() -> new EmojiPaletteDataManager(context).getEmojiRecentsLength() >= 2);
        // A new instance reads from storage, not from the first manager's memory.
        EmojiPaletteDataManager reopened = new EmojiPaletteDataManager(context);
        assertEquals(2, reopened.getEmojiRecentsLength());
        assertEquals("ic_emoji_004.png", reopened.getEmojiRecentsFileName(0));
        assertEquals("ic_emoji_001.png", reopened.getEmojiRecentsFileName(1));
    }
}
