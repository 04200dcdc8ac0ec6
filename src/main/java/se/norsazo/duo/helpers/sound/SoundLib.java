/*
 * Keeps the registry of known sounds keyed by id. Adding an id again replaces the earlier entry,
 * and lookups return null for unknown ids. Sub-app sounds can be dropped in one pass while bundled
 * asset sounds stay.
 */
package se.norsazo.duo.helpers.sound;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SoundLib
{

    private static final String LOG_TAG = SoundLib.class.getSimpleName();

    /**
     * One entry per id; each key is the id of the SoundInfo stored under it.
     */
    private Map<String, SoundInfo>mSoundLib = new HashMap<>();

    public void clearSubAppSounds()
    {
        // Removes through the iterator, since removing from the map while looping over it would
        // throw ConcurrentModificationException.
        for(Iterator<Map.Entry<String, SoundInfo>> it = mSoundLib.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<String, SoundInfo> entry = it.next();
            SoundInfo soundInfo = entry.getValue();
            if(soundInfo.getFileType() == SoundInfo.FILETYPE_SUBAPP) { it.remove(); }
        }
    }

    public String listSounds()
    {
        JSONObject soundsDict = new JSONObject();

        JSONArray soundsList = new JSONArray();

        for(SoundInfo soundInfo : mSoundLib.values())
        {
            soundsList.put(soundInfo.getId());
        }

        try
        {
            // The key is added only for a non-empty list, so the result is, e.g.,
            // {"sounds":["ding","pop"]} in HashMap order, or {} when nothing is registered.
            if(soundsList.length() > 0) { soundsDict.put("sounds", soundsList); }

        } catch (JSONException ex) {}

        String result = soundsDict.toString();

        Timber.tag(LOG_TAG).d("SoundLib : listSounds : " + result);

        return result;
    }

    public SoundInfo getSound(String soundID)
    {
        return mSoundLib.get(soundID);
    }

    public void addSound(SoundInfo soundInfo)
    {
        Timber.tag(LOG_TAG).d("SoundLib : addSound : " + soundInfo.getId());

        if(mSoundLib.containsKey(soundInfo.getId()))
        {
            SoundInfo pre = mSoundLib.get(soundInfo.getId());
            mSoundLib.remove(pre);

            Timber.tag(LOG_TAG).d("************************************************************");
            Timber.tag(LOG_TAG).d("************** SoundLib WARNING ************************");
            Timber.tag(LOG_TAG).d("****** Method : addSound");
            Timber.tag(LOG_TAG).d("****** The added sound : " + soundInfo.getId() + " is already added : OVERWRITING");
            Timber.tag(LOG_TAG).d("************************************************************");
        }

        // put replaces any entry already stored under this id, so the newest SoundInfo wins.
        mSoundLib.put(soundInfo.getId(), soundInfo);
    }
}
