package it.evrovik.pctmeter.stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Firebase's backend (instance ids and FCM registration tokens, handed out by Google Play
 * services and Google's servers, which cannot be reached here): a Robolectric shadow of FirebaseInstanceId,
 * registered with {@code @Config(shadows = ShadowFirebaseInstanceId.class)}. As the real one, getInstance()
 * needs an initialised FirebaseApp; getInstanceId() yields an id made for this app and a token bound to it
 * and to the app's sender id.
 */
@Implements(value = FirebaseInstanceId.class, isInAndroidSdk = false)
public class ShadowFirebaseInstanceId {
    private static final Map<String, FirebaseInstanceId> instances = new HashMap<>();
    private FirebaseApp app;
    private String id;

    @Implementation
    protected static FirebaseInstanceId getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    @Implementation
    protected static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId instance = instances.get(app.getName());
        if (instance == null) {
            instance = Shadow.newInstance(FirebaseInstanceId.class,
                    new Class<?>[]{FirebaseApp.class, Provider.class, Provider.class, FirebaseInstallationsApi.class},
                    new Object[]{app, null, null, null});
            instances.put(app.getName(), instance);
        }
        return instance;
    }

    @Implementation
    protected void __constructor__(FirebaseApp app, Provider<?> userAgent, Provider<?> heartBeat, FirebaseInstallationsApi installations) {
        this.app = app;
        this.id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        final String token = id + ":" + app.getOptions().getGcmSenderId() + "-"
                + Integer.toHexString((id + app.getOptions().getApplicationId()).hashCode());
        return Tasks.forResult(new InstanceIdResult() {
            public String getId() { return id; }
            public String getToken() { return token; }
        });
    }
}
