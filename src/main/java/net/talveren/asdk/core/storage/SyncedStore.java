/*
 * Keeps string key/value pairs in memory and persists them as one serialized HashMap file in the
 * app's private files directory. When the store is built, it looks for the same relative path
 * inside every installed app's data directory and loads the most recently modified copy. If that
 * copy belongs to another app, it is written back to the own file. One read/write lock guards the
 * map: read() and edit() take the lock and return a Reader or Editor, and complete() or commit()
 * must be called to release it.
 */
package net.talveren.asdk.core.storage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.talveren.asdk.core.GLog;

/** storage that is synced across installed apps */
public class SyncedStore {

    /**
     * The same name is looked up in other apps' data directories, so the relative path has to
     * match across apps.
     */
    private static final String FILENAME = "gree_prefs";

    private static final String TAG = "SyncedStore";

    private Context mContext;

    /**
     * Holds the whole store; it is replaced on load and written out in full on each save.
     */
    private HashMap<String, String> mMap;

    private ReentrantReadWriteLock mLock;

    public class Reader {

        /**
         * Releases the read lock taken by read(), so every Reader must end with this call.
         */
        public void complete() {
            mLock.readLock().unlock();
        }

        public String getString(String key, String defValue) {
            String value = mMap.get(key);
            if (value == null) {
                return defValue;
            } else {
                return value;
            }
        }

        /**
         * This is the map's own key view rather than a copy, so it is only meaningful until
         * complete() releases the lock.
         */
        public Set<String> keySet() {
            return mMap.keySet();
        }
    }

    public class Editor {

        /**
         * Saves while still holding the write lock; save() then takes the read lock, which a
         * write-lock holder of ReentrantReadWriteLock may do.
         */
        public void commit() {
            save();
            mLock.writeLock().unlock();
        }

        public Set<String> keySet() {
            // A copy, so callers can iterate it while calling remove() on the same Editor.
            return new HashSet<String>(mMap.keySet());
        }

        public void putString(String key, String value) {
            mMap.put(key, value);
        }

        public void remove(String key) {
            mMap.remove(key);
        }
    }

    public SyncedStore(Context ctx) {
        mContext = ctx;
        mMap = new HashMap<String, String>();
        mLock = new ReentrantReadWriteLock();
        load();
    }

    private void load() {
        mMap = null;
        long start = System.currentTimeMillis();
        File myFile = mContext.getFileStreamPath(FILENAME);
        boolean save = false;

        mLock.writeLock().lock();
        try {
            PackageManager pm = mContext.getPackageManager();
            List<ApplicationInfo> installed = pm
                    .getInstalledApplications(0);
            ApplicationInfo myInfo = null;

            for (ApplicationInfo info : installed) {
                if (info.packageName.equals(mContext.getPackageName())) {
                    myInfo = info;
                    break;
                }
            }

            String myPath = myFile.getCanonicalPath();

            if (myInfo != null) {
                // resolved like myPath, as the data directory may be reached through a link
                String myDataDir = new File(myInfo.dataDir).getCanonicalPath();
                if (myPath.startsWith(myDataDir)) {
                    // path of the prefs file relative to the app's data directory
                    String relative = myPath.substring(myDataDir.length());

                    File newest = myFile;

                    // Each file is compared against the newest one found so far, so the loop ends
                    // on the maximum timestamp. For example, if our file is at 1000 and another
                    // app's is at 2000, the other file wins and save is set. A missing file
                    // reports 0 and is never chosen, and ties keep the earlier pick.
                    for (ApplicationInfo info : installed) {
                        File file = new File(info.dataDir, relative);
                        long myTime = newest.lastModified();
                        long otherTime = file.lastModified();
                        if (myTime < otherTime) {
                            save = true;
                            newest = file;
                        }
                    }

                    mMap = mapFromStore(newest);
                }
            }

            if (mMap == null) {
                mMap = new HashMap<String, String>();
            }

        } catch (IOException e) {
            GLog.e(TAG, "broken");
        } finally {
            mLock.writeLock().unlock();
        }

        // Runs after the write lock is released, since save() takes the read lock itself.
        if (save) {
            save();
        }

        long end = System.currentTimeMillis();

        GLog.d(TAG, "Loading prefs took " + (end - start) + " millis");
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, String> mapFromStore(File file) {
        FileInputStream inStream = null;
        ObjectInputStream inObjectStream = null;
        try {
            inStream = new FileInputStream(file);

            // Only HashMap and String may be resolved; any other class throws
            // InvalidClassException, which the IOException handler catches.
            inObjectStream = new ObjectInputStream(inStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!HashMap.class.getName().equals(name)
                            && !String.class.getName().equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in gree_prefs");
                    }
                    return super.resolveClass(desc);
                }
            };

            Object obj = inObjectStream.readObject();
            // Anything that is not a HashMap falls through to the empty map at the end. Every
            // failure path does the same, so callers never receive null.
            if (obj != null && obj instanceof HashMap) {
                return (HashMap<String, String>) obj;
            }
        } catch (FileNotFoundException e) {
            GLog.e(TAG, "Couldn't open gree_prefs");
        } catch (StreamCorruptedException e) {
            GLog.e(TAG, "StreamCorruptedException");
        } catch (IOException e) {
            GLog.e(TAG, "IOException while reading");
        } catch (ClassNotFoundException e) {
            GLog.e(TAG, "ClassNotFoundException");
        } finally {
            try {
                // Closing the object stream also closes the file stream it wraps, so only one of
                // the two needs closing.
                if (inObjectStream != null) {
                    inObjectStream.close();
                } else if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                GLog.e(TAG, "IOException while cleaning up");
            }
        }
        return new HashMap<String, String>();
    }

    private void save() {
        OutputStream out = null;
        ObjectOutputStream objOut = null;

        mLock.readLock().lock();
        try {
            // MODE_PRIVATE replaces the existing file, so each save writes the complete current
            // map.
            out = mContext.openFileOutput(FILENAME,
                    Context.MODE_PRIVATE);
            objOut = new ObjectOutputStream(out);
            objOut.writeObject(mMap);
        } catch (IOException e) {
            GLog.e(TAG, "Couldn't open gree_prefs for writing");
        } finally {
            try {
                if (objOut != null) {
                    objOut.close();
                } else if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                GLog.e(TAG, "IOException while cleaning up");
            } finally {
                mLock.readLock().unlock();
            }
        }
    }

    public void clear() {
        mLock.writeLock().lock();
        try {
            mMap.clear();
            save();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public void delete() {
        // Only the file is removed; the in-memory map keeps its entries and is not locked here.
        File prefFile = new File(mContext.getFilesDir(), FILENAME);
        prefFile.delete();
    }

    public Editor edit() {
        // The lock stays held until the returned Editor's commit() runs. Until then, other read()
        // and edit() calls block.
        mLock.writeLock().lock();
        return new Editor();
    }

    public Reader read() {
        mLock.readLock().lock();
        return new Reader();
    }

}
