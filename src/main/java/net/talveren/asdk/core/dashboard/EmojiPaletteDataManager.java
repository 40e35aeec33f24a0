/*
 * Shows an emoji palette as numbered tabs of emoji ids and keeps a list of recently picked emoji
 * file names. Tabs 1 to 5 each map to a fixed id table, and the page count for a tab comes from
 * that table's length. Tab 0 is the recents tab, backed by mEmojiRecents, which the constructor
 * fills from ListStorage. setRecentIconItem updates that list in memory only, so
 * saveRecentIconItems must be called for a pick to persist.
 */
package net.talveren.asdk.core.dashboard;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

import net.talveren.asdk.core.storage.ListStorage;

public class EmojiPaletteDataManager {
    /**
     * Number of emoji on one page; it also caps how many recent picks are kept.
     */
    private static final int EMOJI_PAGE_EMOJI_COUNT = 21;
    /**
     * The recents tab has no id table; getEmojiClass returns null for it, so callers must treat it
     * separately.
     */
    public static final int EMOJI_RECENT_TAB_ID = 0;
    private static final int EMOJI_TAB_COUNT = 5;

    /**
     * getEmojiClass hands these arrays out by reference, so a caller that writes into one changes
     * the table for every later caller.
     */
    private static final int[] emojiClass1 = {4, 1, 2, 12, 43, 3, 11, 44, 7, 5, 6, 274, 278, 235, 14, 236, 10, 8, 9,
            371, 303, 368, 12, 302, 375, 376, 127, 372, 373, 374, 367, 369, 344, 345, 343,
            305, 138, 311, 26, 46, 27, 24, 23, 31, 242, 29, 214, 30,
            199, 21, 366, 17, 19, 16, 237, 215, 15, 361, 20, 298, 357, 360, 358, 359, 297, 362, 356, 18, 272,
            100, 363, 365, 364, 22, 124, 370, 296, 299, 295, 348, 219, 182, 120, 158, 193, 73, 72, 194,
            33, 267, 146, 234, 233, 276, 250, 312, 377};

    private static final int[] emojiClass2 = {36, 137, 135, 256, 337, 336, 338, 341, 340, 253, 342, 142, 309, 339, 257, 255,
            334, 335, 308, 352, 354, 244, 307, 245, 355, 326,
            129, 265, 252, 154, 266, 327, 131, 328, 157, 273,
            42, 35, 300, 301, 32, 40, 37, 41, 34, 39, 36, 159,
            286, 38, 258};
    private static final int[] emojiClass3 = {115, 125, 116, 306, 119, 195, 313, 130, 324, 184,
            79, 74, 279, 62, 66, 67, 196, 68, 226, 70,
            198, 188, 268, 322, 80, 78, 75, 231, 28, 128, 133, 132,
            191, 238, 321, 318, 319, 259, 123,
            320, 346, 144, 143, 145, 224, 139, 225, 197,
            183, 153, 134, 187, 223, 69, 186, 25, 239, 325,
            152, 347, 314, 149, 60, 289, 111, 103, 102, 104, 101,
            77, 71, 106, 172, 348, 156, 270, 105, 114,
            113, 108, 349, 109, 110, 107, 112, 86, 246,
            98, 99, 85, 331, 87, 89, 93, 82, 96, 90, 91, 92,
            351, 290, 88, 81, 95, 97, 83, 332, 94, 251,
            118, 84, 333, 247, 275, 121, 329, 330};
    private static final int[] emojiClass4 = {151, 141, 150, 173, 140, 174, 175, 177, 178,
            176, 45, 122, 249, 126, 64, 221, 48, 62, 58, 59,
            63, 61, 50, 52, 51, 53, 49, 323, 65, 57,
            54, 55, 56, 190, 180, 269, 350, 315, 117, 353, 189, 155};

    private static final int[] emojiClass5 = {201, 202, 203, 204, 205, 206, 207, 208, 209, 200,
            282, 283, 280, 281, 185, 217, 216, 222, 310, 230,
            294, 271, 243, 232, 293, 228, 292, 260, 254, 181,
            179, 220, 192, 264, 288, 317, 229, 291, 316, 287, 160, 161, 162,
            163, 164, 165, 166, 167, 168,
            169, 170, 171, 227, 262, 261, 263, 285, 284, 148,
            147, 241, 240, 211, 210, 213, 212};

    /**
     * File names of recent picks, newest first, at most EMOJI_PAGE_EMOJI_COUNT entries.
     */
    ArrayList<String> mEmojiRecents = new ArrayList<String>();
    ListStorage mStorage;

    /**
     * Maps tab numbers 1 to 5 to their id tables; any other value, including the recents tab 0,
     * yields null.
     */
    public int[] getEmojiClass(int emoji_class) {
        int[] result = null;
        switch (emoji_class) {
        case 1:
            result = emojiClass1;
            break;
        case 2:
            result = emojiClass2;
            break;
        case 3:
            result = emojiClass3;
            break;
        case 4:
            result = emojiClass4;
            break;
        case 5:
            result = emojiClass5;
            break;
        default:
            break;
        }

        return result;
    }

    public int getEmojiRecentsLength() {
        return mEmojiRecents.size();
    }

    /**
     * The index must lie in 0 to getEmojiRecentsLength() - 1, since it goes straight to
     * ArrayList.get.
     */
    public String getEmojiRecentsFileName(int index) {
        return mEmojiRecents.get(index);
    }

    /**
     * The recents tab always reports one page, because its list is capped at one page's worth; an
     * unknown tab reports zero pages.
     */
    public int getMaxPage(int emoji_tab) {
        int result = 0;
        if(emoji_tab == EMOJI_RECENT_TAB_ID) {
            result = 1;
        } else {
            int [] emojiDef = getEmojiClass(emoji_tab);
            if(emojiDef == null) {
                result = 0;
            } else {
                // Ceiling division: emojiClass2 has 51 entries, so (51 + 20) / 21 = 3 pages, with
                // the last page holding 9.
                result = (emojiDef.length + EMOJI_PAGE_EMOJI_COUNT - 1) / EMOJI_PAGE_EMOJI_COUNT;
            }
        }
        return result;
    }

    public int getMaxTab() {
        return EMOJI_TAB_COUNT;
    }

    public void saveRecentIconItems() {
        // Writes storage off the calling thread. It writes a copy, so picks made while the write
        // runs do not change the list under it.
        final ArrayList<String> recents = new ArrayList<String>(mEmojiRecents);
        new Thread(new Runnable() {
            @Override
            public void run() {
                mStorage.putListValue(recents);
            }
        }).start();
    }

    /**
     * Picks made on the recents tab are ignored, so re-selecting a recent emoji does not reorder
     * the list.
     */
    public void setRecentIconItem(EmojiPaletteAdapter adapter, int current_tab, int current_item) {
        if(current_tab != EMOJI_RECENT_TAB_ID) {
            // An item id of 7 becomes "ic_emoji_007.png"; ids of 1000 or more print in full with
            // no padding.
            String fullname = String.format(Locale.US, "ic_emoji_%1$03d.png",
                    adapter.getItemId(current_item));
            // Dropping an existing entry first means a repeat pick moves to the front instead of
            // appearing twice.
            if(mEmojiRecents.contains(fullname)) {
                mEmojiRecents.remove(fullname);
            }
            mEmojiRecents.add(0, fullname);
            // After the insert the list holds at most one extra entry, at index 21; removing it
            // keeps the newest 21 picks.
            if(mEmojiRecents.size() > EMOJI_PAGE_EMOJI_COUNT) {
                String oldest = mEmojiRecents.get(EMOJI_PAGE_EMOJI_COUNT);
                mEmojiRecents.remove(oldest);
            }
        }
    }

    /**
     * Loads the saved recents into the list before any other method runs, so the counts above
     * reflect storage from the start.
     */
    public EmojiPaletteDataManager(Context context) {
        mStorage = new ListStorage(context);
        mStorage.getListValue(mEmojiRecents);
    }

}
