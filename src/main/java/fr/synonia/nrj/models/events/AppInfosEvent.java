package fr.synonia.nrj.models.events;

/** Posted when the app infos have been loaded. */
public class AppInfosEvent {}
