/*
 * Renders the rows of one chat as bubbles, with incoming and outgoing messages styled separately
 * from settings read through ChatHeadPrefs and the default SharedPreferences. Rows come from an
 * in-memory list of MessageRow filled through addMessage and changed through updateMessage.
 * Binding reads every color, font size and visibility option again for each row. It also compares
 * each row's day with the row above to decide whether to show a date header. Each row shows either
 * a text bubble with an optional translated line and a time, or a decoded image. The adapter also
 * stores image bytes, highlight text and a last-seen time that callers can set and read back.
 */
package com.raldatix.chatheatwhtsappnobluetick.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadPrefs;
import com.raldatix.chatheatwhtsappnobluetick.R;
import com.raldatix.chatheatwhtsappnobluetick.message.MessageRow;
import com.raldatix.chatheatwhtsappnobluetick.util.Dimens;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ChatMessageViewHolder> {

    /**
     * Positions in this list are the adapter positions; onBindViewHolder also reads the previous
     * entry to decide on the date header.
     */
    private List<MessageRow> messages = new ArrayList<>();
    public Context context;
    public byte[] imageBytes = null;
    public Spannable highlightText = new SpannableString("");
    private String packageName;
    /**
     * Only stored by setLastSeen and returned by getLastSeen; binding does not read it.
     */
    private Long lastSeen = 0L;

    public ChatMessageAdapter(Context context, String username, String packageName) {
        this.context = context;
        this.packageName =packageName;
    }

    /**
     * One flag for the whole adapter, not one per row: the first ACTION_DOWN or ACTION_UP on any
     * message text clears it, and nothing in this class sets it back to true.
     */
    private boolean touchPending = true; // Cleared by the first ACTION_DOWN or ACTION_UP

    /**
     * Only that first ACTION_UP, when it comes before any ACTION_DOWN, is consumed without
     * reaching the TextView. Every later event, and every event after a first ACTION_DOWN, goes to
     * widget.onTouchEvent.
     */
    private boolean handleTouch(View widget, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && touchPending) {
            // If it's a first ACTION_UP, handle it on this pass
            // Consume the event and reset the flag
            touchPending = false;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchPending = false;
        }

        // Pass the event on to the TextView
        return widget.onTouchEvent(event);
    }

    public Long getLastSeen() {
        return lastSeen;
    }

    /**
     * Holders are recycled, so every branch sets visibility, text, colors, background and padding
     * both ways; a view left unset here would keep what the previous message in that holder had.
     */
    @SuppressLint({"ClickableViewAccessibility", "SimpleDateFormat"})
    @Override
    public void onBindViewHolder(ChatMessageAdapter.ChatMessageViewHolder holder, int position) {
        final MessageRow currentMessage = getMessage(position);
        Spannable span;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int changedTextSize = ChatHeadPrefs.getInt(context, "settings","chatfonttextsize", 3);
        // The stored setting is an offset added to 12 and passed to setTextSize, which takes
        // scaled pixels; the default 3 gives 15.
        int textsizeToRaw = changedTextSize + 12;
        holder.messageText.setTextSize(textsizeToRaw);
        if (currentMessage.incoming) {
            int outputTextColor = ChatHeadPrefs.getInt(context, "settings","outputtextcolor", Color.parseColor("#000000"));
            int outputTranslateTextColor = ChatHeadPrefs.getInt(context, "settings","outputtranslatedtextcolor", Color.parseColor("#000000"));
            int outputTimeTextColor = ChatHeadPrefs.getInt(context, "settings","outputtimetextcolor", Color.parseColor("#000000"));
            holder.messageText.setTextColor(outputTextColor);
            holder.translatedText.setTextColor(outputTranslateTextColor);
            holder.timeText.setTextColor(outputTimeTextColor);
            SimpleDateFormat sdfAmPm = new SimpleDateFormat("hh:mm aaa");
            String ampmFormat = "";
            Date date = new Date(currentMessage.timestamp);
            // Setting Time format
            boolean timeFormat = preferences.getBoolean("timeFormat", false);
            // The timeFormat boolean comes from the default SharedPreferences, while the colors
            // come from ChatHeadPrefs; true selects the 24-hour pattern.
            SimpleDateFormat sdf = timeFormat ? new SimpleDateFormat("HH:mm") : sdfAmPm;
            String timetext = sdf.format(date);
            // Reserve room for the time suffix with non-breaking spaces
            if (timetext.contains(" ")) {
                // Trace: "09:05 PM" gives the suffix "PM", two characters and no space, so
                // ampmFormat becomes two non-breaking spaces; a suffix longer than two characters
                // gets one more. The 24-hour pattern has no space, so ampmFormat stays empty.
                String timetextAmPm = timetext.substring(timetext.indexOf(" ") + 1);
                for (int i = 0; i < timetextAmPm.length(); i++) {
                    if (timetextAmPm.charAt(i) == ' ') {
                        ampmFormat = ampmFormat.concat("\u00A0\u00A0\u00A0");
                    } else {
                        ampmFormat = ampmFormat.concat("\u00A0");
                    }
                }
                if (timetextAmPm.length() > 2) {
                    ampmFormat = ampmFormat.concat("\u00A0");
                }
            }
            // Incoming text also gets six ordinary spaces after the padding; TextUtils.concat
            // keeps any spans in the message text.
            CharSequence messageChars = TextUtils.concat(currentMessage.text, ampmFormat, "      ");
            CharSequence translatedChars = TextUtils.concat(currentMessage.translatedText, ampmFormat, "      ");
            span = new SpannableString(messageChars);
            Spannable translatedSpan = new SpannableString(translatedChars);
            SimpleDateFormat spf = new SimpleDateFormat("yyyyMMdd");
            Date now = new Date(System.currentTimeMillis());
            // The date header appears when this message's calendar day differs from the row
            // above it. Row 0 compares against the current time instead.
            Date previousDate = position > 0 ? new Date(getMessage(position - 1).timestamp) : now;
            // yyyyMMdd turns each date into an eight-digit number, so two timestamps on the same
            // calendar day give equal numbers whatever their time of day. At row 0 the header
            // shows only when the first message is not from the current day.
            if (Integer.parseInt(spf.format(date)) != Integer.parseInt(spf.format(previousDate))) {
                // mutate gives this view its own drawable state, so tinting it does not change
                // other users of the same drawable resource.
                Drawable unwrappedDrawable = ContextCompat.getDrawable(context, R.drawable.rounded_time).mutate();
                Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
                DrawableCompat.setTint(wrappedDrawable, ChatHeadPrefs.getInt(context, "settings","outputbackgroundcolor", Color.parseColor("#ffffff")));
                holder.dateText.setBackground(wrappedDrawable);

                String timeFormatString = "dd MMM";
                SimpleDateFormat dayMonthFormat = new SimpleDateFormat(timeFormatString);
                timeFormatString= dayMonthFormat.format(date);
                // Only day and month are compared, so "Today" replaces the label whenever the
                // message has the current day and month, whatever its year.
                String currentTimeString = dayMonthFormat.format(System.currentTimeMillis());
                if(timeFormatString.equals(currentTimeString)){
                    timeFormatString = "Today";
                }

                holder.dateText.setText(timeFormatString);
                holder.dateText.setTextColor(ChatHeadPrefs.getInt(context, "settings","outputtextcolor", Color.parseColor("#000000")));
                holder.dateText.setVisibility(View.VISIBLE);
            } else {
                holder.dateText.setVisibility(View.GONE);
            }
            // Text rows show the bubble with the text, the optional translated line and the time;
            // image rows hide the bubble here and show the image block below.
            if (currentMessage.image == null) {
                holder.bubbleBackground.setVisibility(View.VISIBLE);
                holder.messageText.setText(span);
                boolean showBoth = ChatHeadPrefs.getBoolean(context, "settings","showbothtextoutput", true);
                // The translated line has its own visibility setting, default true, separate from
                // the one for outgoing rows.
                if (showBoth) {
                    holder.translatedText.setVisibility(View.VISIBLE);
                    holder.translatedText.setText(translatedSpan);
                } else {
                    holder.translatedText.setVisibility(View.GONE);
                }
                holder.timeText.setText(timetext);
            } else {
                holder.bubbleBackground.setVisibility(View.GONE);

            }
            if (currentMessage.image != null) {
                holder.bubbleImage.setVisibility(View.VISIBLE);
                // The image is decoded from the stored bytes each time the row is bound.
                holder.imageView.setImageBitmap(BitmapFactory.decodeByteArray(currentMessage.image, 0, currentMessage.image.length));
                // The bubble is also hidden when the message text begins with a fixed
                // surrogate-pair character and the adapter was built with one fixed package name.
                if (currentMessage.text.toString().startsWith("\ud83d\udcf7") && packageName.equals("com.whatsapp")) {
                    holder.bubbleBackground.setVisibility(View.GONE);
                }
            }else {
                holder.bubbleBackground.setVisibility(View.VISIBLE);
                holder.bubbleImage.setVisibility(View.GONE);
            }

            // Every message text in the adapter uses the same handleTouch and therefore shares the
            // one touchPending flag.
            holder.messageText.setOnTouchListener((v, event) -> {
                boolean result = handleTouch(v, event); // Use method to handle touch
                return result;
            });
            Drawable unwrappedDrawable = ContextCompat.getDrawable(context, R.drawable.incomingshape);
            Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
            DrawableCompat.setTint(wrappedDrawable, ChatHeadPrefs.getInt(context, "settings","outputbackgroundcolor", Color.parseColor("#ffffff")));
            holder.bubbleBackground.setBackground(wrappedDrawable);
            // Incoming rows use a different padding set from outgoing rows; the translated text
            // is padded like the message text.
            holder.timeText.setPadding(Dimens.toPixels(context, 100), Dimens.toPixels(context, 0), Dimens.toPixels(context, 20), Dimens.toPixels(context, 10));
            holder.messageText.setPadding(Dimens.toPixels(context, 100), Dimens.toPixels(context, 35), Dimens.toPixels(context, 100), Dimens.toPixels(context, 35));
            holder.translatedText.setPadding(Dimens.toPixels(context, 100), Dimens.toPixels(context, 35), Dimens.toPixels(context, 100), Dimens.toPixels(context, 35));
            // Within this branch incoming is always true, so both layouts get LEFT.
            holder.messageContainer.setGravity(currentMessage.incoming ? Gravity.LEFT : Gravity.RIGHT);
            holder.messageParent.setGravity(currentMessage.incoming ? Gravity.LEFT : Gravity.RIGHT);
        } else {
            // Outgoing rows repeat the incoming steps with their own preference keys and defaults,
            // a different bubble shape and padding, and RIGHT alignment.
            int inputTextColor = ChatHeadPrefs.getInt(context, "settings","inputtextcolor", Color.parseColor("#FFFFFF"));
            int inputTranslatedTextColor = ChatHeadPrefs.getInt(context, "settings","inputtranslatedtextcolor", Color.parseColor("#FFFFFF"));
            int inputTimeTextColor = ChatHeadPrefs.getInt(context, "settings","inputtimetextcolor", Color.parseColor("#FFFFFF"));
            holder.messageText.setTextColor(inputTextColor);
            holder.translatedText.setTextColor(inputTranslatedTextColor);
            holder.timeText.setTextColor(inputTimeTextColor);
            SimpleDateFormat sdfAmPm = new SimpleDateFormat("hh:mm aaa");
            String ampmFormat = "";
            Date date = new Date(currentMessage.timestamp);
            // Setting time format
            boolean timeFormat = preferences.getBoolean("timeFormat", false);
            SimpleDateFormat sdf = timeFormat ? new SimpleDateFormat("HH:mm") : sdfAmPm;
            String timetext = sdf.format(date);
            // Reserve room for the time suffix with non-breaking spaces
            if (timetext.contains(" ")) {
                String timetextAmPm = timetext.substring(timetext.indexOf(" ") + 1);
                for (int i = 0; i < timetextAmPm.length(); i++) {
                    if (timetextAmPm.charAt(i) == ' ') {
                        ampmFormat = ampmFormat.concat("\u00A0\u00A0\u00A0");
                    } else {
                        ampmFormat = ampmFormat.concat("\u00A0");
                    }
                }
                if (timetextAmPm.length() > 2) {
                    ampmFormat = ampmFormat.concat("\u00A0");
                }
            }
            // No trailing spaces are added here; outgoing text gets its extra spaces when it is
            // set on the view below.
            CharSequence messageChars = TextUtils.concat(currentMessage.text, ampmFormat);
            CharSequence translatedChars = TextUtils.concat(currentMessage.translatedText, ampmFormat);
            span = new SpannableString(messageChars);
            Spannable translatedSpan = new SpannableString(translatedChars);
            SimpleDateFormat spf = new SimpleDateFormat("yyyyMMdd");
            Date now = new Date(System.currentTimeMillis());
            Date previousDate = position > 0 ? new Date(getMessage(position - 1).timestamp) : now;
            if (Integer.parseInt(spf.format(date)) != Integer.parseInt(spf.format(previousDate))) {
                Drawable unwrappedDrawable = ContextCompat.getDrawable(context, R.drawable.rounded_time).mutate();
                Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
                // The date header tint uses the outgoing bubble's background color, so the header
                // matches the row that triggered it.
                DrawableCompat.setTint(wrappedDrawable, ChatHeadPrefs.getInt(context, "settings","inputbackgroundcolor", Color.parseColor("#107548")));
                holder.dateText.setBackground(wrappedDrawable);
                String timeFormatString = "dd MMM";
                SimpleDateFormat dayMonthFormat = new SimpleDateFormat(timeFormatString);
                timeFormatString= dayMonthFormat.format(date);
                String currentTimeString = dayMonthFormat.format(System.currentTimeMillis());
                if(timeFormatString.equals(currentTimeString)){
                    timeFormatString = "Today";
                }
                holder.dateText.setText(timeFormatString);
                holder.dateText.setTextColor(ChatHeadPrefs.getInt(context, "settings","inputtextcolor", Color.parseColor("#FFFFFF")));
                holder.dateText.setVisibility(View.VISIBLE);
            } else {
                holder.dateText.setVisibility(View.GONE);
            }
            if (currentMessage.image == null) {
                holder.bubbleBackground.setVisibility(View.VISIBLE);
                // Concatenating with a String turns the Spannable into a plain String, so any
                // spans in the message are not shown for outgoing text.
                holder.messageText.setText(span + "     ");
                boolean showBoth = ChatHeadPrefs.getBoolean(context, "settings","showbothtextinput", true);
                if (showBoth) {
                    holder.translatedText.setVisibility(View.VISIBLE);
                    // Shown or hidden by a setting separate from the one for incoming rows, also
                    // defaulting to true.
                    holder.translatedText.setText(translatedSpan + "     ");
                } else {
                    holder.translatedText.setVisibility(View.GONE);
                }
                holder.timeText.setText(timetext);
            } else {

                holder.bubbleBackground.setVisibility(View.GONE);
            }
            if (currentMessage.image != null) {
                holder.bubbleImage.setVisibility(View.VISIBLE);
                holder.imageView.setImageBitmap(BitmapFactory.decodeByteArray(currentMessage.image, 0, currentMessage.image.length));
                if (currentMessage.text.toString().startsWith("\ud83d\udcf7") && packageName.equals("com.whatsapp")) {
                    holder.bubbleBackground.setVisibility(View.GONE);
                }
            }else{
                holder.bubbleBackground.setVisibility(View.VISIBLE);
                holder.bubbleImage.setVisibility(View.GONE);
            }

            Drawable unwrappedDrawable = ContextCompat.getDrawable(context, R.drawable.outgoingshape);
            Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
            DrawableCompat.setTint(wrappedDrawable, ChatHeadPrefs.getInt(context, "settings","inputbackgroundcolor", Color.parseColor("#107548")));
            holder.bubbleBackground.setBackground(wrappedDrawable);
            // Outgoing rows use a larger right padding on the time and a smaller left padding on
            // the text than incoming rows.
            holder.timeText.setPadding(Dimens.toPixels(context, 10), Dimens.toPixels(context, 0), Dimens.toPixels(context, 130), Dimens.toPixels(context, 10));
            holder.messageText.setPadding(Dimens.toPixels(context, 40), Dimens.toPixels(context, 35), Dimens.toPixels(context, 100), Dimens.toPixels(context, 35));
            holder.translatedText.setPadding(Dimens.toPixels(context, 40), Dimens.toPixels(context, 35), Dimens.toPixels(context, 100), Dimens.toPixels(context, 35));
            holder.messageContainer.setGravity(currentMessage.incoming ? Gravity.LEFT : Gravity.RIGHT);
            // messageParent is set to RIGHT here, while messageContainer still follows the
            // incoming flag, which is false in this branch.
            holder.messageParent.setGravity(Gravity.RIGHT);
        }
    }

    @Override
    public ChatMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout is inflated with the adapter's own context instead of the parent's.
        ChatMessageViewHolder chatMessageViewHolder = new ChatMessageViewHolder(LayoutInflater.from(context).inflate(R.layout.chat_head_msg_item_layout, parent, false));
        return chatMessageViewHolder;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    public void setHighlightText(Spannable text) {
        this.highlightText = text;
    }

    public void setLastSeen(Long time) {
        this.lastSeen = time;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }


    /**
     * Only appends; it does not notify the RecyclerView, so the caller must do so before the new
     * row is drawn.
     */
    public void addMessage(MessageRow messageRow) {
        messages.add(messageRow);
    }

    public MessageRow getMessage(int pos) {
        // Throws IndexOutOfBoundsException for a position outside the list; binding also calls it
        // with position - 1 when position is above 0.
        return messages.get(pos);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Replaces the row in place and then redraws every row, not only the one that changed.
     */
    public void updateMessage(int pos, MessageRow messageRow) {
        messages.set(pos, messageRow);
        notifyDataSetChanged();
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public Spannable getHighlightText() {
        return highlightText;
    }

    public static class ChatMessageViewHolder extends RecyclerView.ViewHolder {
        protected TextView messageText;
        protected TextView translatedText;
        protected TextView timeText;
        protected TextView dateText;
        public LinearLayout messageContainer;
        public LinearLayout messageParent;
        public RelativeLayout bubbleBackground;
        public RelativeLayout bubbleImage;
        public ImageView imageView;

        /**
         * Each id must exist in chat_head_msg_item_layout. The defaults set here, image block
         * hidden and bubble shown, are the text-row state that binding later adjusts.
         */
        public ChatMessageViewHolder(View view) {
            super(view);
            messageContainer = view.findViewById(R.id.singleMessageContainer);
            messageParent = view.findViewById(R.id.singleMessageParent);
            messageText = view.findViewById(R.id.singleMessage);
            translatedText = view.findViewById(R.id.translatetextMessage);
            imageView = view.findViewById(R.id.singleImage);
            bubbleBackground = view.findViewById(R.id.bubbleBG);
            bubbleImage = view.findViewById(R.id.bubbleImage);
            bubbleImage.setVisibility(View.GONE);
            bubbleBackground.setVisibility(View.VISIBLE);
            timeText = view.findViewById(R.id.timeStamp);
            dateText = view.findViewById(R.id.dateStamp);
        }
    }
}
