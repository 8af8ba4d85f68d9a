package llc.mis.progres.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.MainAppActivity;
import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReProject;

import org.json.JSONException;

/**
 * Service for receiving FCM notifications.
 */
public class FCMService extends FirebaseMessagingService {
    /**
     * Tag for log output from this service and its callbacks.
     */
    private static final String TAG = "FCMService";

    /**
     * Preferences key of the global on/off flag; an unset flag reads as enabled.
     */
    private static final String ACTIVE = "FCMServiceState";

    // Include default FCM channels here in order to subscribe to these automatically.
    private static List<Channel> defaultChannels;

    private Context context;

    private static volatile FCMService instance;

    /**
     * Double-checked lock on the volatile field. The context is filled lazily from the
     * application, so the first call must come after the application object exists. Instances the
     * system creates to deliver messages are not this one, and their context field is never set.
     */
    public static FCMService getInstance() {
        if (instance == null) {
            synchronized (FCMService.class) {
                if (instance == null)
                    instance = new FCMService();
            }
        }
        if (instance.context == null) {
            instance.context = ReparoApplication.getInstance();
        }
        return instance;
    }

    // Keeps the singleton on deserialisation.
    protected FCMService readResolve() {
        return getInstance();
    }

    /**
     * One private file holds the global flag and one boolean per channel id, project channels
     * included.
     */
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(
                "FCMService", Context.MODE_PRIVATE);
    }

    /**
     * Builds a fresh default channel list on every call, then subscribes only if notifications are
     * enabled, then sends the current token.
     */
    public void init() {
        defaultChannels = new ArrayList<Channel>() {{
            add(newsChannel());
        }};
        subscribeToAllTopics();

        // Send server current token
        updateToken();
    }

    /** The default channel for pushes that belong to no project. */
    private static Channel newsChannel() {
        Resources resources = instance.context.getResources();
        return new Channel("news_channel",
                resources.getString(R.string.notification_channel_name_news),
                resources.getString(R.string.notification_channel_description_news));
    }

    public void updateToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed fetch is only logged; nothing retries it here.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        // Null or empty tokens are never sent to the server.
                        if (token != null && !token.equals("")) {
                            // Send token
                            try {
                                sendRegistrationToServer(token);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * deleteToken() runs asynchronously and is not awaited, so the empty token goes to the server
     * whatever that deletion's outcome. Exceptions from either call are dropped.
     */
    public void clearToken() {
        try {
            FirebaseMessaging.getInstance().deleteToken();
            ApiManager.getInstance().updateFCMToken("", updateFCMTokenCb);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the FCM registration token to the API server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) throws JSONException {
        Log.d(TAG, "SEND TOKEN");
        ApiManager.getInstance().updateFCMToken(token, updateFCMTokenCb);
    }

    ApiRequestCallback updateFCMTokenCb = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(final ApiResponse response) {
            Log.d(TAG, response.toString());
        }
    };

    /**
     * Registers the project with the API server only; the FCM topic itself is subscribed through
     * subscribeToAllProjects. The per-project flag changes only on a successful response, so a
     * failure leaves the old value.
     */
    public void subscribeForProject(final int project_id) {
        try {
            ApiManager.getInstance()
                    .subscribeForProject(project_id, new ApiRequestCallback() {
                        @Override
                        public void onApiRequestResult(final ApiResponse response) {
                            if (ResponseStatus.isSuccess(response.code)) {
                                getPrefs().edit().putBoolean(getProjectChannelId(project_id), true).commit();
                            }
                        }
                    });
        } catch (Exception e) {
        }
    }

    public void unsubscribeFromProject(final int project_id) {
        try {
            ApiManager.getInstance()
                    .unsubscribeFromProject(project_id, new ApiRequestCallback() {
                        @Override
                        public void onApiRequestResult(final ApiResponse response) {
                            if (ResponseStatus.isSuccess(response.code)) {
                                getPrefs().edit().putBoolean(getProjectChannelId(project_id), false).commit();
                            }
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Channel importance is fixed at creation; a later change of IMPORTANCE_DEFAULT does not
     * affect channels that already exist.
     */
    private void createNotificationChannel(Channel channel) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel chan = new NotificationChannel(channel.id, channel.name, importance);
            chan.setDescription(channel.description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = instance.context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(chan);
        }
    }

    private void deleteNotificationChannel(Channel channel) {
        // Delete only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = instance.context.getSystemService(NotificationManager.class);
            notificationManager.deleteNotificationChannel(channel.id);
        }
    }

    /**
     * Subscribe to all default topics.
     * Does nothing if notifications are disabled.
     */
    private void subscribeToAllTopics() {
        if (!isEnabled())
            return;
        // Iterate here over copy of defaultChannels
        // to avoid concurrent modifications inside loop.
        List<Channel> topicsToSubscribe = new ArrayList<>(defaultChannels);
        for (Channel chan : topicsToSubscribe) {
            subscribeToTopic(chan);
        }
    }

    /**
     * Projects never toggled count as enabled, because the flag defaults to true.
     */
    public void subscribeToAllProjects() {
        List<ReProject> projects = CurrentProjectHolder.getInstance().getAllProjects();
        for (ReProject project : projects) {
            if (isEnabledForProject(project))
                subscribeToTopic(createChannelFromProject(project));
        }
    }

    /**
     * Soft unsubscribe keeps each project's flag, so a later subscribeToAllProjects restores the
     * same set.
     */
    public void unsubscribeFromAllProjects() {
        List<ReProject> projects = CurrentProjectHolder.getInstance().getAllProjects();
        for (ReProject project : projects) {
            if (isEnabledForProject(project))
                unsubscribeFromTopic(createChannelFromProject(project), true);
        }
    }

    /**
     * Subscribe for all notifications in channel
     * with keeping status to be enabled (stored in prefs).
     *
     * @param channel channel with notifications to subscribe
     */
    private void subscribeToTopic(Channel channel) {
        // The flag is committed before the asynchronous FCM call, whose result is not checked.
        getPrefs().edit().putBoolean(channel.id, true).commit();
        FirebaseMessaging.getInstance().subscribeToTopic(channel.id);
        createNotificationChannel(channel);
    }

    /**
     * Unsubscribe from all notifications in channel
     * with changing status to be disabled (stored in prefs).
     *
     * @param channel channel to be removed
     */
    private void unsubscribeFromTopic(Channel channel) {
        getPrefs().edit().putBoolean(channel.id, false).commit();
        FirebaseMessaging.getInstance().unsubscribeFromTopic(channel.id);
        deleteNotificationChannel(channel);
    }

    /**
     * Unsubscribe from all notifications in channel.
     * If soft param = true, then do not change prefs status
     * (used for topics, that can be resubscribed later).
     *
     * @param channel channel to be removed
     */
    private void unsubscribeFromTopic(Channel channel, boolean soft) {
        // Soft mode leaves the stored flag as it is, so the channel can be resubscribed later.
        if (!soft)
            getPrefs().edit().putBoolean(channel.id, false).commit();
        FirebaseMessaging.getInstance().unsubscribeFromTopic(channel.id);
        deleteNotificationChannel(channel);
    }

    /**
     * Unsubscribe from all default topics as well as from topics of projects.
     */
    private void unsubscribeFromAllTopics() {
        // Iterate here over copy of defaultChannels
        // to avoid concurrent modifications inside loop.
        List<Channel> topicsToUnsubscribe = new ArrayList<>(defaultChannels);
        // Project topics go first and softly; default channels are then unsubscribed with their
        // flags set to false. subscribeToAllTopics ignores those per-channel flags, so re-enabling
        // brings the defaults back.
        unsubscribeFromAllProjects();
        for (Channel chan : topicsToUnsubscribe) {
            unsubscribeFromTopic(chan);
        }
    }

    /**
     * Enable or disable subscription for notifications.
     *
     * @param state value to set
     */
    public void setEnabled(boolean state) {
        // Stored before subscribing because subscribeToAllTopics reads it through isEnabled().
        // Turning it on resubscribes only the default channels, not project topics.
        getPrefs().edit().putBoolean(ACTIVE, state).commit();
        if (state)
            subscribeToAllTopics();
        else
            unsubscribeFromAllTopics();
    }

    /**
     * Checks if system notifications are enabled and the user
     * subscribed for notifications (by global preference).
     *
     * @return status of enabled/disabled state
     */
    public boolean isEnabled() {
        // A system-level block wins over the app preference, which defaults to true.
        NotificationManager nm = instance.context.getSystemService(NotificationManager.class);
        if (!nm.areNotificationsEnabled())
            return false;

        return getPrefs().getBoolean(ACTIVE, true);
    }

    /**
     * Checks if user subscribed for a specific project notifications.
     *
     * @return status of enabled/disabled state
     */
    public boolean isEnabledForProject(ReProject project) {
        return getPrefs().getBoolean(getProjectChannelId(project.id), true);
    }

    /**
     * Builds the project channel. Its id is the same key used for the preference and the FCM
     * topic.
     */
    private Channel createChannelFromProject(ReProject project) {
        Resources resources = instance.context.getResources();
        String channelId = getProjectChannelId(project.id);
        // For a project titled "Tower" this is the resource string followed by " Tower".
        String projectName = resources.getString(R.string.notification_channel_project_name) + " " + project.title;
        String projectDescription = resources.getString(R.string.notification_channel_project_description) + " " + project.title;
        return new Channel(channelId, projectName, projectDescription);
    }


    /**
     * Enable or disable subscription for notifications
     * of a specific project.
     *
     * @param isEnabled status to set
     * @param project   project for enabling/disabling
     */
    public void setEnabledForProject(boolean isEnabled, ReProject project) {
        // Project ids are cast to int for the API, so ids above Integer.MAX_VALUE would be
        // truncated.
        if (isEnabled)
            subscribeForProject((int) project.id);
        else
            unsubscribeFromProject((int) project.id);
    }

    /**
     * Example: project id 42 gives "project_42_channel", used as the preference key, FCM topic and
     * notification channel id.
     */
    private String getProjectChannelId(long project_id) {
        return "project_" + Long.toString(project_id) + "_channel";
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            handleNow(remoteMessage);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Called if the FCM registration token is updated.
     */
    @Override
    public void onNewToken(final String token) {
        Log.d(TAG, "NEW TOKEN");
    }

    /**
     * Handles the data payload of a message: posts it on its project's channel (the news channel
     * when the project is not known here); a tap opens MainAppActivity with the data as extras.
     */
    private void handleNow(RemoteMessage remoteMessage) {
        Context context = getInstance().context;
        Map<String, String> data = remoteMessage.getData();
        ReProject project = null;
        try {
            project = CurrentProjectHolder.getInstance().getProjectById(Long.parseLong(data.get("project_id")));
        } catch (NumberFormatException e) {
        }
        Channel channel = project != null ? createChannelFromProject(project) : newsChannel();
        createNotificationChannel(channel);

        Intent open = new Intent(context, MainAppActivity.class);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            open.putExtra(entry.getKey(), entry.getValue());
        }
        RemoteMessage.Notification shown = remoteMessage.getNotification();
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channel.id)
                .setSmallIcon(R.drawable.event_status)
                .setContentTitle(shown != null ? shown.getTitle() : project != null ? project.title : context.getString(R.string.app_name))
                .setContentText(shown != null ? shown.getBody() : data.get("title"))
                .setContentIntent(PendingIntent.getActivity(context, data.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(data.hashCode(), notification.build());
    }
}
