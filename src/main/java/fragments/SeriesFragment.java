package fragments;

/**
 * The Series page of the home screen.
 */
public class SeriesFragment extends GridPageFragment {

    @Override
    protected String videoType() {
        return "tv";
    }
}
