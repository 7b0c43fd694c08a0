/*
 * Runs one integrity-token request on a private HandlerThread and blocks the caller until the
 * request ends. awaitResult checks availability, posts requestToken to that thread and waits on
 * readyLatch. TokenProviderHolder then delivers a provider or an error, fetchToken asks the
 * provider for a token, and each outcome comes back as a Message to handleMessage. Messages 2, 3,
 * 4 and 5 each set result and release the latch, so result is written on the handler thread and
 * read by the caller after await returns.
 */
package playintegrity;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;

import errors.IntegrityErrorCodes;

import messages.ErrorMessages;

import r3.c_2;

import util.Utils;

import validation.ServiceError;
import validation.ValidityResult;

public class PlayIntegrityHelper implements Handler.Callback {

    private final Handler handler;
    private final IntegrityConfig config;

    /**
     * Counted down once, by handleMessage, when a token, an error or a missing project number is
     * reported.
     */
    CountDownLatch readyLatch = new CountDownLatch(1);
    IntegrityResult result = null;

    public PlayIntegrityHelper(IntegrityConfig config) {
        this.config = config;
        HandlerThread handlerThread = new HandlerThread("PlayIntegrityHelperBackgroundThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }

    private String trimPackage(String name) {
        // When Utils.hasDot reports true, keeps only the second dot-separated segment, so
        // "com.example.app" becomes "example"; otherwise the name passes through unchanged.
        return Utils.hasDot(name) ? name.split("\\.")[1] : name;
    }

    private IntegrityResult errorResult(Exception e) {
        Utils.logError("PIHelper", Log.getStackTraceString(e));
        int errorCode;
        String errorMessage;
        int responseCode;
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            errorCode = apiException.getStatusCode();
            errorMessage = "Code " + errorCode + ", " + Log.getStackTraceString(e);
        } else {
            // Integer.MIN_VALUE marks an error that has no status code, and below it selects the
            // fixed response code 1270 instead of a mapped one.
            errorCode = Integer.MIN_VALUE;
            errorMessage = Log.getStackTraceString(e);
        }

        if (errorCode != Integer.MIN_VALUE) {
            responseCode = IntegrityErrorCodes.toResponseCode(errorCode);
        } else {
            responseCode = 1270;
        }

        ServiceError googleServicesError = new ServiceError("PlayIntegrity", errorCode, null, errorMessage, false);
        ValidityResult validityResult = new ValidityResult(responseCode, ErrorMessages.forCode(responseCode), googleServicesError);
        // Drops the cached provider so that the next request through TokenProviderHolder fetches a
        // new provider instead of reusing the cached one.
        TokenProviderHolder.getInstance(config.getContext()).clear();
        return buildResult(validityResult);
    }

    private IntegrityResult buildResult(ValidityResult validityResult) {
        // Every result built here is a failure with no token; a null validityResult yields code -1
        // and an empty message.
        return new IntegrityResult(null, config.getCloudProjectNumber(),true,
                validityResult != null ? validityResult.code : -1,
                validityResult != null ? validityResult.error.describe().toString() : "");
    }
    private void requestToken() {
        if (config.getCloudProjectNumber() == null || config.getCloudProjectNumber().isEmpty()) {
            // Without a project number, message 5 ends the request with a null result and no
            // provider is requested.
            handler.obtainMessage(5).sendToTarget();
        } else {
            long gcp = Long.parseLong(config.getCloudProjectNumber());
            // The handler thread's looper is passed in, so both callbacks run on that thread and
            // turn the outcome into message 1 or message 2.
            TokenProviderHolder.getInstance(config.getContext())
                    .requestProvider(handler.getLooper(), gcp, provider -> sendProvider((c_2.c_3) provider), e -> sendError(e));
        }
    }

    private void sendToken(c_2.b_2 tokenResult) {
        Message message = handler.obtainMessage(3, tokenResult.a());
        message.sendToTarget();
    }

    private void sendProvider(c_2.c_3 provider) {
        Message message = handler.obtainMessage(1, provider);
        message.sendToTarget();
    }

    private void sendError(Exception e) {
        Message message = handler.obtainMessage(2, e);
        message.sendToTarget();
    }

    private void fetchToken(c_2.c_3 provider) {
        Task integrityTokenTask = provider
                .a(c_2.d_2.a()
                        .b(trimPackage(config.getPackageName()))
                        .a());
        // These listeners only post message 3 or 4; the result itself is built in handleMessage on
        // the handler thread.
        integrityTokenTask.addOnSuccessListener(tokenResult -> sendToken((c_2.b_2) tokenResult));
        integrityTokenTask.addOnFailureListener(e -> sendFailure(e));
    }

    private void sendFailure(Exception e) {
        handler.obtainMessage(4, e).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Message 1 is not final: it starts the token request and leaves the latch
                // untouched.
                fetchToken((c_2.c_3) msg.obj);
                return true;
            case 3:
                String msgToken = (String) msg.obj;
                result = new IntegrityResult(msgToken, config.getCloudProjectNumber(), false, -1, null);
                readyLatch.countDown();
                return true;

            case 5:
                result = null;
                readyLatch.countDown();
                return true;

            case 2:
            case 4:
                result = errorResult((Exception) msg.obj);
                readyLatch.countDown();
                return true;

            default:
                return true;
        }
    }

    public IntegrityResult awaitResult() {
        // Only status 0 goes on to a request; any other status returns a failure with response
        // code 1271 and no request is started.
        int availabilityStatus = v2.f_2.m().f(config.getContext());
        if (availabilityStatus == 0) {
            try {
                handler.post(() -> requestToken());
                readyLatch.await();
            } catch (InterruptedException e) {
                // After an interrupt the method still returns result, which is null if no outcome
                // had arrived yet.
                Utils.logError("PIHelper", Log.getStackTraceString(e));
            } finally {
                // One helper serves one request, so its thread ends once the request is done.
                handler.getLooper().quitSafely();
            }
            return result;
        }
        // The handler thread started in the constructor is stopped on this path too, because no
        // request is posted.
        handler.getLooper().quitSafely();
        ServiceError googleServicesError = new ServiceError("PlayIntegrity", -1, null, "not available");
        ValidityResult validityResult = new ValidityResult(1271, ErrorMessages.forCode(1271), googleServicesError);
        return buildResult(validityResult);
    }
}
