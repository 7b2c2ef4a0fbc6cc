/*
 * A plain holder; each field starts as "" so that a card still has a value where none is assigned.
 */
package model;

/**
 * One episode card of the home screen's episode chooser. All fields are non-null ("" for none).
 */
public class EpisodeChoice {
    public String type = "";
    public String title = "";
    public String airTime = "";
    public String label = "";
    public String imageUrl = "";
    public String thumbUrl = "";
}
