package fr.synonia.nrj.models.events;

/** The media played to its end. */
public class PlayingCompletionEvent {}
