package fr.synonia.nrj.models.events;

/** Asks the player to skip to the previous media. */
public class SkipToPreviousEvent {}
