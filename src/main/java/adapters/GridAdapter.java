/*
 * Serves drawable resource ids to a grid, where position, item id and array index are the same
 * number. getView creates a tile only when no recycled view is passed in. It then sets the image,
 * selected state, padding and background on every call, so a framed tile that is reused for
 * another position loses its frame.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * One square image tile per id, in order. The tile at selectedIndex is framed as the saved choice.
 */
public class GridAdapter extends BaseAdapter {
    private final Context context;
    private final int[] imageIds;
    private final int selectedIndex;

    public GridAdapter(Context context, int[] imageIds, int selectedIndex) {
        this.context = context;
        this.imageIds = imageIds;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return imageIds.length;
    }

    @Override
    public Object getItem(int position) {
        return imageIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means a new tile is needed; otherwise the view is one this adapter
        // built earlier, which is why the cast holds.
        ImageView tile = (ImageView) convertView;
        if (tile == null) {
            tile = new ImageView(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // As tall as it is wide.
                    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                }
            };
            tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        tile.setImageResource(imageIds[position]);
        // With selectedIndex 4, position 4 gets 12 px padding on each side over a yellow
        // background, which shows as a yellow border. Any index outside 0 to length-1 frames no
        // tile.
        boolean selected = position == selectedIndex;
        tile.setSelected(selected);
        // The saved tile shows a frame around its image.
        int frame = selected ? 12 : 0;
        tile.setPadding(frame, frame, frame, frame);
        tile.setBackgroundColor(selected ? Color.YELLOW : Color.TRANSPARENT);
        return tile;
    }
}
