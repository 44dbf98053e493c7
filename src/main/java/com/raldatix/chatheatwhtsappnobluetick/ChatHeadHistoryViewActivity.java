/*
 * Shows the stored messages of one chat, picked by the PersonName and PackageName extras, in a
 * searchable list. onCreate reads the extras and fills messages through loadMessages.
 * LoadHistoryTask then wraps them in a ChatHistoryAdapter, and a local "Msg1" broadcast reloads
 * them and builds a new adapter. Typing runs the adapter's MessageFilter, which calls back
 * onToggled to hide the list when nothing matches. The toolbar deletes the chat, exports it to a
 * shared text file, or goes back. Delete and back both restart ChatHeadHistoryActivity. The
 * isActiveChat preference is false while this screen is resumed and true after pause or destroy.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldatix.chatheatwhtsappnobluetick.database.ChatDatabase;
import com.raldatix.chatheatwhtsappnobluetick.message.MessageInfo;
import com.raldatix.chatheatwhtsappnobluetick.message.OnToggleListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

public class ChatHeadHistoryViewActivity extends AppCompatActivity implements OnToggleListener {
    String fileName;
    RecyclerView chatList;
    TextView chatName;
    ImageView backButton;
    ImageView chatAvatar;
    String packageName;
    String personName;
    /**
     * Used only by deleteChat; loading and export go through chatDatabase, a second instance made
     * in the constructor.
     */
    ChatDatabase database = new ChatDatabase(this);
    String searchQuery = "";
    /**
     * Full list the adapter is built from; loadMessages reassigns it, so it must be refilled
     * before each new adapter.
     */
    ArrayList<MessageInfo> messages;
    MessageInfo currentMessage;
    ProgressBar progressBar;
    ChatDatabase chatDatabase;
    EditText searchText;
    ImageView deleteButton;
    ChatHistoryAdapter adapter;
    ImageView mailButton;
    File file;
    Intent shareIntent;

    /**
     * Field initialisers run before this body, so database and chatDatabase both exist once
     * construction ends.
     */
    public ChatHeadHistoryViewActivity() {
        chatDatabase = new ChatDatabase(this);
    }

    private void onMailClicked(View view) {
        shareChatHistory();
    }

    private void onDeleteClicked(View view) {
        showDeleteDialog();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Not cancelable, so only Yes or No closes it; Yes hands off to deleteChat.
     */
    private void showDeleteDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to delete this chat?");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", (dialog, id) -> deleteChat(dialog, id));

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();


    }

    /**
     * Asks the database to delete this personName and packageName pair, then opens the chat list
     * screen and finishes this one. The dialog is cancelled last, after finish has been requested.
     */
    private void deleteChat(DialogInterface dialog, int id) {
        database.deleteChat(personName, packageName);
        Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show();
        startActivity(new Intent(getApplicationContext(), ChatHeadHistoryActivity.class));
        finish();
        dialog.cancel();
    }

    /**
     * Back opens ChatHeadHistoryActivity anew and finishes this screen instead of just popping the
     * stack.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, ChatHeadHistoryActivity.class));
        finish();
    }

    /**
     * Gives the screen a loading state: pre-execute hides the list and shows the spinner, and
     * post-execute swaps them back. The background step returns null without work, because
     * onCreate has already filled messages on the main thread.
     */
    private class LoadHistoryTask extends AsyncTask {
        private LoadHistoryTask() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            chatList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        protected Object doInBackground(Object[] params) {
            return null;
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // filterMessages dereferences adapter, so searching relies on this assignment or the
            // receiver's having run.
            adapter = new ChatHistoryAdapter(getApplicationContext(), messages, ChatHeadHistoryViewActivity.this);
            chatList.setAdapter(adapter);
            chatList.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The action is the app's package name plus ".Provider.ACTION_RETURN_FILE";
        // shareChatHistory uses this intent only to carry the file Uri.
        shareIntent = new Intent(getApplicationContext().getPackageName() + ".Provider.ACTION_RETURN_FILE");
        setContentView(R.layout.activity_chat_head_history_view);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(view -> onBackClicked(view));

        // This local shadows the field until the assignment below; loadMessages and the export
        // read the field and call trim on it, so it must be non-null.
        String personName = getIntent().getStringExtra("PersonName");
        packageName = getIntent().getStringExtra("PackageName");
        // If the extra is missing this is null, and setImageBitmap(null) leaves the avatar empty.
        Bitmap chatAvatarBitmap = getIntent().getParcelableExtra("PersonDP");
        this.personName = personName;

        chatName = findViewById(R.id.chatName);
        chatName.setText(personName);
        chatAvatar = findViewById(R.id.chatDP);
        chatAvatar.setImageBitmap(chatAvatarBitmap);

        progressBar = findViewById(R.id.progressbar_chatscreen);
        chatList = findViewById(R.id.chat_list);
        messages = new ArrayList<>();
        // The empty list above is replaced at once; loadMessages needs personName and packageName
        // already set.
        this.messages = loadMessages();
        chatList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));


        new LoadHistoryTask().execute();

        // Any local broadcast with action "Msg1" reloads the list; onDestroy unregisters the
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(historyReceiver, new IntentFilter("Msg1"));
        searchText = findViewById(R.id.searchtext);
        deleteButton = findViewById(R.id.delete_chat_in_chat_Screen);
        deleteButton.setOnClickListener(view -> onDeleteClicked(view));
        mailButton = findViewById(R.id.mail_conversation);
        mailButton.setOnClickListener(view -> onMailClicked(view));

        searchText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            // Each keystroke filters the full snapshot again, not the last result, because
            // MessageFilter reads allItems.
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                searchQuery = charSequence.toString();
                filterMessages(searchQuery);
            }

        });
    }

    /**
     * Reloads from the database and installs a fresh adapter, so an active search no longer
     * narrows the list even though the text stays in the box. An exception is printed, and the
     * list shown stays unless the new adapter was already set.
     */
    BroadcastReceiver historyReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                messages = new ArrayList<>();
                messages = loadMessages();
                chatList = findViewById(R.id.chat_list);
                chatList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                adapter = new ChatHistoryAdapter(getApplicationContext(), messages, ChatHeadHistoryViewActivity.this);
                chatList.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Column 0 is the message text and column 1 the time. Rows A, A, B keep the first A, skip the
     * second A because every kept message equals it, and keep B. Rows A, B, A keep all three,
     * because B differs from the last A. The result is also stored in the messages field, and
     * currentMessage ends as the last row read.
     */
    public ArrayList<MessageInfo> loadMessages() {
        String trimmedName = personName.trim();
        messages = new ArrayList<>();
        Cursor cursor = chatDatabase.getMessages(trimmedName, packageName);
        while (cursor.moveToNext()) {
            currentMessage = new MessageInfo();
            currentMessage.setSender(cursor.getString(0));
            currentMessage.setTime(cursor.getString(1));
            if (messages.size() <= 0) {
                messages.add(currentMessage);
            } else {
                // Added once as soon as any stored message has a different text
                boolean added = false;
                for (int i = 0; i < messages.size(); i++) {
                    if (!messages.get(i).getSender().equals(cursor.getString(0))) {
                        if (!added) {
                            messages.add(currentMessage);
                        }
                        added = true;
                    }
                }
            }
        }
        cursor.close();
        // Reversed, so the list shows rows in the opposite order to the cursor; the example A, A,
        // B above ends as B, A.
        Collections.reverse(messages);
        return messages;
    }

    /**
     * Filter runs asynchronously and ends in publishResults, which swaps items and notifies the
     * list.
     */
    public void filterMessages(String query) {
        adapter.getFilter().filter(query);
    }

    /**
     * items is what is shown, and each filter result replaces it. allItems is a copy taken at
     * construction, so later structural changes to the passed list don't reach the search.
     */
    public class ChatHistoryAdapter extends RecyclerView.Adapter<ChatHistoryAdapter.ChatHistoryViewHolder> implements Filterable {
        private ArrayList<MessageInfo> items;
        private ArrayList<MessageInfo> allItems;
        private MessageFilter filter;
        private OnToggleListener listener;

        public ChatHistoryAdapter(Context context, ArrayList<MessageInfo> messages, OnToggleListener onToggleListener) {
            this.items = messages;
            this.listener = onToggleListener;
            this.allItems = new ArrayList();
            this.allItems.addAll(this.items);
            this.filter = new MessageFilter();
        }

        public class ChatHistoryViewHolder extends RecyclerView.ViewHolder {
            TextView messageText, timeText;
            ImageView shareButton;

            public ChatHistoryViewHolder(View view) {
                super(view);
                messageText = view.findViewById(R.id.txtMsgInChat);
                timeText = view.findViewById(R.id.chat_time);
                shareButton = view.findViewById(R.id.sharetext);
            }
        }

        /**
         * Shares the text currently bound to this row, read from the TextView rather than the
         * model.
         */
        private void onShareClicked(ChatHistoryViewHolder viewHolder, View view) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, viewHolder.messageText.getText());
            startActivity(Intent.createChooser(intent, "Share via"));
        }

        @Override
        public void onBindViewHolder(final ChatHistoryViewHolder viewHolder, final int position) {
            MessageInfo message = this.items.get(position);
            viewHolder.messageText.setText(message.getSender());
            viewHolder.timeText.setText(message.getTime());
            // The listener is set on every bind so a recycled holder shares its new row.
            viewHolder.shareButton.setOnClickListener(view -> onShareClicked(viewHolder, view));
        }

        @Override
        public ChatHistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ChatHistoryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_chat_item, viewGroup, false));
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        public Filter getFilter() {
            return this.filter;
        }

        private class MessageFilter extends Filter {
            private MessageFilter() {

            }

            /**
             * Case-insensitive substring match on message text over allItems, run on the filter's
             * worker thread; the query "hi" matches "Oh HI there" because both sides are
             * lowercased.
             */
            protected FilterResults performFiltering(CharSequence charSequence) {
                String query = charSequence.toString();
                FilterResults filterResults = new FilterResults();
                ArrayList allMessages = ChatHistoryAdapter.this.allItems;
                int size = allMessages.size();
                ArrayList matches = new ArrayList(size);
                for (int i = 0; i < size; i++) {
                    if (((MessageInfo) allMessages.get(i)).getSender().toLowerCase().contains(query.toLowerCase())) {
                        matches.add(allMessages.get(i));
                    }
                }
                filterResults.values = matches;
                filterResults.count = matches.size();
                return filterResults;
            }

            /**
             * Runs on the main thread. An empty result calls onToggled(true) so the activity hides
             * the list, and any other result calls onToggled(false).
             */
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                items = new ArrayList<>();
                items = (ArrayList) filterResults.values;
                if (items.size() == 0) {
                    if (listener != null) {
                        listener.onToggled(true);
                    }
                } else if (listener != null) {
                    listener.onToggled(false);
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes the chat to a text file in a subfolder of the app's files directory, named from
     * personName and packageName, replacing an earlier export of the same name. It then offers the
     * file through a FileProvider Uri in an email-style chooser. When no file exists yet, each
     * line is text, tab, "= ", then time; when one is replaced, the columns are joined by a lone
     * tab.
     */
    public void shareChatHistory() {
        fileName = "secrets/" + personName + "'s " + packageName + " Chat.txt";
        file = new File(getFilesDir(), fileName);
        String trimmedName = personName.trim();

        Cursor cursor = chatDatabase.getMessagesForExport(trimmedName, packageName);

        if (!file.exists()) {
            // personName goes into the file name as it is, so its characters become part of the
            // path.
            file.getParentFile().mkdirs();
            try (PrintWriter out = new PrintWriter(file)) {
                while (cursor.moveToNext()) {
                    out.print(cursor.getString(0));
                    out.print("\t= ");
                    out.print(cursor.getString(1));
                    out.println();
                }
            } catch (IOException e) {
                // A write failure is only printed, and the sharing below still runs.
                e.printStackTrace();
            }
        } else if (file.exists()) {
            file.delete();
            file = new File(getFilesDir(), fileName);
            file.getParentFile().mkdirs();
            try (PrintWriter out = new PrintWriter(file)) {
                while (cursor.moveToNext()) {
                    out.print(cursor.getString(0));
                    out.print("\t");
                    out.print(cursor.getString(1));
                    out.println();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        file = new File(getFilesDir(), fileName);
        // getUriForFile throws IllegalArgumentException if this folder isn't covered by the
        // provider's declared paths for the authority package name plus ".Provider".
        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".Provider", file);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setDataAndType(uri, this.getContentResolver().getType(uri));
        // setData clears the type set just before; only the Uri is read back out below.
        shareIntent.setData(uri);

        Uri attachmentUri = shareIntent.getData();
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The read grant lets the chosen app open the content Uri passed in EXTRA_STREAM.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, packageName + " Chat Conversation with " + personName);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Please Find Attached Text File");
        emailIntent.setType("application/octet-stream");
        emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(Intent.createChooser(emailIntent, "Send WhatsApp Conversation"));
    }

    @Override
    public void onToggled(boolean noMatches) {
        // MessageFilter calls this; GONE takes the list out of the layout while a search has no
        // match.
        chatList.setVisibility(noMatches ? View.GONE : View.VISIBLE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(historyReceiver);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isActiveChat", true).apply();

    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isActiveChat", true).apply();
    }

    @Override
    protected void onResume() {
        // Each time the screen comes to the foreground, every notification this app has posted is
        // dismissed.
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        super.onResume();

        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isActiveChat", false).apply();

    }
}
