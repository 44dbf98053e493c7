package com.raldatix.chatheatwhtsappnobluetick;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldatix.chatheatwhtsappnobluetick.adapters.ChatHistoryAdapter;
import com.raldatix.chatheatwhtsappnobluetick.database.ChatDatabase;
import com.raldatix.chatheatwhtsappnobluetick.message.ChatMessage;
import com.raldatix.chatheatwhtsappnobluetick.message.OnToggleListener;

import java.util.ArrayList;

/**
 * Lists the stored chats, one row per contact, with a search by name. A row opens
 * ChatHeadHistoryViewActivity and finishes this screen, which that screen starts again when the
 * user comes back, so the list is always read fresh from the database in onCreate.
 */
public class ChatHeadHistoryActivity extends AppCompatActivity implements OnToggleListener {
    RecyclerView chatList;
    EditText searchText;
    ImageView backButton;
    ChatHistoryAdapter adapter;
    ArrayList<ChatMessage> chats;
    ChatDatabase chatDatabase;

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * The start screen is always below this one, so finishing returns to it.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_head_history);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(view -> onBackClicked(view));

        chatDatabase = new ChatDatabase(this);
        chats = loadChats();

        chatList = findViewById(R.id.history_list);
        chatList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter's rows cast their context to an Activity to finish it, so this activity is
        // passed rather than the application context. "WhatsApp" is the app name that
        // ChatHeadNotificationService stores every message under.
        adapter = new ChatHistoryAdapter(this, chats, "WhatsApp", this);
        chatList.setAdapter(adapter);

        searchText = findViewById(R.id.searchtext);
        searchText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            // The filter runs off the main thread and calls onToggled with its result.
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                adapter.getFilter().filter(charSequence.toString());
            }

            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * One entry per contact from its last stored message. The picture column is null when the
     * notification had no large icon, and the entry then gets the default chat picture, so a
     * reused row never keeps another chat's picture.
     */
    private ArrayList<ChatMessage> loadChats() {
        ArrayList<ChatMessage> list = new ArrayList<>();
        Bitmap defaultAvatar = BitmapFactory.decodeResource(getResources(), R.mipmap.chat_icon);
        Cursor cursor = chatDatabase.getChats("WhatsApp");
        while (cursor.moveToNext()) {
            ChatMessage chat = new ChatMessage();
            chat.setName(cursor.getString(0));
            chat.setPreview(cursor.getString(1));
            // The time is stored as "dd-MM-yy hh:mm a", the form setDate expects.
            chat.setDate(cursor.getString(2));
            byte[] image = cursor.getBlob(3);
            if (image != null) {
                chat.setAvatar(BitmapFactory.decodeByteArray(image, 0, image.length));
            } else {
                chat.setAvatar(defaultAvatar);
            }
            list.add(chat);
        }
        cursor.close();
        return list;
    }

    /**
     * true when the search matched no chat: the list is hidden until a search matches again.
     */
    @Override
    public void onToggled(boolean noMatches) {
        chatList.setVisibility(noMatches ? View.GONE : View.VISIBLE);
    }
}
