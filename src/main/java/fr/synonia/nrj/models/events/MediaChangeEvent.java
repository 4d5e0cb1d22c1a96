package fr.synonia.nrj.models.events;

/** The player switched to another media. */
public class MediaChangeEvent {}
