/*
 * Shows list entries as RecyclerView rows and lets the user drop one with its remove button. The
 * adapter owns its own list: setItems copies the given list in and getItems hands a copy out.
 * Removals therefore never touch the caller's list, and callers read the result back through
 * getItems().
 */
package installer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.veldadex.swan2installer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per list entry; its button takes the entry off the list.
 */
public class WhitelistAdapter extends RecyclerView.Adapter<WhitelistAdapter.EntryHolder> {
    private final List<String> items = new ArrayList<>();

    public void setItems(List<String> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public List<String> getItems() {
        return new ArrayList<>(items);
    }

    @NonNull
    @Override
    public EntryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.whitelist_item, parent, false);
        return new EntryHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull EntryHolder holder, int position) {
        holder.entryText.setText(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class EntryHolder extends RecyclerView.ViewHolder {
        final TextView entryText;

        EntryHolder(View row) {
            super(row);
            entryText = row.findViewById(R.id.entry_text);
            Button removeButton = row.findViewById(R.id.remove_entry);
            // The position is read when the button is clicked, not when the row is bound, so a row
            // still removes its own entry after earlier rows are gone.
            removeButton.setOnClickListener(v -> removeAt(getAdapterPosition()));
        }
    }

    private void removeAt(int position) {
        // getAdapterPosition() gives NO_POSITION while a change is still waiting for layout; such
        // a click is ignored.
        if (position != RecyclerView.NO_POSITION) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }
}
