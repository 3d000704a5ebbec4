/*
 * Tracks the progress of a long-running job in the tac application cache under a caller-chosen
 * key, and opens the tac_progress form with that same key. Each mutator reads the ProgressParam
 * for the key, changes one field and writes it back while holding a reentrant distributed lock
 * named after the key, so workers updating one key at the same time do not overwrite each other's
 * changes. Readers use the cache without the lock. Every method does nothing for an empty key, and
 * mutators create a fresh ProgressParam when none is cached yet.
 */
package kd.fi.tac.common.helper;

import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.util.StringUtils;
import kd.fi.tac.common.pojo.ProgressParam;

public class ProgressHelper {

    /**
     * Evaluated once when the class loads, with the current account id, and joined with each
     * progress key to name that key's lock.
     */
    private static final String PROGRESS_LOCKKEY_PREFIX = "progresslock-" + CacheKeyUtil.getAcctId() + "-";

    /**
     * The key is handed to the form as its progresscacheKey parameter, so the job must report
     * through the update methods below using that same key. callBack runs when the new tab closes.
     */
    public static void showForm(IFormView view, String caption, String progresscacheKey, CloseCallBack callBack){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tac_progress");
        showParameter.setCaption(caption);
        showParameter.setCustomParam("progresscacheKey", progresscacheKey);

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(callBack);
        view.showForm(showParameter);
    }

    public static void addProgressPercent(String progresscacheKey, int percent){
        if(StringUtils.isEmpty(progresscacheKey)){
            return;
        }
        // Locking, reading, modifying and writing must stay together. Releasing the lock between
        // get and put would let two workers read the same percent and lose one increment.
        DLock lock = DLock.createReentrant(PROGRESS_LOCKKEY_PREFIX + progresscacheKey);
        lock.fastMode();
        lock.lock();
        try {
            IAppCache cache = AppCache.get("tac");
            // Percent is added rather than replaced, and nothing caps the sum. Adding 30 and then
            // 25 leaves 55, and the first call on an uncached key simply stores the given value.
            ProgressParam progressParam = cache.get(progresscacheKey, ProgressParam.class);
            if(progressParam == null){
                progressParam = new ProgressParam();
                progressParam.setPercent(percent);
            }
            else{
                progressParam.setPercent(progressParam.getPercent() + percent);
            }
            cache.put(progresscacheKey, progressParam);
        } finally {
            // Unlocked in finally so that a cache failure does not leave the key locked.
            lock.unlock();
        }
    }

    public static void setProgressPercent(String progresscacheKey, int percent){
        if(StringUtils.isEmpty(progresscacheKey)){
            return;
        }
        DLock lock = DLock.createReentrant(PROGRESS_LOCKKEY_PREFIX + progresscacheKey);
        lock.fastMode();
        lock.lock();
        try {
            IAppCache cache = AppCache.get("tac");
            ProgressParam progressParam = cache.get(progresscacheKey, ProgressParam.class);
            if(progressParam == null){
                progressParam = new ProgressParam();
            }
            // Overwrites only the percent and keeps the counters and any stored error message.
            progressParam.setPercent(percent);
            cache.put(progresscacheKey, progressParam);
        } finally {
            lock.unlock();
        }
    }

    public static void setErrorMessage(String progresscacheKey, String errorMessage){
        // An empty message is ignored, so this method cannot clear an existing error.
        if(StringUtils.isEmpty(progresscacheKey) || StringUtils.isEmpty(errorMessage)){
            return;
        }
        DLock lock = DLock.createReentrant(PROGRESS_LOCKKEY_PREFIX + progresscacheKey);
        lock.fastMode();
        lock.lock();
        try {
            IAppCache cache = AppCache.get("tac");
            ProgressParam progressParam = cache.get(progresscacheKey, ProgressParam.class);
            if(progressParam == null){
                progressParam = new ProgressParam();
            }
            progressParam.setErrorMessage(errorMessage);
            cache.put(progresscacheKey, progressParam);
        } finally {
            lock.unlock();
        }
    }

    public static ProgressParam getProgressParam(String progresscacheKey){
        if(StringUtils.isEmpty(progresscacheKey)){
            return null;
        }
        // Reads without the lock, so it may see the value from just before a concurrent update is
        // written.
        IAppCache cache = AppCache.get("tac");
        return cache.get(progresscacheKey, ProgressParam.class);
    }

    public static void setTotalMainTaskCount(String progresscacheKey, int totalMainTaskCount){
        if(StringUtils.isEmpty(progresscacheKey)){
            return;
        }
        DLock lock = DLock.createReentrant(PROGRESS_LOCKKEY_PREFIX + progresscacheKey);
        lock.fastMode();
        lock.lock();
        try {
            IAppCache cache = AppCache.get("tac");
            ProgressParam progressParam = cache.get(progresscacheKey, ProgressParam.class);
            if(progressParam == null){
                progressParam = new ProgressParam();
            }
            // Sets only the expected total. The executing, dispatched and finished counts are left
            // as they are.
            progressParam.setTotalMainTaskCount(totalMainTaskCount);
            cache.put(progresscacheKey, progressParam);
        } finally {
            lock.unlock();
        }
    }

    public static void addExecutingMainTaskCount(String progresscacheKey){
        if(StringUtils.isEmpty(progresscacheKey)){
            return;
        }
        DLock lock = DLock.createReentrant(PROGRESS_LOCKKEY_PREFIX + progresscacheKey);
        lock.fastMode();
        lock.lock();
        try {
            IAppCache cache = AppCache.get("tac");
            ProgressParam progressParam = cache.get(progresscacheKey, ProgressParam.class);
            if(progressParam == null){
                progressParam = new ProgressParam();
            }
            // Starting a main task raises both the currently executing count and the cumulative
            // dispatched count.
            progressParam.setExecutingMainTaskCount(progressParam.getExecutingMainTaskCount() + 1);
            progressParam.setDispatchedMainTaskCount(progressParam.getDispatchedMainTaskCount() + 1);
            cache.put(progresscacheKey, progressParam);
        } finally {
            lock.unlock();
        }
    }

    public static void minusExecutingMainTaskCount(String progresscacheKey){
        if(StringUtils.isEmpty(progresscacheKey)){
            return;
        }
        DLock lock = DLock.createReentrant(PROGRESS_LOCKKEY_PREFIX + progresscacheKey);
        lock.fastMode();
        lock.lock();
        try {
            IAppCache cache = AppCache.get("tac");
            ProgressParam progressParam = cache.get(progresscacheKey, ProgressParam.class);
            if(progressParam == null){
                progressParam = new ProgressParam();
            }
            // Finishing a task lowers executing and raises finished. Calls should pair with
            // addExecutingMainTaskCount, because on an uncached key executing starts at zero and
            // drops to -1.
            progressParam.setExecutingMainTaskCount(progressParam.getExecutingMainTaskCount() - 1);
            progressParam.setFinishedMainTaskCount(progressParam.getFinishedMainTaskCount() + 1);
            cache.put(progresscacheKey, progressParam);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns 0 both for an empty key and when nothing is cached, just as it does for a cached
     * count of zero.
     */
    public static int getExecutingMainTaskCount(String progresscacheKey){
        ProgressParam progressParam = getProgressParam(progresscacheKey);
        if(progressParam == null){
            return 0;
        }
        return progressParam.getExecutingMainTaskCount();
    }
}
