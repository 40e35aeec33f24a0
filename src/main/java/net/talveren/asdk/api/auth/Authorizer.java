package net.talveren.asdk.api.auth;

import android.app.Activity;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.util.Url;

/**
 * Static front of the platform login: asks the bound IAuthorizer.
 */
public final class Authorizer {
    /** User grade of a lite (guest) user. */
    public static final int GRADE_LITE = 1;
    /** User grade of a normal user. */
    public static final int GRADE_NORMAL = 2;

    /**
     * Only static members, so the class is never instantiated.
     */
    private Authorizer() {
    }

    public interface AuthorizeListener {
        void onAuthorized();

        void onCancel();

        void onError();
    }

    public interface UpdatedLocalUserListener {
        void onUpdateLocalUser();
    }

    public interface LogoutListener {
        void onLogout();

        void onCancel();

        void onError();
    }

    /**
     * Each static method asks for the IAuthorizer that the Injector holds at the time of the call.
     */
    private static IAuthorizer authorizer() {
        return Injector.getInstance(IAuthorizer.class);
    }

    /** True once the token has been issued or confirmed in this run. */
    public static boolean isAuthorized() {
        return authorizer().isAuthorized();
    }

    public static boolean hasOAuthAccessToken() {
        return authorizer().hasOAuthAccessToken();
    }

    public static String getOAuthAccessToken() {
        return authorizer().getOAuthAccessToken();
    }

    public static String getTosUrl() {
        return Url.getTosUrl();
    }

    /**
     * The grade defaults to GRADE_LITE, so this form enters a lite user without showing the login
     * page.
     */
    public static void authorize(Activity activity, AuthorizeListener listener,
            UpdatedLocalUserListener updatedListener) {
        authorize(activity, listener, updatedListener, GRADE_LITE);
    }

    /**
     * @param grade {@link #GRADE_LITE} enters a lite user without UI, {@link #GRADE_NORMAL} shows
     *        the login page
     */
    public static void authorize(Activity activity, AuthorizeListener listener,
            UpdatedLocalUserListener updatedListener, int grade) {
        // The grade is passed through unchecked. Values other than GRADE_LITE and GRADE_NORMAL go
        // to the IAuthorizer as they are.
        authorizer().authorize(activity, null, listener, updatedListener, grade);
    }
}
