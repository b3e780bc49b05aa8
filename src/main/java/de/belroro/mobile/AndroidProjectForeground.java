/*
 * Keeps one project share connection alive inside a foreground service and reports its state to a
 * single UI observer. begin stores the session and its account and scope in static fields, then
 * asks the platform to start the service. onStartCommand posts the notification, enters the
 * foreground and runs that session on a worker thread. Session events are posted to the main
 * thread, which updates the ready flag and the last message and forwards both to the observer. The
 * finished event clears the static state and stops the service.
 */
package de.belroro.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

/** Foreground service that owns the single active project share connection. */
public final class AndroidProjectForeground extends Service {
    /**
     * drafts and capabilities go straight to the session; minutes is used only when an account is
     * given, otherwise 480 is passed instead.
     */
    record ShareScope(String area, int minutes, boolean drafts, int capabilities) {
    }

    interface Observer {
        void shareChanged(AndroidProjectSession session, String message);
        void draftAvailable();
    }

    private static final String CHANNEL = "belroro_project";
    private static final String STOP = "de.belroro.mobile.STOP_PROJECT";
    /** Worker callbacks are posted onto the main thread. */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one waiting draft; acceptDraft refuses further drafts until this slot is empty
     * again.
     */
    private static final AtomicReference<AndroidProjectDraft> DRAFT = new AtomicReference<>();
    private static AndroidProjectSession session;
    /** Account and scope of the active connection; cleared when the session finishes. */
    private static AndroidAccountSession account;
    private static ShareScope scope;
    private static boolean ready;
    /**
     * Held weakly so the static state does not keep a discarded observer alive; attaching a new
     * observer replaces the old one.
     */
    private static WeakReference<Observer> observer = new WeakReference<>(null);
    /**
     * Last status text, replayed to each observer that attaches later.
     */
    private static String message = "";
    /**
     * Session this service instance has already handed to its worker thread; while it is non-null,
     * repeated start commands do not launch a second thread.
     */
    private AndroidProjectSession running;

    static AndroidAccountSession activeAccount() { return account; }
    static ShareScope activeScope() { return scope; }
    static boolean ready() { return ready; }
    static AtomicReference<AndroidProjectDraft> drafts() { return DRAFT; }

    /**
     * Replays the current session, the last message and any waiting draft at once, so a newly
     * attached observer catches up without waiting for the next event.
     */
    static void attach(Observer value) {
        observer = new WeakReference<>(value);
        value.shareChanged(session, message);
        if (DRAFT.get() != null) value.draftAvailable();
    }
    /**
     * Clears only when the caller is still the current observer, so a late detach from an old
     * screen cannot drop a newer one.
     */
    static void detach(Observer value) { if (observer.get() == value) observer.clear(); }
    private static void notifyObserver(String value) {
        message = value;
        Observer candidate = observer.get();
        if (candidate != null) candidate.shareChanged(session, value);
    }

    /** Installs the session and starts the visible service; only one connection may be active at a time. */
    static void begin(Context context, String code, AndroidAccountSession accountValue,
                      AndroidProjectSource source, ShareScope scopeValue) {
        // The guard depends on session being cleared again by the finished event or by either
        // failure path.
        if (session != null) throw new IllegalStateException("Android connection already active");
        Context app = context.getApplicationContext();
        account = accountValue;
        scope = scopeValue;
        ready = false;
        session = new AndroidProjectSession(code, accountValue, source, scopeValue.drafts(), scopeValue.capabilities(),
                accountValue == null ? 480 : scopeValue.minutes(), new AndroidProjectSession.Events() {
            // Events are ignored once session is null, so a callback that arrives after finished
            // cannot mark a cleared connection as ready.
            @Override public void activated() { MAIN.post(() -> { if (session != null) { ready = true; notifyObserver("Speicher geprüft und mit BelroRo verbunden."); } }); }
            @Override public void connectionStatus(String status) {
                MAIN.post(() -> { ready = false; if (session != null) notifyObserver(status); });
            }
            @Override public boolean acceptDraft(AndroidProjectDraft draft) {
                // compareAndSet makes the check and the store one step even if drafts arrive from
                // the worker thread; with a draft already waiting it returns false.
                if (!DRAFT.compareAndSet(null, draft)) return false;
                MAIN.post(() -> { Observer candidate = observer.get();
                    if (candidate != null) candidate.draftAvailable(); });
                return true;
            }
            @Override public void finished(String text) {
                MAIN.post(() -> {
                    // State is cleared before notifying, so the observer receives a null session
                    // together with the final text.
                    session = null; account = null; scope = null; ready = false;
                    app.stopService(new Intent(app, AndroidProjectForeground.class)); notifyObserver(text);
                });
            }
        });
        try {
            app.startForegroundService(new Intent(app, AndroidProjectForeground.class));
            notifyObserver("Speicherfreigabe wird geprüft und verbunden …");
        } catch (RuntimeException exception) {
            // Rollback when the service cannot be started; the source is closed here because no
            // session thread ever took it over.
            session = null; account = null; scope = null; source.close();
            throw exception;
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action asks the running session to stop; its finished event then
        // stops the service. Without a running session, the service stops itself directly.
        if (intent != null && STOP.equals(intent.getAction())) {
            AndroidProjectSession current = running;
            if (current != null) current.stop();
            if (running == null) stopSelf();
            return START_NOT_STICKY;
        }
        // A start with no installed session, for example after finished already ran, ends the
        // service immediately.
        if (session == null) { stopSelf(); return START_NOT_STICKY; }
        if (running != null) return START_NOT_STICKY;
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "BelroRo Speicherfreigabe",
                    NotificationManager.IMPORTANCE_LOW));
            PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent stop = PendingIntent.getService(this, 2, new Intent(this,
                    AndroidProjectForeground.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE |
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_anchor).setContentTitle("BelroRo-Freigabe aktiv")
                    .setContentText("Tippe für Status und freigegebenen Speicher.").setContentIntent(open)
                    .setOngoing(true).setOnlyAlertOnce(true)
                    .addAction(new Notification.Action.Builder(null, "Zugriff beenden", stop).build());
            // From API 29 the data sync foreground type is passed explicitly.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(91, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(91, builder.build());
            running = session;
            new Thread(running, "BelroRo Android project").start();
        } catch (RuntimeException exception) {
            // The session is stopped and abandoned and all static state is reset, so a later begin
            // is not blocked by the guard.
            session.stop();
            AndroidProjectSession current = session;
            session = null; account = null; scope = null; ready = false;
            current.abandon();
            notifyObserver("Android konnte den sichtbaren Freigabedienst nicht starten.");
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Called when the platform's time limit for this foreground type is reached; the session is
     * stopped and the notification removed before the service ends.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        AndroidProjectSession current = running;
        if (current != null) current.stop();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Stops the running session when the service is destroyed. */
    @Override public void onDestroy() {
        AndroidProjectSession current = running;
        if (current != null) current.stop();
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
