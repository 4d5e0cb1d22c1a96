package fr.synonia.nrj.models.events;

/** Asks the player to skip to the next media. */
public class SkipToNextEvent {}
