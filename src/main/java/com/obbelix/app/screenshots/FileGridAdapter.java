/*
 * Feeds an array of files to an Android grid and picks one of two item layouts per entry: plain
 * files show their own image, and directories show the multi_thumb.png inside them. Selection
 * state is not held here. Only after setSelectionMode(true) does getView read an
 * "is_selected_<position>" boolean from the selection_prefs shared preferences to pick the
 * checkbox image. Positions serve as both item and id, and the two path helpers map a position
 * back to the thumbnail path or to the full-size file path.
 */
package com.obbelix.app.screenshots;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

public class FileGridAdapter extends BaseAdapter {

    private File[] files;
    private File currentFile;

    /**
     * View type codes are 0 for plain files and 1 for directories, so getViewTypeCount must stay
     * at 2 to cover both.
     */
    private final int multiType, singleType;
    private boolean selectionMode;
    private ImageViewPair holder;

    private SharedPreferences prefs;
    private Context context;

    public FileGridAdapter(File[] fileList, Context adapterContext) {

        singleType = 0;
        multiType = 1;

        this.files = fileList;
        this.context = adapterContext;
        this.prefs = context.getSharedPreferences("selection_prefs", Context.MODE_PRIVATE);

        selectionMode = false;
    }

    @Override
    public int getViewTypeCount() {

        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // File.isDirectory returns false for a missing path, so anything that is not an existing
        // directory gets the single layout.
        return (files[position].isDirectory() ? multiType : singleType);
    }

    @Override
    public int getCount() {

        return files.length;
    }

    @Override
    public Object getItem(int position) {

        // Returns the position, not the File; callers use getFilePath or getFullFilePath.
        return position;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A fresh pair is built on every call, but a recycled view replaces it with the pair
        // stored in its tag, so only newly inflated views keep this one.
        holder = new ImageViewPair();

        if (getItemViewType(i) == singleType) {

            if (view == null) {

                // inflate grid item for a single screenshot
                view = LayoutInflater.from(context).inflate(R.layout.grid_item, null);

                holder.primaryImage = view.findViewById(R.id.ivItem);
                holder.secondaryImage = view.findViewById(R.id.cb);

                view.setTag(holder);

            } else holder = (ImageViewPair) view.getTag();

            currentFile = files[i];

        } else {

            if (view == null) {

                // inflate grid item for a multi-mode screenshot folder
                view = LayoutInflater.from(context).inflate(R.layout.grid_item_multi, null);

                holder.primaryImage = view.findViewById(R.id.ivItem);
                holder.secondaryImage = view.findViewById(R.id.cb);

                view.setTag(holder);

            } else holder = (ImageViewPair) view.getTag();

            // A directory shows its own multi_thumb.png child, for example /s/shot_dir becomes
            // /s/shot_dir/multi_thumb.png.
            currentFile = new File(files[i].getAbsolutePath() + "/multi_thumb.png");
        }

        // Falls back to a placeholder drawable when the thumbnail file does not exist yet, for
        // example a directory whose multi_thumb.png has not been written.
        if (currentFile.exists()) {

            // display existing thumbnail
            holder.primaryImage.setImageURI(Uri.fromFile(currentFile));

        } else holder.primaryImage.setImageResource(R.drawable.ic_grid_temp);

        // Outside selection mode the checkbox image is hidden entirely, so any selection flags
        // still stored in preferences are not shown.
        if (selectionMode) {

            holder.secondaryImage.setVisibility(LinearLayout.VISIBLE);

            // display checkbox to indicate selected state
            if (prefs.getBoolean(("is_selected_" + String.valueOf(i)), false))
                holder.secondaryImage.setImageResource(R.drawable.ic_selected_checked);

            else holder.secondaryImage.setImageResource(R.drawable.ic_selected_unchecked);

        } else holder.secondaryImage.setVisibility(LinearLayout.GONE);

        return view;
    }

    public void setSelectionMode(boolean selectionMode) {

        this.selectionMode = selectionMode;
    }

    public String getFilePath(int fileIndex) {

        return files[fileIndex].getAbsolutePath();
    }

    /**
     * The full file of a thumbnail: for example, "/s/.thumbs/a.jpeg" becomes "/s/a.png", as in
     * the click listener.
     */
    public String getFullFilePath(int fileIndex) {

        return files[fileIndex].getAbsolutePath().replace("/.thumbs/", "/").replace(".jpeg", ".png");
    }
}
