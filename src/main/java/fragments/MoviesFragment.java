/*
 * Fills the grid page with titles whose video type is "movie".
 */
package fragments;

/**
 * The Movies page of the home screen.
 */
public class MoviesFragment extends GridPageFragment {

    @Override
    protected String videoType() {
        return "movie";
    }
}
