/*
 * Runs one link search per queue key and shows its results. The key ties together this fragment,
 * LinkResolveService and the WeydGlobals progress counters. It survives re-creation through saved
 * state, so a rotation rejoins the same search. A half-second poll on the main thread reads the
 * saved link rows and rebuilds the filtered, sorted list whenever their count changes. A click
 * then plays the link, through Premiumize for torrents.
 */
package app.syrevia.playet.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.data.LinkContract;
import app.syrevia.playet.data.LinkResolveService;
import app.syrevia.playet.data.PremiumizeHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import model.LinkDetails;
import model.StreamLink;
import model.VideoItem;

/**
 * Finds the links of the title LinkResolveActivity was started for: starts LinkResolveService on
 * a new request and lists the links as they are saved, filtered and ordered by the quality
 * settings, with the search's progress. A chosen direct link plays in PlaybackActivity; a torrent
 * is first resolved through the enabled debrid service. Back cancels the search.
 */
public class LinkResolveFragment extends Fragment {
    /**
     * poll is one Runnable instance, so removeCallbacks can cancel exactly the pending refresh.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::refresh;
    private final List<StreamLink> links = new ArrayList<>();
    private ArrayAdapter<StreamLink> adapter;
    private TextView status;
    private VideoItem video;
    private LinkDetails details;
    private int queueKey;
    /**
     * Row count at the last rebuild. -1 makes the first poll build the list even when no rows
     * exist yet.
     */
    private int rows = -1;
    private boolean longPressActive = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((LinkResolveActivity) context).setFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.link_resolve, container, false);
        Intent intent = requireActivity().getIntent();
        video = intent.getParcelableExtra("Video");
        details = intent.getParcelableExtra("Video-Details");
        Glide.with(this).load(intent.getStringExtra("widePoster")).into((ImageView) root.findViewById(R.id.link_backdrop));
        ((TextView) root.findViewById(R.id.link_title)).setText("tv".equals(details.videoType)
                ? String.format(Locale.US, "%s S%02dE%02d", details.title, Integer.parseInt(details.season), Integer.parseInt(details.episode))
                : details.title + (details.year != null ? " (" + details.year + ")" : ""));
        status = root.findViewById(R.id.link_status);
        adapter = new ArrayAdapter<StreamLink>(requireContext(), R.layout.link_row, R.id.link_name, links) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                StreamLink link = getItem(position);
                ((TextView) row.findViewById(R.id.link_name)).setText(link.fileName);
                ((TextView) row.findViewById(R.id.link_quality)).setText(link.quality);
                ((TextView) row.findViewById(R.id.link_size)).setText(link.size > 0 ? String.format(Locale.US, "%.2f GB", link.size / 100d / 1024d) : "");
                ((TextView) row.findViewById(R.id.link_source)).setText(link.linkType == 1 ? getString(R.string.link_source_torrent, link.source) : link.source);
                return row;
            }
        };
        ListView list = root.findViewById(R.id.link_list);
        list.setAdapter(adapter);
        // The position indexes links, the adapter's backing list, so a click always matches the
        // shown row.
        list.setOnItemClickListener((parent, view, position, id) -> play(links.get(position)));

        // A saved key rejoins that request instead of creating a new one and starting the service
        // again.
        if (savedInstanceState != null && savedInstanceState.containsKey("queueKey")) {
            queueKey = savedInstanceState.getInt("queueKey");
        } else {
            queueKey = WeydGlobals.createRequest();
            requireContext().startService(new Intent(requireContext(), LinkResolveService.class)
                    .putExtra("scraperQueueKey", queueKey).putExtra("video", video).putExtra("video-details", details));
        }
        handler.post(poll);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("queueKey", queueKey);
    }

    @Override
    public void onDestroyView() {
        // Stops polling once the view is gone, so refresh never writes to a destroyed status view.
        handler.removeCallbacks(poll);
        super.onDestroyView();
    }

    /** Back cancels the search: the request is closed, so scrapers and Orion save nothing more. */
    public void handleBackPressed() {
        handler.removeCallbacks(poll);
        WeydGlobals.completeRequest(queueKey);
    }

    /** While a long press is active, the click that ends it plays nothing. */
    public void setLongPressActive(boolean active) {
        longPressActive = active;
    }

    /** Reads the links saved so far, every half second until the request is done. */
    private void refresh() {
        // Read before the query, so the final pass sees every row saved before the request
        // finished.
        boolean done = WeydGlobals.isDone(queueKey);
        int target = WeydGlobals.getTarget(queueKey), remaining = WeydGlobals.getRemaining(queueKey);
        try (Cursor c = requireContext().getContentResolver().query(LinkContract.Links.CONTENT_URI, null,
                "queueKey = ?", new String[]{Integer.toString(queueKey)}, "_id")) {
            // Rebuilding only on a new row count skips the settings reads and the sort when
            // nothing was added.
            if (c != null && c.getCount() != rows) {
                rows = c.getCount();
                // A null set (the setting never saved) lets every quality through. Otherwise a
                // quality is kept only if the set holds the exact string.
                Set<String> allowed = WeydGlobals.prefs.getStringSet(getString(R.string.settings_key_allow_sets), null);
                List<String> order = new ArrayList<>();
                // Lowercased so the sort below matches qualities regardless of case. An unset
                // setting reads as "none".
                for (int key : new int[]{R.string.settings_key_allow_order_first, R.string.settings_key_allow_order_second,
                        R.string.settings_key_allow_order_third, R.string.settings_key_allow_order_fourth})
                    order.add(WeydGlobals.prefs.getString(getString(key), "none").toLowerCase(Locale.ROOT));
                links.clear();
                while (c.moveToNext()) {
                    StreamLink l = new StreamLink();
                    l.fileName = c.getString(c.getColumnIndexOrThrow("fileName"));
                    l.source = c.getString(c.getColumnIndexOrThrow("source"));
                    l.quality = c.getString(c.getColumnIndexOrThrow("quality"));
                    l.size = c.getLong(c.getColumnIndexOrThrow("size"));
                    l.linkType = c.getInt(c.getColumnIndexOrThrow("linkType"));
                    l.hash = c.getString(c.getColumnIndexOrThrow("hash"));
                    l.url = c.getString(c.getColumnIndexOrThrow("url"));
                    if (allowed == null || allowed.contains(l.quality)) links.add(l);
                }
                // Qualities named in the order settings come first, in that order; the rest keep
                // the order they were found in.
                links.sort(Comparator.comparingInt(l -> order.contains(l.quality.toLowerCase(Locale.ROOT)) ? order.indexOf(l.quality.toLowerCase(Locale.ROOT)) : order.size()));
                adapter.notifyDataSetChanged();
            }
        }
        // When done, the text reports the count, or none when the filter left nothing. While
        // searching, it passes target - remaining and target: with target 12 and 4 remaining, that
        // is 8 and 12.
        status.setText(done ? getString(links.isEmpty() ? R.string.link_status_none : R.string.link_status_done, links.size())
                : getString(R.string.link_status_searching, target - remaining, target, links.size()));
        // Polling stops for good once the request is done.
        if (!done) handler.postDelayed(poll, 500);
    }

    /** Plays a direct link, or a torrent through the enabled debrid service (on a worker thread). */
    private void play(StreamLink link) {
        // Ignores the click that ends a long press.
        if (longPressActive) return;
        if (link.linkType != 1) {
            startPlayback(link, link.url, 0);
            return;
        }
        if (!WeydGlobals.isPremiumizeEnabled()) {
            Utils.showToast("Torrent links need a debrid service", Toast.LENGTH_LONG);
            return;
        }
        new Thread(() -> {
            // A null or empty url counts as a failure.
            String url = PremiumizeHelper.getLinkFromMagnet(link.url, 0, true);
            if (url == null || url.isEmpty())
                Utils.showToast("Premiumize could not get this link", Toast.LENGTH_LONG);
            else
                handler.post(() -> startPlayback(link, url, 2));
        }).start();
    }

    /** Starts PlaybackActivity with the extras PlaybackFragment reads; the resume extras pass through. */
    private void startPlayback(StreamLink link, String url, int provider) {
        Intent in = requireActivity().getIntent();
        Intent play = new Intent(requireContext(), PlaybackActivity.class).putExtra("Action", "PlayVideo")
                .putExtra("Video", video).putExtra("VideoUrl", url).putExtra("videoDetails", details)
                .putExtra("videoLink", link).putExtra("provider", provider);
        // Only keys present on the activity's intent are copied, read as longs. A missing key is
        // left out rather than sent as 0.
        for (String key : new String[]{"videoProgress", "videoTotalLength", "scrobblePercent"})
            if (in.hasExtra(key)) play.putExtra(key, in.getLongExtra(key, 0));
        startActivity(play);
    }
}
