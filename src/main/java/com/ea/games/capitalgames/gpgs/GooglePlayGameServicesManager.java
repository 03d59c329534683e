/*
 * Connects the Unity game to Google Play Games services through a GameHelper. Unity calls the
 * public methods to sign in, post scores, unlock achievements, open the leaderboard or
 * achievements screens and fetch a server auth code. Results go back as Unity messages to the
 * GameObject and method names stored by initialize. createManager builds the helper for an
 * activity, and the constructor turns off connecting on start and registers this object as its
 * listener, so sign-in happens only when requested. initialize should run before any result
 * arrives, since a null name makes the private UnitySendMessage drop the message, and the hosting
 * activity must forward its onActivityResult calls here.
 */
package com.ea.games.capitalgames.gpgs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.example.games.basegameutils.GameHelper;
import com.unity3d.player.UnityPlayer;

public class GooglePlayGameServicesManager
    implements GameHelper.GameHelperListener
{
    /***************************************************************
     *
     * Public Constants
     *
     **************************************************************/
    public static final String LOG_TAG = "GooglePlayGameServicesManager";

    /***************************************************************
     *
     * Private Constants
     *
     **************************************************************/
    private static final String APP_WEB_SERVER_CLIENT_ID = "<WEB_SERVER_CLIENT_ID>.apps.googleusercontent.com"; // Android Web Server Client ID
    /**
     * Request codes for the leaderboard and achievements screens; onActivityResult matches them to
     * catch a reconnect request, so they must not collide with other request codes the activity
     * uses.
     */
    private static final int    LEADERBOARD_INTENT_REQUEST_CODE = 424242;
    private static final int    ACHIEVEMENTS_INTENT_REQUEST_CODE = 424243;

    /***************************************************************
     *
     * Private Fields
     *
     **************************************************************/
    private GameHelper  gameHelper;
    /**
     * Unity target and callback method names, all null until initialize sets them; a null or empty
     * name silences that callback.
     */
    private String      _unityGameObjName;
    private String      _loginSuccessMethodName;
    private String      _loginFailedMethodName;
    private String      _achievementLoadSuccessMethodName;
    private String      _achievementLoadFailedMethodName;
    private String      _loggedOutMethodName;
    private String      _authCodeSuccessMethodName;
    private String      _authCodeFailedMethodName;

    /***************************************************************
     *
     * Public Methods
     *
     **************************************************************/
    // Sets up the game helper without connecting on start
    public GooglePlayGameServicesManager(GameHelper gameHelper)
    {
        this.gameHelper = gameHelper;
        // With connecting on start turned off, no connection is tried when the activity starts;
        // sign-in waits for doGoogleLogin or connectGoogleClient.
        this.gameHelper.setConnectOnStart(false);
        // Registers this object as the listener, so GameHelper reports outcomes through
        // onSignInSucceeded and onSignInFailed.
        this.gameHelper.setup(this);
    }

    public GameHelper getHelper()
    {
        return this.gameHelper;
    }

    /**
     * May be called again to point callbacks at other names; each later message reads these fields
     * at the moment it is sent.
     */
    public void initialize(String unityGameObjName, String loginSuccessMethodName, String loginFailedMethodName, String achievementLoadSuccessMethodName, String achievementLoadFailedMethodName, String loggedOutMethodName, String authCodeSuccessMethodName, String authCodeFailedMethodName)
    {
        _unityGameObjName = unityGameObjName;
        _loginSuccessMethodName = loginSuccessMethodName;
        _loginFailedMethodName = loginFailedMethodName;
        _achievementLoadSuccessMethodName = achievementLoadSuccessMethodName;
        _achievementLoadFailedMethodName = achievementLoadFailedMethodName;
        _loggedOutMethodName = loggedOutMethodName;
        _authCodeSuccessMethodName = authCodeSuccessMethodName;
        _authCodeFailedMethodName = authCodeFailedMethodName;
    }

    /**
     * Must receive every activity result the hosting activity gets, not only those carrying this
     * class's request codes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // GameHelper sees every result first, so its own sign-in resolution results are handled
        // before the games screens' check.
        gameHelper.onActivityResult(requestCode, resultCode, data);

        // Either games screen can report that the connection must be re-established; results with
        // other request codes stop here after GameHelper has seen them.
        if(requestCode == ACHIEVEMENTS_INTENT_REQUEST_CODE || requestCode == LEADERBOARD_INTENT_REQUEST_CODE)
        {
            // When the achievements or leaderboard screen asks for a reconnect, Unity is told of
            // the logout before the local sign-out.
            if(resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
            {
                // The null argument reaches Unity as an empty string.
                UnitySendMessage(_unityGameObjName, _loggedOutMethodName, null);
                log("initiating sign out in game helper");
                gameHelper.signOut();
            }
        }
    }

    /**
     * Reports GameHelper's signed-in state, which is a different check from the API client
     * connection used by the other methods.
     */
    public boolean isLoggedIn()
    {
        log("isLoggedIn");
        return gameHelper.isSignedIn();
    }

    /**
     * Starts the interactive sign-in; its outcome arrives later through onSignInSucceeded or
     * onSignInFailed.
     */
    public void doGoogleLogin()
    {
        log("doGoogleLogin");
        gameHelper.beginUserInitiatedSignIn();
    }

    public void getAuthCode()
    {
        // Request the server auth code off the main thread and report the result to Unity.
       new AsyncTask<Void, Void, Games.GetServerAuthCodeResult>()
       {
           @Override
           protected Games.GetServerAuthCodeResult doInBackground(Void... params)
           {
               PendingResult<Games.GetServerAuthCodeResult> pendingResult = Games.getGamesServerAuthCode(gameHelper.getApiClient(), APP_WEB_SERVER_CLIENT_ID);
               // await blocks the background thread until the server auth code request completes.
               return pendingResult.await();
           }

           @Override
           protected void onPostExecute(Games.GetServerAuthCodeResult result)
           {
               // Success needs both a non-null result and a successful status; the code string is
               // then sent unchanged.
               if(result != null && result.getStatus().isSuccess())
               {
                   String code = result.getCode();
                   UnitySendMessage(_unityGameObjName, _authCodeSuccessMethodName, code);
               }
               else
               {
                   // A null result is reported as an empty string; otherwise the status code goes
                   // as decimal text, for example "4".
                   String statusCode = result == null ? "" : Integer.toString(result.getStatus().getStatusCode());
                   UnitySendMessage(_unityGameObjName, _authCodeFailedMethodName, statusCode);
               }
           }
       }.execute();
    }

    public void postToLeaderboard(String leaderboardID, long score)
    {
        log("postToLeaderboard " + leaderboardID + " " + score);
        // The submission is sent only while connected, without waiting for or checking a result.
        if(gameHelper.getApiClient().isConnected())
        {
            Games.Leaderboards.submitScore(gameHelper.getApiClient(), leaderboardID, score);
        }
    }

    public void showLeaderboard(String leaderboardID)
    {
        log("showLeaderboard " + leaderboardID);
        if(gameHelper.getApiClient().isConnected())
        {
            Intent intent =  Games.Leaderboards.getLeaderboardIntent(gameHelper.getApiClient(), leaderboardID);
            // Started from Unity's current activity, so the screen's result returns to that
            // activity's onActivityResult and must be forwarded to this class.
            UnityPlayer.currentActivity.startActivityForResult(intent, LEADERBOARD_INTENT_REQUEST_CODE);
        }
        else
        {
            warn("Cannot show leaderboard: games client not connected");
        }
    }

    public String getCurrentPlayerName()
    {
        log("getCurrentPlayerName");

        // Returns an empty string when there is no current player, as when not connected.
        Player player = gameHelper.getApiClient().isConnected() ? Games.Players.getCurrentPlayer(gameHelper.getApiClient()) : null;
        if (player != null)
        {
            return player.getDisplayName();
        }
        else
        {
            log("getCurrentPlayerName: no current player exists");
            return "";
        }
    }

    public void connectGoogleClient()
    {
        log("connectGoogleClient");
        // Connects the API client directly instead of going through GameHelper's user-initiated
        // sign-in.
        gameHelper.getApiClient().connect();
    }
    public void doLogOut()
    {
        log("doLogOut");
        // Calling this while not signed in does nothing.
        if (gameHelper.isSignedIn())
        {
            gameHelper.signOut();
        }
    }

    public void unlockAchievement(String achievementID)
    {
        log("unlockAchievement " + achievementID);
        // As with scores, the unlock is dropped without notice when the client is not connected.
        if(gameHelper.getApiClient().isConnected())
        {
            Games.Achievements.unlock(gameHelper.getApiClient(), achievementID);
        }
    }

    public void incrementAchievement(String achievementID, int numSteps)
    {
        log("incrementAchievement " + achievementID + " " + numSteps);
        // numSteps is passed on unchanged; nothing is sent while disconnected.
        if(gameHelper.getApiClient().isConnected())
        {
            Games.Achievements.increment(gameHelper.getApiClient(), achievementID, numSteps);
        }
    }

    public void showAchievements()
    {
        log("showAchievements");
        if(gameHelper.getApiClient().isConnected())
        {
            Intent intent = Games.Achievements.getAchievementsIntent(gameHelper.getApiClient());
            // A reconnect-required result from this screen signs the player out through
            // onActivityResult.
            UnityPlayer.currentActivity.startActivityForResult(intent, ACHIEVEMENTS_INTENT_REQUEST_CODE);
        }
        else
        {
            warn("Couldn't show achievements because the games client isn't connected.");
        }
    }

    /***************************************************************
     *
     * Public Methods (GameHelper.GameHelperListener)
     *
     **************************************************************/
    @Override
    public void onSignInFailed()
    {
        log("onSignInFailed");

        GameHelper.SignInFailureReason signInFailureReason = gameHelper.getSignInError();
        // A missing failure reason is sent as an empty string; otherwise the reason's toString
        // text is sent.
        final String statusCode = null == signInFailureReason ? "" : signInFailureReason.toString();

        Log.i(LOG_TAG, "onSignInFailed [" + statusCode + "]");

        UnitySendMessage(_unityGameObjName, _loginFailedMethodName, statusCode);
    }

    @Override
    public void onSignInSucceeded()
    {
        log("onSignInSucceeded");
        // Success carries no data, so Unity receives an empty string.
        UnitySendMessage(_unityGameObjName, _loginSuccessMethodName, null);
    }

    /***************************************************************
     *
     * Public Methods
     *
     **************************************************************/
    public static GooglePlayGameServicesManager createManager(Activity mainActivity)
    {
        // The GameHelper is bound to the given activity, while the dialogs and screens elsewhere
        // use UnityPlayer.currentActivity.
        GameHelper gameHelper = new GameHelper(mainActivity);
        return new GooglePlayGameServicesManager(gameHelper);
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; for any other code the services error dialog
     * is shown with the given request code and false is returned.
     */
    public static boolean verifyPlayServices(int requestCode)
    {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);

        final boolean result;
        switch (resultCode)
        {
            // default shares the error branch, so codes not listed here, such as
            // SERVICE_VERSION_UPDATE_REQUIRED, also show the dialog.
            default:
            case ConnectionResult.API_UNAVAILABLE:
            case ConnectionResult.SERVICE_INVALID:
            case ConnectionResult.TIMEOUT:
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.DEVELOPER_ERROR:
            case ConnectionResult.CANCELED:
            case ConnectionResult.INTERNAL_ERROR:
            case ConnectionResult.NETWORK_ERROR:
                final Dialog dialog = googleApiAvailability.getErrorDialog(UnityPlayer.currentActivity, resultCode, requestCode);
                dialog.show();
                result = false;
                break;

            case ConnectionResult.SUCCESS:
                result = true;
                break;
        }

        return result;
    }

    public void loadAchievements()
    {
        log("loadAchievements");
        // forceReload is false, so the services may answer from cached achievement data.
        PendingResult<Achievements.LoadAchievementsResult> pendingResult = Games.Achievements.load(gameHelper.getApiClient(), false);

        pendingResult.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
        {
            @Override
            public void onResult(Achievements.LoadAchievementsResult result)
            {
                // A null result, or a STATUS_OK result with no achievement buffer, sends nothing
                // to Unity.
                if(result != null)
                {
                    int statusCode = result.getStatus().getStatusCode();

                    if(statusCode == GamesStatusCodes.STATUS_OK)
                    {
                        if(result.getAchievements() != null)
                        {
                            AchievementBuffer achievementBuffer = result.getAchievements();
                            StringBuilder sb = new StringBuilder();

                            for(Achievement a : achievementBuffer )
                            {
                                if( a.getState() == Achievement.STATE_UNLOCKED)
                                {
                                    // Each unlocked ID is followed by a comma, so two unlocked
                                    // achievements A and B give "A,B," and none gives an empty
                                    // string.
                                    sb.append(a.getAchievementId()).append(",");
                                }
                            }

                            // The buffer is closed after the loop to release its data before the
                            // list is sent.
                            achievementBuffer.close();
                            UnitySendMessage(_unityGameObjName, _achievementLoadSuccessMethodName, sb.toString());
                        }
                    }
                    else
                    {
                        // On failure the result is released and the numeric status code is sent as
                        // text.
                        result.release();
                        warn("Achievement load failed with error code " + statusCode);
                        UnitySendMessage(_unityGameObjName, _achievementLoadFailedMethodName, Integer.toString(statusCode));
                    }
                }
            }
        });
    }

    /**
     * Drops the message when the GameObject or method name is null or empty, as before initialize
     * runs, and turns a null argument into an empty string before calling Unity.
     */
    private void UnitySendMessage(String gameObject, String method, String param)
    {
        if (null != gameObject && !gameObject.isEmpty() && null != method && !method.isEmpty())
        {
            if (null == param)
            {
                param = "";
            }

            UnityPlayer.UnitySendMessage(gameObject, method, param);
        }
    }

    /***************************************************************
     *
     * Helpers
     *
     **************************************************************/
    private static void log(String message)
    {
        Log.d(LOG_TAG, message);
    }

    private static void warn(String message)
    {
        Log.w(LOG_TAG, message);
    }

    private static void error(String message)
    {
        Log.e(LOG_TAG, message);
    }

    private static void error(String message, Throwable t)
    {
        Log.e(LOG_TAG, message, t);
    }
}
