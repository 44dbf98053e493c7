/*
 * Runs the floating chat heads as both a bound and a started service. showMessage creates or
 * reuses a ChatWindow in chatHeads under its key, and HeadManager calls back through ViewBinder
 * for each window's view, background and icon, and through ItemListener for clicks, closes and
 * page changes. Replies typed in a window go out through the reply intent and RemoteInput that
 * NotificationCache holds for the same key, and are stored in ChatDatabase. While closebubbleopen
 * hides the heads with WhatsApp in front, keys wait in messageQueue until drainQueue shows them.
 */
package com.raldatix.chatheatwhtsappnobluetick.ChatHeadService;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper.EmojiKeyboardView;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper.EmojiconEditText;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper.RecentEmojiKeyboardView;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadSettingActivity;
import com.raldatix.chatheatwhtsappnobluetick.R;
import com.raldatix.chatheatwhtsappnobluetick.adapters.ChatMessageAdapter;
import com.raldatix.chatheatwhtsappnobluetick.database.ChatDatabase;
import com.raldatix.chatheatwhtsappnobluetick.emoji.model.EmojiconData;
import com.raldatix.chatheatwhtsappnobluetick.util.MessageQueue;
import com.raldatix.chatheatwhtsappnobluetick.message.MessageRow;
import com.raldatix.chatheatwhtsappnobluetick.navigation.Page;
import com.raldatix.chatheatwhtsappnobluetick.navigation.TreeNode;
import com.raldatix.chatheatwhtsappnobluetick.util.Dimens;
import com.raldatix.chatheatwhtsappnobluetick.widget.HeadManager;
import com.raldatix.chatheatwhtsappnobluetick.widget.ItemListener;
import com.raldatix.chatheatwhtsappnobluetick.widget.LayoutHost;
import com.raldatix.chatheatwhtsappnobluetick.widget.ViewBinder;
import com.raldatix.chatheatwhtsappnobluetick.widget.WindowHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The chat heads over other apps: one head and one chat window per key "package#name". It is the
 * heads' ViewBinder (chat windows and icons) and ItemListener (closing and counting heads).
 */
public class ChatHeadService extends Service implements ViewBinder<String>, ItemListener<String> {
    /**
     * Static, so it outlives this instance; within this class only onItemAdded and onItemRemoved
     * change it, adding and removing the keys HeadManager reports.
     */
    public static List<String> activeChatHeads = new ArrayList<>();
    /**
     * Set by openSettings before the settings screen starts; nothing in this class resets it.
     */
    public static boolean openedFromChatHead = false;
    // Languages the window offers for outgoing messages.
    private static final String[] LANGUAGES = {"en", "es", "fr", "de", "hi", "ar", "pt", "ru"};
    /**
     * Keys of messages that arrived while the heads were hidden; drainQueue shows their heads and
     * empties it.
     */
    public MessageQueue<String> messageQueue = new MessageQueue<>();
    /**
     * A window is created on a key's first message and never removed here, so its rows and unread
     * count stay after its head closes.
     */
    public Map<String, ChatWindow> chatHeads = new HashMap<>();
    private final IBinder binder = new LocalBinder();
    /**
     * Runs the popup-removal timers on the main thread, where views may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences settings;
    private LayoutHost host;
    private HeadManager<String> manager;
    /**
     * The last popup shown, removed before the next one and on a page change.
     */
    private View popup;

    public class LocalBinder extends Binder {
        /**
         * Hands clients bound in this process the running instance.
         */
        public ChatHeadService getService() {
            return ChatHeadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Settings are read on each use rather than cached, so changes made on the settings screen
        // apply to the next message.
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        host = new WindowHost(this);
        manager = new HeadManager<>(this, host, this, this);
        int padding = Dimens.toPixels(this, 2);
        manager.setPadding(padding, padding, padding, padding);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, hence the null
        // check; the stop action detaches the heads before stopping.
        if (intent != null && "ACTION.stopaction".equals(intent.getAction())) {
            manager.onDetach();
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Detaching here too takes the heads off the screen however the service ends.
        manager.onDetach();
        super.onDestroy();
    }

    /**
     * The one entry for a message: the chat's window gets it as an incoming row (then translated
     * into the device's language) and its head appears or comes forward with one more unread.
     * animate is the listener's flag and is not used here.
     */
    public void showMessage(String key, Spannable message, Long time, byte[] picture, boolean animate) {
        // The first message for a key creates its window; later ones reuse it.
        ChatWindow chat = chatHeads.get(key);
        if (chat == null) {
            chat = new ChatWindow(key);
            chatHeads.put(key, chat);
        }
        // deliver is false, so an incoming message is only translated for display and never sent
        // back.
        chat.addRow(true, message, time, picture, Locale.getDefault().getLanguage(), false);
        // The count rises even when the head stays hidden and the key is queued.
        chat.node.setUnread(chat.node.getUnread() + 1);
        // With "closebubbleopen", the heads hide while WhatsApp is in front and the key waits.
        if (settings.getBoolean("closebubbleopen", false) && isWhatsAppInFront()) {
            messageQueue.add(key);
            manager.setVisible(false);
            return;
        }
        // Queued heads are shown together with this one, so chats hidden earlier reappear.
        drainQueue();
        showHead(chat);
        if (settings.getBoolean("messagepreviewpopup", true)) {
            showPopup(chat.node, message);
        }
    }

    /**
     * Shows the heads again, with those of the waiting keys, and empties the queue.
     */
    public void drainQueue() {
        manager.setVisible(true);
        // Each queued key already has a window, since showMessage creates it before queuing.
        for (String key : messageQueue.getItems()) {
            showHead(chatHeads.get(key));
        }
        messageQueue.clear();
    }

    public boolean isReplyEnabled(String key) {
        // The key must already have a window from showMessage.
        return chatHeads.get(key).send.isEnabled();
    }

    public void setReplyEnabled(String key, boolean enabled) {
        chatHeads.get(key).send.setEnabled(enabled);
    }

    public void clearUnread(String packageName) {
        for (ChatWindow chat : chatHeads.values()) {
            // The '#' keeps prefixes apart: clearUnread("com.whatsapp") matches
            // "com.whatsapp#Team" but not "com.whatsapp.w4b#Team".
            if (chat.key.startsWith(packageName + "#")) {
                chat.node.setUnread(0);
            }
        }
    }

    private void showHead(ChatWindow chat) {
        // A false answer from selectItem leads to attaching the node as a new head.
        if (!manager.selectItem(chat.key, false)) {
            manager.attachChild(chat.node);
        }
    }

    /**
     * Whether the latest activity brought to the front in the last hour belongs to WhatsApp or
     * WhatsApp Business.
     */
    private boolean isWhatsAppInFront() {
        UsageStatsManager usage = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // 3600000 ms is one hour; the loop keeps the package of the latest MOVE_TO_FOREGROUND
        // event, and with none, front keeps its start value, which matches neither package.
        UsageEvents events = usage.queryEvents(now - 3600000, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String front = "";
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                front = event.getPackageName();
            }
        }
        return front.equals("com.whatsapp") || front.equals("com.whatsapp.w4b");
    }

    /**
     * The text beside the head, on the side away from the nearer edge, for "popuppreviewtime" + 1
     * seconds.
     */
    private void showPopup(TreeNode<String> node, Spannable text) {
        // Only one popup from here is on screen at a time.
        host.removeView(popup);
        TextView view = (TextView) LayoutInflater.from(this).inflate(R.layout.chat_head_popup, null);
        view.setText(text);
        view.setTextColor(settings.getInt("popuptextcolor", Color.BLACK));
        view.getBackground().mutate().setTint(settings.getInt("popupbackgroundcolor", Color.WHITE));
        int[] at = manager.getOffsets(node);
        int width = manager.getSizeSpec().x;
        // With width 1080, a head at x 200 is on the left, so the popup starts at 200 plus the
        // head size; a head at x 900 gives 1080 - 900 = 180, used as the distance from the right
        // edge once gravity is set to the right.
        boolean left = at[0] < width / 2;
        host.addView(view, host.createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                left ? at[0] + manager.getSettings().getSize() : width - at[0], at[1]));
        if (!left) {
            host.setChildPosition(view, Gravity.TOP | Gravity.RIGHT);
        }
        popup = view;
        // The default 2 gives 3000 ms. The lambda removes this view, not the field, so an old
        // timer never removes a newer popup.
        handler.postDelayed(() -> host.removeView(view), (settings.getInt("popuppreviewtime", 2) + 1) * 1000L);
    }

    @Override
    public View createView(String item, TreeNode<? extends Serializable> node, ViewGroup parent) {
        // The same view instance is handed back each time, keeping the window's list and reply
        // box.
        return chatHeads.get(item).view;
    }

    /**
     * On showing, the chat layout theme's background: a solid colour, or the picked picture.
     */
    @Override
    public void bindView(String item, TreeNode<? extends Serializable> node, ViewGroup parent) {
        ChatWindow chat = chatHeads.get(item);
        // Default true with #E5E5E5; when off, the picture written by ChatHeadCropPhotoActivity is
        // used.
        if (settings.getBoolean("background_solid_color_set", true)) {
            chat.list.setBackgroundColor(settings.getInt("backgroundsolidcolor", Color.parseColor("#E5E5E5")));
        } else {
            File image = new File(getDir("imageDir", MODE_PRIVATE), "profile.jpg");
            chat.list.setBackground(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(image.getPath())));
        }
        // The rows read the theme's colours and font size again.
        chat.adapter.notifyDataSetChanged();
    }

    /**
     * A new message for a head already there: its list goes to the end.
     */
    @Override
    public void updateView(String item, TreeNode<? extends Serializable> node, ViewGroup parent) {
        ChatWindow chat = chatHeads.get(item);
        // getItemCount() - 1 is the last row's position.
        chat.list.scrollToPosition(chat.adapter.getItemCount() - 1);
    }

    /**
     * The picture the listener saved in "chatbubbles" as key.png, else the app's chat icon.
     */
    @Override
    public Drawable getIcon(String item) {
        // For key com.whatsapp#Team the file is com.whatsapp#Team.png.
        File icon = new File(getDir("chatbubbles", MODE_PRIVATE), item + ".png");
        if (icon.exists()) {
            return new BitmapDrawable(getResources(), BitmapFactory.decodeFile(icon.getPath()));
        }
        return ContextCompat.getDrawable(this, R.mipmap.chat_icon);
    }

    /**
     * A head closed by the user: the listener cancels the notification on "delete".
     */
    @Override
    public void onItemChanged(String item, boolean remove) {
        // Only removals are handled; other changes are ignored.
        if (!remove) {
            return;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("delete").putExtra("deleteKey", item));
        if (settings.getBoolean("vibrateonbubbleclose", false)) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100);
        }
        // The window stays in chatHeads, so a later message reuses the same chat; its rows go only
        // with clearhistoryonbubbleclose.
        ChatWindow chat = chatHeads.get(item);
        chat.node.setUnread(0);
        if (settings.getBoolean("clearhistoryonbubbleclose", false)) {
            chat.clear();
        }
    }

    @Override
    public <T extends Serializable> void onItemAdded(TreeNode<T> treeNode) {
        // The keys of these nodes are the String chat keys, so the cast holds.
        activeChatHeads.add((String) treeNode.getKey());
    }

    @Override
    public <T extends Serializable> void onItemRemoved(TreeNode treeNode) {
        activeChatHeads.remove(treeNode.getKey());
    }

    /**
     * A tapped head's chat opens, so it counts as read.
     */
    @Override
    public void onItemClicked(String item) {
        chatHeads.get(item).node.setUnread(0);
    }

    @Override
    public void onPageChanged(Page fromPage, Page toPage) {
        // A popup is placed by a head's position, so it is dropped when the page changes.
        host.removeView(popup);
    }

    /**
     * One chat's window: its messages, the reply box with the emoji keyboard, the buttons, and its
     * head's node.
     */
    public class ChatWindow {
        final String key;
        final String name;
        final TreeNode<String> node;
        final View view;
        final RecyclerView list;
        final EmojiconEditText reply;
        final Spinner language;
        final View send;
        ChatMessageAdapter adapter;

        ChatWindow(String key) {
            this.key = key;
            // For com.whatsapp#Team, name is Team and clear takes com.whatsapp as the package.
            name = key.substring(key.indexOf('#') + 1);
            node = new TreeNode<>(key);
            view = LayoutInflater.from(ChatHeadService.this).inflate(R.layout.chat_head_window, null);
            ((TextView) view.findViewById(R.id.chat_head_window_name)).setText(name);
            list = view.findViewById(R.id.chat_head_window_list);
            list.setLayoutManager(new LinearLayoutManager(ChatHeadService.this));
            // clear sets the first adapter, so it must come after list is found.
            clear();
            language = view.findViewById(R.id.chat_head_window_language);
            language.setAdapter(new ArrayAdapter<>(ChatHeadService.this, android.R.layout.simple_spinner_item, LANGUAGES));
            reply = view.findViewById(R.id.chat_head_window_reply);
            send = view.findViewById(R.id.chat_head_window_send);
            // Reply works where the listener cached the chat's reply intent.
            send.setEnabled(NotificationCache.replyIntents.get(key) != null);
            send.setOnClickListener(v -> send());
            view.findViewById(R.id.chat_head_window_open).setOnClickListener(v -> openChat());
            view.findViewById(R.id.chat_head_window_settings).setOnClickListener(v -> openSettings());
            ViewPager emoji = view.findViewById(R.id.chat_head_window_emoji);
            view.findViewById(R.id.chat_head_window_emoji_button).setOnClickListener(v ->
                    emoji.setVisibility(emoji.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
            // The recents page records the emoji tapped on the other page.
            EmojiKeyboardView.OnEmojiSelectedListener append = e -> reply.append(e.getEmoji());
            // The full page gets recents so the emoji tapped there are recorded; page 0 is
            // recents, page 1 all emoji.
            RecentEmojiKeyboardView recents = new RecentEmojiKeyboardView(ChatHeadService.this, null, null, append, false);
            List<View> pages = Arrays.asList(recents.rootView,
                    new EmojiKeyboardView(ChatHeadService.this, EmojiconData.DATA, recents, append, false).rootView);
            emoji.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return pages.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                // Both pages are built once and only added to or removed from the container, so
                // the same views are reused.
                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    container.addView(pages.get(position));
                    return pages.get(position);
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
        }

        /**
         * A new adapter, so the history shown so far is gone.
         */
        void clear() {
            // The key must contain '#', since substring(0, -1) would throw.
            adapter = new ChatMessageAdapter(ChatHeadService.this, name, key.substring(0, key.indexOf('#')));
            list.setAdapter(adapter);
        }

        /**
         * Adds a row, replaced by its translation into language when TranslateTask answers. With
         * deliver, the translation is then sent (the row's own text if translating failed).
         */
        void addRow(boolean incoming, Spannable text, Long time, byte[] picture, String language, boolean deliver) {
            // The adapter is captured now, so a translation that arrives after clear updates the
            // old adapter instead of a wrong row of the new one.
            ChatMessageAdapter target = adapter;
            // The row's position doubles as its id for the later update.
            int position = target.getItemCount();
            // The translated text starts empty until TranslateTask answers.
            target.addMessage(new MessageRow(incoming, text, new SpannableString(""), null, time, picture));
            target.notifyItemInserted(position);
            new TranslateTask(ChatHeadService.this, position, incoming, language, text.toString(), null, time, picture,
                    (in, id, message, translated, v, t, bg) -> {
                        target.updateMessage(id, new MessageRow(in, message, translated, v, t, bg));
                        if (deliver) {
                            // A failed translation is recognised by its fixed text, and the row's
                            // own text is sent instead.
                            deliver(translated.toString().equals("Failed to translate..") ? message : translated);
                        }
                    }).execute();
        }

        /**
         * With "sendtranslatedmessage", the translation into the chosen language goes out.
         */
        void send() {
            // toString drops any spans from the reply box.
            Spannable text = new SpannableString(reply.getText().toString());
            reply.setText("");
            boolean translated = settings.getBoolean("sendtranslatedmessage", false);
            // Without translation the text goes out at once and the row is only translated for
            // display; with it, sending waits for TranslateTask in addRow.
            if (!translated) {
                deliver(text);
            }
            // Outgoing rows carry the current time and no picture.
            addRow(false, text, System.currentTimeMillis(), null, (String) language.getSelectedItem(), translated);
            list.scrollToPosition(adapter.getItemCount() - 1);
        }

        /**
         * Answers through the chat's cached RemoteInput and reply intent, then stores it as sent.
         */
        @SuppressLint("SimpleDateFormat")
        void deliver(CharSequence text) {
            RemoteInput[] inputs = NotificationCache.replyActions.get(key);
            Bundle results = new Bundle();
            for (RemoteInput input : inputs) {
                // Every RemoteInput of the action gets the same text.
                results.putCharSequence(input.getResultKey(), text);
            }
            // The reply carries the notification's extras along with the results.
            Intent intent = new Intent().putExtras(NotificationCache.notificationExtras.get(key));
            RemoteInput.addResultsToIntent(inputs, intent, results);
            try {
                // The filled intent adds its extras to the cached reply intent when sent.
                NotificationCache.replyIntents.get(key).send(ChatHeadService.this, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            // The date uses the dd-MM-yy hh:mm a form the history screen reads back.
            new ChatDatabase(ChatHeadService.this).insertMessage("WhatsApp", new ByteArrayOutputStream(), name,
                    text.toString(), text.toString(), new SimpleDateFormat("dd-MM-yy hh:mm a").format(new Date()), true);
        }

        void openChat() {
            try {
                // The content intent cached for the key opens the chat in its app.
                NotificationCache.contentIntents.get(key).send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            // The heads collapse so the opened chat is not covered.
            manager.setExpanded(false);
        }

        void openSettings() {
            openedFromChatHead = true;
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
            startActivity(new Intent(ChatHeadService.this, ChatHeadSettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            manager.setExpanded(false);
        }
    }
}
