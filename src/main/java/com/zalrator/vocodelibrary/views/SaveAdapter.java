/*
 * List adapter for saved recordings, where each row shows an icon, a save time, and play, share,
 * delete and undo controls for one file. getView splits the file name into a sound name and a
 * timestamp, then looks the name up in AudioImageAdapter's static map to choose the icon. Names
 * starting with "deleted" switch the row into an undo state. Every button click passes through
 * this adapter to the listener given in the constructor, with the file's path or its File object
 * as the view's tag.
 */
package com.zalrator.vocodelibrary.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrator.vocodelibrary.R;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class SaveAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * May be null, which getCount treats as an empty list.
     */
    final List<File> files;
    final LayoutInflater inflater;
    final View.OnClickListener onClickListener;

    public SaveAdapter(Context context, List<File> files, View.OnClickListener onClickListener) {
        this.files = files;
        this.inflater = LayoutInflater.from(context);
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return files != null ? files.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View itemView;
        if (view == null) {
            itemView = inflater.inflate(R.layout.item_saved, parent, false);
        } else {
            itemView = view;
        }

        File file = files.get(position);
        String path = file.getAbsolutePath();
        String filename = file.getName();

        // The underscore count decides where the name ends. With exactly two, it ends at the first
        // underscore. Otherwise it ends at the second, and there is no split at all with fewer
        // than two. Example: "robot_0612_143015.wav" gives "robot" and date "0612_143015.wav";
        // "my_voice_0612_143015.wav" has three and gives "my_voice".
        int numUndies = filename.length() - filename.replace("_", "").length();
        int firstUndie;
        if (numUndies == 2) {
            firstUndie = filename.indexOf("_");
        } else {
            firstUndie = filename.indexOf("_", filename.indexOf("_")+1);
        }

        String niceName;
        if (firstUndie != -1) {
            // Lower-cased to match the lower-cased keys of niceNameToImageId.
            niceName = filename.substring(0, firstUndie).toLowerCase(Locale.US);
        } else {
            niceName = "Unknown";
        }
        String date;
        if (firstUndie != -1) {
            date = filename.substring(firstUndie + 1, filename.length());
        } else {
            date = "Unknown";
        }
        // The date "Unknown" fails to parse and is shown as an empty string.
        String formattedDate = getDate(date.replace(".wav", ""));

        boolean isDel = niceName.startsWith("deleted");
        // Removing the "deleted" marker lets the icon lookup use the plain name.
        niceName = niceName.replace("deleted", "");

        // The map is filled only when an AudioImageAdapter has parsed its XML; any name not found
        // gets icon_none.
        Integer iconId = AudioImageAdapter.niceNameToImageId.get(niceName);
        if (iconId == null) {
            iconId = R.drawable.icon_none;
        }

        // Set the icon for the item
        ImageView icon = (ImageView)itemView.findViewById(R.id.type_icon);
        icon.setImageResource(iconId);
        // INVISIBLE hides a deleted file's controls but keeps their space in the row; the undo
        // button and its hint use GONE when they are not needed.
        icon.setVisibility(isDel ? View.INVISIBLE : View.VISIBLE);

        TextView saveTime = (TextView)itemView.findViewById(R.id.time_saved);
        saveTime.setText(isDel ? itemView.getContext().getString(R.string.file_deleted) : formattedDate);

        // Initialize the share button
        View sendBtn = itemView.findViewById(R.id.send);
        // Send and play carry the path String as their tag, while delete and undo carry the File,
        // so the outer listener gets a different tag type depending on the button.
        sendBtn.setTag(path);
        sendBtn.setOnClickListener(this);
        sendBtn.setVisibility(isDel ? View.INVISIBLE : View.VISIBLE);

        // Initialize the play button
        View playBtn = itemView.findViewById(R.id.play);
        playBtn.setTag(path);
        playBtn.setOnClickListener(this);
        playBtn.setVisibility(isDel ? View.INVISIBLE : View.VISIBLE);

        // Initialize the delete button
        View deleteBtn = itemView.findViewById(R.id.delete);
        deleteBtn.setTag(file);
        deleteBtn.setOnClickListener(this);
        deleteBtn.setVisibility(isDel ? View.INVISIBLE : View.VISIBLE);

        View undoBtn = itemView.findViewById(R.id.undo);
        undoBtn.setTag(file);
        undoBtn.setVisibility(isDel ? View.VISIBLE : View.GONE);
        undoBtn.setOnClickListener(this);

        View undoText = itemView.findViewById(R.id.touch_to_undo);
        undoText.setVisibility(isDel ? View.VISIBLE : View.GONE);

        return itemView;
    }

    @Override
    public void onClick(View v) {
        // All four buttons land here and are passed on unchanged.
        onClickListener.onClick(v);
    }

    public String getDate(String date) {
        String formattedDate;
        // Null or empty input returns an empty string without parsing.
        if (date == null || date.isEmpty()) {
            return "";
        }

        // The pattern has no year, so the parsed date falls in 1970; the output leaves the year
        // out anyway. Example: "0612_143015" becomes "12 Jun, 14:30" in an English locale, since
        // both formats use the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd_HHmmss");
        try {
            DateFormat formatter = new SimpleDateFormat("d MMM, HH:mm");
            formattedDate = formatter.format(sdf.parse(date));
        } catch (ParseException exc) {
            // Text that cannot be parsed prints a stack trace and is shown as an empty string.
            exc.printStackTrace();
            formattedDate = "";
        }
        return formattedDate;
    }
}
