/*
 * Shows the caller's list of names as rows that reuse convertView. Each bind sets the name and
 * replaces both click listeners with new ones for the current position. Taps on the name or the
 * delete icon report that position to the listener. The listener field is read at click time, so
 * setListener works even after rows exist.
 */
package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yr.gamesdk.R;

import java.util.List;

/**
 * Rows of saved account names, each with a delete icon. The adapter shows the caller's
 * list itself, so changes to it appear after notifyDataSetChanged().
 */
public class OptionAdapter extends BaseAdapter {

    public interface OptionClickListener {
        void onItemClick(int position);

        void onDeleteClick(int position);
    }

    private final Context context;
    private final List<String> names;
    private OptionClickListener listener;

    public OptionAdapter(Context context, List<String> names) {
        this.context = context;
        this.names = names;
    }

    public void setListener(OptionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return names == null ? 0 : names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.yr_sdk_option_item, parent, false);
        }
        TextView nameView = (TextView) row.findViewById(R.id.yr_sdk_option_item_tv_name);
        View deleteView = row.findViewById(R.id.yr_sdk_option_item_iv_delete);
        nameView.setText(names.get(position));
        // Listeners are set again on every bind, so a reused row never reports the position it
        // showed before.
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Only the position is passed. After names are removed, rows keep their old
                    // positions until notifyDataSetChanged binds them again.
                    listener.onDeleteClick(position);
                }
            }
        });
        return row;
    }
}
