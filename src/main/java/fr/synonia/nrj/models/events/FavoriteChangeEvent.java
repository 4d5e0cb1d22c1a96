package fr.synonia.nrj.models.events;

/** The favorite radios changed. */
public class FavoriteChangeEvent {}
