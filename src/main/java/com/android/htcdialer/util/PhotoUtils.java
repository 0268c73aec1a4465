package com.android.htcdialer.util;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.HtcContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.android.htcdialer.DialerService;
import com.android.htcdialer.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps named instances in a static list. Each instance owns a contact photo cache that is counted
 * by its users through acquireContactPhotoCache and releaseontactPhotoCache.
 */
public final class PhotoUtils {

    private static final String TAG = "PhotoUtility";
    
    public static final boolean DEBUG = false;

    public static final boolean ERROR_DEBUG = true;

    public static final int NON_DEFINE = -1;

    /**
     * Debug levels.
     */
    public static final int DEBUG_DEV = 1;

    public static final int DEBUG_QA = 2;

    public static final int DEBUG_SHIP = 3;

    public static final int DEBUG_NEVER = 4;

    /**
     * Selects one of the DEBUG_* levels above.
     */
    public static final int DEBUG_LEVEL = DEBUG_QA;

    /*
     * 1.DB-loaded photo: the Drawable is cached in the PhotoCache here, the
     * logic is same as PeopleActivity 2.SIM contact
     */
    public static final int PHOTO_TYPE_DEFAULT = 0;

    public static final int PHOTO_TYPE_SIM = 1;

    public static final int PHOTO_TYPE_CONTACT = 2;

    public static final int ICON_TYPE_INCOMING = 3;

    public static final int ICON_TYPE_OUTGOING = 4;

    public static final int ICON_TYPE_MISSED = 5;

    public static final int ICON_ACTION_VIEW = 6;

    public static final int ICON_ACTION_ADD = 7;

    /**
     * Once the cache holds this many entries, newly loaded photos are returned to the caller
     * without being cached.
     */
    private static final int CACHE_SIZE_MAX = 200;

    /**
     * Used as the initial map capacity, as the initial free-key array size, and as the step by
     * which that array grows.
     */
    private static final int CACHE_INCREASE_SIZE = 50;

    private String mName;

    private static PhotoUtils mDefaultInstance;

    private static ArrayList<PhotoUtils> mInstances = new ArrayList<PhotoUtils>(1);

    private Key[] mFreeKeys;

    private Resources mRes;

    private Drawable mDefaultTypePhotoDrawable;

    private Drawable mSimTypePhotoDrawable;

    private Drawable mIncomingIconDrawable;

    private Drawable mOutgoingIconDrawable;

    private Drawable mMissedIconDrawable;

    private Drawable mActionViewDrawable;

    private Drawable mActionAddDrawable;

    private boolean mProjectEspresso = BuildUtils.DeviceFlag.isEspresso();

    /**
     * Index of the last key stored in mFreeKeys; -1 means the array holds none, so the first
     * returned key goes to slot 0.
     */
    private int mFreeKeyIndex = -1;

    /**
     * An inner class to hold each value in the cache HashMap.
     */
    public class BitmapValue {

        public BitmapDrawable image;

        /**
         * Counts the gets and adds not yet matched by releaseContactPhoto; the bitmap is recycled
         * when a release brings it to 0.
         */
        public int refCont;

        private BitmapValue() {
        }
    }

    /**
     * A key class used in the cache HashMap. The hash code is the value
     * itself.
     */
    public class Key implements Comparable<Key> {
        public long value;

        /**
         * Keys compare by value, so a fresh Key finds an entry stored under another Key object
         * with the same value.
         */
        public Key(long v) {
            value = v;
        }

        @Override
        public int compareTo(Key another) {
            return another == this ? 0 : (int)(value - another.value);
        }

        @Override
        public boolean equals(Object obj) {
            // Also rejects null, since instanceof is false for null.
            if ((obj instanceof Key) == false) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            return value == ((Key)obj).value;
        }

        @Override
        public int hashCode() {
            // Only the low 32 bits are used, so ids differing only in the high bits share a hash
            // bucket; equals still tells them apart.
            return (int)value;
        }
    }

    private static final String[] PeopleThumbnailTable = new String[] {
            "_id", "photo"
    };

    private static final int PEOPLE_THUMBNAIL_ID_COLUMN = 0;

    private static final int PEOPLE_THUMBNAIL_THUMBNAIL_COLUMN = 1;

    /**
     * Number of acquire calls not yet matched by a release; the cache is flushed when it drops to
     * 0 or below.
     */
    private int mPhotoCacheUserCount;

    private HashMap<Key, SoftReference<BitmapValue>> mContactPhotoCache;

    private CacheResult mCacheResultInstance;

    private BroadcastReceiver mUpdateReceiver;

    private static BitmapFactory.Options mOptions;

    /**
     * Zero-length array used only as a lock object in cleanPhotoCache.
     */
    private int[] mBitmapLock = new int[0];

    private MyRecyclerListener mRecyclerListener;

    private PhotoUtils(String name) {
        mName = name;
    }

    /**
     * Get an PhotoUtils instance via this method.
     * 
     * @return an PhotoUtils instance.
     */
    public static PhotoUtils getUtility() {
        // The default instance is created on first use and added to mInstances.
        if (null == mDefaultInstance) {
            mDefaultInstance = new PhotoUtils("default");
            mInstances.add(mDefaultInstance);
        }
        return mDefaultInstance;
    }

    /**
     * Get name specified PhotoUtils instance via this method. Use it as the
     * same as getUtility(void), if you just want the original instance. Or, if
     * you were sure that you want a new instance than the original one, please
     * invoke it.
     * 
     * @param name is the specified PhotoUtils name.
     * @return a named PhotoUtils instance.
     */
    public static PhotoUtils getUtility(String name) {
        PhotoUtils instance = null;

        // "default" in any letter case maps to the shared default instance. Other names also match
        // ignoring case, so "Foo" and "foo" return the same instance. name must not be null.
        if (false == name.equalsIgnoreCase("default")) {
            Iterator<PhotoUtils> i = mInstances.iterator();
            while (i.hasNext()) {
                instance = i.next();
                if (null != instance && instance.mName.equalsIgnoreCase(name)) {
                    return instance;
                }
            }
            instance = new PhotoUtils(name);
            mInstances.add(instance);
        } else {
            instance = getUtility();
        }
        return instance;
    }

    String getName() {
        return mName;
    }

    /**
     * One listener is shared by every list given here. When a row moves to the scrap heap, one
     * reference to its photo is released.
     */
    public void delicateRecyclerListener(AbsListView absListView) {
        if (absListView != null) {
            if (mRecyclerListener == null) {
                mRecyclerListener = new MyRecyclerListener();
            }
            absListView.setRecyclerListener(mRecyclerListener);
        }
    }

    public synchronized void acquireContactPhotoCache(Context context) {
        if (context != null) {
            mRes = context.getResources();
        }

        // The map and the free-key array are created only on the first acquire after a flush.
        if (mContactPhotoCache == null) {
            mContactPhotoCache = new HashMap<Key, SoftReference<BitmapValue>>(CACHE_INCREASE_SIZE);
            mFreeKeys = new Key[CACHE_INCREASE_SIZE];
            mFreeKeyIndex = -1;
        }
        mPhotoCacheUserCount++;

        // Resource drawables load only when a context is given, and only those still null.
        if (context != null) {
            Resources res = context.getResources();
            initResourceDrawables(res);
        }
    }

    /**
     * release the contact photo cache's reference. When ref is zero, flush the
     * cache immediately.
     * 
     * @param service - the DialerService
     */
    public synchronized void releaseontactPhotoCache(DialerService service) {
        // Each acquire must be matched by one release. At zero the bitmaps are recycled and this
        // instance leaves mInstances. Only this overload also unregisters the update receiver.
        mPhotoCacheUserCount--;
        if (mPhotoCacheUserCount <= 0) {
            cleanPhotoCache();

            if (service != null) {
                unregisterUpdateReceiver(service.getApplicationContext());
            }
        }
    }

    /**
     * release the contact photo cache's reference. When ref is zero, flush the
     * cache immediately.
     * 
     * @param context - the context
     */
    public synchronized void releaseontactPhotoCache(Context context) {
        // Unlike the DialerService overload, this one never unregisters the update receiver.
        mPhotoCacheUserCount--;
        if (mPhotoCacheUserCount <= 0) {
            cleanPhotoCache();
        }
    }

    /**
     * If resources object is available, we initiate the drawable resource
     * cache.
     * 
     * @param res the Resources object.
     */
    private void initResourceDrawables(Resources res) {
        if (null != res) {
            if (null == mDefaultTypePhotoDrawable) {
                // Espresso devices use the dialer's own default photo; all others use the
                // framework one.
                if (mProjectEspresso) {
                    mDefaultTypePhotoDrawable = res.getDrawable(R.drawable.dialer_detail_defaultphoto);
                } else {
                    mDefaultTypePhotoDrawable = res
                            .getDrawable(com.htc.R.drawable.people_detail_defaultphoto);
                }
            }
            if (null == mSimTypePhotoDrawable) {
                mSimTypePhotoDrawable = res.getDrawable(com.htc.R.drawable.common_icon_default_sim);
            }
            if (null == mIncomingIconDrawable) {
                mIncomingIconDrawable = res
                        .getDrawable(com.htc.R.drawable.people_browse_callhistory_incoming);
            }
            if (null == mOutgoingIconDrawable) {
                mOutgoingIconDrawable = res
                        .getDrawable(com.htc.R.drawable.people_browse_callhistory_outgoing);
            }
            if (null == mMissedIconDrawable) {
                mMissedIconDrawable = res
                        .getDrawable(com.htc.R.drawable.people_browse_callhistory_misscall);
            }
            if (null == mActionViewDrawable) {
                mActionViewDrawable = res.getDrawable(com.htc.R.drawable.phone_icon_contactcard);
            }
            if (null == mActionAddDrawable) {
                mActionAddDrawable = res.getDrawable(com.htc.R.drawable.phone_icon_addcontact);
            }
        }
    }

    /**
     * Test use, drop all the cache.
     */
    private void dropAll() {
        mContactPhotoCache.clear();
    }

    private void unregisterUpdateReceiver(Context context) {
        if (mUpdateReceiver != null) {
            context.unregisterReceiver(mUpdateReceiver);
            // Cleared so that a second call does nothing.
            mUpdateReceiver = null;
        }
    }

    /**
     * Get an Key. It is designed for the mContactPhotoCache, which is using the
     * key-value cache mechanism.
     * 
     * @param id the query cache key in long value.
     * @return the Key instance by query.
     */
    public Key getKey(long id) {
        // Always returns a new Key; free keys are not reused here.
        return new Key(id);
    }

    /**
     * Return an key to the free cache.
     * 
     * @param Key a Key object to be stored in our free cache array.
     */
    private void returnKey(Key key) {
        if (key != null) {
            final int len = mFreeKeys.length;

            // When the array is full it grows by CACHE_INCREASE_SIZE. For example, with 50 slots
            // and index 49, the array becomes 100 slots and the key goes to slot 50.
            if (mFreeKeyIndex == len - 1) {
                Key newFreeKeys[] = new Key[len + CACHE_INCREASE_SIZE];
                System.arraycopy(mFreeKeys, 0, newFreeKeys, 0, len);
                mFreeKeys = newFreeKeys;
                cleanArray(mFreeKeys);
            }
            mFreeKeys[++mFreeKeyIndex] = key;
        }
    }

    /**
     * Get a BitmapDrawable from this method. Return NULL when can not found the
     * KEY item from the cache, the caller should check the null situation.
     * 
     * @param thumbnailId the image's ID in the Key and value manner.
     * @return a BitmapDrawable got from specified ThumbnailId here.
     */
    public BitmapDrawable getContactPhoto(Object thumbnailId) {
        // Returns null if no cache is acquired or the soft reference was cleared. Only a Key with
        // an equal value matches. Each hit raises refCont, so the caller must release it later.
        if (null != mContactPhotoCache) {
            SoftReference<BitmapValue> softReference = mContactPhotoCache.get(thumbnailId);
            if (null != softReference) {
                BitmapValue bitmapValue = softReference.get();
                if (null != bitmapValue) {
                    bitmapValue.refCont++;
                    return bitmapValue.image;
                }
            }
        }

        return null;
    }

    /**
     * Add a related bitmap to this instance and cache it properly. PLEASE DO
     * note, that the image is created inside, and return the re-built image
     * please.
     * 
     * @param thumbnailId the thumbnailId corresponding to the imageView.
     * @param image the bitmap to be added to our collection, every thumbnail is
     *            unique, and only one copy on the stack. This param explicitly
     *            represents an availed bitmap, we do not know which life stage
     *            it stays, so that all the check mechanism should be checked
     *            and modified if necessary.
     * @return a new created BitmapDrawable.
     */
    public BitmapDrawable addContactPhoto(Key thumbnailId, Bitmap image) {
        // Returns null when image is null or no cache is acquired. An entry still alive just
        // gains a reference, and its existing drawable is returned instead of wrapping image.
        BitmapDrawable bitmapDrawable = null;
        if (null != image) {
            if (null != mContactPhotoCache) {
                SoftReference<BitmapValue> softReference = mContactPhotoCache.get(thumbnailId);
                BitmapValue bitmapValue = null != softReference ? softReference.get() : null;
                if (null != bitmapValue) {
                    bitmapValue.refCont++;
                } else {
                    bitmapValue = new BitmapValue();
                    bitmapValue.refCont++;
                    // Passing the Resources gives the drawable the display density. The
                    // one-argument constructor uses the default density.
                    if (null != mRes) {
                        bitmapValue.image = new BitmapDrawable(mRes, image);
                    } else {
                        bitmapValue.image = new BitmapDrawable(image);
                    }
                    putIntoCache(thumbnailId, bitmapValue);
                }
                bitmapDrawable = bitmapValue.image;
            }
        }
        return bitmapDrawable;
    }

    /**
     * Add image to the HashMap.
     * 
     * @param thumbnailId the specified key.
     * @param bitmapValue the created BitmapValue entry.
     */
    private synchronized void putIntoCache(Key thumbnailId, BitmapValue bitmapValue) {
        // A null key or value is ignored.
        if (null != thumbnailId && null != bitmapValue) {
            mContactPhotoCache.put(thumbnailId, new SoftReference<BitmapValue>(bitmapValue));
        }
    }

    /**
     * Release one reference of the contact photo. We release here means "not
     * interested in it".
     * 
     * @param thumbnailIdKey the cache key of the image.
     */
    public void releaseContactPhoto(Key thumbnailIdKey) {
        // The entry leaves the map whatever its count. The bitmap is recycled only when this
        // release brings refCont to 0 or below.
        SoftReference<BitmapValue> softReference = null == mContactPhotoCache ? null
                : mContactPhotoCache.remove(thumbnailIdKey);
        if (null != softReference) {
            BitmapValue bitmapValue = softReference.get();
            if (null != bitmapValue) {
                bitmapValue.refCont--;

                BitmapDrawable bitmapDrawable = bitmapValue.image;
                if (bitmapValue.refCont <= 0) {
                    if (null != bitmapDrawable) {
                        Bitmap bitmap = bitmapDrawable.getBitmap();
                        if (null != bitmap && false == bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }
            }
        }
        // The key is stored in mFreeKeys even when no entry was found.
        returnKey(thumbnailIdKey);
    }

    /**
     * Clean the HashMap entry, and its relative Bitmap objects here.
     */
    private void cleanPhotoCache() {
        HashMap<Key, SoftReference<BitmapValue>> temp = mContactPhotoCache;
        // The field is nulled before recycling, so lookups during the flush see no cache rather
        // than recycled bitmaps.
        mContactPhotoCache = null;
        if (null != temp) {
            synchronized (mBitmapLock) {
                Set<Map.Entry<Key, SoftReference<BitmapValue>>> set = temp.entrySet();
                Map.Entry<Key, SoftReference<BitmapValue>> entry = null;
                SoftReference<BitmapValue> reference = null;
                BitmapValue bitmapValue = null;
                Bitmap bitmap = null;

                Iterator<Map.Entry<Key, SoftReference<BitmapValue>>> iterator = set.iterator();
                while (iterator.hasNext()) {
                    entry = iterator.next();

                    reference = entry.getValue();

                    if (null != reference) {
                        bitmapValue = reference.get();
                        // the soft reference may already have been cleared
                        if (null == bitmapValue) {
                            continue;
                        }

                        // Every value is built by addContactPhoto, which always sets image.
                        bitmap = bitmapValue.image.getBitmap();
                        if (null != bitmap && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        } else {
                            Log.e(TAG, "bitmap is null or recycled!!!");
                        }
                    }
                }

                temp.clear();
            }
        }
        cleanArray(mFreeKeys);

        // The action drawables are left set and survive the flush.
        setNullResourceDrawables();
        removeFromInstances(mName);
    }

    /**
     * Remove this utility's entry from the instance list.
     * 
     * @param name name of the utility.
     */
    private void removeFromInstances(String name) {
        // An empty name is treated as "default". The match is case-sensitive and removes only the
        // first hit.
        if (TextUtils.isEmpty(name)) {
            name = "default";
        }

        int index = -1;
        int len = mInstances.size();
        PhotoUtils instance = null;

        for (int i = 0; i < len; i++) {
            instance = mInstances.get(i);
            if (null != instance && name.equals(instance.mName)) {
                index = i;
                break;
            }
        }

        if (-1 != index) {
            mInstances.remove(index);
        }
    }

    private void setNullResourceDrawables() {
        mDefaultTypePhotoDrawable = null;
        mSimTypePhotoDrawable = null;
        mIncomingIconDrawable = null;
        mOutgoingIconDrawable = null;
        mMissedIconDrawable = null;
    }

    // basic function to clean an array of Object type.
    private void cleanArray(Object[] objs) {
        int len = objs.length;
        for (int i = 0; i < len; i++) {
            objs[i] = null;
        }
    }

    /**
     * A container class to leave the finish information of our cache progress.
     */
    public static class CacheResult {

        /**
         * The boolean value to signify your request result.
         */
        public boolean isCached;

        /**
         * Ths result. If the fetching suffers an exception, we would return a
         * NULL object by this attribute.
         */
        public BitmapDrawable bitmapDrawable;

        /**
         * This container is used to carry the cached picture result out of this
         * package. Its property varies depends on the final caching result.
         * 
         * @param isCached flag data to represent the fetch result.
         * @param initialBitmap bitmap image initialized in this result
         *            container.
         */
        public CacheResult(boolean isCached, BitmapDrawable initialBitmap) {
            this.isCached = isCached;
            this.bitmapDrawable = initialBitmap;
        }
    }

    /**
     * The old way to fetch the cached bitmap from PhotoUtility. Before developing the new method with URI_SEQ logic, we provide this service
     * for other application, such as dialer, messages...
     * 
     * @param id the sqlite database record ID. from android.provider.HtcContactsContract. Column.RAW_CONTACT_ID
     * @param thumbnailId the sqlite database thumbnail ID. from android.provider.HtcContactsContract.Thumbnails.RAW_CONTACT_ID
     * @return the finally fetched BitmapDrawable picture in a CacheResult
     *         instance.
     */
    public CacheResult getContactPhoto(long id, long thumbnailId) {
        // The cache key is id, not thumbnailId. For example, thumbnailId 42 reads
        // ".../thumbnail_photo_42".
        String path = "/data/data/com.android.providers.contacts/files/thumbnail_photo_"
                + thumbnailId;
        return getContactPhoto(id, path);
    }

    /**
     * The old way to fetch the cached bitmap from PhotoUtility. Before developing the new method with URI_SEQ logic, we provide this service
     * for other application, such as dialer, messages...
     * 
     * @param id the sqlite database record ID. from android.provider.HtcContactsContract. Column.RAW_CONTACT_ID
     * @param imagePath the path in the system of the database thumbnail.
     * @return the finally fetched BitmapDrawable picture in a CacheResult
     *         instance.
     */
    public CacheResult getContactPhoto(long id, String imagePath) {
        // A cached but recycled bitmap counts as a miss and is reloaded. The result is the
        // instance's single shared CacheResult, overwritten by the next call.
        Key key = getKey(id);
        BitmapDrawable bitmapDrawable = getContactPhoto(key);
        CacheResult result;
        if (null == bitmapDrawable) {
            result = addContactPhoto(key, imagePath);
        } else {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (null == bitmap || true == bitmap.isRecycled()) {
                result = addContactPhoto(key, imagePath);
            } else {
                result = getCacheResult(true, bitmapDrawable);
            }
        }
        return result;
    }

    public int getCacheSize() {
        if (mContactPhotoCache != null) {
            return mContactPhotoCache.size();
        }
        // NON_DEFINE (-1) means no cache is acquired, unlike an empty cache (0).
        return NON_DEFINE;
    }

    private CacheResult addContactPhoto(Key key, String imagepath) {
        CacheResult result = null;
        Bitmap bitmap = null;
        BitmapDrawable drawable = null;
        if (null != key) {
            if (false == TextUtils.isEmpty(imagepath)) {
                bitmap = HtcContactsContract.ThumbnailsSequence.loadImageFromFile(imagepath, getBitmapOpts());
                if (null != bitmap) {
                    // At CACHE_SIZE_MAX entries the bitmap is wrapped but not cached, and isCached
                    // is false. An empty path or a failed load yields (false, null).
                    if (mContactPhotoCache.size() < CACHE_SIZE_MAX) {
                        drawable = addContactPhoto(key, bitmap);
                        result = getCacheResult(true, drawable);
                    } else {
                        if (null != mRes) {
                            drawable = new BitmapDrawable(mRes, bitmap);
                        } else {
                            drawable = new BitmapDrawable(bitmap);
                        }
                        result = getCacheResult(false, drawable);
                    }
                }
            }
        }
        if (null == result) {
            result = getCacheResult(false, null);
        }
        return result;
    }

    public static Bitmap loadContactThumbnail(long id, ContentResolver resolver) {
        return HtcContactsContract.ThumbnailsSequence.loadContactThumbnail(id, getBitmapOpts(),
                resolver);
    }

    public static final Bitmap loadThumbnail(long id) {
        return HtcContactsContract.ThumbnailsSequence.loadThumbnail(id, getBitmapOpts());
    }

    public static final Bitmap loadImageFromFile(String fullpath) {
        return HtcContactsContract.ThumbnailsSequence.loadImageFromFile(fullpath, getBitmapOpts());
    }

    public void setPhotoDrawableByType(ImageView viewImageView, int type) {
        if (viewImageView != null) {
            Drawable drawable = getPhotoDrawableByType(type);
            viewImageView.setImageDrawable(drawable);
            if (drawable != null) {
                // The drawable is shared by every view it is set on. Clearing the callback keeps
                // it from holding a reference to the last view.
                drawable.setCallback(null);
            }
        }
    }

    public Drawable getPhotoDrawableByType(int type) {
        Drawable drawable = null;
        // Returns null for PHOTO_TYPE_CONTACT, for unknown types, and before a context was given
        // or after a flush.
        if (PhotoUtils.PHOTO_TYPE_DEFAULT == type) {
            drawable = mDefaultTypePhotoDrawable;
        } else if (PhotoUtils.PHOTO_TYPE_SIM == type) {
            drawable = mSimTypePhotoDrawable;
        } else if (PhotoUtils.PHOTO_TYPE_CONTACT == type) {
            // contact photos come from the cache, not from here
        }
        return drawable;
    }

    /**
     * Unknown types and a flushed instance give null.
     */
    public Drawable getIconDrawableByType(int type) {
        Drawable drawable = null;
        if (PhotoUtils.ICON_TYPE_INCOMING == type) {
            drawable = mIncomingIconDrawable;
        } else if (PhotoUtils.ICON_TYPE_OUTGOING == type) {
            drawable = mOutgoingIconDrawable;
        } else if (PhotoUtils.ICON_TYPE_MISSED == type) {
            drawable = mMissedIconDrawable;
        }

        return drawable;
    }

    public void setActionDrawableByType(ImageView viewImageView, int type) {
        if (viewImageView != null) {
            Drawable drawable = getActionDrawableByType(type);
            viewImageView.setImageDrawable(drawable);
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
    }

    public Drawable getActionDrawableByType(int type) {
        Drawable drawable = null;
        // Any type other than ICON_ACTION_VIEW gives the add-contact drawable.
        if (PhotoUtils.ICON_ACTION_VIEW == type) {
            drawable = mActionViewDrawable;
        } else {
            drawable = mActionAddDrawable;
        }
        return drawable;
    }

    /**
     * Return a cached result. Re-instantialize it to the same instance, to prevent using the object-creating way.
     * 
     * @param isCached whether this result has been cached already.
     * @param bitmapDrawable the picture drawable.
     * @return the cached BitmapDrawable from PhotoUtils instance.
     */
    private CacheResult getCacheResult(boolean isCached, BitmapDrawable bitmapDrawable) {
        // A single mutable result per instance, so callers must read its fields before the next
        // fetch.
        if (null == mCacheResultInstance) {
            mCacheResultInstance = new CacheResult(isCached, bitmapDrawable);
        } else {
            mCacheResultInstance.isCached = isCached;
            mCacheResultInstance.bitmapDrawable = bitmapDrawable;
        }
        return mCacheResultInstance;
    }

    private static BitmapFactory.Options getBitmapOpts() {
        if (mOptions == null) {
            mOptions = new BitmapFactory.Options();
            // One static Options object with a reused 32 KB decode buffer serves every load of
            // every instance.
            mOptions.inTempStorage = new byte[32768];
        }
        return mOptions;
    }

    /**
     * Provides the number used as the photo cache key of a list item.
     */
    public interface Numbered {
        public long getNumber();
    }

    private class MyRecyclerListener implements AbsListView.RecyclerListener {
        @Override
        public void onMovedToScrapHeap(View view) {
            // Releases one reference to the photo keyed by the row's number once the row is
            // recycled.
            if (view instanceof Numbered) {
                Numbered tagged = (Numbered)view;
                Key thumbnailIdKey = PhotoUtils.this.getKey(tagged.getNumber());
                PhotoUtils.this.releaseContactPhoto(thumbnailIdKey);
            }
        }
    }
}
