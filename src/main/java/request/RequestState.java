package request;

/**
 * State of one tracked scraper request (see WeydGlobals.createRequest).
 */
public class RequestState {

    /** Values counted for the request. */
    public int count;

    /** Attempts made. */
    public int attempts;

    /** Parts completed. */
    public int completed;

    /** Parts expected. */
    public int target;

    /** Parts running now. */
    public int activeCount;

    /** Results are still being fetched. */
    public boolean pending = true;

    /** Every part has finished. */
    public boolean done;
}
