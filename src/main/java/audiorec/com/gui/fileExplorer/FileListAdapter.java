/*
 * Shows a list of FileEntry items as ListView rows and reuses row views through a holder stored in
 * each view's tag. The constructor reads the SD card, locked folder and file icons once from the
 * current theme. For each row, getView then picks one of these icons, or a fixed folder drawable,
 * based on the entry's type, writability and SD card name. Folders that show space info get a
 * "free / total" line, and every other row hides that line. setItems swaps in a new backing list
 * and tells the list to redraw.
 */
package audiorec.com.gui.fileExplorer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.core.AppGlobals;

import com.audioRec.pro2.R;

import java.util.ArrayList;

class FileListAdapter extends BaseAdapter {

    /**
     * Backing list that getCount and getItem read directly; setItems replaces it as a whole.
     */
    private ArrayList<FileEntry> items;
    /**
     * Drawable resource ids resolved from theme attributes, so these icons follow the active
     * theme.
     */
    private int sdCardIconRes;
    private int lockedFolderIconRes;
    private int fileIconRes;

    //<editor-fold desc="Nested classes">

    private static class RowViewHolder {

        /**
         * Child views found once when the row is inflated and reused every time the row is
         * recycled.
         */
        ImageView folderIcon;
        TextView folderName;
        TextView folderSize;
    }

    //</editor-fold>

    //<editor-fold desc="Lifecycle">

    /**
     * Initializes a new instance of the FileListAdapter
     */
    public FileListAdapter(Context context, ArrayList<FileEntry> items) {

        // A null list is rejected at once, because getCount dereferences it on every layout pass.
        if (items == null) {
            throw new NullPointerException();
        }

        this.items = items;

        // Each attribute gets a fresh TypedValue. With resolveRefs set to true, resourceId holds
        // the final drawable id that getView passes to ContextCompat.getDrawable.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.sdCardIcon, typedValue, true);
        sdCardIconRes = typedValue.resourceId;

        typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.lockedFolderIcon, typedValue, true);
        lockedFolderIconRes = typedValue.resourceId;

        typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.fileAttachmentIcon, typedValue, true);
        fileIconRes = typedValue.resourceId;

    }

    //</editor-fold>

    //<editor-fold desc="Data Binding">

    public void setItems(ArrayList<FileEntry> items) {

        this.items = items;
        // Makes the ListView call getCount and getView again against the new list.
        notifyDataSetChanged();
    }

    //</editor-fold>

    //<editor-fold desc="BaseAdapter">

    @Override
    public int getCount() { return items.size(); }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids refer to list slots, not to particular entries.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RowViewHolder holder;
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder is attached with setTag. Otherwise the holder saved on the recycled view is
        // reused.
        if(convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because ListView adds the row itself; parent only supplies
            // layout params.
            convertView = inflater.inflate(R.layout.file_explorer_row, parent, false);
            holder = new RowViewHolder();
            holder.folderIcon = (ImageView) convertView.findViewById(R.id.folder_image_view);
            holder.folderName = (TextView) convertView.findViewById(R.id.folder_name_textview);
            holder.folderSize = (TextView) convertView.findViewById(R.id.folder_size_textview);
            convertView.setTag(holder);
        }
        else {
            holder = (RowViewHolder) convertView.getTag();
        }

        FileEntry file = (FileEntry) getItem(position);
        // A null entry leaves the row untouched, including whatever a recycled view still shows.
        if (file == null) {
            return convertView;
        }

        holder.folderName.setText(file.getName());
        // Only folders get an enabled name, so file rows show their name in the disabled state.
        holder.folderName.setEnabled(file instanceof StorageFolder);

        // Visibility is set on every branch because a recycled row may still carry the previous
        // row's state.
        if(file instanceof StorageFolder)
        {
            StorageFolder folder = (StorageFolder) file;
            if(folder.isSpaceInfoVisible())
            {
                holder.folderSize.setVisibility(View.VISIBLE);
                // Shows both sizes as formatted by StorageFolder, for example "1.2 GB / 32 GB".
                holder.folderSize.setText(folder.getFreeSpaceText() + " / " + folder.getTotalSpaceText());
            }
            else {
                holder.folderSize.setVisibility(View.GONE);
            }
        }
        else {
            holder.folderSize.setVisibility(View.GONE);
        }

        // Icon choice: non-folders keep the file icon. A folder that shows space info and has an
        // SD-card-like name gets the SD card icon. An existing, writable folder gets the fixed
        // folder drawable. Anything else, such as a missing or read-only folder, gets the locked
        // icon.
        int iconRes = fileIconRes;
        if (file instanceof StorageFolder) {
            StorageFolder folder = (StorageFolder) file;
            if (folder.isSpaceInfoVisible() && folder.isOnSdCard()) {
                iconRes = sdCardIconRes;
            }
            else if (folder.getFile().exists() && folder.isWritable()) {
                iconRes = R.drawable.ic_folder_black_vector2;
            }
            else iconRes = lockedFolderIconRes;
        }

        Drawable icon = ContextCompat.getDrawable(AppGlobals.appContext, iconRes);
        holder.folderIcon.setImageDrawable(icon);
        return convertView;
    }

    //</editor-fold>
}
