/*
 * Shows a Leanback settings screen that either backs up or restores the per-profile settings of
 * stored Trakt profiles; the launch extra "method" chooses the mode, 1 for backup and 2 for
 * restore. The activity passes its extras to ProfileBackupRestoreLauncherFragment, which builds
 * ProfileBackupRestoreFragment from the method and the "restoreJson" text. In backup mode each
 * stored profile becomes a switch, and the backup row writes the checked ones as a JSON array
 * through Utils.saveBackup. In restore mode only JSON entries that match a stored profile are
 * listed, and the restore row merges each checked entry's settings into that profile.
 */
package app.syrevia.playet.action;

import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import androidx.leanback.preference.LeanbackSettingsFragmentCompat;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.data.TraktHelper;

import androidx.appcompat.view.ContextThemeWrapper;

import com.bumptech.glide.Glide;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import model.TraktProfile;

import org.json.JSONArray;
import org.json.JSONObject;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * 备份、恢复 Trakt 配置文件的设置。
 */
public class TraktProfileBackupRestoreActionActivity extends FragmentActivity {

    /**
     * Launch extras, or the saved state after re-creation; they carry "method" and "restoreJson"
     * to the fragment.
     */
    private Bundle extras;

    /**
     * Each launch or re-creation installs a new launcher fragment built from extras, so the chosen
     * mode and backup text survive re-creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Its fragments take arguments, so they are built again below, not restored.
        super.onCreate(null);
        // 重建时使用保存的状态，否则使用启动 Intent 的附加参数。
        extras = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;

        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new ProfileBackupRestoreLauncherFragment(extras))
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

        // The immersive full-screen flags are applied each time the activity becomes visible;
        // failures are swallowed so start-up continues.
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
     * Hosts the backup or restore list. It only keeps the extras and starts the one list fragment
     * from them.
     */
    public static class ProfileBackupRestoreLauncherFragment extends LeanbackSettingsFragmentCompat {

        private final Bundle args;

        public ProfileBackupRestoreLauncherFragment(Bundle extras)
        {
            args = extras;
        }

        @Override
        public void onPreferenceStartInitialScreen()
        {
            // A missing "method" reads as 0, which gives a screen with no title and no rows. A
            // missing "restoreJson" reads as an empty array, so restore mode shows only the
            // separator and the restore row.
            int method = args.getInt("method");
            String restoreJson = args.getString("restoreJson", "[]");
            startPreferenceFragment(new ProfileBackupRestoreFragment(method, restoreJson));
        }

        /**
         * Nested screens and fragments are reported as not handled; the list is a single flat
         * screen.
         */
        @Override
        public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen preferenceScreen) {
            return false;
        }

        @Override
        public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
            return false;
        }

        public static class ProfileBackupRestoreFragment extends LeanbackPreferenceFragmentCompat {

            /**
             * 1 selects backup and 2 selects restore; any other value adds no rows.
             */
            private final int method;
            private final String restoreJson;
            /**
             * Current profile, used to label its row in backup mode and, in restore mode, to
             * decide whether merged settings are applied to the live preferences at once.
             */
            private String currentUsername;
            private String currentUuid;
            private String currentProfileUrl;
            // 备份：本地的 Trakt 配置文件列表。
            List<TraktProfile> traktProfiles;
            // 恢复：从备份数据中读出的配置文件。
            List<TraktProfile> selectedBackups = new ArrayList<>();
            // 恢复：本地的 Trakt 配置文件列表。
            List<TraktProfile> remoteProfiles;

            /**
             * method 为 1 时备份，为 2 时恢复；restoreJson 为要恢复的备份数据。
             */
            public ProfileBackupRestoreFragment(int method, String restoreJson) {
                // The logged-in user is read once, when the fragment is built, and the global
                // avatar URL is updated as well. Any failure is swallowed and leaves the three
                // fields null.
                try {
                    String traktUserJson = TraktHelper.getUser();
                    JSONObject jObject = new JSONObject(traktUserJson);
                    currentUsername = jObject.getString("username");
                    currentUuid = jObject.getString("uuid");
                    currentProfileUrl = jObject.getString("profileurl");
                    WeydGlobals.setTraktProfileUrl(jObject.getString("profileurl"));
                } catch (Exception e) {
                    ;
                }

                this.method = method;
                this.restoreJson = restoreJson;
            }

            @Override
            public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
            {
                // The theme comes from the actionMenuTheme attribute. The screen is set before
                // rows are added, because both add methods get it through getPreferenceScreen().
                TypedValue typedValue = new TypedValue();
                requireActivity().getTheme().resolveAttribute(R.attr.actionMenuTheme, typedValue, true);
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(requireActivity(), typedValue.resourceId);
                PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(contextThemeWrapper);

                preferenceScreen.setSingleLineTitle(false);
                if (method == 1) {
                    preferenceScreen.setTitle("Backup Trakt Profiles");
                } else if (method == 2) {
                    preferenceScreen.setTitle("Restore Trakt Profiles");
                }

                setPreferenceScreen(preferenceScreen);

                // 1 = 备份，2 = 恢复
                if (method == 1) {
                    preferenceScreen.setTitle("Backup Trakt Profiles");
                    setPreferenceScreen(preferenceScreen);
                    addTraktProfileItems(contextThemeWrapper);
                } else if (method == 2) {
                    preferenceScreen.setTitle("Restore Trakt Profiles");
                    setPreferenceScreen(preferenceScreen);
                    addBackupItems(contextThemeWrapper);
                }
            }

            private void addTraktProfileItems(ContextThemeWrapper contextThemeWrapper)
            {
                // The current profile is saved before the list is read, so getAllAccounts() returns
                // its latest values along with the others.
                PreferenceGroup screen = getPreferenceScreen();

                // 先保存当前配置文件。
                TraktHelper.saveTraktUser(currentUuid, currentUsername, currentProfileUrl, null);
                // 每个本地配置文件一个开关项。
                traktProfiles = TraktHelper.getAllAccounts();
                // One switch per stored profile, keyed by uuid so the backup click can match
                // checked switches back to traktProfiles. The switches are not persisted and have
                // no default, so each starts unchecked.
                for (int ix = 0; ix < traktProfiles.size(); ix++) {
                    try {
                        TraktProfile profile = traktProfiles.get(ix);
                        SwitchPreference switchPref = new SwitchPreference(contextThemeWrapper);
                        String url = profile.profileUrl;

                        // For the current profile, the title and avatar come from the fields read
                        // in the constructor instead of the stored entry.
                        if (profile.uuid.equals(currentUuid)) {
                            switchPref.setTitle(currentUsername);
                            switchPref.setSummary("Current Profile\n");
                            url = currentProfileUrl;
                        } else {
                            switchPref.setTitle(profile.username);
                            switchPref.setSummary("\n");
                        }
                        switchPref.setPersistent(false);

                        try {
                            // The URL is loaded as it is. The white Trakt logo is the placeholder
                            // and also replaces the icon after a cleared or failed load; a
                            // successful load shows the circle-cropped image.
                            Glide.with(this)
                                    .asDrawable()
                                    .load(url)
                                    .apply(RequestOptions.placeholderOf(getResources().getDrawable(R.drawable.trakt_logo_white, null)))
                                    .circleCrop()
                                    .into(new CustomTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(Drawable resource,
                                                                    Transition<? super Drawable> transition) {
                                            switchPref.setIcon(resource);
                                        }

                                        @Override
                                        public void onLoadCleared(Drawable placeholder) {
                                            switchPref.setIcon(getResources().getDrawable(R.drawable.trakt_logo_white, null));
                                        }

                                        @Override
                                        public void onLoadFailed(Drawable drawable) {
                                            switchPref.setIcon(getResources().getDrawable(R.drawable.trakt_logo_white, null));
                                        }
                                    });
                        } catch (Exception e) {
                            ;
                        }
                        switchPref.setKey(profile.uuid);
                        screen.addPreference(switchPref);
                    } catch (Exception e) {
                        // A profile whose row cannot be built is left out, and the loop continues
                        // with the next one.
                        ;
                    }
                }

                // A blank, disabled separator, then the "backup-profiles" row that the click
                // handler turns into a backup of the checked switches.
                Preference prefProfile = new Preference(contextThemeWrapper);
                prefProfile.setTitle(" ");
                prefProfile.setKey("blank");
                prefProfile.setSelectable(false);
                prefProfile.setEnabled(false);
                prefProfile.setPersistent(false);
                screen.addPreference(prefProfile);

                prefProfile = new Preference(contextThemeWrapper);
                prefProfile.setTitle("Backup Selected");
                prefProfile.setKey("backup-profiles");
                prefProfile.setPersistent(false);
                prefProfile.setIcon(getResources().getDrawable(R.drawable.trakt_logo_white, null));
                screen.addPreference(prefProfile);
            }

            /**
             * Each entry must carry trakt_user_id, trakt_user_name, trakt_profile_url,
             * trakt_settings, backup_date and backup_device; an entry missing any of them is
             * skipped by the inner catch. Text that is not a JSON array adds no rows at all, not
             * even the restore row.
             */
            private void addBackupItems(ContextThemeWrapper contextThemeWrapper) {
                PreferenceGroup preferenceScreen = getPreferenceScreen();
                // 备份日期按美国东部时间解析，再以本地时区显示。
                DateFormat parseDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                parseDate.setTimeZone(TimeZone.getTimeZone("America/New_York"));
                DateFormat readableFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                try {
                    JSONArray jObject = new JSONArray(restoreJson);
                    // Stored accounts are read once and kept, so the restore click can find the
                    // local profile to merge into.
                    remoteProfiles = TraktHelper.getAllAccounts();
                    for (int ix = 0; ix < jObject.length(); ix++) {
                        try {
                            JSONObject restoreProfile = jObject.getJSONObject(ix);
                            String restoreUuid = restoreProfile.getString("trakt_user_id");
                            TraktProfile remoteProfile =
                                    remoteProfiles.stream()
                                            .filter((profile) -> matchesUuid(restoreUuid, profile))
                                            .findAny().orElse(null);
                            // 只列出本地也存在的配置文件。
                            if (remoteProfile == null)
                                continue;

                            // The entry becomes a TraktProfile whose settings field holds the
                            // backed-up JSON text. selectedBackups keeps these in row order, and
                            // the restore click matches them by uuid.
                            TraktProfile newProfile =
                                    new TraktProfile.Builder()
                                            .setUuid(restoreUuid)
                                            .setUsername(restoreProfile.getString("trakt_user_name"))
                                            .setProfileUrl(restoreProfile.getString("trakt_profile_url"))
                                            .setSettings(restoreProfile.getString("trakt_settings"))
                                            .build();
                            selectedBackups.add(newProfile);

                            SwitchPreference switchPref = new SwitchPreference(contextThemeWrapper);
                            switchPref.setTitle(newProfile.username);
                            String restoreBackupDate = restoreProfile.getString("backup_date");
                            // If the date text does not parse, the raw string from the backup is
                            // shown unchanged.
                            try {
                                Date readableDate = parseDate.parse(restoreBackupDate);
                                Objects.requireNonNull(readableDate);
                                restoreBackupDate = readableFormatter.format(readableDate);
                            } catch(Exception e) {
                                ;
                            }
                            // The summary shows the source device and the formatted date on two
                            // lines.
                            String restoreFromDevice = restoreProfile.getString("backup_device");
                            switchPref.setSummary("From: " + restoreFromDevice +
                                    "\nBacked Up: " + restoreBackupDate);
                            switchPref.setPersistent(false);

                            try {
                                Glide.with(this)
                                        .asDrawable()
                                        .load(newProfile.profileUrl)
                                        .apply(RequestOptions.placeholderOf(getResources().getDrawable(R.drawable.trakt_logo_white, null)))
                                        .circleCrop()
                                        .into(new CustomTarget<Drawable>() {
                                            @Override
                                            public void onResourceReady(Drawable resource,
                                                                        Transition<? super Drawable> transition) {
                                                switchPref.setIcon(resource);
                                            }

                                            @Override
                                            public void onLoadCleared(Drawable placeholder) {
                                                switchPref.setIcon(getResources().getDrawable(R.drawable.trakt_logo_white, null));
                                            }

                                            @Override
                                            public void onLoadFailed(Drawable drawable) {
                                                switchPref.setIcon(getResources().getDrawable(R.drawable.trakt_logo_white, null));
                                            }
                                        });
                            } catch (Exception e) {
                                ;
                            }
                            // The key is the backup uuid, which equals a stored profile's uuid,
                            // because entries without a match were skipped above.
                            switchPref.setKey(newProfile.uuid);
                            preferenceScreen.addPreference(switchPref);
                        } catch (Exception e) {
                            ;
                        }
                    }

                    // The separator and the "restore-profiles" row are added after the loop,
                    // whether or not any entry matched.
                    Preference prefProfile = new Preference(contextThemeWrapper);
                    prefProfile.setTitle(" ");
                    prefProfile.setKey("blank");
                    prefProfile.setSelectable(false);
                    prefProfile.setEnabled(false);
                    prefProfile.setPersistent(false);
                    preferenceScreen.addPreference(prefProfile);

                    prefProfile = new Preference(contextThemeWrapper);
                    prefProfile.setTitle("Restore Selected");
                    prefProfile.setKey("restore-profiles");
                    prefProfile.setPersistent(false);
                    prefProfile.setIcon(getResources().getDrawable(R.drawable.trakt_logo_white, null));
                    preferenceScreen.addPreference(prefProfile);
                } catch (Exception e) {
                    ;
                }
            }

            /**
             * 判断配置文件的 uuid 是否等于给定的 uuid。
             */
            private static boolean matchesUuid(String restoreUuid, TraktProfile profile) {
                // Both are used as stream filters and match by uuid only; usernames and URLs play
                // no part.
                return profile.uuid.equals(restoreUuid);
            }
            private static boolean sameUser(TraktProfile profile, TraktProfile rProfile) {
                return rProfile.uuid.equals(profile.uuid);
            }

            /**
             * Only the restore and backup rows are handled here and return true; every other
             * click, including a switch toggle, goes to the base class.
             */
            @Override
            public boolean onPreferenceTreeClick(Preference preference)
            {
                PreferenceGroup preferenceScreen = getPreferenceScreen();
                String seletedKey = preference.getKey();
                // Walks every switch on screen. For each one where isChecked() is true, the backup with
                // the same uuid is merged into the matching profile from remoteProfiles.
                if (seletedKey.equals("restore-profiles")) {
                    // 把选中备份的设置合并到对应的本地配置文件。
                    int setting_success_cnt = 0;

                    // Every backup whose uuid equals a checked switch's key is processed. A backup
                    // with no matching stored profile is skipped, and a JSON error skips only that
                    // backup.
                    for (int jx = 0; jx < preferenceScreen.getPreferenceCount(); jx++) {
                        if (preferenceScreen.getPreference(jx) instanceof SwitchPreference) {
                            SwitchPreference switchPref = (SwitchPreference) preferenceScreen.getPreference(jx);
                            if (switchPref.isChecked()) {
                                for (int idx = 0; idx < selectedBackups.size(); idx++)  {
                                    if (selectedBackups.get(idx).uuid.equals(switchPref.getKey())) {
                                        try {
                                            TraktProfile nBackupProfile = selectedBackups.get(idx);
                                            Map<String, ?> settings = Utils.jsonToMap(new JSONObject(nBackupProfile.settings));
                                            TraktProfile nActiveProfile = remoteProfiles.stream()
                                                    .filter((profile) -> sameUser(nBackupProfile, profile))
                                                    .findAny()
                                                    .orElse(null);
                                            if (nActiveProfile == null)
                                                continue;

                                            // 备份中的设置覆盖本地设置。
                                            Map<String, Object> currentSettings = Utils.jsonToMap(new JSONObject(nActiveProfile.settings));
                                            // Keys missing from the backup keep their local
                                            // values. Example: stored {a:1, b:2} and backup {b:3,
                                            // c:4} merge to {a:1, b:3, c:4}.
                                            currentSettings.putAll(settings);
                                            // The merged map is saved under the backup's username
                                            // and profile URL, so those values also replace the
                                            // stored ones.
                                            TraktHelper.saveTraktUser(nBackupProfile.uuid, nBackupProfile.username, nBackupProfile.profileUrl,
                                                    Utils.mapToJson(currentSettings).toString());
                                            // 当前配置文件的设置立即生效。
                                            if (nBackupProfile.uuid.equals(currentUuid))
                                                Utils.restorePreferences(currentSettings, true);
                                            // Counts merged profiles. If switches were checked but
                                            // every merge failed, the count stays zero and the
                                            // "Nothing selected" toast is shown.
                                            setting_success_cnt += 1;
                                        } catch (Exception e) {
                                            ;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (setting_success_cnt > 0)
                        Toast.makeText(requireActivity(), "Trakt Profile(s) Settings restored", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(requireActivity(), "Nothing selected to restore", Toast.LENGTH_SHORT).show();
                    return true;
                } else if (seletedKey.equals("backup-profiles")) {
                    /*
                     * 把选中的配置文件及其设置写成 JSON 数组。
                     */
                    JSONArray jObject = new JSONArray();
                    // For each checked switch whose key matches a stored profile, one JSON object
                    // is built with the name, uuid, avatar URL and filtered settings; an exception
                    // skips that switch.
                    for (int jx = 0; jx < preferenceScreen.getPreferenceCount(); jx++) {
                        if (preferenceScreen.getPreference(jx) instanceof SwitchPreference) {
                            SwitchPreference switchPref = (SwitchPreference) preferenceScreen.getPreference(jx);
                            if (switchPref.isChecked()) {
                                try {
                                    for (int idx = 0; idx < traktProfiles.size(); idx++) {
                                        if (traktProfiles.get(idx).uuid.equals(switchPref.getKey())) {
                                            TraktProfile profile = traktProfiles.get(idx);
                                            JSONObject jONObject = new JSONObject();
                                            jONObject.put("trakt_user_name", profile.username);
                                            jONObject.put("trakt_user_id", profile.uuid);
                                            jONObject.put("trakt_profile_url", profile.profileUrl);

                                            // 不备份键名中含有 "-" 的设置。
                                            JSONObject tmpJSON = new JSONObject(profile.settings);
                                            // Keys are read from tmpJSON while removals go to the
                                            // separate copy tmpRestored, so removing keys does not
                                            // disturb the iterator. Example: {"x":1,"y-z":2} is
                                            // written as {"x":1}.
                                            JSONObject tmpRestored = new JSONObject(profile.settings);
                                            Iterator<String> jSONIterator = tmpJSON.keys();
                                            while (jSONIterator.hasNext()) {
                                                String jSONObjectKey = jSONIterator.next();
                                                if (jSONObjectKey.contains("-")) {
                                                    tmpRestored.remove(jSONObjectKey);
                                                }
                                            }

                                            jONObject.put("trakt_settings", tmpRestored.toString());
                                            jObject.put(jONObject);
                                        }
                                    }
                                } catch (Exception e) {
                                    ;
                                }
                            }
                        }
                    }

                    // 只在有选中项时保存备份。
                    if (jObject.length() > 0) {
                        // Utils.saveBackup reports success as a boolean, which chooses the toast.
                        // Nothing is written when no checked switch produced an entry.
                        if (Utils.saveBackup(jObject.toString()))
                            Toast.makeText(requireActivity(), "Trakt Profile(s) Settings backed up", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(requireActivity(), "Unable to backup Trakt Profile(s) Settings", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(requireActivity(), "Nothing selected to backup", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }

                return super.onPreferenceTreeClick(preference);
            }
        }
    }
}
