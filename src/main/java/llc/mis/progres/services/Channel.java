package llc.mis.progres.services;

/**
 * A push channel. The id is at once the Android notification channel id, the FCM topic and the
 * preference key of the subscription; name and description are shown in the system settings.
 */
public class Channel {
    public String id;
    public String name;
    public String description;

    public Channel(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }
}
