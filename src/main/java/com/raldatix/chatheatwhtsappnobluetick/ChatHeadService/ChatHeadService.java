package com.raldatix.chatheatwhtsappnobluetick.ChatHeadService;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.Spannable;

import com.raldatix.chatheatwhtsappnobluetick.m3.MessageQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// SKELETON: to be written.
public class ChatHeadService extends Service {
    public static List<String> activeChatHeads = new ArrayList<>();
    public static boolean openedFromChatHead = false;
    public MessageQueue<String> messageQueue = new MessageQueue<>();
    public Map<String, Object> chatHeads = new HashMap<>();
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public ChatHeadService getService() {
            return ChatHeadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void showMessage(String key, Spannable message, Long time, byte[] picture, boolean animate) {
    }

    public void drainQueue() {
    }

    public boolean isReplyEnabled(String key) {
        return false;
    }

    public void setReplyEnabled(String key, boolean enabled) {
    }

    public void clearUnread(String packageName) {
    }
}
