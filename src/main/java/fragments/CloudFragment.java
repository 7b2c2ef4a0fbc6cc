package fragments;

import app.syrevia.playet.ui.DebridCloudFragment;

/**
 * The Cloud page: the debrid cloud rows of DebridCloudActivity (first provider, all items) shown
 * inside the home screen.
 */
public class CloudFragment extends DebridCloudFragment {
}
