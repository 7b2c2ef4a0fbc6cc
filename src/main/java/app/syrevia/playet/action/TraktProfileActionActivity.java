/*
 * Shows a Leanback settings screen that lists the stored Trakt profiles and lets the user switch
 * to one, add one, delete one or delete all of them. The activity passes its launch extras to
 * ProfileActionFragment, whose constructor copies the current profile into static fields.
 * ProfileListFragment reads those fields when it builds the list and when it handles clicks.
 * Adding a profile saves the current one, captures the "trakt-auth" value and sets pendingSync
 * before OauthActivity opens. On return, the outer fragment's onResume() either writes that value
 * back, or saves the newly logged-in user as a profile and refreshes the list.
 */
package app.syrevia.playet.action;

import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import androidx.leanback.preference.LeanbackSettingsFragmentCompat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

import app.syrevia.playet.R;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.data.TraktHelper;
import app.syrevia.playet.ui.OauthActivity;
import app.syrevia.playet.widget.PreferencesNotice;

import androidx.appcompat.view.ContextThemeWrapper;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Objects;

import model.TraktProfile;

import org.json.JSONObject;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * 进入 Trakt 资料管理和登录选项的入口页面。
 */
public class TraktProfileActionActivity extends FragmentActivity {

    /**
     * Launch extras, or the saved state after re-creation; onSaveInstanceState writes them back so
     * the same values reach the fragment on each rebuild.
     */
    private Bundle extras;

    /**
     * Runs on first launch and on every re-creation, and each time installs a new
     * ProfileActionFragment from extras, so the static profile fields are reset from the same
     * values each time.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Its fragments take arguments, so they are built again below, not restored.
        super.onCreate(null);
        // 重建时使用保存的状态，否则使用启动 Intent 的附加参数。
        extras = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;

        // 在选择器和动作模式之间共用 fragment。
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new ProfileActionFragment(extras))
                .commit();
    }

    /**
     * Save Bundle state through multiple Activity launches.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // 保留附加参数，以便重建时再次使用。
        outState.putAll(extras);
        super.onSaveInstanceState(outState);
    }

    /**
     * Make the Activity and Fragments full screen.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The immersive full-screen flags are applied to the content view each time the activity
        // becomes visible; any exception here is swallowed so start-up still completes.
        try {
            // 隐藏状态栏（沉浸模式）。
            View decorView = findViewById(android.R.id.content);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Trakt 配置文件管理页面的宿主 fragment。
     * 附加参数 profileSelector 为 true 时额外显示选择器相关的选项。
     */
    public static class ProfileActionFragment extends LeanbackSettingsFragmentCompat {

        /**
         * These fields are static, so each constructor call overwrites them and
         * ProfileListFragment reads them directly; switching profiles in the list or finishing a
         * login in onResume() replaces them too.
         */
        private static String currentUuid;
        private static String currentUsername;
        private static String currentProfileUrl;
        // 由附加参数 profileSelector 决定是否显示选择器选项。
        private static Boolean profileSelector = false;
        // 打开登录页之前保存的 Trakt 授权。
        private static String savedTraktAuth = "";
        // 打开登录页后置为 1，返回时在 onResume() 中处理。
        private static int pendingSync = 0;

        /**
         * Assigned in onPreferenceStartInitialScreen() and used by onResume() to refresh the list
         * after a login. It is null until onPreferenceStartInitialScreen() has run.
         */
        private ProfileListFragment listFragment = null;

        /**
         * A missing key gives an empty string for the three profile fields, and a missing
         * profileSelector key gives false; the constructor writes shared static state rather than
         * per-instance state.
         */
        public ProfileActionFragment(Bundle extras)
        {
            currentUuid = extras.getString("currentUuid", "");
            currentUsername = extras.getString("currentUsername", "");
            currentProfileUrl = extras.getString("currentProfileUrl", "");

            try {
                profileSelector = extras.getBoolean("profileSelector", false);
            } catch (Exception e) {
                ;
            }
        }

        /**
         * Keeps a reference to the list fragment so onResume() can rebuild it later.
         */
        @Override
        public void onPreferenceStartInitialScreen()
        {
            listFragment = new ProfileListFragment();
            startPreferenceFragment(listFragment);
        }

        /**
         * Nested screens and fragments are reported as not handled here; the list this fragment
         * shows is a single flat screen of plain rows.
         */
        @Override
        public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen preferenceScreen) {
            return false;
        }

        @Override
        public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
            return false;
        }

        /**
         * Finishes the add-profile flow started from the list. When checkOfflineModeReminder()
         * returns false, Trakt is re-enabled and the captured auth is written back. Otherwise the
         * logged-in user is read; the same uuid as before ends the flow, and a new uuid becomes
         * the current profile. It is then either just listed again, if already stored, or saved
         * and announced with a sync dialog.
         */
        @Override
        public void onResume() {
            super.onResume();
            String traktUserJson;

            // 仅在从“添加配置文件”的登录页返回时处理。
            if (pendingSync <= 0)
                return;
            // Cleared before any other work, so every early return below leaves it reset and a
            // later onResume() does not repeat this flow.
            pendingSync = 0;

            // 否则恢复打开登录页之前保存的 Trakt 授权。
            if (!WeydGlobals.checkOfflineModeReminder()) {
                // Writes back the "trakt-auth" value captured when the login page opened, so the
                // preference holds what it had before the login.
                WeydGlobals.setIsTraktEnabled(true);
                SharedPreferences.Editor editor = WeydGlobals.prefs.edit();
                editor.putString("trakt-auth", savedTraktAuth);
                editor.apply();
                return;
            }

            // 读取刚登录的 Trakt 用户。
            try {
                // getUser() must return a JSON object with uuid, username and profileurl; if
                // reading or parsing fails, the current fields keep their values and the code goes
                // on to the restoreAccount check below.
                traktUserJson = TraktHelper.getUser();
                JSONObject jObject = new JSONObject(traktUserJson);
                String newCurrentUuid = jObject.getString("uuid");
                if (currentUuid.equals(newCurrentUuid)) {
                    // 登录的仍是当前配置文件。
                    return;
                }

                // From here the new user becomes current: the static fields and the global avatar
                // URL are replaced, and savedTraktAuth now holds the auth stored by the login that
                // just finished.
                currentUsername = jObject.getString("username");
                currentProfileUrl = jObject.getString("profileurl");
                WeydGlobals.setTraktProfileUrl(jObject.getString("profileurl"));
                currentUuid = newCurrentUuid;
                savedTraktAuth = WeydGlobals.prefs.getString("trakt-auth", "");
            } catch (Exception e) {
                ;
            }

            // 配置文件已存在：只刷新列表。
            if (TraktHelper.restoreAccount(currentUuid) != null) {
                // A non-null result from restoreAccount is what marks this uuid as already stored,
                // so no save or sync dialog follows.
                listFragment.rebuildProfileScreen();
                return;
            }

            // 保存新配置文件。
            TraktHelper.saveTraktUser(currentUuid, currentUsername, currentProfileUrl, null);
            // restoreAccount is called again once the new user has been saved, before the list is
            // rebuilt.
            TraktHelper.restoreAccount(currentUuid);
            // 刷新屏幕以反映新配置文件。
            listFragment.rebuildProfileScreen();
            // The toast and the dialog appear only when the logged-in user was not already a
            // stored profile.
            Toast.makeText(requireActivity(), "Downloading watchlist from Trakt", Toast.LENGTH_LONG).show();

            // 让用户知道这不是错误，这需要一点时间。
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Initial Trakt Sync");
            builder.setMessage("Depending on the size of your collection and history,\n"
                    +"initial sync may take several minutes.\n\n"
                    +"TV shows and Movies will begin to appear as they are loaded.\n");
            builder.setPositiveButton("OK", (dialog, id) -> {/* Nothing, dismiss */});
            builder.show();
        }

        /**
         * The list screen. It reads the parent's static fields and uses one long-click listener
         * instance for every profile row.
         */
        public static class ProfileListFragment extends LeanbackPreferenceFragmentCompat {

            private final ProfileLongClickListener longClickListener = new ProfileLongClickListener();

            /**
             * 无法创建页面时提示并关闭 Activity。
             */
            @Override
            public void onCreate(Bundle savedInstanceState) {
                // If base creation throws, a short message is shown and the activity finishes
                // instead of showing an empty screen.
                try {
                    super.onCreate(savedInstanceState);
                } catch (Exception e) {
                    Toast.makeText(requireActivity(), "Unable to open Action Menu", Toast.LENGTH_SHORT).show();
                    requireActivity().finish();
                }
            }

            @Override
            public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                // Builds an empty screen themed from the actionMenuTheme attribute. The screen
                // must be set before rebuildProfileScreen() runs, because that method gets it
                // through getPreferenceScreen().
                TypedValue typedValue = new TypedValue();
                requireActivity().getTheme().resolveAttribute(R.attr.actionMenuTheme, typedValue, true);
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(requireActivity(), typedValue.resourceId);
                PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(contextThemeWrapper);

                screen.setTitle("Trakt Profiles");
                screen.setSingleLineTitle(false);
                setPreferenceScreen(screen);
                rebuildProfileScreen();
            }

            /**
             * 清空并重新生成配置文件列表。
             */
            public void rebuildProfileScreen() {
                Preference preference;
                Preference prefProfile;

                // The theme is resolved again here because this method also runs from onResume(),
                // onPreferenceTreeClick and removeProfile, not only during creation.
                TypedValue typedValue = new TypedValue();
                requireActivity().getTheme().resolveAttribute(R.attr.actionMenuTheme, typedValue, true);
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(requireActivity(), typedValue.resourceId);
                PreferenceScreen screen = getPreferenceScreen();
                List<TraktProfile> traktProfiles;

                // Everything is removed and added again, so one call shows any profile that was
                // added, switched or deleted since the last build.
                screen.removeAll();

                // 选择器模式下的附加选项。
                if (profileSelector) {
                    // In selector mode this switch is stored under the key from
                    // R.string.trakt_profile. Its initial state is read from WeydGlobals.prefs,
                    // with the pref_general_main_activity_default resource as the fallback.
                    SwitchPreference prefMainActivity = new SwitchPreference(contextThemeWrapper);
                    prefMainActivity.setTitle(getString(R.string.screen_general_main_activity_title));
                    prefMainActivity.setSummary(getString(R.string.progress_dialog_message));
                    prefMainActivity.setKey(getString(R.string.trakt_profile));
                    prefMainActivity.setChecked(WeydGlobals.prefs.getBoolean(
                            prefMainActivity.getKey(), getResources().getBoolean(R.bool.pref_general_main_activity_default)));
                    screen.addPreference(prefMainActivity);

                    // Its key is R.string.trakt_sync_key, which onPreferenceTreeClick turns into a
                    // full update.
                    preference = new Preference(contextThemeWrapper);
                    preference.setTitle(R.string.action_menu_title);
                    preference.setSummary(R.string.action_browse);
                    preference.setKey(getString(R.string.trakt_sync_key));
                    screen.addPreference(preference);
                }

                // The notice row appears only when at least one profile is stored; with none, the
                // list holds only the optional selector rows and the three trailing rows.
                traktProfiles = TraktHelper.getAllAccounts();
                if (traktProfiles.size() > 0) {
                    Preference messageProfile = new PreferencesNotice(contextThemeWrapper);
                    messageProfile.setPersistent(false);
                    messageProfile.setTitle("Select a profile");
                    messageProfile.setSummary("Changing profiles takes time to load all the titles.\n"
                            + "\n"
                            + "Long press select to delete a profile.");
                    messageProfile.setKey("notice");
                    messageProfile.setSelectable(false);
                    screen.addPreference(messageProfile);
                }

                // 先加入当前配置文件。
                for (int ix = 0; ix < traktProfiles.size(); ix++) {
                    TraktProfile profile = traktProfiles.get(ix);

                    if (Objects.equals(profile.uuid, currentUuid))
                        addProfilePreference(profile, screen, contextThemeWrapper);
                }
                // 再加入其他配置文件。
                for (int ix = 0; ix < traktProfiles.size(); ix++) {
                    TraktProfile profile = traktProfiles.get(ix);

                    if (!Objects.equals(profile.uuid, currentUuid))
                        addProfilePreference(profile, screen, contextThemeWrapper);
                }

                // 空白分隔项。
                prefProfile = new Preference(contextThemeWrapper);
                prefProfile.setTitle(" ");
                prefProfile.setKey("blank");
                prefProfile.setSelectable(false);
                prefProfile.setEnabled(false);
                prefProfile.setPersistent(false);
                screen.addPreference(prefProfile);

                // The keys "add-profile" and "delete-all" route clicks in onPreferenceTreeClick,
                // so a profile uuid equal to either would be treated as that action.
                prefProfile = new Preference(contextThemeWrapper);
                prefProfile.setTitle("Add a Profile");
                prefProfile.setKey("add-profile");
                prefProfile.setPersistent(false);
                prefProfile.setIcon(getResources().getDrawable(R.drawable.trakt_logo_white, null));
                screen.addPreference(prefProfile);

                prefProfile = new Preference(contextThemeWrapper);
                prefProfile.setTitle("DELETE ALL PROFILES");
                prefProfile.setKey("delete-all");
                prefProfile.setIcon(getResources().getDrawable(R.drawable.trakt_logo_delete_white, null));
                prefProfile.setPersistent(false);
                screen.addPreference(prefProfile);
            }

            /**
             * 为一个 Trakt 配置文件加入列表项，并异步加载其头像。
             */
            private void addProfilePreference(TraktProfile profile, PreferenceScreen screen,
                                              ContextThemeWrapper contextThemeWrapper) {
                // Each row's key is the profile uuid. onPreferenceTreeClick treats any key it does
                // not recognise as a uuid to switch to.
                Preference profilePref;

                try {
                    profilePref = new Preference(contextThemeWrapper) {
                        @Override
                        public void onBindViewHolder(PreferenceViewHolder holder) {
                            // Runs each time the row is bound to a view, so the listener and the
                            // uuid tag are set on whichever view the list gives this row.
                            // ProfileLongClickListener reads the uuid back from that tag.
                            super.onBindViewHolder(holder);
                            View view = holder.itemView;

                            // 长按删除；tag 保存配置文件的 uuid。
                            view.setOnLongClickListener(longClickListener);
                            view.setTag(profile.uuid);
                        }
                    };
                    profilePref.setTitle(profile.username);
                    if (Objects.equals(profile.uuid, currentUuid))
                        profilePref.setSummary("Current Profile");
                    profilePref.setKey(profile.uuid);
                    profilePref.setPersistent(false);

                    // The avatar is requested only for a non-empty URL; otherwise the row has no
                    // icon. The placeholder, a cleared load and a failed load all show the white
                    // Trakt logo, and a successful load shows the circle-cropped image.
                    try {
                        if (profile.profileUrl != null && !profile.profileUrl.isEmpty()) {
                            Glide.with(this)
                                    .asDrawable()
                                    .load(profile.profileUrl)
                                    .apply(RequestOptions.placeholderOf(getResources().getDrawable(R.drawable.trakt_logo_white, null)))
                                    .circleCrop()
                                    .into(new CustomTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(Drawable resource,
                                                                    Transition<? super Drawable> transition) {
                                            profilePref.setIcon(resource);
                                        }

                                        @Override
                                        public void onLoadCleared(Drawable placeholder) {
                                            profilePref.setIcon(getResources().getDrawable(R.drawable.trakt_logo_white, null));
                                        }

                                        @Override
                                        public void onLoadFailed(Drawable drawable) {
                                            profilePref.setIcon(getResources().getDrawable(R.drawable.trakt_logo_white, null));
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        ;
                    }
                    // The row is added while its avatar may still be loading; any exception while
                    // building it drops only this row.
                    screen.addPreference(profilePref);
                } catch (Exception e) {
                    ;
                }
            }

            /**
             * Routes clicks by key. The add-profile row and every row other than blank, notice and
             * the current profile are handled here and return true. The blank and notice rows, the
             * current profile and the selector switch go to the base class.
             */
            @Override
            public boolean onPreferenceTreeClick(Preference pref) {
                String settingKey = pref.getKey();

                if (settingKey.equals("add-profile")) {
                    // 先保存当前配置文件。
                    TraktHelper.saveTraktUser(currentUuid, currentUsername, currentProfileUrl, null);
                    // 返回时在 onResume() 中处理新登录。
                    pendingSync = 1;
                    // Captured before the login page can replace it, so onResume() can write it back.
                    // The save and both fields must be set before startActivity, because onResume()
                    // depends on them afterwards.
                    savedTraktAuth = WeydGlobals.prefs.getString("trakt-auth", "");
                    // 打开 Trakt 登录页。
                    Intent intent = new Intent(requireActivity(), OauthActivity.class);
                    // OauthActivity is started with action "trakt". When this screen resumes, the
                    // parent's onResume() sees pendingSync and finishes the flow.
                    intent.setAction("trakt");
                    startActivity(intent);
                }

                /*
                 * 空白项、提示项和当前配置文件交给默认处理。
                 */
                else if (!settingKey.equals("blank") &&
                        !settingKey.equals("notice") &&
                        !settingKey.equals(currentUuid)) {
                    // The selector switch is passed to the base class instead of being treated as
                    // a profile uuid.
                    if (settingKey.equals(getString(R.string.trakt_profile))) {
                        return super.onPreferenceTreeClick(pref);
                    }
                    /*
                     * 删除全部配置文件前先确认。
                     */
                    else if (settingKey.equals("delete-all")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("DELETE ALL PROFILES");
                        builder.setMessage("Are you sure you want to delete ALL profiles?\n");
                        // Yes runs deleteAllProfiles, which also finishes the activity; Cancel
                        // only closes the dialog.
                        builder.setPositiveButton("Yes", (dialog, id) -> { deleteAllProfiles(dialog, id); });
                        builder.setNegativeButton("Cancel", ProfileListFragment::cancelDialogClick);
                        builder.show();
                    }
                    /*
                     * 启动完整同步。
                     */
                    else if (settingKey.equals(getString(R.string.trakt_sync_key))) {
                        // Starts a full update with the argument false; the list is not rebuilt
                        // for this row.
                        TraktHelper.startFullUpdate(false);
                    }
                    /*
                     * 切换到所选的配置文件。
                     */
                    else {
                        // The current profile is stored before switching so its latest values are
                        // kept. The profile returned by restoreAccount(settingKey) supplies the new
                        // current fields.
                        TraktProfile newProfile;

                        // 先保存当前配置文件。
                        TraktHelper.saveTraktUser(currentUuid, currentUsername, currentProfileUrl, null);
                        // Any other key is a profile uuid. The profile returned by
                        // restoreAccount(settingKey) supplies the new current fields, so the
                        // rebuild below moves it to the top with the "Current Profile" summary.
                        newProfile = TraktHelper.restoreAccount(settingKey);
                        currentUsername = newProfile.username;
                        currentUuid = newProfile.uuid;
                        currentProfileUrl = newProfile.profileUrl;
                        WeydGlobals.setTraktProfileUrl(newProfile.profileUrl);

                        // 让用户知道这不是错误，这需要一点时间。
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Initial Trakt Sync");
                        builder.setMessage("Depending on the size of your collection and history,\n"
                                +"initial sync may take several minutes.\n"
                                +"\n"
                                +"Series and Movies will begin to appear as they are loaded.\n");
                        builder.setPositiveButton("OK", (dialog, id) -> { ignoreSyncClick(dialog, id); });
                        builder.show();
    
                        // 刷新列表。
                        rebuildProfileScreen();
                    }
                } else {
                    return super.onPreferenceTreeClick(pref);
                }

                // 已处理
                return true;
            }

            /**
             * Empty handlers; AlertDialog closes itself when a button is pressed, so nothing else
             * is needed.
             */
            private static void ignoreSyncClick(DialogInterface dialog, int id) {
                ;
            }

            private static void cancelDialogClick(DialogInterface dialog, int id) {
                ;
            }

            /**
             * 删除一个配置文件并刷新列表。
             * @param uuidString 要删除的配置文件的 uuid
             * @param dialog 未使用
             * @param which 未使用
             */
            private void removeProfile(String uuidString, DialogInterface dialog, int which) {
                // Called from the long-press confirmation; rebuilding the list removes the deleted
                // row at once.
                TraktHelper.deleteAccountByUuid(uuidString);
                rebuildProfileScreen();
            }

            /**
             * 删除所有配置文件，关闭 Trakt 并结束页面。
             */
            private void deleteAllProfiles(DialogInterface dialog, int id) {
                // Clears the stored accounts, turns Trakt off and blanks the global avatar URL,
                // then finishes the activity instead of rebuilding the list.
                TraktHelper.clearAccount();
                WeydGlobals.setIsTraktEnabled(false);
                WeydGlobals.setTraktProfileUrl("");
                requireActivity().finish();
            }

            /**
             * 长按配置文件项时询问是否删除。
             */
            private class ProfileLongClickListener implements View.OnLongClickListener {

                @Override
                public boolean onLongClick(View view) {
                    // Both start empty, so the dialog can still be built if the tag cast or the
                    // title lookup fails; the tag is the uuid set in onBindViewHolder.
                    String uuidString = "";
                    String profileName = "";

                    try {
                        uuidString = (String) view.getTag();
                    } catch (Exception e) {
                        ;
                    }

                    // 当前登录的配置文件不能在这里删除。
                    if (uuidString.equals(currentUuid)) {
                        // Returning true marks the long press as consumed, so no normal click on
                        // the row follows.
                        Toast.makeText(requireActivity(), "Use the Logout Button to remove the current profile", Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }

                    // 读取配置文件名称用于确认对话框。
                    try {
                        // The name shown in the dialog is read from the row's title view, so it is
                        // empty if that view cannot be found.
                        TextView title = view.findViewById(android.R.id.title);
                        profileName = title.getText().toString();
                    } catch (Exception e) {
                        ;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Delete Profile");
                    builder.setMessage("Are you sure you want to delete profile " + profileName + "?\n");
                    // Copied into a final local so the lambda can capture it; the uuid, not the
                    // displayed name, decides which account is deleted.
                    final String profileUuid = uuidString;
                    builder.setPositiveButton("Yes", (dialog, id) -> { removeProfile(profileUuid, dialog, id); });
                    builder.setNegativeButton("Cancel", (dialog, id) -> { cancelDeleteClick(dialog, id); });
                    builder.show();
                    return true;
                }

                private static void cancelDeleteClick(DialogInterface dialog, int id) {
                    ;
                }
            }
        }
    }
}
