package com.sydezo.upush.android.sdk.common;

import android.content.Context;

import com.sydezo.upush.android.sdk.model.MessageEntity;
import com.sydezo.upush.android.sdk.sqlite.DictionaryDao;
import com.sydezo.upush.android.sdk.sqlite.MessageDao;

/**
 * When the dictionary flag "cacheOfflineMsg" is false, messageStore stays null and every method
 * does nothing or returns its default.
 */
public class OfflineMessageStore {
    private MessageDao messageStore = null;

    public OfflineMessageStore(Context ctx) {
        DictionaryDao dict = new DictionaryDao(ctx);
        boolean cacheOfflineMsg = dict.getBoolean("cacheOfflineMsg", true);
        dict.close();
        if (cacheOfflineMsg) {
            messageStore = new MessageDao(ctx);
        }
    }

    public boolean cacheMessage(MessageEntity msgEntity) {
        if (messageStore == null) {
            // When caching is turned off, the message counts as cached.
            return true;
        }

        return messageStore.insertMessage(msgEntity);
    }

    public void clearCache() {
        if (messageStore == null) {
            return;
        }
        // Only closes the DAO; no rows are deleted here.
        messageStore.close();
    }

    /**
     * Polls up to maxRetry times (once for zero or less), sleeping waitTimeMillis after each miss.
     * For example, 500 ms and 6 retries makes 6 queries over about 3 s before returning null. An
     * interrupt is printed and polling goes on.
     */
    public MessageEntity waitForMessage(String msgId, int waitTimeMillis, int maxRetry) {
        if (messageStore == null) {
            return null;
        }

        while (true) {
            // Query user messages
            final MessageEntity msgEntity = messageStore.queryMessage(msgId, false);

            if (msgEntity != null) {
                return msgEntity;
            }
            // Wait for next try
            try {
                Thread.sleep(waitTimeMillis);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }

            // Max retry count reached
            if (--maxRetry <= 0) {
                return null;
            }
        }
    }

    public void resetPending() {
        if (messageStore == null) {
            return;
        }
        messageStore.deleteOld(false);
    }

    public MessageDao getStore() {
        return messageStore;
    }

}
