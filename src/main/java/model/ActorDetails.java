/*
 * A plain holder of a person's details, filled field by field; only extra has a default value, and
 * the rest start null.
 */
package model;

/**
 * The header of the actor screen: a person's TMDb details. profilePath is the TMDb image path
 * (e.g. "/abc.jpg", "" when none; the screen adds the image host and size). rating, country and
 * extra are shown as given; extra is "" when there is nothing more to show.
 */
public class ActorDetails {
    public String id;
    public String name;
    public String overview;
    public String profilePath;
    public String rating;
    public String country;
    public String extra = "";
}
