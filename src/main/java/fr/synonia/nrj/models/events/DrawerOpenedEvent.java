package fr.synonia.nrj.models.events;

/** The side menu was opened. */
public class DrawerOpenedEvent {}
