/*
 * Shows a list of past chat conversations, each row with a name, an HTML preview, a date and an
 * optional avatar, and narrows that list by name through Android's Filter mechanism. The
 * constructor keeps a full copy of the starting list, and every filter pass searches that copy and
 * swaps the matching entries into the list the adapter displays. After each pass the
 * OnToggleListener is told whether the result is empty. A row click either opens
 * ChatHeadHistoryViewActivity for that conversation and finishes the current activity, or toggles
 * the row in a selection that all instances share.
 */
package com.raldatix.chatheatwhtsappnobluetick.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadHistoryViewActivity;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadCircleImage;
import com.raldatix.chatheatwhtsappnobluetick.R;
import com.raldatix.chatheatwhtsappnobluetick.message.ChatMessage;
import com.raldatix.chatheatwhtsappnobluetick.message.OnToggleListener;

import java.util.ArrayList;

public class ChatHistoryAdapter extends RecyclerView.Adapter<ChatHistoryAdapter.ChatHistoryViewHolder> implements Filterable {
    /**
     * Static, so every instance of this adapter shares the same selection and it outlives any
     * single adapter; holds adapter positions, not message objects.
     */
    private static final ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Copy taken once in the constructor; each filter pass searches this full list, so a later
     * search is never limited by an earlier one.
     */
    private final ArrayList<ChatMessage> allItems;
    private final Context context;
    private final String packageName;
    private final ChatHistoryFilter filter;
    private final OnToggleListener listener;
    /**
     * Starts as the caller's own list object, then is replaced by each filter result; it is the
     * list that binding and getItemCount read.
     */
    private ArrayList<ChatMessage> items;
    /**
     * Static like selectedPositions; it decides whether a row click opens a conversation or
     * toggles the row's selection.
     */
    private static boolean selectionMode = false;

    public ChatHistoryAdapter(final Context context, ArrayList<ChatMessage> items, String packageName, OnToggleListener listener) {
        this.context = context;
        this.items = items;
        this.packageName = packageName;
        this.listener = listener;
        allItems = new ArrayList<>();
        allItems.addAll(items);
        this.filter = new ChatHistoryFilter();
    }

    @Override
    public void onBindViewHolder(ChatHistoryViewHolder chatHistoryViewHolder, int position) {
        ChatMessage chatmsg = items.get(position);
        chatHistoryViewHolder.titleView.setText(chatmsg.getName());
        // The preview is parsed as HTML, so markup inside it is shown as styled text rather than
        // printed literally.
        chatHistoryViewHolder.messageView.setText(Html.fromHtml(chatmsg.getPreview()));
        if (chatmsg.getAvatar() != null) {
            chatHistoryViewHolder.avatarView.setImageBitmap(chatmsg.getAvatar());
        }
        chatHistoryViewHolder.dateView.setText(chatmsg.getDate());
    }

    @Override
    public ChatHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_chat_list_item, parent, false);
        ChatHistoryViewHolder viewHolder = new ChatHistoryViewHolder(currentView);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private class ChatHistoryFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Case-insensitive substring match on the name: the constraint "an" keeps "Dan" and
            // "ANNA". An empty constraint keeps every entry because contains("") is always true.
            String filterString = constraint.toString();
            FilterResults results = new FilterResults();
            final ArrayList<ChatMessage> list = allItems;
            int count = list.size();
            final ArrayList<ChatMessage> nlist = new ArrayList<>(count);
            ChatMessage entry;

            ArrayList<ChatMessage> mSearchresults = new ArrayList<>(count);

            for (int i = 0; i < count; i++) {
                entry = list.get(i);
                if (entry.getName().toLowerCase().contains(filterString.toLowerCase())) {
                    mSearchresults.add(list.get(i));
                }
            }

            // The count is set along with the values because Filter hands both to publishResults.
            results.values = mSearchresults;
            results.count = mSearchresults.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls this on the UI thread, so replacing items and notifying the view here
            // is done on the thread that draws the list.
            items = new ArrayList<>();
            items = (ArrayList<ChatMessage>) results.values;
            // After every pass the listener receives true when no entry matched and false
            // otherwise.
            if(items.size() == 0){
                if(listener != null)
                listener.onToggled(true);
            }else {
                if(listener != null)
                listener.onToggled(false);
            }
            notifyDataSetChanged();
        }
    }

    public class ChatHistoryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout userView;
        ChatHeadCircleImage avatarView;
        TextView titleView;
        TextView messageView;
        TextView dateView;

        public ChatHistoryViewHolder(View view) {
            super(view);
            userView = view.findViewById(R.id.userview);
            avatarView = view.findViewById(R.id.imgIcon);
            titleView = view.findViewById(R.id.txtTitle);
            messageView = view.findViewById(R.id.txtMgs);
            dateView = view.findViewById(R.id.txtdate);
            userView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked(view);
                }
            });
        }

        /**
         * Name and avatar are read from this row's views, not from items. The context must be an
         * Activity, because it is cast and finished after the new screen starts.
         */
        private void onItemClicked(View v) {
            int currentPosition = getAdapterPosition();
            if (!selectionMode) {
                final String personName = titleView.getText().toString();
                // The drawing cache must be enabled so that getDrawingCache returns a bitmap of
                // the avatar as currently drawn; that bitmap is passed in the intent.
                avatarView.setDrawingCacheEnabled(true);
                Bitmap personDP = avatarView.getDrawingCache();
                Intent historyIntent = new Intent(context, ChatHeadHistoryViewActivity.class);
                historyIntent.putExtra("PersonName", personName);
                historyIntent.putExtra("PersonDP", personDP);
                historyIntent.putExtra("PackageName", packageName);
                context.startActivity(historyIntent);
                Activity activity = (Activity) context;
                activity.finish();
            } else {
                if (selectedPositions.contains(currentPosition)) {
                    // Integer.valueOf makes this call remove(Object) and drop the matching
                    // position value; passing the int would call remove(int) and remove by index.
                    selectedPositions.remove(Integer.valueOf(currentPosition));
                    // Removing the last selected row ends selection mode, so the next click opens
                    // a conversation again.
                    if (selectedPositions.size() <= 0) {
                        selectionMode = false;
                    }
                } else {
                    selectedPositions.add(currentPosition);
                }
                notifyDataSetChanged();
            }
        }
    }
}
