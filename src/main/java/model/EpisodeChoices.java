/*
 * Holds the chooser's cards in an array, which is null until assigned.
 */
package model;

/**
 * What the home screen's episode chooser shows: up to four episodes.
 */
public class EpisodeChoices {
    public EpisodeChoice[] items;
}
