package fr.synonia.nrj.models.events;

/** A live video is announced. */
public class LiveEnableEvent {}
