/*
 * Keeps a persisted status for each premium sticker name in a libGDX Preferences store, exposed as
 * a lazily created singleton. A name that was never stored reads as locked (0).
 * setPendingNewPremiumStickers moves some locked names to pending (1).
 * unlockPendingPremiumStickers then moves every pending name to unlocked (2) and returns those
 * names. Each write is flushed at once.
 */
package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

public class StickerStatusManager {
    Preferences prefs;

    static StickerStatusManager instance;

    static int pending = 1;
    static int unlocked = 2;
    static int locked = 0;
    static int notPremium = -1;

    /**
     * Only names in this array are counted, promoted or given a premium status; getStickerStatus
     * returns -1 for any other name.
     */
    String[] premiumStickers =
            new String[] {};

    private StickerStatusManager(){
        prefs = Gdx.app.getPreferences("AIGreenScreenPremiumStatus");
    }

    /**
     * synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized StickerStatusManager getInstance()
    {
        if(instance == null)
            instance = new StickerStatusManager();

        return instance;
    }

    public int countStickers(int status){
        int count = 0;

        for(String tag : premiumStickers)
            if(prefs.getInteger(tag, locked) == status)
                ++count;

        return count;
    }

    public Array<String> unlockPendingPremiumStickers(){
        Array<String> names = new Array<String>();

        for(String tag : premiumStickers) {
            if(prefs.getInteger(tag, locked) == pending){
                unlockPremiumSticker(tag);
                names.add(tag);
            }
        }

        return names;
    }

    public void setPendingNewPremiumStickers(){
        int available = getNumLockedStickers();

        if(available > 0) {
            // Promotes about a third of the locked names, at least 1 and at most 3: 2 locked gives
            // 1, 7 gives 2, and 12 or more gives 3.
            int count = MathUtils.clamp(available / 3, 1, 3);
            Gdx.app.debug("AIGreenScreen", "Set pending count: " + count);

            // Each pass takes the first name that is still locked, in array order. The write in
            // setPendingPremiumSticker is seen by the next pass's read, so successive passes pick
            // different names.
            for (int i = 0; i < count; ++i)
                for (String tag : premiumStickers)
                    if (prefs.getInteger(tag, locked) == locked) {
                        setPendingPremiumSticker(tag);
                        break;
                    }
        }
    }

    int getNumLockedStickers(){
        int available = 0;

        for(String tag : premiumStickers)
            if(prefs.getInteger(tag, locked) == locked)
                ++available;

        return available;
    }

    private void unlockPremiumSticker(String name){
        prefs.putInteger(name, unlocked);
        prefs.flush();
        Gdx.app.debug("AIGreenScreen", "Unlocked sticker: " + name);
    }

    private void setPendingPremiumSticker(String name){
        prefs.putInteger(name, pending);
        prefs.flush();
        Gdx.app.debug("AIGreenScreen", "Set pending sticker: " + name);
    }

    public int getStickerStatus(String name){
        if(isPremiumSticker(name))
            return prefs.getInteger(name, locked);
        else
            return -1;
    }

    private boolean isPremiumSticker(String name){
        for(String tag : premiumStickers)
            if(tag.equals(name))
                return true;

        return false;
    }

    public long getLastUnlockTime(){
        // 0 means no unlock time has been recorded yet; updateLastUnlockTime stores wall-clock
        // milliseconds.
        return prefs.getLong("last-unlock-time", 0);
    }

    void updateLastUnlockTime(){
        prefs.putLong("last-unlock-time", System.currentTimeMillis());
        prefs.flush();
    }
}
