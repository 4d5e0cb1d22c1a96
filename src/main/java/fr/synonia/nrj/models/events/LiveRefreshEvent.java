package fr.synonia.nrj.models.events;

/** The live video card is to be refreshed. */
public class LiveRefreshEvent {}
