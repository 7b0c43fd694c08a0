/*
 * Process-wide singleton that caches one provider object for integrity requests and hands it to
 * callers on their own looper. requestProvider posts fetchProvider onto the caller's looper. On a
 * cache miss a new provider is requested; its outcome arrives on the single-thread executor, is
 * cached or cleared there, and is then posted back to the looper. clear, which PlayIntegrityHelper
 * calls after a failure, forces the next request to fetch again.
 */
package playintegrity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import r3.c_2;

public class TokenProviderHolder {

    private static TokenProviderHolder instance;
    private final Context context;
    private c_2.c_3 tokenProvider;
    private final Executor executor = Executors.newSingleThreadExecutor();

    private TokenProviderHolder(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is stored; on later calls the context argument is ignored and
     * the existing instance is returned.
     */
    public static TokenProviderHolder getInstance(Context context) {
        synchronized (TokenProviderHolder.class) {
            if (instance == null) {
                instance = new TokenProviderHolder(context);
            }
            return instance;
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException(); // cannot clone
    }

    public void clear() {
        this.tokenProvider = null;
    }


    public void requestProvider(Looper looperThread, long gcp, OnSuccessListener successListener, OnFailureListener failureListener) {
        // Running fetchProvider on the caller's looper means the cache check and any cached
        // delivery happen on that thread.
        new Handler(looperThread).post(() -> fetchProvider(gcp, looperThread, successListener, failureListener));
    }

    private void fetchProvider(long gcp, Looper looperThread, OnSuccessListener callback, OnFailureListener failureListener) {
        // A cached provider is returned whatever gcp is passed; gcp only matters when a new
        // provider has to be requested.
        if (this.tokenProvider == null) {
            // Results arrive on the holder's single-thread executor and are then posted to the
            // caller's looper, so listeners run there.
            r3.a_2.a(this.context)
                    .a(c_2.a_2.c()
                            .b(gcp)
                            .a())
                    .addOnSuccessListener(executor, provider -> {
                        onProviderReady(looperThread, callback, (c_2.c_3) provider);
                    })
                    .addOnFailureListener(executor, e -> {
                        onProviderError(looperThread, failureListener, e);
                    });
        } else if (looperThread != null) {
            new Handler(looperThread).post(() -> deliverCached(callback));
        } else {
            // With a null looper the callback runs synchronously on the current thread.
            callback.onSuccess(this.tokenProvider);
        }
    }

    private void deliverCached(OnSuccessListener callback) {
        callback.onSuccess(tokenProvider);
    }

    private void onProviderReady(Looper looperThread, OnSuccessListener callback, c_2.c_3 provider) {
        this.tokenProvider = provider;
        if (looperThread != null) {
            new Handler(looperThread).post(() -> deliverProvider(callback, provider));
        } else {
            callback.onSuccess(provider);
        }
    }

    private static void deliverProvider(OnSuccessListener callback, c_2.c_3 provider) {
        callback.onSuccess(provider);
    }

    private void onProviderError(Looper looperThread, OnFailureListener failureListener, Exception e) {
        // A failure clears the cache, so the next call requests a new provider.
        this.tokenProvider = null;
        if (looperThread != null) {
            new Handler(looperThread).post(() -> notifyError(failureListener, e));
        } else {
            failureListener.onFailure(e);
        }
    }

    private static void notifyError(OnFailureListener failureListener, Exception e) {
        failureListener.onFailure(e);
    }

}
