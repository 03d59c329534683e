/*
 * Drives GooglePlayGameServicesManager as the activity does: created for the launched activity,
 * then initialized with a Unity object name and one callback name per result. Sign-in needs a
 * Google account in AccountManager. Results come back as Unity messages of the form
 * GpgsGO.callback: argument, and the screens start as activities for result.
 */
package com.ea.games.capitalgames.gpgs;

import static com.ea.games.capitalgames.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.ea.games.capitalgames.CapitalGamesActivity;
import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGameServicesManagerTest {
    private CapitalGamesActivity activity;
    private GooglePlayGameServicesManager manager;

    @Before
    public void createManagerAsTheActivityDoes() {
        activity = launch(launchIntent()).get();
        manager = GooglePlayGameServicesManager.createManager(activity);
        // After the object name come, in order, the callbacks for login success and failure,
        // achievements loaded and failed, logout, and the auth code and its failure.
        manager.initialize("GpgsGO", "LoginOk", "LoginFailed", "AchievementsLoaded", "AchievementsFailed", "LoggedOut", "AuthCode", "AuthCodeFailed");
    }

    private void signIn() {
        // A com.google account must exist before doGoogleLogin, or login fails with service error
        // 4, as the last test shows.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        manager.doGoogleLogin();
    }

    @Test
    public void loginLogoutAndReconnect() {
        signIn();
        assertEquals("GpgsGO.LoginOk: ", lastUnityMessage());
        assertTrue(manager.isLoggedIn());
        assertEquals("player@example.com", manager.getCurrentPlayerName());
        manager.doLogOut();
        assertFalse(manager.isLoggedIn());
        // After logout the player name reads as an empty string, not null.
        assertEquals("", manager.getCurrentPlayerName());
        // connectGoogleClient signs in again without a new doGoogleLogin.
        manager.connectGoogleClient();
        assertTrue(manager.isLoggedIn());
    }

    @Test
    public void unlockedAchievementsLoadAsIds() {
        signIn();
        manager.unlockAchievement("a1");
        // An achievement that was only incremented is not listed: the result is a1,a2 with a comma
        // after each ID.
        manager.incrementAchievement("a3", 2);
        manager.unlockAchievement("a2");
        manager.loadAchievements();
        ShadowLooper.idleMainLooper();
        assertEquals("GpgsGO.AchievementsLoaded: a1,a2,", lastUnityMessage());
    }

    @Test
    public void screensStartOnlyWhenConnected() {
        // Before sign-in both screens are skipped and nothing is started.
        manager.showLeaderboard("lb");
        manager.showAchievements();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        signIn();
        manager.postToLeaderboard("lb", 1200);
        manager.showLeaderboard("lb");
        ShadowActivity.IntentForResult leaderboard = shadowOf(activity).getNextStartedActivityForResult();
        // The leaderboard screen uses request code 424242 and achievements 424243, which is how
        // onActivityResult tells them apart.
        assertEquals(424242, leaderboard.requestCode);
        assertEquals("lb", leaderboard.intent.getStringExtra("leaderboardId"));
        // The leaderboard intent carries the score posted before, 1200.
        assertEquals(1200, leaderboard.intent.getLongExtra("score", 0));
        manager.showAchievements();
        assertEquals(424243, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void authCodeReachesUnity() throws Exception {
        signIn();
        manager.getAuthCode();
        // The auth code arrives asynchronously, so the test polls for the AuthCode message and
        // then checks that it carries a non-empty code.
        idleUntil(() -> lastUnityMessage().startsWith("GpgsGO.AuthCode: "));
        assertTrue(lastUnityMessage().length() > "GpgsGO.AuthCode: ".length());
    }

    @Test
    public void reconnectRequiredFromEitherScreenLogsOut() {
        for (int screenRequestCode : new int[] {424243, 424242}) {
            signIn();
            assertEquals("GpgsGO.LoginOk: ", lastUnityMessage());
            // RESULT_RECONNECT_REQUIRED from either screen signs the player out and sends
            // LoggedOut; the loop signs in again before the second code.
            manager.onActivityResult(screenRequestCode, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
            assertEquals("GpgsGO.LoggedOut: ", lastUnityMessage());
            assertFalse(manager.isLoggedIn());
        }
    }

    @Test
    public void withoutAnAccountEachCallFailsToUnity() throws Exception {
        manager.doGoogleLogin();
        // Login failure reports the reason text, here with service error code 4.
        assertEquals("GpgsGO.LoginFailed: SignInFailureReason(serviceErrorCode:4)", lastUnityMessage());
        assertFalse(manager.isLoggedIn());
        // Calls that need a connected client are skipped, not thrown out to the game.
        manager.unlockAchievement("a1");
        manager.incrementAchievement("a2", 1);
        manager.postToLeaderboard("lb", 10);
        manager.loadAchievements();
        ShadowLooper.idleMainLooper();
        // Loading without a connection reports AchievementsFailed with the bare code 4; the
        // skipped calls above left no message of their own.
        assertEquals("GpgsGO.AchievementsFailed: 4", lastUnityMessage());
        manager.getAuthCode();
        idleUntil(() -> "GpgsGO.AuthCodeFailed: 4".equals(lastUnityMessage()));
    }
}
