/*
 * Adapts an array of emoji ids for an AdapterView. Each position's id serves as both its item and
 * its item id. getView looks up the matching drawable by name at runtime.
 */
package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.Locale;

/**
 * One page of the emoji palette: the emoji ids from EmojiPaletteDataManager's tables, each shown
 * as its drawable ic_emoji_NNN when the app has it.
 */
public class EmojiPaletteAdapter extends BaseAdapter {
    private Context mContext;
    private int[] mEmojiIds;

    public EmojiPaletteAdapter(Context context, int[] emojiIds) {
        mContext = context;
        mEmojiIds = emojiIds;
    }

    @Override
    public int getCount() {
        return mEmojiIds.length;
    }

    @Override
    public Object getItem(int position) {
        return mEmojiIds[position];
    }

    @Override
    public long getItemId(int position) {
        return mEmojiIds[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled ImageView when one is given.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
        // The id is zero-padded to three digits with ASCII digits in any locale: 7 gives
        // "ic_emoji_007" and 123 gives "ic_emoji_123". getIdentifier returns 0 when no such
        // drawable exists, which leaves the view without an image.
        view.setImageResource(mContext.getResources().getIdentifier(
                String.format(Locale.US, "ic_emoji_%1$03d", mEmojiIds[position]), "drawable", mContext.getPackageName()));
        return view;
    }
}
