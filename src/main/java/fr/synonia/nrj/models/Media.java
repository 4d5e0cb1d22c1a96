package fr.synonia.nrj.models;

import java.io.Serializable;

/**
 * What the player plays: a radio ({@link WebRadios}), a podcast episode ({@link PodcastEpisode}) or a
 * downloaded mixtape ({@link Mixtape}).
 */
public abstract class Media implements Serializable {
}
